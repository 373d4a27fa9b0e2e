/*
 * Shows the signed-in user's collections as a list that follows the database live. createAdapter
 * watches /user-collections/{uid}. Each added key starts a value watcher on that collection and
 * another on the user's notification count for it, and each removed key drops the row and stops
 * keeping that collection's paths synced. A collection is cached, upserted and has its tags
 * published only while the user still holds a role in it. The watchers live in lists created in
 * createAdapter and are unregistered in onDestroyView.
 */
package com.alvevik.collections.core.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.CollectionAdapter;
import com.alvevik.collections.core.maintenance.ListenerRegistration;
import com.alvevik.collections.core.maintenance.QueryListenerRegistration;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.User;
import com.alvevik.collections.core.viewholders.CollectionTagsViewModel;
import com.alvevik.collections.core.viewholders.NotificationsViewModel;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionsFragment extends BaseCollectionFragment {

    private CollectionTagsViewModel tagsViewModel;

    private NotificationsViewModel notificationsViewModel;

    /**
     * Child listener on the user's collection list, set in createAdapter and released in
     * onDestroyView.
     */
    private ListenerRegistration collectionsListener;

    /**
     * Holds one value watcher per collection key added to the user's list. It is created in
     * createAdapter, which must have run before onDestroyView iterates it.
     */
    private List<QueryListenerRegistration> collectionWatchers;

    private List<QueryListenerRegistration> notificationWatchers;

    /**
     * Set by the first scroll-state change. Until then, each upserted collection scrolls the list
     * back to the top.
     */
    private boolean userScrolled;

    public MyCollectionsFragment() {
        // Fixed uid for this fragment, passed to the base class.
        setUid("MyCollections");
    }

    /**
     * Keeps one collection's row in step with /collections/{collection}. Each change is checked
     * with hasAccess before it is cached and shown, so a collection in which the user lost their
     * role stops updating, though its existing row is not removed here.
     */
    private void observeCollection(
        final DatabaseReference ref,
        final String collection,
        final CollectionAdapter adapter) {
        final long time = System.currentTimeMillis();
        Log.d("MyCollections", "Collections has changed for " + collection + ": " + (System.currentTimeMillis() - time));
        QueryListenerRegistration watcher =
            new QueryListenerRegistration(ref.child("/collections/" + collection), new ValueEventListener() {
                @Override
                public void onDataChange(
                    @NonNull
                        DataSnapshot dataSnapshot) {
                    Log.d("MyCollections",
                        "Collections has changed for " + dataSnapshot.getKey() + ": " + (System.currentTimeMillis() - time));

                    Collection item = dataSnapshot.getValue(Collection.class);
                    // A snapshot that decodes to null or lacks a collection uid is ignored.
                    if (item != null && item.getCollectionUid() != null) {
                        if (hasAccess(item)) {
                            CollectionManager.cacheEntry(item);
                            adapter.upsert(item);

                            // Tags are published per collection uid to the activity-scoped view
                            // model, which is shared with the activity's other fragments.
                            tagsViewModel.setTagsForCollection(item.getCollectionUid(),
                                item.getTags());

                            if (!userScrolled && recyclerView != null) {
                                recyclerView.scrollToPosition(0);
                            }
                        }
                    }
                    Log.d("MyCollections",
                        "Collections has changed for " + dataSnapshot.getKey() + ": " + (System.currentTimeMillis() - time));
                }

                @Override
                public void onCancelled(
                    @NonNull
                        DatabaseError databaseError) {

                    int errorCode = databaseError.getCode();

                    Log.w("MyCollections", "Database error " + databaseError + ", " + errorCode);
                    // Losing read permission removes the key from the user's list. That deletion
                    // reaches the child listener in createAdapter, which then drops the row and
                    // stops syncing the collection's paths.
                    if (errorCode == DatabaseError.PERMISSION_DENIED) {
                        Log.w("MyCollections", "Permission denied to that collection - removing " + collection);
                        Log.w("MyCollections",
                            "Permission denied to that collection - for      " + getCurrentUserId());
                        ref.child(userCollectionsPath()).child(collection).setValue(null);
                    }
                }
            });
        collectionWatchers.add(watcher);
    }

    /**
     * Mirrors /notifications/registered/{collectionUid}/{userId} into the shared
     * NotificationsViewModel, keyed by collection uid.
     */
    private void observeNotifications(final String collectionUid, final String userId) {
        QueryListenerRegistration watcher =
            new QueryListenerRegistration(CollectionManager.getDatabaseReference()
                .child("/notifications/registered/" + collectionUid + "/" + userId),
                new ValueEventListener() {
                    @Override
                    public void onDataChange(
                        @NonNull
                            DataSnapshot dataSnapshot) {
                        // The value is read as a Long and is null when no count is stored.
                        Long notifyCount = (Long) dataSnapshot.getValue();
                        // Only reset the count if it's not the same
                        if (notifyCount != notificationsViewModel.getNotificationCount(collectionUid)) {
                            notificationsViewModel.setNotificationCount(collectionUid, notifyCount);
                        }
                    }

                    @Override
                    public void onCancelled(
                        @NonNull
                            DatabaseError databaseError) {
                    }
                });

        notificationWatchers.add(watcher);
    }

    /**
     * The current user must be a real user and hold a role in the collection
     */
    private boolean hasAccess(Collection collection) {
        // Both the not-signed-in marker and a uid missing from userRoles give false, and the
        // collection itself must be non-null.
        String userId = getCurrentUserId();
        return collection != null && !userId.equals(UserUtils.notSignedIn)
            && collection.getUserRoles().containsKey(userId);
    }

    /**
     * Path of the current user's list of collection keys. Every listener in this fragment reads
     * it, and it is written to when permission is denied.
     */
    protected String userCollectionsPath() {
        return "/user-collections/" + getCurrentUserId();
    }

    @Override
    public void onActivityCreated(
        @Nullable
            Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any scroll-state change sets userScrolled, which stops the automatic scroll to the top
        // in observeCollection.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(
                @NonNull
                    RecyclerView recyclerView,
                int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                userScrolled = true;
            }
        });

        // Separately reads the user's collection list to report whether it has entries. It passes
        // true when the list has at least one child, and false when the list is empty or the read
        // is cancelled.
        new QueryListenerRegistration(CollectionManager.getFirebase().getReference().child(userCollectionsPath()),
            new ValueEventListener() {
                @Override
                public void onDataChange(
                    @NonNull
                        DataSnapshot dataSnapshot) {
                    onEmptyStateChanged(dataSnapshot != null && dataSnapshot.getChildrenCount() > 0);
                }

                @Override
                public void onCancelled(
                    @NonNull
                        DatabaseError databaseError) {
                    onEmptyStateChanged(false);
                }
            }, 0, true);
    }

    @Override
    public void onCreateOptionsMenu(
        Menu menu,
        MenuInflater inflater) {
        // Items from earlier menus are cleared before the base class adds its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
        @NonNull
            LayoutInflater inflater,
        @Nullable
            ViewGroup container,
        @Nullable
            Bundle savedInstanceState) {
        // Both view models are scoped to the activity, so these instances are shared with its
        // other fragments.
        tagsViewModel = ViewModelProviders.of(getActivity()).get(CollectionTagsViewModel.class);
        notificationsViewModel = ViewModelProviders.of(getActivity()).get(NotificationsViewModel.class);

        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        //region Header
        {
            TextView label = rootView.findViewById(R.id.container_name);
            // The welcome text is formatted with the user's display name.
            label.setText(String.format(getString(R.string.welcome_my_collections), User.getDisplayName()));
        }
        //endregion

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (QueryListenerRegistration watcher : collectionWatchers) {
            watcher.unregister();
        }
        for (QueryListenerRegistration watcher : notificationWatchers) {
            watcher.unregister();
        }
        // The listener is set to null after unregistering, so a second destroy does not release it
        // again.
        if (collectionsListener != null) {
            collectionsListener.unregister();
            collectionsListener = null;
        }
    }

    @Override
    protected CollectionAdapter createAdapter(final DatabaseReference ref) {
        // The user uid is read once here and used for every notification watcher that this adapter
        // starts.
        String userUid = UserUtils.getCurrentUid();
        CollectionAdapter adapter = new CollectionAdapter(getActivity(), this);

        // Fresh watcher lists are created with each adapter, and observeCollection and
        // observeNotifications add to them.
        collectionWatchers = new ArrayList<>();
        notificationWatchers = new ArrayList<>();

        collectionsListener = new ListenerRegistration(ref.child(userCollectionsPath()), new ChildEventListener() {

            @Override
            public void onChildChanged(
                @NonNull
                    DataSnapshot dataSnapshot,
                @Nullable
                    String previousChildKey) {
                Log.d("MyCollections", "MyCollections has changed for " + dataSnapshot.getKey());
            }

            @Override
            public void onChildAdded(
                @NonNull
                    DataSnapshot dataSnapshot,
                @Nullable
                    String previousChildKey) {
                Log.d("MyCollections", "MyCollections has changed for " + dataSnapshot.getKey());

                // The child key is the collection uid.
                String collection = dataSnapshot.getKey();
                // Populate the list
                observeCollection(ref, collection, adapter);

                // Also watch for notifications
                observeNotifications(collection, userUid);

                CollectionManager.preloadCollection(collection, null);

                // Any added key means the list has content, so true is passed here.
                onEmptyStateChanged(true);
            }

            @Override
            public void onChildMoved(
                @NonNull
                    DataSnapshot dataSnapshot,
                @Nullable
                    String previousChildKey) {
                Log.d("MyCollections", "MyCollections has moved for " + dataSnapshot.getKey());
            }

            @Override
            public void onChildRemoved(
                @NonNull
                    DataSnapshot dataSnapshot) {
                // A key can disappear through the permission-denied handler in observeCollection,
                // or through a member removal saved by ManageUsersFragment.
                String collection = dataSnapshot.getKey();
                Log.d("MyCollections", "MyCollections removed for " + collection);

                // Remove from the adapter
                adapter.removeByUid(collection);

                // Stop keeping the collection's data synced
                ref.child("/collections/" + collection).keepSynced(false);
                ref.child("/items/" + collection).keepSynced(false);
                ref.child("/items-list/" + collection).keepSynced(false);
                ref.child("/items-search/" + collection).keepSynced(false);
                ref.child("/notifications/" + collection).keepSynced(false);
            }

            @Override
            public void onCancelled(
                @NonNull
                    DatabaseError databaseError) {
                Log.w("MyCollections", "MyCollections has DB Error " + databaseError);
            }
        });
        return adapter;
    }
}
