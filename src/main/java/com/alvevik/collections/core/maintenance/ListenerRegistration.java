/*
 * Pairs a query with the child listener it attaches at construction, so the same pair can be
 * detached later through unregister.
 */
package com.alvevik.collections.core.maintenance;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.Query;

public class ListenerRegistration {

    private ChildEventListener listener;
    private Query query;

    public ListenerRegistration(Query dbQuery, ChildEventListener dbListener) {
        listener = dbListener;
        query = dbQuery;
        dbQuery.addChildEventListener(dbListener);
    }

    /**
     * Call once: afterwards query is null and a second call throws NullPointerException.
     */
    public void unregister() {
        query.removeEventListener(listener);
        listener = null;
        query = null;
    }
}
