// Stand-in for com.google.firebase.database.DatabaseException: thrown when a value cannot be
// mapped to or from a Java object.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }
}
