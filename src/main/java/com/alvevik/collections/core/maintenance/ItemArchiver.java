package com.alvevik.collections.core.maintenance;

import android.util.Log;

import com.google.firebase.database.b_2;
import com.google.firebase.database.c_2;
import com.google.firebase.database.e_2;
import com.google.firebase.database.q;
import com.alvevik.collections.core.model.Collection2;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.ThumbnailGenerator;

/**
 * Deletes items and collections by copying them under archive paths first, then clearing the
 * originals and their search entries. All the work runs in database callbacks, so these methods
 * return before it finishes.
 */
public class ItemArchiver
{

    /**
     * Children of an item are stored under items/<collection>/<item uid>. If that node exists, the
     * whole child map is copied to <archivePath>/containers/<uid> and removed. Each child is then
     * handled the same way, since a child may hold children of its own.
     */
    private static void archiveContainer(String archivePath, e_2 dbRef, Item item) {
        Log.d("DeleteAndRestore", "Checking for container " + item.getName());
        dbRef.y("items").y(item.getCollectionUid()).y(item.getUid())
                        .c(new q() {
                            public void onDataChange(b_2 dataSnapshot) {
                                Object serializedContainer = dataSnapshot.g();
                                Log.d("DeleteAndRestore", "Archiving got container " + serializedContainer);
                                if (serializedContainer != null) {
                                    Log.d("DeleteAndRestore", "Archiving the container " + item.getName());
                                    dbRef.y(archivePath).y("containers").y(item.getUid()).C(serializedContainer);
                                    Log.d("DeleteAndRestore", "Deleting the container " + item.getName());
                                    dbRef.y("items").y(item.getCollectionUid()).y(item.getUid()).C(null);
                                    SearchIndexer.removeItemFromIndex(item);
                                    Log.d("DeleteAndRestore", "Checking the container's children " + item.getName());
                                    for (b_2 snapshot : dataSnapshot.c()) {
                                        Item child = snapshot.h(Item.class);
                                        SearchIndexer.removeItemFromIndex(child);
                                        ItemArchiver.archiveContainer(archivePath, dbRef, child);
                                    } 
                                } 
                            }


                            public void onCancelled(c_2 databaseError) {
                                Log.w("DeleteAndRestore", "Oh Noes, cannot archive the container " + item.getName() + " because " + databaseError);
                            }
                        });
        // Runs for every item visited, right after the read is requested, without waiting for its
        // result.
        removeItemData(item);
    }

    public static void deleteItem(Node node) {
        // Collections are refused here; deleteCollection handles them.
        if (node.isCollection()) {
            Log.w("DeleteAndRestore", "Attempting to delete a COLLECTION! " + node.toString());
            return;
        }
        // One timestamp per deletion, so the item and all its descendants share one archive path.
        long now = System.currentTimeMillis();
        archiveItem(node, now);
    }

    public static void deleteCollection(String collectionKey) {
        final e_2 dbRef = CollectionManager.getFirebase().e();
        CollectionManager.getFirebase().f("items/" + collectionKey).k(false);
        CollectionManager.getFirebase().f("items-list/" + collectionKey).k(false);
        CollectionManager.getFirebase().f("items-search/" + collectionKey).k(false);
        CollectionManager.getFirebase().f("notifications/" + collectionKey).k(false);
        CollectionManager.getFirebase().f("collections-public/" + collectionKey).k(false);
        CollectionManager.getFirebase().f("collections/" + collectionKey).k(false);
        // Notification and public entries are removed at once, before the collection is read and
        // archived.
        CollectionManager.getDatabaseReference().y("notifications/registered").y(collectionKey).C(null);
        CollectionManager.getDatabaseReference().y("notifications/changed").y(collectionKey).C(null);
        CollectionManager.getDatabaseReference().y("collections-public").y(collectionKey).C(null);
        dbRef.y("collections").y(collectionKey)
                .c(new q() {
                    public void onDataChange(b_2 dataSnapshot) {
                        final Collection2 collection = dataSnapshot.h(Collection2.class);
                        // A copy of the collection goes to archive-collections/<uid> before its
                        // items are archived.
                        dbRef.y("archive-collections").y(collection.getUid()).C(collection);
                        ItemArchiver.archiveCollectionItems(dbRef, collection);
                    }

                    // A cancelled read is ignored, leaving the collection record and its items in
                    // place.
                    public void onCancelled(c_2 databaseError) {}
                });
    }

