// Stand-in for the object mapping of com.google.firebase.database: Java values and bean classes to
// tree nodes and back.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PojoMapper {

    private static final Map<Class<?>, BeanMapper> mappers = new ConcurrentHashMap<>();

    private PojoMapper() {}

    /**
     * A tree node for the value: enums become their names, whole numbers Longs (so do whole
     * Doubles, as a server round trip would make them), Lists maps keyed "0", "1"..., beans maps
     * of their properties; nulls and empty maps vanish.
     */
    static Object serialize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double) {
            double d = (Double) value;
            return d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15 ? (Object) (long) d : (Object) d;
        }
        // Floats are cut to whole longs here (1.5f is stored as 1), whereas Firebase keeps a Float
        // as a decimal.
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> children = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A non-String key fails with ClassCastException here; Firebase throws a
                // DatabaseException for such maps.
                children.put((String) entry.getKey(), serialize(entry.getValue()));
            }
            return MemoryTree.branch(children);
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) children.put(String.valueOf(i), serialize(list.get(i)));
            return MemoryTree.branch(children);
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        return mapper(value.getClass()).serialize(value);
    }

    /**
     * Converts a plain value (as DataSnapshot.getValue() gives it) to the type: a bean class,
     * String, boolean, int, long, an enum, or a List or String-keyed Map of these.
     *
     * @throws DatabaseException when the value does not fit the type
     */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Type type) {
        if (value == null) return null;
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (((ParameterizedType) type).getRawType() == List.class) {
                List<Object> list = new ArrayList<>();
                for (Object element : expect(value, List.class, type)) list.add(convert(element, arguments[0]));
                return (T) list;
            }
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) expect(value, Map.class, type)).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue(), arguments[1]));
            }
            return (T) map;
        }
        Class<?> c = (Class<?>) type;
        if (c == String.class) return (T) expect(value, String.class, c);
        if (c == Boolean.class || c == boolean.class) return (T) expect(value, Boolean.class, c);
        // Out-of-range numbers wrap silently here (2147483648L reads as -2147483648), whereas
        // Firebase throws for values outside the int range.
        if (c == Integer.class || c == int.class) return (T) (Integer) expect(value, Number.class, c).intValue();
        if (c == Long.class || c == long.class) return (T) (Long) expect(value, Number.class, c).longValue();
        if (c.isEnum()) return (T) Enum.valueOf(c.asSubclass(Enum.class), expect(value, String.class, c));
        // Double and float targets have no case above, so they reach this bean path and throw,
        // while Firebase reads numbers into them.
        return (T) mapper(c).deserialize(expect(value, Map.class, c));
    }

    private static <V> V expect(Object value, Class<V> kind, Type type) {
        if (!kind.isInstance(value)) throw new DatabaseException("cannot read " + value + " as " + type);
        return kind.cast(value);
    }

    private static BeanMapper mapper(Class<?> c) {
        return mappers.computeIfAbsent(c, BeanMapper::new);
    }

    /**
     * Properties come from public get/is getters and public fields. Values are set through set
     * methods of any visibility, else through a declared field (of any visibility, up the class
     * chain) whose name is one of those properties. @PropertyName renames, @Exclude leaves out.
     */
    private static final class BeanMapper {
        private final Class<?> c;
        private final Map<String, AccessibleObject> readers = new LinkedHashMap<>();
        private final Map<String, AccessibleObject> writers = new HashMap<>();

        BeanMapper(Class<?> c) {
            this.c = c;
            for (Method m : c.getMethods()) {
                String name = m.getName();
                if ((name.startsWith("get") && name.length() > 3 || name.startsWith("is") && name.length() > 2)
                        && m.getParameterTypes().length == 0 && m.getReturnType() != void.class
                        && m.getDeclaringClass() != Object.class && usable(m, m.getModifiers())) {
                    readers.putIfAbsent(propertyName(m, name.substring(name.startsWith("is") ? 2 : 3)), m);
                }
            }
            for (Field f : c.getFields()) {
                if (usable(f, f.getModifiers())) readers.putIfAbsent(propertyName(f, f.getName()), f);
            }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    String name = m.getName();
                    if (name.startsWith("set") && name.length() > 3 && m.getParameterTypes().length == 1
                            && usable(m, m.getModifiers()) && !writers.containsKey(propertyName(m, name.substring(3)))) {
                        m.setAccessible(true);
                        writers.put(propertyName(m, name.substring(3)), m);
                    }
                }
            }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    String name = propertyName(f, f.getName());
                    if (usable(f, f.getModifiers()) && readers.containsKey(name) && !writers.containsKey(name)) {
                        f.setAccessible(true);
                        writers.put(name, f);
                    }
                }
            }
        }

        private static boolean usable(AccessibleObject member, int modifiers) {
            return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                    && !member.isAnnotationPresent(Exclude.class)
                    && !(member instanceof Method && (((Method) member).isBridge() || ((Method) member).isSynthetic()));
        }

        /** The @PropertyName value, else the name with its leading capitals made small. */
        private static String propertyName(AccessibleObject member, String name) {
            PropertyName annotation = member.getAnnotation(PropertyName.class);
            if (annotation != null) return annotation.value();
            char[] chars = name.toCharArray();
            for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                chars[i] = Character.toLowerCase(chars[i]);
            }
            return new String(chars);
        }

        Object serialize(Object bean) {
            Map<String, Object> children = new HashMap<>();
            try {
                for (Map.Entry<String, AccessibleObject> entry : readers.entrySet()) {
                    AccessibleObject reader = entry.getValue();
                    Object value = reader instanceof Method ? ((Method) reader).invoke(bean) : ((Field) reader).get(bean);
                    children.put(entry.getKey(), PojoMapper.serialize(value));
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            return MemoryTree.branch(children);
        }

        Object deserialize(Map<String, Object> values) {
            try {
                // A class with no no-argument constructor fails with a wrapped
                // NoSuchMethodException here, where Firebase throws a DatabaseException naming the
                // class.
                Constructor<?> constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object bean = constructor.newInstance();
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    AccessibleObject writer = writers.get(entry.getKey());
                    if (writer instanceof Method) {
                        Method setter = (Method) writer;
                        setter.invoke(bean, (Object) convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    } else if (writer != null) {
                        Field field = (Field) writer;
                        field.set(bean, convert(entry.getValue(), field.getGenericType()));
                    } else if (!c.isAnnotationPresent(IgnoreExtraProperties.class)) {
                        Log.w("PojoMapper", c.getSimpleName() + " has no property " + entry.getKey());
                    }
                }
                return bean;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
