/*
 * Static helpers over the Firebase Realtime Database for collections and their items. Reads are
 * one-shot listeners whose results reach the caller through a Callback, usually later.
 * preloadCollection and cacheEntry fill two in-memory maps that getCachedCollection, getBreadcrumb
 * and loadTotals read without touching the database. Every database handle comes from getFirebase,
 * which creates the shared instance once and turns on disk persistence. Item data is kept in
 * parallel trees: items keyed by collection, parent and item uid, items-list by collection and
 * item uid, and items-search by collection. Writers such as updateQuantity update more than one of
 * these trees together.
 */
package com.alvevik.collections.core.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.maintenance.ItemArchiver;
import com.alvevik.collections.core.maintenance.SearchIndexer;
import com.alvevik.collections.core.model.Callback;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.ItemStatus;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.model.ProgressListener;
import com.alvevik.collections.core.model.Totals;
import com.alvevik.collections.core.viewholders.TotalsViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class CollectionManager {

  /**
   * Every cached node by uid, collections included; a later cacheEntry with the same uid replaces
   * the earlier node.
   */
  private static final Map<String, Node> itemCache = new HashMap<>();
  /**
   * Only collection nodes, the same objects itemCache holds, so getCachedCollection needs no cast.
   */
  private static final Map<String, Collection> collectionCache = new HashMap<>();
  /**
   * Null until the first getFirebase call; from then on it holds the one shared instance.
   */
  private static AtomicReference<FirebaseDatabase> firebaseDatabase = null;


  /**
   * Null is ignored. A collection goes into both maps; any other node goes only into itemCache.
   */
  public static void cacheEntry(Node node) {
    if (node == null) {
      return;
    }
    itemCache.put(node.getUid(), node);
    if (node.isCollection()) {
      collectionCache.put(node.getUid(), (Collection) node);
    }
  }


  /**
   * The collection must already be cached (see preloadCollection); otherwise getCachedCollection
   * returns null and the loop below throws. Reads items-list once and tallies containers, items,
   * tags, quantities and every custom field marked showTotal, then hands the Totals to the view
   * model. Each tally has its own try block, so a failure in one is logged to analytics and the
   * others still count for that item.
   */
  public static void loadTotals(Fragment fragment, String collectionUid) {

    TotalsViewModel totalsViewModel = ViewModelProviders.of(fragment).get(TotalsViewModel.class);
    List<CustomField> toTotal = new ArrayList<>();
    for (CustomField field : getCachedCollection(collectionUid).getCustomFields().values()) {
      if (field.isShowTotal()) { toTotal.add(field); }
    }
    totalsViewModel.getTotals(collectionUid);
    // Filled inside the listener, which runs after this method returns, and published only once
    // all children are seen.
    Totals t = new Totals();
    DatabaseReference itemList = getFirebase().getReference().child("items-list").child(collectionUid);

    itemList.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {

        for (DataSnapshot child : dataSnapshot.getChildren()) {
          // A child that fails to map to Item lands in the outer catch and is skipped.
          try {
            Item i = child.getValue(Item.class);
            if (i == null) {
              continue;
            }
            if (i.isContainer()) {
              try {
                t.setContainers(t.getContainers() + 1);
              } catch (Exception e) {
                LoggingUtils
                    .logAnalyticsEventWithParam(fragment.getContext(), "information",
                        "totals-container", e.getMessage());
              }
            } else {
              try {
                t.setItems(t.getItems() + 1);
              } catch (Exception e) {
                LoggingUtils
                    .logAnalyticsEventWithParam(fragment.getContext(), "information",
                        "totals-item", e.getMessage());
              }
              try {
                // Each tag adds 1 under its own name: an item tagged red and round adds 1 to both
                // keys.
                for (String tag : i.getTags()) {
                  t.increment(tag, 1d);
                }
              } catch (Exception e) {
                LoggingUtils
                    .logAnalyticsEventWithParam(fragment.getContext(), "information",
                        "totals-tags", e.getMessage());
              }
              try {
                if (i.getHasQuantity()) {
                  // Summed across items under the fixed key Quantity: quantities 2 and 3 give 5.0.
                  t.increment("Quantity", (double) i.getQuantity());
                }
              } catch (Exception e) {
                LoggingUtils
                    .logAnalyticsEventWithParam(fragment.getContext(), "information",
                        "totals-quantity", e.getMessage());
              }
              try {
                for (CustomField cf : toTotal) {
                  String value = i.getCustomValue(cf.getId());
                  if (value != null) {
                    try {
                      // Values are parsed as doubles, so "12.5" adds 12.5; a value such as "n/a"
                      // is skipped for this field only.
                      t.increment(cf.getId(), Double.valueOf(value));
                    } catch (NumberFormatException nfe) {
                      // Wasn't a number, so just move on...
                    }
                  }
                }
              } catch (Exception e) {
                LoggingUtils
                    .logAnalyticsEventWithParam(fragment.getContext(), "information",
                        "totals-custom", e.getMessage());
              }
            }
          } catch (DatabaseException e) {
            LoggingUtils.logAnalyticsEventWithParam(fragment.getContext(), "information",
                "totals-outer", e.getMessage());
          }
        }
        // An empty list still publishes a Totals with zero counts. A cancelled read publishes
        // nothing.
        totalsViewModel.setTotals(collectionUid, t);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // No op.
      }
    });
  }


  /**
   * Counts entries in collections-public whose status is exactly the ACCEPTED name; entries with
   * no status or any other status are left out. The callback gets -1 on a cancelled read, so
   * callers can tell a failure from zero.
   */
  public static void countPublicCollections(Callback<Integer> callback) {
    // An AtomicInteger gives the anonymous listener a counter it can change, since captured locals
    // must be effectively final.
    AtomicInteger result = new AtomicInteger(0);
    DatabaseReference collectionsRef = getDatabaseReference().child("collections-public");
    Log.i("Collections", "Checking for new public collections");
    collectionsRef.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        for (DataSnapshot child : dataSnapshot.getChildren()) {
          String pstatus = child.child("status").getValue(String.class);
          if (ItemStatus.ACCEPTED.name().equals(pstatus)) {

            result.incrementAndGet();
          }
        }
        callback.callback(result.intValue());
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        callback.callback(-1);
      }
    });
  }


  /**
   * Does nothing for non-Nuage users. For each collection linked to the current user, a collection
   * the user owns is removed from all six trees. For any other collection, only the user is
   * removed from it, via ItemArchiver.
   */
  public static void deleteOrLeaveCollections() {
    if (!UserUtils.isNuageUser()) {
      return;
    }
    DatabaseReference root = getFirebase().getReference();
    final String userUid = UserUtils.getCurrentUid();
    // Reads the user's collection keys, then starts a separate read of each collection node. Each
    // node is handled on its own as its read completes, in no set order.
    root.child("/user-collections/" + userUid).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        for (DataSnapshot collection : dataSnapshot.getChildren()) {
          String cuid = collection.getKey();
          root.child("/collections/" + cuid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
              Collection c = dataSnapshot.getValue(Collection.class);
              // A key whose collection node no longer exists is skipped.
              if (c == null) {
                return;
              }
              String cuid = c.getCollectionUid();
              // Ownership decides the action: the owner's delete removes the collection for every
              // member, while a member only leaves it.
              if (c.getOwner().equals(userUid)) {
                Log.w("TESTER", "About to delete " + cuid);
                // A null value deletes that path. Sending all six paths in one updateChildren
                // call removes them together rather than one by one.
                Map childUpdates = new HashMap();
                childUpdates.put("/items-search/" + cuid, null);
                childUpdates.put("/items/" + cuid, null);
                childUpdates.put("/items-list/" + cuid, null);
                childUpdates.put("/user-collections/" + userUid + "/" + cuid, null);
                childUpdates.put("/collections/" + cuid, null);
                childUpdates.put("/collections-public/" + cuid, null);
                root.updateChildren(childUpdates);
              } else {
                Log.w("TESTER", "Going to leave " + c.getCollectionUid());
                ItemArchiver.removeUserFromCollection(c.getCollectionUid(), UserUtils.getCurrentUid());
              }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
              // no-op
            }
          });
        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // No op.
      }
    });
  }


  /**
   * Cache only: returns null for a collection not yet loaded through preloadCollection or
   * cacheEntry.
   */
  public static Collection getCachedCollection(String collectionUid) {
    return collectionCache.get(collectionUid);
  }


  /**
   * Firebase requires setPersistenceEnabled before any other use of the instance. That is why
   * every access goes through here and the flag is set right after creation. Later calls return
   * the same instance.
   */
  public static FirebaseDatabase getFirebase() {
    if (firebaseDatabase == null) {
      firebaseDatabase = new AtomicReference(FirebaseDatabase.getInstance());
      firebaseDatabase.get().setPersistenceEnabled(true);
    }
    return firebaseDatabase.get();
  }


  /**
   * Walks up through parent uids using itemCache only, listing names from the item to its
   * collection: an item Coin in container Box in collection Coins gives [Coin, Box, Coins]. The
   * walk ends at the node whose uid equals its collection uid. It ends early at the first uid not
   * cached, so an uncached chain gives a shorter list and an uncached start gives an empty one.
   */
  public static List<String> getBreadcrumb(String itemUid) {
    List<String> breadcrumb = new ArrayList<>();
    while (true) {
      boolean done = true;
      Node item = itemCache.get(itemUid);
      if (item == null) {
        break;
      }
      breadcrumb.add(item.getName());
      if (!item.getUid().equals(item.getCollectionUid())) {
        done = false;
        itemUid = item.getParentUid();
      }
      if (done) { break; }
    }
    return breadcrumb;
  }


  public static DatabaseReference getDatabaseReference() {
    return getFirebase().getReference();
  }


  /**
   * A collection needs only its uid. Any other node also needs its collection and parent uids, the
   * three parts of its /items path in saveItem.
   */
  public static boolean isComplete(Node node) {
    if (node == null) {
      return false;
    }
    if (node.isCollection()) {
      return (node.getUid() != null);
    }
    return (node.getCollectionUid() != null && node.getParentUid() != null && node.getUid() != null);
  }


  /**
   * Copies the node's thumbnail URL onto its collection's node, not onto the item.
   */
  public static void updateThumbnail(Node node) {
    DatabaseReference root = getDatabaseReference();
    String dbPath = "/collections/" + node.getCollectionUid() + "/thumbImageUrl";
    root.child(dbPath).setValue(node.getThumbImageUrl());
  }


  /**
   * Writes the whole node under /items/collection/parent/item only, not items-list, and does not
   * wait for the write. It then passes oldTerms, the node's terms from before the edit, on to
   * SearchIndexer.
   */
  public static void saveItem(Node node, Set<String> oldTerms) {
    DatabaseReference root = getDatabaseReference();

    String dbPath = "/items/" + node.getCollectionUid() + "/" + node.getParentUid() + "/" + node.getUid();
    root.child(dbPath).setValue(node.toMap());
    SearchIndexer.indexItem(node, oldTerms);

  }


  /**
   * A cache hit calls action at once, on the caller's thread. A miss reads the collection once,
   * caches it if found and calls action later, with null if the node does not exist. Action may be
   * null, and it is not called if the read is cancelled.
   */
  public static void preloadCollection(String collectionUid, Callback<Collection> action) {
    Log.i("Collections", "JOB preloading for " + collectionUid);
    if (collectionCache.containsKey(collectionUid)) {
      if (action != null) {
        action.callback(collectionCache.get(collectionUid));
      }
    } else {
      getDatabaseReference().child("collections").child(collectionUid).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          Log.i("Collections", "JOB preloading got 1 for " + collectionUid);

          Collection c = dataSnapshot.getValue(Collection.class);
          if (c != null) {
            Log.i("Collections", "JOB preloading got " + c);
            cacheEntry(c);
          }
          if (action != null) {
            action.callback(c);
          }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          // No op.
        }
      });
    }
  }


  /**
   * The callback gets null when the collection has no public entry or no reason, and a fixed
   * message if the read is cancelled.
   */
  public static void getPublicStatusReason(String collectionUid, Callback<String> action) {
    Log.i("Collections", "Checking if collection is public for " + collectionUid);
    DatabaseReference publicStatusRef = getDatabaseReference().child("collections-public").child(collectionUid);
    publicStatusRef.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot ds) {
        String reason = ds.child("reason").getValue(String.class);
        action.callback(reason);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        action.callback("Reason unknown. Database error");
      }
    });
  }


  /**
   * A missing entry, a missing status or a cancelled read all give HIDDEN. A stored status must
   * match an ItemStatus constant name exactly, since valueOf throws for any other string.
   */
  public static void getPublicStatus(String collectionUid, Callback<ItemStatus> action) {
    Log.i("Collections", "Checking if collection is public for " + collectionUid);
    DatabaseReference publicStatusRef = getDatabaseReference().child("collections-public").child(collectionUid);
    publicStatusRef.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot ds) {
        String status = ds.child("status").getValue(String.class);

        action.callback((status == null) ? ItemStatus.HIDDEN : ItemStatus.valueOf(status));
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        action.callback(ItemStatus.HIDDEN);
      }
    });
  }


  /**
   * Clears the collection's whole items-search subtree, then reads items-list and rebuilds an
   * index entry per item on a new thread, keeping the loop off the thread that delivers listener
   * callbacks. Every item is indexed with an empty old-term set, since the subtree was already
   * cleared.
   */
  public static void reindexItems(ProgressListener listener, String collectionUid) {
    DatabaseReference root = getFirebase().getReference();
    root.child("items-search").child(collectionUid).setValue(null);
    root.child("items-list").child(collectionUid).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        final DataSnapshot ds = dataSnapshot;
        new Thread() {
          @Override
          public void run() {
            // Progress runs 1..n for n children. A child that fails to map is skipped without
            // advancing the count, so with one failure among 10 the last update is 9. finished is
            // called either way.
            listener.setMax(ds.getChildrenCount());
            long count = 1;
            for (DataSnapshot child : ds.getChildren()) {
              try {
                Item i = child.getValue(Item.class);
                SearchIndexer.updateIndex(i, Collections.emptySet());
                try {
                  listener.update(count++);
                } catch (DatabaseException e) {
                  // Just continue
                }
              } catch (DatabaseException e) {
                // Just continue to next item.
              }
            }
            listener.finished();
          }
        }.start();
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // No op.
      }
    });
  }


  /**
   * quantity is the new value and delta the change that led to it. Updates the search index first.
   * Then it writes quantity, a fresh timestamp and any date fields picked by CollectionUiHelper to
   * both the items and items-list copies in one updateChildren call. Finally it sends a change
   * notification with the same timestamp.
   */
  public static void updateQuantity(Item item, int quantity, int delta) {
    // Update the search index to remove text that's in the item's quantity from the search index
    Set<String> oldSearchTerms = new HashSet<>(SearchIndexer.getIndexTerms(item));
    // Callers pass the change, so the old quantity goes in and the new one comes out: going from 3
    // to 5 (delta 2) drops "3" from the index and adds "5".
    oldSearchTerms.add(String.valueOf(quantity - delta));
    // With delta 0 this undoes the add above, so an unchanged quantity is never passed as an old
    // term.
    oldSearchTerms.remove(String.valueOf(quantity));
    SearchIndexer.updateIndex(item, oldSearchTerms);

    // Update the item
    long timestamp = System.currentTimeMillis();
    Map updates = new HashMap();
    String itemPath = "/items/" + item.getCollectionUid() + "/" + item.getParentUid() + "/" + item.getUid();
    String itemListPath = "/items-list/" + item.getCollectionUid() + "/" + item.getUid();
    updates.put(itemPath + "/quantity", quantity);
    updates.put(itemListPath + "/quantity", quantity);
    updates.put(itemPath + "/timestamp", timestamp);
    updates.put(itemListPath + "/timestamp", timestamp);
    String ts = String.valueOf(timestamp);
    // The local item gets the same string too, so the caller's object matches what is written.
    for (CustomField f : CollectionUiHelper.findDateFieldsForUpdate(item)) {
      item.getCustomValues().put(f.getId(), ts);
      updates.put(itemPath + "/customValues/" + f.getId(), ts);
      updates.put(itemListPath + "/customValues/" + f.getId(), ts);
    }

    DatabaseReference root = getFirebase().getReference();
    root.updateChildren(updates);
    NotificationUtils.notifyCollectionChanged(item, timestamp);
  }


  /**
   * True if anything is stored at user-collections/user/collection; false if nothing is there or
   * the read is cancelled.
   */
  public static void isViewingCollection(String collectionUid, Callback<Boolean> action) {
    Log.i("Collections", "Checking if user is viewing collection for " + collectionUid);
    String userUid = UserUtils.getCurrentUid();
    DatabaseReference userCollectionRef = getDatabaseReference().child("user-collections").child(userUid).child(collectionUid);
    userCollectionRef.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot ds) {
        action.callback(ds.getValue() != null);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        action.callback(false);
      }
    });
  }

}
