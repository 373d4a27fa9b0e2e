// Stand-in for the store behind com.google.firebase.database: the process's one in-memory JSON
// tree, its listeners, and the events each write raises.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Nodes are null (nothing), String, Long, Double, Boolean, or a TreeMap in key order that holds no
 * null and is never empty. A node is never changed once stored, so snapshots can share it.
 */
final class MemoryTree {

    /** Keys that read as 32-bit integers come first, in number order; then the rest as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static final Pattern INT_KEY = Pattern.compile("0|-?[1-9][0-9]{0,9}");

    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();

    private MemoryTree() {}

    static List<String> parse(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** A new node equal to this one with the value at the path replaced. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> children = new HashMap<>();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) node;
            children.putAll(map);
        }
        String key = path.get(i);
        children.put(key, put(children.get(key), path, i + 1, value));
        return branch(children);
    }

    /** A map node of the non-null children, or null when none is left. */
    static Object branch(Map<String, Object> children) {
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            if (entry.getValue() != null) node.put(entry.getKey(), entry.getValue());
        }
        return node.isEmpty() ? null : node;
    }

    static Integer intKey(String key) {
        if (!INT_KEY.matcher(key).matches()) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    /** Plain Java values, as DataSnapshot.getValue() gives them. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = intKey(key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                list.set(Integer.parseInt(entry.getKey()), toPlain(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            plain.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    /** null, false, true, numbers, strings, then maps (all equal to each other). */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        return value instanceof String ? 4 : 5;
    }

    /**
     * Applies all writes (path to node) as one change, then queues the events it raises and,
     * after them, done.
     */
    static synchronized void write(Map<List<String>, Object> writes, Runnable done) {
        for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
            root = put(root, entry.getKey(), 0, entry.getValue());
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.raise(false);
        }
        post(done);
    }

    static synchronized void addListener(Query query, Object listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        registrations.add(registration);
        registration.raise(true);
    }

    /**
     * Removes the listener from this query, or from every query at the location when this is the
     * plain location. Events already queued for it are dropped.
     */
    static synchronized void removeListener(Query query, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.path.equals(query.path)
                    && (query.isDefault() || registration.query.sameParams(query))) {
                registration.remove();
            }
        }
    }

    /** Every callback goes through here, in order, to the main Looper. */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        private volatile boolean active = true;
        /** What the listener was last told: a node for value listeners, else the view. */
        private Object last;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        void remove() {
            synchronized (MemoryTree.class) {
                active = false;
                registrations.remove(this);
            }
        }

        /** Queues the events between what the listener last saw and the tree now. */
        void raise(boolean initial) {
            Object node = at(root, query.path);
            DatabaseReference ref = query.ref();
            if (listener instanceof ValueEventListener) {
                if (once && !initial) return;
                Object value = query.value(node);
                if (!initial && Objects.equals(value, last)) return;
                last = value;
                DataSnapshot snapshot = new DataSnapshot(ref, value, query);
                post(() -> {
                    if (once) remove();
                    ((ValueEventListener) listener).onDataChange(snapshot);
                });
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            @SuppressWarnings("unchecked")
            Map<String, Object> before = initial ? Collections.emptyMap() : (Map<String, Object>) last;
            LinkedHashMap<String, Object> after = query.view(node);
            last = after;
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                if (!after.containsKey(entry.getKey())) {
                    DataSnapshot snapshot = child(ref, entry.getKey(), entry.getValue());
                    post(() -> l.onChildRemoved(snapshot));
                }
            }
            List<String> keys = new ArrayList<>(after.keySet());
            for (int pass = 0; pass < 3; pass++) {
                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i);
                    Object now = after.get(key);
                    Object then = before.get(key);
                    String previous = i > 0 ? keys.get(i - 1) : null;
                    DataSnapshot snapshot = child(ref, key, now);
                    if (pass == 0 && then == null) {
                        post(() -> l.onChildAdded(snapshot, previous));
                    } else if (pass == 1 && then != null && !Objects.equals(
                            query.orderValue(key, then), query.orderValue(key, now))) {
                        post(() -> l.onChildMoved(snapshot, previous));
                    } else if (pass == 2 && then != null && !then.equals(now)) {
                        post(() -> l.onChildChanged(snapshot, previous));
                    }
                }
            }
        }

        private static DataSnapshot child(DatabaseReference ref, String key, Object node) {
            DatabaseReference childRef = ref.child(key);
            return new DataSnapshot(childRef, node, childRef);
        }

        /** Queues the callback, to run only if the listener is still attached by then. */
        private void post(Runnable callback) {
            MemoryTree.post(() -> {
                if (active) callback.run();
            });
        }
    }
}