    private static void archiveCollectionItems(final e_2 dbRef, final Collection2 collection) {
        // Top-level items are stored with the collection uid as their parent, so the uid appears
        // twice in the path.
        dbRef.y("items").y(collection.getUid()).y(collection.getUid())
                .c(new q() {
                    public void onDataChange(b_2 dataSnapshot) {
                        // All items of the collection share this timestamp, so they land under one
                        // archive path.
                        long now = System.currentTimeMillis();
                        for (b_2 snapshot : dataSnapshot.c()) {
                            Item item = snapshot.h(Item.class);
                            ItemArchiver.archiveItem(item, now);
                        }
                        // Each user listed in userRoles loses the collection from
                        // user-collections. The collection record itself is removed last.
                        for (String userUid : collection.getUserRoles().keySet()) {
                            dbRef.y("user-collections").y(userUid).y(collection.getCollectionUid()).C(null);
                        }
                        dbRef.y("collections").y(collection.getUid()).C(null);
                        dbRef.y("collections-public").y(collection.getUid()).C(null);
                    }

                    public void onCancelled(c_2 databaseError) {}
                });
    }

    private static void archiveItem(final Node node, final long now) {
        // node must be an Item; any other Node makes this cast fail.
        final Item item = (Item)node;
        if (item.getCollectionUid() == null || item.getParentUid() == null || item.getUid() == null) {
            Log.w("DeleteAndRestore", "Oh Noes, cannot archive the item as some path elements are null");
            return;
        }
        // For example, collection "c1" at time 1000 archives to "archive/c1/1000".
        final String archivePath = "archive/" + item.getCollectionUid() + "/" + now;
        final e_2 dbRef = CollectionManager.getFirebase().e();
        dbRef.y("items").y(item.getCollectionUid()).y(item.getParentUid()).y(item.getUid())
                .c(new q() {
                    public void onDataChange(b_2 dataSnapshot) {
                        Item initialItem = dataSnapshot.h(Item.class);
                        if (initialItem != null) {
                            Log.d("DeleteAndRestore", "Archiving the initial item " + initialItem.getName());
                            // The archive copy is written before the original is deleted, and
                            // search entries are cleared after that.
                            dbRef.y(archivePath).y("items").y(initialItem.getUid())
                                    .C(initialItem);
                            Log.d("DeleteAndRestore", "Deleting the initial item " + initialItem.getName());
                            dbRef.y("items").y(initialItem.getCollectionUid()).y(initialItem.getParentUid()).y(initialItem.getUid())
                                    .C(null);
                            SearchIndexer.removeItemFromIndex(initialItem);
                            // delete the container entry if the item being deleted is a container
                            ItemArchiver.archiveContainer(archivePath, dbRef, initialItem);
                        } else {
                            Log.w("DeleteAndRestore", "Archiving a null item: " + item.getName());
                        }
                    }

                    public void onCancelled(c_2 databaseError) {
                        Log.w("DeleteAndRestore", "Oh Noes, cannot archive the item " + item.getName() + " because " + databaseError);
                    }
                });
    }


    public static void removeItemData(Node node) {
        ThumbnailGenerator.getThumbRef(node).h();
    }

    /**
     * Removes the user's link to the collection, along with their share, their role and their
     * registered notification entry.
     */
    public static void removeUserFromCollection(String collectionUid, String uid) {
        e_2 dbRef = CollectionManager.getFirebase().e();
        dbRef.y("user-collections").y(uid).y(collectionUid).C(null);
        dbRef.y("collections").y(collectionUid).y("shared").y(uid).C(null);
        dbRef.y("collections").y(collectionUid).y("userRoles").y(uid).C(null);
        dbRef.y("notifications/registered").y(collectionUid).y(uid).C(null);
        dbRef.y("items/" + collectionUid).k(false);
        dbRef.y("items-list/" + collectionUid).k(false);
        dbRef.y("items-search/" + collectionUid).k(false);
        dbRef.y("notifications/" + collectionUid).k(false);
        dbRef.y("collections/" + collectionUid).k(false);
    }
}
