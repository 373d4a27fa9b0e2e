package com.alvevik.collections.core.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.MainActivity;
import com.alvevik.collections.core.maintenance.QueryListenerRegistration;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.model.User;
import com.alvevik.collections.core.viewholders.UserViewModel;

import java.util.Locale;

/**
 * Support for determining the user from the signed in state
 *
 */

public class UserUtils {

	/**
	 * Uid of the shared public member. RoleViewHolder locks that member to READ.
	 */
	public static String publicUid = "mQECnc8e0QNN6PieRTPVUrF7vsw1";
	/**
	 * Fallback id and name returned when no user is signed in.
	 */
	public static String notSignedIn = "not-signed-in";

	private static UserViewModel userViewModel;
	private static QueryListenerRegistration userListener;

	/**
	 * Remove the listener waiting to callback when the user's user record is available
	 */
	public static void removeUserListener() {
		if (userListener != null) {
			userListener.unregister();
			userListener = null;
		}
	}

	/**
	 * Connect the user view model to the activity main
	 * @param fragmentActivity Main activity to host the user view model
	 */
	public static void initUserViewModel(MainActivity fragmentActivity) {
		if (userViewModel != null) {
			Log.e("Collections", "Trying to initialise the user view model more than once");
		} else {
			userViewModel = ViewModelProviders.of(fragmentActivity).get(UserViewModel.class);
		}

	}

	/**
	 * @return the signed-in user's e-mail
	 */
	@NonNull
	public static String getUserEmail() {
		String email = notSignedIn;
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user != null) {
			email = user.getEmail();
		}

		return email;
	}

	/**
	 * @return the user's full display name
	 */
	@NonNull
	public static String getUserDisplayName() {
		String userDisplayName = notSignedIn;
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user != null) {
			userDisplayName = User.getDisplayName(user);
		}

		return userDisplayName;
	}

	/**
	 * Calculate the user's role in the current collection, the default being 'read' if the user
	 * isn't found on the membership.  If there is no user or collection Uid, then this also
	 * returns read.
	 * @param collectionUid Uid of the collection to be queried
	 * @return User's role in the collection
	 */
	@NonNull
	public static Role getUserRole(String collectionUid) {

		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user == null || collectionUid == null) {
			return Role.READ;
		}

		Collection collection = CollectionManager.getCachedCollection(collectionUid);

		Role result;
		if (collection == null) {
			result = Role.READ;
		} else {
			result = collection.getUserRoles().get(user.getUid());
		}

		if (result == null) {
			result = Role.READ;
		}

		return result;
	}

	/**
	 * @return the signed in user's firebase UID
	 */
	@NonNull
	public static String getCurrentUid() {
		String userId = notSignedIn;
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user != null) {
			userId = user.getUid();
		}
		return userId;
	}

	/**
	 * Check the local cache to see if the user is an event listener
	 * @return true if subscribed, false if not or not known yet
	 */
	public static boolean isNotificationsSubscribed() {
		return NotificationUtils.isSubscribed();
	}

	/**
	 * @return boolean determining whether the user is US or not
	 */
	public static boolean isUsLocale() {
		Locale locale = Locale.getDefault();
		return "US".equals(locale.getCountry());
	}

	/**
	 * @return if the user is the developer debug user
	 */
	public static boolean isNuageUser() {
		return "Nuage Laboratoire".equals(getUserDisplayName());
	}

	/**
	 * Get the user's first name from the local cache
	 * @param uid uid of the user
	 * @return first name of the user
	 */
	public static String getUserFirstName(String uid) {
		if (userViewModel != null) {
			String name = userViewModel.getUserName(uid);
			String[] parts = name.split(" ", 2);
			return parts[0];
		} else {

			Log.w("Collections", "Attempting to lookup a user without configuring UserUtils");
			return "DOH!";
		}
	}

	/**
	 * Update the current user record from the query returned
	 */
	public static void syncCurrentUser() {
		final DatabaseReference reference = CollectionManager.getFirebase().getReference();

		final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		if (firebaseUser == null) {
			return;
		}

		if (userListener == null) {
			userListener = new QueryListenerRegistration(reference
					.child("users")
					.child(firebaseUser.getUid()),
				new ValueEventListener() {
					@Override
					public void onCancelled(DatabaseError firebaseError) {}

					@Override
					public void onDataChange(final DataSnapshot snapshot) {
						// No user record available yet
						if (snapshot == null || snapshot.getValue() == null) {
							User user = new User(firebaseUser.getDisplayName(), firebaseUser.getEmail());
							writeUser(reference, firebaseUser.getUid(), user);

						// User record available, update it
						} else {
							// An existing record has its last-used value updated and is written
							// back. A record that cannot be mapped to User is left as it is.
							User user = snapshot.getValue(User.class);
							if (user != null) {
								user.setLastUsed();
								writeUser(reference, firebaseUser.getUid(), user);
							}
						}

						reference.child("users")
								.child(firebaseUser.getUid())
								.keepSynced(true);
					}
				}, 0, true);
		}
	}

	// Write the user to FireBase
	private static void writeUser(@NonNull DatabaseReference reference, @NonNull String uid, @NonNull User user) {
		reference.child("users")
				.child(uid)
				.setValue(user);
	}
}
