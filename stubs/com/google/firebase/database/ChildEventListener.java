// Stand-in for com.google.firebase.database.ChildEventListener: receives the child changes of a
// location or query, each with the key of the child before it in query order.
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
