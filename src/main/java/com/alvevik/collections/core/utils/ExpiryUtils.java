/*
 * Finds the item in a collection that expires soonest within the next few days, and reads and
 * writes per-user expiry flags under expiry/users/<current uid>. Every method reaches the database
 * through CollectionManager. Reads are one-shot listeners that answer through a Callback, with
 * null when the read is cancelled.
 */
package com.alvevik.collections.core.utils;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.model.Callback;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Node;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ExpiryUtils {


  /**
   * Scans items-list once and passes the callback the item with the earliest expiry from local
   * midnight today up to, but not including, midnight four days on: today and the next three days.
   * Skipped are containers, items tracked by quantity with none left, and items whose expiry is 0
   * or less. Ties keep the first item seen. The callback gets null when nothing qualifies or the
   * read is cancelled.
   */
  public static void getExpiringItem(String collectionUid, Callback<Item> callback) {
    Log.i("Collections", "ExpiryUtils.getExpiringItems() initiated ");
    final DatabaseReference root = CollectionManager.getDatabaseReference();
    root.child("items-list").child(collectionUid).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        Log.i("Collections", "ExpiryUtils.getExpiringItems() onDataChanged ");
        Item newest = null;
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);
        long start = gc.getTimeInMillis();
        // Adding to DAY_OF_MONTH rolls over into the next month or year, so the window end is
        // correct near month ends.
        gc.add(Calendar.DAY_OF_MONTH, 4);
        long end = gc.getTimeInMillis();

        if (dataSnapshot != null && dataSnapshot.hasChildren()) {
          // Starting at Long.MAX_VALUE lets the first item inside the window always win.
          long oldest = Long.MAX_VALUE;
          for (DataSnapshot item : dataSnapshot.getChildren()) {
            if (item != null) {
              try {
                Item i = item.getValue(Item.class);
                if (i != null && !i.isContainer() && (!i.getHasQuantity() || (i.getQuantity() > 0))) {
                  long expiry = i.getExpires();
                  if (expiry > 0 && expiry < oldest &&
                      expiry >= start && expiry < end) {
                    newest = i;
                    oldest = expiry;
                  }
                }
              } catch (DatabaseException e) {
                // Just continue to next item.
              }
            }
          }
        }
        Log.i("Collections", "ExpiryUtils.getExpiringItems() triggering callback for item " + newest);
        callback.callback(newest);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        Log.i("Collections", "ExpiryUtils.getExpiringItems() database call cancelled " + databaseError);
        callback.callback(null);
      }
    });
  }


  /**
   * Treats every key under the user's expiry node as a collection uid and starts loading each into
   * the collection cache without waiting. It returns the keys in snapshot order, so the list can
   * reach the callback before those loads finish. No entries give an empty list; a cancelled read
   * gives null.
   */
  public static void getExpiryCollectionUids(Callback<List<String>> callback) {
    final DatabaseReference root = CollectionManager.getDatabaseReference();
    root.child("expiry").child("users").child(UserUtils.getCurrentUid()).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        List<String> response = new ArrayList<>();

        if (dataSnapshot != null && dataSnapshot.hasChildren()) {
          for (DataSnapshot item : dataSnapshot.getChildren()) {
            if (item != null) {

              String uid = item.getKey();
              CollectionManager.preloadCollection(uid, null);
              response.add(uid);
            }
          }
        }
        callback.callback(response);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        callback.callback(null);
      }
    });
  }


  /**
   * Checks the entry for the node's collection uid. The callback gets Boolean true or false, or
   * null if the read is cancelled, so callers must handle three outcomes.
   */
  public static void hasExpiry(Node item, Callback<Object> callback) {
    final DatabaseReference root = CollectionManager.getDatabaseReference();
    root.child("expiry").child("users").child(UserUtils.getCurrentUid()).child(item.getCollectionUid()).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        callback.callback((dataSnapshot != null && dataSnapshot.getValue() != null) ? true : false);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        callback.callback(null);
      }
    });
  }


  /**
   * Keyed by the node's own uid; writing null deletes that entry.
   */
  public static void clearExpiry(Node item) {
    final DatabaseReference root = CollectionManager.getDatabaseReference();
    root.child("expiry").child("users").child(UserUtils.getCurrentUid()).child(item.getUid()).setValue(null);
  }


  /**
   * Stores true under the node's own uid; getExpiryCollectionUids returns these keys.
   */
  public static void setExpiry(Node item) {
    final DatabaseReference root = CollectionManager.getDatabaseReference();
    root.child("expiry").child("users").child(UserUtils.getCurrentUid()).child(item.getUid()).setValue(true);
  }
}
