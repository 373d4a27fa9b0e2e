/*
 * Attaches a value listener to a query at construction and keeps both so that unregister can
 * detach the listener.
 */
package com.alvevik.collections.core.maintenance;

import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class QueryListenerRegistration {

    private ValueEventListener listener;
    private Query query;

    /**
     * Defaults to no limit and a listener that keeps firing.
     */
    public QueryListenerRegistration(Query dbQuery, ValueEventListener dbListener) {
        this(dbQuery, dbListener, 0);
    }

    public QueryListenerRegistration(Query dbQuery, ValueEventListener dbListener, int limit) {
        this(dbQuery, dbListener, limit, false);
    }

    public QueryListenerRegistration(Query dbQuery, final ValueEventListener dbListener, int limit, boolean once) {
        listener = dbListener;
        query = dbQuery;
        // Only a positive limit reaches limitToFirst; the shorter constructors pass 0 and skip it.
        if (limit > 0) {
            query.limitToFirst(limit);
        }
        // With once set, the listener fires a single time; otherwise it fires on every change
        // until unregister.
        if (once) {
            query.addListenerForSingleValueEvent(dbListener);
        } else {
            query.addValueEventListener(dbListener);
        }

    }

    public void unregister() {
        query.removeEventListener(listener);
        listener = null;
        query = null;
    }
}
