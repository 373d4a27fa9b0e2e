/*
 * Moves items out of the live Realtime Database items tree into a timestamped archive, dropping
 * their search entries and thumbnails. It also tears down whole collections and single user
 * memberships. Each step that needs existing data does a single-value read and issues its writes
 * from the callback, so work finishes asynchronously and nothing here waits for it. deleteItem and
 * deleteCollection both end in archiveItem, which copies and deletes one item and hands it to
 * archiveContainer; that method moves the node holding the item's children and recurses into each
 * child.
 */
package com.alvevik.collections.core.maintenance;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.ThumbnailGenerator;

public class ItemArchiver
{

    /**
     * Children of an item are stored under items/<collection>/<item uid>, so this reads that node.
     * If it exists, it is copied to <archivePath>/containers/<uid> and deleted as a whole, which
     * moves every child record in one write. Each child is then dropped from the search index and
     * recursed on, so its own children node is handled too. An item without children reads null,
     * and only its thumbnail is removed.
     */
    private static void archiveContainer(String archivePath, DatabaseReference dbRef, Item item) {
        Log.d("DeleteAndRestore", "Checking for container " + item.getName());
        dbRef.child("items").child(item.getCollectionUid()).child(item.getUid())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Object serializedContainer = dataSnapshot.getValue();
                                Log.d("DeleteAndRestore", "Archiving got container " + serializedContainer);
                                if (serializedContainer != null) {
                                    Log.d("DeleteAndRestore", "Archiving the container " + item.getName());
                                    dbRef.child(archivePath).child("containers").child(item.getUid()).setValue(serializedContainer);
                                    Log.d("DeleteAndRestore", "Deleting the container " + item.getName());
                                    dbRef.child("items").child(item.getCollectionUid()).child(item.getUid()).setValue(null);
                                    SearchIndexer.removeItemFromIndex(item);
                                    Log.d("DeleteAndRestore", "Checking the container's children " + item.getName());
                                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                        Item child = snapshot.getValue(Item.class);
                                        SearchIndexer.removeItemFromIndex(child);
                                        ItemArchiver.archiveContainer(archivePath, dbRef, child);
                                    } 
                                } 
                            }


                            public void onCancelled(DatabaseError databaseError) {
                                Log.w("DeleteAndRestore", "Oh Noes, cannot archive the container " + item.getName() + " because " + databaseError);
                            }
                        });
        // Runs as soon as the read is registered, not after it completes, so the thumbnail of
        // every item passed in is deleted whether or not it has children.
        removeItemData(item);
    }

    /**
     * Collections are refused here and must go through deleteCollection. The current time becomes
     * the archive key, so everything removed in one call lands under archive/<collection>/<now>.
     */
    public static void deleteItem(Node node) {
        if (node.isCollection()) {
            Log.w("DeleteAndRestore", "Attempting to delete a COLLECTION! " + node.toString());
            return;
        }
        long now = System.currentTimeMillis();
        archiveItem(node, now);
    }

    /**
     * Stops local syncing of the collection's paths and clears its notification and public entries
     * at once. It then reads the collection record and, if the record exists, copies it to
     * archive-collections before archiving the items. A missing record ends the work after those
     * first writes.
     */
    public static void deleteCollection(String collectionKey) {
        final DatabaseReference dbRef = CollectionManager.getFirebase().getReference();
        CollectionManager.getFirebase().getReference("items/" + collectionKey).keepSynced(false);
        CollectionManager.getFirebase().getReference("items-list/" + collectionKey).keepSynced(false);
        CollectionManager.getFirebase().getReference("items-search/" + collectionKey).keepSynced(false);
        CollectionManager.getFirebase().getReference("notifications/" + collectionKey).keepSynced(false);
        CollectionManager.getFirebase().getReference("collections-public/" + collectionKey).keepSynced(false);
        CollectionManager.getFirebase().getReference("collections/" + collectionKey).keepSynced(false);
        CollectionManager.getDatabaseReference().child("notifications/registered").child(collectionKey).setValue(null);
        CollectionManager.getDatabaseReference().child("notifications/changed").child(collectionKey).setValue(null);
        CollectionManager.getDatabaseReference().child("collections-public").child(collectionKey).setValue(null);
        dbRef.child("collections").child(collectionKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final Collection collection = dataSnapshot.getValue(Collection.class);
                        if (collection == null) return;
                        dbRef.child("archive-collections").child(collection.getUid()).setValue(collection);
                        ItemArchiver.archiveCollectionItems(dbRef, collection);
                    }

                    public void onCancelled(DatabaseError databaseError) {}
                });
    }

    /**
     * Reads the node whose parent key equals the collection uid, which holds the collection's
     * top-level items. They all share one timestamp, so they archive into a single
     * archive/<collection>/<now> node; deeper items follow through archiveContainer.
     */
    private static void archiveCollectionItems(final DatabaseReference dbRef, final Collection collection) {
        dbRef.child("items").child(collection.getUid()).child(collection.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        long now = System.currentTimeMillis();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Item item = snapshot.getValue(Item.class);
                            // archiveItem reads each item again from its own path before moving
                            // it, so the snapshot here only supplies the path elements.
                            ItemArchiver.archiveItem(item, now);
                        }
                        // Each user listed in userRoles loses the collection from their
                        // user-collections list. These deletions and the two below are issued at
                        // once, without waiting for the item archiving started above.
                        for (String userUid : collection.getUserRoles().keySet()) {
                            dbRef.child("user-collections").child(userUid).child(collection.getCollectionUid()).setValue(null);
                        }
                        dbRef.child("collections").child(collection.getUid()).setValue(null);
                        dbRef.child("collections-public").child(collection.getUid()).setValue(null);
                    }

                    public void onCancelled(DatabaseError databaseError) {}
                });
    }

    /**
     * Expects an Item; any other Node fails the cast. The path elements are checked first because
     * each one is a key in the read path. The record is read back from
     * items/<collection>/<parent>/<uid>, copied to <archivePath>/items/<uid>, deleted, removed
     * from the search index and then passed to archiveContainer. If the read finds nothing, only a
     * warning is logged and no thumbnail is removed.
     */
    private static void archiveItem(final Node node, final long now) {
        final Item item = (Item)node;
        if (item.getCollectionUid() == null || item.getParentUid() == null || item.getUid() == null) {
            Log.w("DeleteAndRestore", "Oh Noes, cannot archive the item as some path elements are null");
            return;
        }
        // Example: collection c1 with now 1000 gives archive/c1/1000.
        final String archivePath = "archive/" + item.getCollectionUid() + "/" + now;
        final DatabaseReference dbRef = CollectionManager.getFirebase().getReference();
        dbRef.child("items").child(item.getCollectionUid()).child(item.getParentUid()).child(item.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Item initialItem = dataSnapshot.getValue(Item.class);
                        if (initialItem != null) {
                            Log.d("DeleteAndRestore", "Archiving the initial item " + initialItem.getName());
                            dbRef.child(archivePath).child("items").child(initialItem.getUid())
                                    .setValue(initialItem);
                            Log.d("DeleteAndRestore", "Deleting the initial item " + initialItem.getName());
                            dbRef.child("items").child(initialItem.getCollectionUid()).child(initialItem.getParentUid()).child(initialItem.getUid())
                                    .setValue(null);
                            SearchIndexer.removeItemFromIndex(initialItem);
                            // delete the container entry if the item being deleted is a container
                            ItemArchiver.archiveContainer(archivePath, dbRef, initialItem);
                        } else {
                            Log.w("DeleteAndRestore", "Archiving a null item: " + item.getName());
                        }
                    }

                    public void onCancelled(DatabaseError databaseError) {
                        Log.w("DeleteAndRestore", "Oh Noes, cannot archive the item " + item.getName() + " because " + databaseError);
                    }
                });
    }


    /**
     * Deletes the stored thumbnail that ThumbnailGenerator maps this node to.
     */
    public static void removeItemData(Node node) {
        ThumbnailGenerator.getThumbRef(node).delete();
    }

    /**
     * Removes the membership from both sides, the user's user-collections entry and the
     * collection's shared and userRoles entries, plus their notification registration, then stops
     * keeping the collection's paths synced on this device.
     */
    public static void removeUserFromCollection(String collectionUid, String uid) {
        DatabaseReference dbRef = CollectionManager.getFirebase().getReference();
        dbRef.child("user-collections").child(uid).child(collectionUid).setValue(null);
        dbRef.child("collections").child(collectionUid).child("shared").child(uid).setValue(null);
        dbRef.child("collections").child(collectionUid).child("userRoles").child(uid).setValue(null);
        dbRef.child("notifications/registered").child(collectionUid).child(uid).setValue(null);
        dbRef.child("items/" + collectionUid).keepSynced(false);
        dbRef.child("items-list/" + collectionUid).keepSynced(false);
        dbRef.child("items-search/" + collectionUid).keepSynced(false);
        dbRef.child("notifications/" + collectionUid).keepSynced(false);
        dbRef.child("collections/" + collectionUid).keepSynced(false);
    }
}
