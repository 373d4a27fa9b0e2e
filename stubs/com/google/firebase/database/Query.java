// Stand-in for com.google.firebase.database.Query: a location with an order, an equalTo filter
// and a limit, read from the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final List<String> path;
    /** Path of the child to order by, or null. */
    private List<String> orderChild;
    private boolean orderKey;
    private boolean hasEqualTo;
    private Object equalTo;
    /** Zero for no limit. */
    private int limit;

    Query(List<String> path) {
        this.path = path;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryTree.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryTree.addListener(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryTree.addListener(this, listener, false);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        MemoryTree.removeListener(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        MemoryTree.removeListener(this, listener);
    }

    /**
     * All data is always in memory, so this does nothing.
     */
    public void keepSynced(boolean keepSynced) {}

    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Query orderByChild(String path) {
        Query query = copy();
        query.orderChild = MemoryTree.parse(path);
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.orderKey = true;
        return query;
    }

    /**
     * Keeps the children whose order value (the key, or the ordered-by child) is this string.
     * Without an orderBy call the order value is the priority, which is never set here, so
     * nothing matches.
     */
    public Query equalTo(String value) {
        Query query = copy();
        query.hasEqualTo = true;
        query.equalTo = value;
        return query;
    }

    private Query copy() {
        Query query = new Query(path);
        query.orderChild = orderChild;
        query.orderKey = orderKey;
        query.hasEqualTo = hasEqualTo;
        query.equalTo = equalTo;
        query.limit = limit;
        return query;
    }

    DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    /** True when both queries order, filter and limit alike. */
    boolean sameParams(Query other) {
        return Objects.equals(orderChild, other.orderChild) && orderKey == other.orderKey
                && hasEqualTo == other.hasEqualTo && Objects.equals(equalTo, other.equalTo)
                && limit == other.limit;
    }

    boolean isDefault() {
        return sameParams(new Query(path));
    }

    /** The value of a child by which it is ordered: the key, the ordered-by child, or none. */
    Object orderValue(String key, Object child) {
        if (orderKey) return key;
        return orderChild != null ? MemoryTree.at(child, orderChild) : null;
    }

    /**
     * The children of the node at this query's location that the query selects, in query order.
     */
    LinkedHashMap<String, Object> view(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) node;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (!hasEqualTo || Objects.equals(orderValue(entry.getKey(), entry.getValue()), equalTo)) {
                    entries.add(entry);
                }
            }
        }
        Collections.sort(entries, (a, b) -> {
            int c = orderKey ? 0 : MemoryTree.compareValues(orderValue(a.getKey(), a.getValue()),
                    orderValue(b.getKey(), b.getValue()));
            return c != 0 ? c : MemoryTree.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        if (limit > 0 && entries.size() > limit) entries = entries.subList(0, limit);
        LinkedHashMap<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            view.put(entry.getKey(), entry.getValue());
        }
        return view;
    }

    /**
     * The value a value listener sees: the whole node when no filter or limit applies, else the
     * selected children.
     */
    Object value(Object node) {
        if (!hasEqualTo && limit == 0) return node;
        return MemoryTree.branch(view(node));
    }
}
