// Stand-in for com.google.firebase.database.FirebaseDatabase: one in-memory database per process,
// with no server and no disk.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing is kept on disk, so this does nothing.
     */
    public void setPersistenceEnabled(boolean isEnabled) {}

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
