package com.alvevik.collections.core.maintenance;

import com.google.firebase.database.n;
import com.google.firebase.database.q;

/**
 * Keeps the query and listener pair, so unregister detaches the same listener that was attached.
 */
public class QueryListenerRegistration {

    private q listener;
    private n query;

    public QueryListenerRegistration(n dbQuery, q dbListener) {
        this(dbQuery, dbListener, 0);
    }

    public QueryListenerRegistration(n dbQuery, q dbListener, int limit) {
        this(dbQuery, dbListener, limit, false);
    }

    public QueryListenerRegistration(n dbQuery, final q dbListener, int limit, boolean once) {
        listener = dbListener;
        query = dbQuery;
        // Only a positive limit is passed to the query, and before the listener is attached; 0
        // leaves the query untouched.
        if (limit > 0) {
            query.l(limit);
        }
        if (once) {
            query.c(dbListener);
        } else {
            query.d(dbListener);
        }

    }

    /**
     * Call at most once; both fields are null afterwards.
     */
    public void unregister() {
        query.p(listener);
        listener = null;
        query = null;
    }
}
