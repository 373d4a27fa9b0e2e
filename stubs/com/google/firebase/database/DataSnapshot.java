// Stand-in for com.google.firebase.database.DataSnapshot: an unchanging copy of the value at a
// location or query, as it was when the event was made.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    /** A tree node: null, String, Long, Double, Boolean or a sorted map; never changed. */
    private final Object node;
    /** Orders getChildren: the query this value came from, or the location itself. */
    private final Query order;

    DataSnapshot(DatabaseReference ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, MemoryTree.at(node, MemoryTree.parse(path)), childRef);
    }

    /**
     * The children in the order of the query the snapshot came from (key order by default).
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : order.view(node).entrySet()) {
            DatabaseReference childRef = ref.child(entry.getKey());
            children.add(new DataSnapshot(childRef, entry.getValue(), childRef));
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /**
     * Null, String, Long, Double, Boolean, Map&lt;String, Object&gt; or, for children keyed
     * 0, 1, 2... with few gaps, List&lt;Object&gt;.
     */
    public Object getValue() {
        return MemoryTree.toPlain(node);
    }

    /**
     * @throws DatabaseException when the value does not fit the class
     */
    public <T> T getValue(Class<T> valueType) {
        return PojoMapper.convert(MemoryTree.toPlain(node), valueType);
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }
}
