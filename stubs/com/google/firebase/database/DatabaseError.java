// Stand-in for com.google.firebase.database.DatabaseError: the reason a listener was cancelled.
// The in-memory database has no security rules, so nothing cancels a listener and no error is made.
package com.google.firebase.database;

public class DatabaseError {

    public static final int PERMISSION_DENIED = -3;

    private final int code;

    DatabaseError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
