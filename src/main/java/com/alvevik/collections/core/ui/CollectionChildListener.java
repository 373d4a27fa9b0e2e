/*
 * Applies child events from a Firebase listener to the SearchFragment's adapter. Each added or
 * changed child is read as an Item and used only if CollectionManager.isComplete accepts it; it is
 * then cached, applied to the adapter, and searchIfNotEmpty reruns the current search. Removed and
 * moved children skip the completeness check and the cache. A child that cannot be converted to
 * Item throws DatabaseException and is skipped without any change.
 */
package com.alvevik.collections.core.ui;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.utils.CollectionManager;

class CollectionChildListener implements ChildEventListener {

    /**
     * The events write straight into this fragment's adapter field.
     */
    private final SearchFragment controller;

    CollectionChildListener(SearchFragment controller) {
        this.controller = controller;
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        try {
            Item item = dataSnapshot.getValue(Item.class);
            if (CollectionManager.isComplete(item)) {
                CollectionManager.cacheEntry(item);
                controller.adapter.addItem(item);
                controller.searchIfNotEmpty();
            }
        } catch (DatabaseException e) {
            // c'est pas un item
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        try {
            Item item = dataSnapshot.getValue(Item.class);
            if (CollectionManager.isComplete(item)) {
                CollectionManager.cacheEntry(item);
                controller.adapter.updateItem(item);
                controller.searchIfNotEmpty();
            }
        } catch (DatabaseException e) {
            // c'est pas un item
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        try {
            Item item = dataSnapshot.getValue(Item.class);
            // Unlike add and change, a removed child is passed to the adapter without the
            // completeness check or a cache update.
            controller.adapter.removeItem(item);
            controller.searchIfNotEmpty();
        } catch (DatabaseException e) {
            // c'est pas un item
        }
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        try {
            Item item = dataSnapshot.getValue(Item.class);
            // A move only reorders the adapter; the search is not rerun.
            controller.adapter.moveItem(item);
        } catch (DatabaseException e) {
            // c'est pas un item
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
