/*
 * Caches user display names by uid in a live map. A lookup of an unknown uid returns "..."
 * straight away and starts a single database read of users/<uid>/username. When the read returns,
 * the name is stored and the map is re-posted so that observers redraw with the real name.
 */
package com.alvevik.collections.core.viewholders;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.utils.CollectionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * View model shared on users.  This supports looking up and caching usernames.
 */
public class UserViewModel extends ViewModel {

    static String LOOKING_UP = "...";

    private androidx.lifecycle.MutableLiveData<Map<String, String>> userNames;

    public UserViewModel() {
        super();
    }

    /**
     * Asynchronously look up the user name
     *
     * @param userUid Uid of the user to look up
     */
    private void lookupUser(final String userUid) {
        final DatabaseReference reference = CollectionManager.getFirebase().getReference();
        // The read runs once and keeps no listener, so a name changed later is not picked up by
        // this cache.
        reference.child("users/"+userUid+"/username").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Log.w("Collections", "Cancelled user lookup " + firebaseError);
            }

            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                if (snapshot == null || snapshot.getValue() == null) {
                    Log.w("Collections", "Cannot find name for user id "+userUid);
                    // A user with no username stored gets "A User".
                    setUserName(snapshot.getRef().getParent().getKey(), "A User");
                } else {
                    Log.w("Collections", "Found user "+snapshot.getRef().getParent().getKey() + "/" + snapshot.getValue().toString());
                    // The key is the parent of the snapshot's ref: for users/abc/username it is
                    // "abc", the uid that was looked up.
                    setUserName(snapshot.getRef().getParent().getKey(), snapshot.getValue().toString());
                }
            }
        });
    }

    private void setUserName(String uid, String userName) {
        Map<String, String> map = getUserNames().getValue();
        map.put(uid, userName);
        // Re-posting the same map is what notifies observers of the new name.
        userNames.setValue(map);
    }

    public String getUserName(String uid) {
        String result = getUserNames().getValue().get(uid);
        if (result != null) {
            return result;
        }

        result = UserViewModel.LOOKING_UP;
        // The placeholder goes into the map without being posted, so observers are not notified,
        // but a repeat call returns "..." without starting another read.
        userNames.getValue().put(uid, result);
        lookupUser(uid);
        return result;
    }

    public LiveData<Map<String, String>> getUserNames() {
        if (userNames == null) {
            userNames = new androidx.lifecycle.MutableLiveData<>();
            userNames.setValue(new HashMap<>());
        }
        return userNames;
    }
}
