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
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CustomClassMapper {

    private static final Map<Class<?>, BeanMapper> mappers = new ConcurrentHashMap<>();

    private CustomClassMapper() {}

    /**
     * A tree node for the value: enums become their names, whole numbers Longs (so do whole
     * Doubles, as a server round trip would make them), Lists maps keyed "0", "1"..., beans maps
     * of their properties; nulls and empty maps vanish.
     */
    static Object serialize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        Map<String, Object> children = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                children.put((String) entry.getKey(), serialize(entry.getValue()));
            }
            return Repo.branch(children);
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) children.put(String.valueOf(i), serialize(list.get(i)));
            return Repo.branch(children);
        }
        if (value instanceof Collection) {
            throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Number || value instanceof Character) {
            throw new DatabaseException("Values of type " + value.getClass().getName() + " are not supported");
        }
        return mapper(value.getClass()).serialize(value);
    }

    /**
     * Converts a plain value (as DataSnapshot.getValue() gives it) to the type.
     *
     * @throws DatabaseException when the value does not fit the type
     */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Type type) {
        if (value == null) return null;
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            if (List.class.isAssignableFrom(raw)) {
                if (!(value instanceof List)) {
                    throw new DatabaseException("Expected a List while deserializing, but got a " + value.getClass());
                }
                List<Object> list = new ArrayList<>();
                for (Object element : (List<?>) value) list.add(convert(element, arguments[0]));
                return (T) list;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (arguments[0] != String.class) {
                    throw new DatabaseException("Only Maps with string keys are supported, but found Map with key type " + arguments[0]);
                }
                if (!(value instanceof Map)) {
                    throw new DatabaseException("Expected a Map while deserializing, but got a " + value.getClass());
                }
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    map.put(entry.getKey(), convert(entry.getValue(), arguments[1]));
                }
                return (T) map;
            }
        }
        if (!(type instanceof Class)) {
            throw new DatabaseException("Deserializing to " + type + " is not supported");
        }
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return (T) value;
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (!(c == String.class ? value instanceof String : value instanceof Boolean)) {
                throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + c.getSimpleName());
            }
            return (T) value;
        }
        if (c == Integer.class || c == int.class || c == Long.class || c == long.class
                || c == Double.class || c == double.class) {
            if (!(value instanceof Number)) {
                throw new DatabaseException("Failed to convert a value of type " + value.getClass().getName() + " to " + c.getSimpleName());
            }
            double d = ((Number) value).doubleValue();
            if (c == Double.class || c == double.class) return (T) (Double) d;
            if (c == Long.class || c == long.class) {
                if (d < Long.MIN_VALUE || d > Long.MAX_VALUE) {
                    throw new DatabaseException("Numeric value out of 64-bit long range: " + d);
                }
                return (T) (Long) ((Number) value).longValue();
            }
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + d
                        + ". Did you mean to use a long or double instead of an int?");
            }
            return (T) (Integer) ((Number) value).intValue();
        }
        if (c.isEnum()) {
            if (!(value instanceof String)) {
                throw new DatabaseException("Expected a String while deserializing to enum " + c + " but got a " + value.getClass());
            }
            try {
                return (T) Enum.valueOf(c.asSubclass(Enum.class), (String) value);
            } catch (IllegalArgumentException e) {
                throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + value + "\"");
            }
        }
        if (c.isPrimitive() || c.isArray() || Number.class.isAssignableFrom(c) || c == Character.class
                || Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)) {
            throw new DatabaseException("Deserializing values to " + c.getSimpleName() + " is not supported");
        }
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + value.getClass().getName() + " to type " + c.getName());
        }
        return (T) mapper(c).deserialize((Map<String, Object>) value);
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
        private Constructor<?> constructor;
        private final Map<String, AccessibleObject> readers = new LinkedHashMap<>();
        private final Map<String, AccessibleObject> writers = new HashMap<>();

        BeanMapper(Class<?> c) {
            this.c = c;
            try {
                constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                constructor = null;
            }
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
            if (readers.isEmpty()) {
                throw new DatabaseException("No properties to serialize found on class " + c.getName());
            }
            Map<String, Object> children = new HashMap<>();
            try {
                for (Map.Entry<String, AccessibleObject> entry : readers.entrySet()) {
                    AccessibleObject reader = entry.getValue();
                    Object value = reader instanceof Method ? ((Method) reader).invoke(bean) : ((Field) reader).get(bean);
                    children.put(entry.getKey(), CustomClassMapper.serialize(value));
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            return Repo.branch(children);
        }

        Object deserialize(Map<String, Object> values) {
            if (constructor == null) {
                throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
            }
            try {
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
                        Log.w("ClassMapper", "No setter/field for " + entry.getKey() + " found on class " + c.getName());
                    }
                }
                return bean;
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
