package com.alvevik.collections.core.maintenance;

import com.google.firebase.database.a;
import com.google.firebase.database.n;

/**
 * Attaches the listener on construction and keeps both, so unregister detaches the same pair.
 */
public class ListenerRegistration {

    private a listener;
    private n query;

    public ListenerRegistration(n dbQuery, a dbListener) {
        listener = dbListener;
        query = dbQuery;
        dbQuery.a(dbListener);
    }

    /**
     * Call at most once; both fields are null afterwards.
     */
    public void unregister() {
        query.o(listener);
        listener = null;
        query = null;
    }
}
