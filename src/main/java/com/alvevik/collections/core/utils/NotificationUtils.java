/*
 * Keeps per-user notification state in the realtime database under "notifications" and mirrors
 * collection registration with push-messaging topics. A user's registration for a collection lives
 * at registered/<collectionUid>/<userUid>: 0 is written on registering and again on dismissing,
 * and null removes it. Subscription lives under subscribed/<userUid>, and any child there counts
 * as subscribed. A collection change writes a timestamp to changed/<collectionUid>, but only when
 * the collection's owner is subscribed. The current user's subscribed flag is cached statically,
 * filled asynchronously, and refetched whenever setSubscribed writes.
 */
package com.alvevik.collections.core.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvevik.collections.core.MainActivity;
import com.alvevik.collections.core.model.Callback;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.viewholders.NotificationsViewModel;

import java.util.concurrent.RejectedExecutionException;

/**
 * Utility class for tracking the main notification state.  This supports the following under the
 * notifications node
 * <ul>
 *     <li>subscribed - stores users subscribed to events (per userUid)</li>
 *     <li>registered - stores (per collectionUid) the notifications to generate (per userUid)</li>
 * </ul>
 *
 */
public class NotificationUtils {

	/**
	 * Null means not yet known or cleared; it is filled only by the listener in isSubscribed.
	 */
	private static Boolean subscribedCache;
	private static NotificationsViewModel viewModel;

	public static void unregisterFromCollection(@NonNull Node collection) {
		CollectionManager.getDatabaseReference()
				.child("notifications").child("registered")
				.child(collection.getCollectionUid()).child(UserUtils.getCurrentUid())
				.setValue(null);
		FirebaseMessaging.getInstance().unsubscribeFromTopic(collection.getCollectionUid());
	}

	/**
	 * Only the first call takes effect; a later call logs an error and keeps the existing model.
	 */
	public static void initViewModel(MainActivity activity) {
		if (viewModel != null) {
			Log.e("Collections", "Trying to initialise the notifications view model more than once");
		} else {
			viewModel = ViewModelProviders.of(activity).get(NotificationsViewModel.class);
		}
	}

	public static boolean isSubscribed() {

		// A read is issued only while nothing is cached; a cancelled read caches false, so it is
		// not retried until the cache is cleared.
		if (subscribedCache == null) {

			String userUid = UserUtils.getCurrentUid();

			CollectionManager.getDatabaseReference()
					.child("notifications").child("subscribed")
					.child(userUid)
					.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onCancelled(DatabaseError firebaseError) {
							subscribedCache = false;
						}

						@Override
						public void onDataChange(DataSnapshot snapshot) {
							subscribedCache = (snapshot != null && snapshot.getValue() != null);
						}
					});
		}
		// The read is asynchronous, so the first call returns false, and a call made after the
		// data arrives returns the cached answer.
		return subscribedCache == null ? false : subscribedCache;
	}

	/**
	 * Check to see if the collection is registered for notifications
	 * @param collection Collection to check
	 * @param callback Callback for when status is available
	 */
	public static void checkRegistered(@NonNull Node collection, final Callback<Boolean> callback) {
		try {
			CollectionManager.getDatabaseReference()
					.child("notifications").child("registered")
					.child(collection.getCollectionUid()).child(UserUtils.getCurrentUid())
					.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onCancelled(DatabaseError firebaseError) {
							// Null tells the caller the state is unknown rather than false; the
							// callers shown here treat it as not registered.
							callback.callback(null);
						}

						@Override
						public void onDataChange(DataSnapshot snapshot) {
							callback.callback(snapshot != null && snapshot.getValue() != null);
						}
					});
		} catch (RejectedExecutionException re) {
			Log.e("Collections", "Problem checking for notifications");
			callback.callback(null);
		}
	}

	public static void notifyCollectionChanged(@NonNull final Node collection, long timestamp) {
		// Check the collection owner is subscribed
		checkSubscribed(collection, subscribed -> {
			// Null (unknown) and false both skip the write, so nothing is flagged unless the owner
			// is known to be subscribed.
			if (subscribed != null && subscribed) {
				// Flag the collection as changed
				CollectionManager.getDatabaseReference()
						.child("notifications").child("changed")
						.child(collection.getCollectionUid())
						.setValue(timestamp);
			}
		});
	}

	/**
	 * Check to see if the collection owner is subscribed to notifications
	 * @param collection Collection to check
	 * @param callback Callback for when status is available
	 */
	public static void checkSubscribed(@NonNull Node collection, final Callback<Boolean> callback) {
		// With no owner the callback runs at once, synchronously, with false, and no read is made.
		if (collection.getCollectionOwnerUid() == null) {
			callback.callback(false);
		} else {
			CollectionManager.getDatabaseReference()
					.child("notifications").child("subscribed")
					.child(collection.getCollectionOwnerUid())
					.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onCancelled(DatabaseError firebaseError) {
							callback.callback(false);
						}

						@Override
						public void onDataChange(DataSnapshot snapshot) {
							callback.callback(snapshot != null && snapshot.getValue() != null);
						}
					});
		}
	}

	/**
	 * Registration has two halves, the database entry and the push topic named by the collection
	 * uid; unregisterFromCollection removes both.
	 */
	public static void registerForCollection(@NonNull Node collection) {
		CollectionManager.getDatabaseReference()
				.child("notifications").child("registered")
				.child(collection.getCollectionUid()).child(UserUtils.getCurrentUid())
				.setValue(0);
		FirebaseMessaging.getInstance().subscribeToTopic(collection.getCollectionUid());
	}

	private static void clearSubscribedCache() {
		subscribedCache = null;
		// Starts a fresh read at once so the cache refills without waiting for the next caller.
		isSubscribed();
	}

	public static void setSubscribed(boolean enabled, String uid) {
		CollectionManager.getDatabaseReference()
				.child("notifications").child("subscribed")
				.child(UserUtils.getCurrentUid()).child(uid)
				.setValue(enabled ? UserUtils.getUserDisplayName() : null);
		clearSubscribedCache();
	}

	public static void dismissNotification(@NonNull final Context context, @NonNull final Node collection) {
		// Check to make sure collection is registered
		checkRegistered(collection, registered -> {
			// Checking registration first keeps the write of 0 below from creating a registration
			// for a collection the user never joined.
			if (registered != null && registered) {
				// Clear the notification
				CollectionManager.getDatabaseReference()
						.child("notifications").child("registered")
						.child(collection.getCollectionUid()).child(UserUtils.getCurrentUid())
						.setValue(0);
				((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(collection.getCollectionUid().hashCode());
			}
		});
	}
}
