/*
 * Shows accepted public collections, newest first, and lets the user add one to their own
 * collections by tapping its card. onResume builds a fresh adapter and listens on
 * collections-public; each accepted entry for which CollectionManager.isViewingCollection reports
 * false is preloaded and upserted into the adapter. A tap reaches onCollectionChosen through the
 * adapter, which grants the user a read role, records the collection under user-collections and
 * removes the card. Because the adapter has no state listener, this activity calls
 * onEmptyStateChanged itself to switch between the loading, empty and list views.
 */
package com.alvevik.collections.core;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.adapters.CollectionAdapter;
import com.alvevik.collections.core.adapters.StateListener;
import com.alvevik.collections.core.maintenance.QueryListenerRegistration;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.ItemStatus;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.UserUtils;

import java.util.GregorianCalendar;
import java.util.HashMap;

public class ViewPublicCollectionsActivity extends BaseActivity
        implements StateListener, CollectionViewListener {

    private HashMap<String, Node> nodes = new HashMap<>();
    private CollectionAdapter adapter;
    private boolean isFirstLoad = true;

    private RecyclerView collectionList;
    private View emptyPlaceholder;
    private View loadingPlaceholder;

    /**
     * Every caller passes true when the list holds items and false when it is empty. The first call
     * of either kind ends the loading state.
     */
    @Override
    public void onEmptyStateChanged(boolean hasItems) {
        if (isFirstLoad) {
            loadingPlaceholder.setVisibility(View.GONE);
            isFirstLoad = false;
        }

        if (!hasItems) {
            // Hiding the list is posted to the main thread's message queue, so it takes effect on
            // a later pass while the empty placeholder appears at once.
            collectionList.post(new Runnable() {
                @Override
                public void run() {
                    collectionList.setVisibility(View.GONE);
                }
            });
            emptyPlaceholder.setVisibility(View.VISIBLE);
        } else if (collectionList.getVisibility() == View.GONE) {
            emptyPlaceholder.setVisibility(View.GONE);
            loadingPlaceholder.setVisibility(View.GONE);
            // Dropping pooled views makes the list build fresh card views when shown again instead
            // of reusing ones made before it was hidden.
            collectionList.getRecycledViewPool().clear();

            collectionList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // no-op
    }

    @Override
    public void onMessage(String message) {
        // no-op
    }

    @Override
    public void onCollectionOpened(Node node) {
        ActivityNavigator.openCollection(this, node);
    }

    @Override
    public void onCollectionChosen(boolean myCollections,
                                   String listOwner, String parentUid, final Node node) {

        // node is the tapped card's Collection, passed by CollectionAdapter; its UID selects the
        // record that is read once below.
        final DatabaseReference firebase = CollectionManager.getFirebase().getReference();

        String query = "/collections/" + node.getCollectionUid();
        firebase.child(query).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Collection collection = dataSnapshot.getValue(Collection.class);
                // A listing whose collection record is gone cannot be loaded.
                if (collection == null) {
                    CollectionUiHelper.showSnackbarRes(collectionList, R.string.error_view_public_collection, Snackbar.LENGTH_LONG);
                    return;
                }
                String currentUid = UserUtils.getCurrentUid();
                // A user who already holds any role on the collection, or for whom
                // UserUtils.isNuageUser() returns true, gets the already-exists message and
                // nothing is written.
                if (collection.getUserRoles().keySet().contains(currentUid)
                        || UserUtils.isNuageUser()) {
                    CollectionUiHelper.showSnackbarRes(
                            collectionList,
                            R.string.error_create_public_collection_exists,
                            Snackbar.LENGTH_LONG);
                    return;
                } else {
                    // Joining takes four writes: keep the collection record synced locally, give
                    // the user the READ role in its userRoles, mark the collection true under the
                    // user's user-collections entry, and keep that entry synced too.
                    firebase.child("/collections/"
                            + collection.getCollectionUid()).keepSynced(true);
                    firebase.child("/collections/"
                            + collection.getCollectionUid() + "/userRoles/" + currentUid)
                            .setValue(Role.READ);
                    firebase.child("/user-collections/"
                            + currentUid + "/" + collection.getCollectionUid())
                            .setValue(true);
                    firebase.child("/user-collections/"
                            + currentUid + "/" + collection.getCollectionUid())
                            .keepSynced(true);

                    // The adapter was built without a state listener, so removing the card does
                    // not update the placeholders; the direct call below does, showing the empty
                    // view when this was the last card.
                    adapter.removeByUid(node.getCollectionUid());
                    onEmptyStateChanged(adapter.getItemCount() > 0);

                    CollectionUiHelper.showSnackbarRes(
                            collectionList,
                            R.string.message_added_public_collection,
                            Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // A failed or denied read shows the same error as a missing record.
                CollectionUiHelper.showSnackbarRes(
                        collectionList,
                        R.string.error_view_public_collection,
                        Snackbar.LENGTH_LONG);
            }
        });
    }

    @Override
    public void onItemRangeChanged(int position, int itemCount) {
        // no-op
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_public);

        loadingPlaceholder = findViewById(R.id.loading_placeholder);
        emptyPlaceholder = findViewById(R.id.no_items_placeholder);
        ((TextView) emptyPlaceholder.findViewById(R.id.detail_no_items))
                .setText(getString(R.string.detail_public_empty));

        collectionList = findViewById(R.id.public_list);
        // Fixed size tells the RecyclerView that adapter changes never alter the list's own
        // dimensions, so it skips a full relayout on each insert or removal.
        collectionList.setHasFixedSize(true);
        collectionList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter is built on each resume with no state listener, so only this activity
        // drives the placeholders. Sort mode is set before any item arrives, so items are placed
        // in that order from the start.
        adapter = new CollectionAdapter(this, null);
        adapter.setSortByRecent(true);
        // monthAgoMs is one calendar month before this resume, in epoch milliseconds, computed
        // once and shared by every callback below.
        GregorianCalendar monthAgo = new GregorianCalendar();
        monthAgo.add(GregorianCalendar.MONTH, -1);
        final long monthAgoMs = monthAgo.getTimeInMillis();
        new QueryListenerRegistration(
                CollectionManager.getFirebase().getReference().child("collections-public"),
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            // Entries whose status is not exactly the ACCEPTED enum name,
                            // including a missing status, are skipped.
                            Object status = child.child("status").getValue();
                            if (ItemStatus.ACCEPTED.name().equals(status)) {
                                CollectionManager.isViewingCollection(child.getKey(), isChosen -> {
                                    if (!isChosen) {
                                        Object timestampValue = child.child("timestamp").getValue();
                                        // A missing timestamp becomes 0; a stored number is parsed
                                        // from its string form, and a non-numeric value would
                                        // throw NumberFormatException.
                                        Long createdTime = Long.valueOf(
                                                ((timestampValue == null) ? "0" : timestampValue).toString());
                                        // Entries older than a month lose their timestamp
                                        if (createdTime != 0 && createdTime < monthAgoMs) {
                                            // Zero sorts after every timestamped entry in recent
                                            // mode: with entries 40 days and 3 days old, the older
                                            // is zeroed and falls behind, ordered by name among
                                            // other zeroed entries.
                                            createdTime = 0L;
                                        }
                                        final Long timestamp = createdTime;
                                        CollectionManager.preloadCollection(child.getKey(), collection -> {
                                            // The timestamp must be set before upsert, because the
                                            // sorted list places the item by this value when it is
                                            // inserted.
                                            collection.setTimestamp(timestamp);
                                            adapter.upsert(collection);
                                            onEmptyStateChanged(true);

                                        });
                                    }
                                });
                            }
                        }
                        // Re-checks the placeholder one second later from whatever the
                        // adapter then holds, so an empty result still settles. One
                        // runnable is posted per data change.
                        collectionList.postDelayed(() -> {
                            onEmptyStateChanged(adapter.getItemCount() > 0);
                        }, 1000);
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        // A cancelled query is reported as an empty list, which hides the loading
                        // view and shows the empty placeholder.
                        onEmptyStateChanged(false);
                    }
                }, 0, true);

        collectionList.setAdapter(adapter);
    }
}
