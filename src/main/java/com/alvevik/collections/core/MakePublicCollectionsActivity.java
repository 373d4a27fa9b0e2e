/*
 * Lists the collections the current user owns and lets the user request, revoke or inspect public
 * sharing for each one. onResume builds a fresh CollectionAdapter and listens on the user's
 * "user-collections" node. It preloads each key there and upserts only the collections whose owner
 * uid matches the current user. Tapping a collection looks up its public status: hidden leads to a
 * size check and then a request dialog, pending or accepted leads to a revoke dialog, and rejected
 * shows the stored reason. The request and revoke dialogs both write under "collections-public",
 * the collection's userRoles and the public user's "user-collections" entry, then refresh the
 * adapter. onEmptyStateChanged switches between the loading placeholder, the empty placeholder and
 * the list.
 */
package com.alvevik.collections.core;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.UserUtils;

public class MakePublicCollectionsActivity extends BaseActivity implements StateListener, CollectionViewListener {

    /**
     * Replaced on every onResume; the dialogs call refresh on whichever adapter is current at that
     * moment.
     */
    private CollectionAdapter adapter;
    private RecyclerView publicList;
    private View loadingPlaceholder;
    private View noItemsPlaceholder;
    /**
     * Starts true and is cleared by the first onEmptyStateChanged call; nothing in this class sets
     * it back to true.
     */
    private boolean loading = true;

    /**
     * Reads the collection's "items-list" node once and counts only its direct children. For
     * example, 49 children gives false and opens the too-small dialog, while 50 opens the request
     * dialog.
     */
    private void confirmPublicRequest(final Collection collection) {
        CollectionManager.getDatabaseReference().child("items-list")
                .child(collection.getCollectionUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Only collections with more than 49 items can be made public.
                        if (dataSnapshot.getChildrenCount() > 49) {
                            showMakePublicDialog(collection);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MakePublicCollectionsActivity.this);
                            builder.setTitle(getString(R.string.title_public_too_small));
                            builder.setMessage(getString(R.string.message_public_too_small));
                            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.cancel());
                            builder.show();
                        }
                    }

                    // A failed or cancelled read shows no dialog, so the tap has no visible
                    // effect.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * On OK, writes status PENDING (the enum name as a string), the collection name, the user's
     * display name and the current epoch milliseconds under "collections-public/<uid>". Each is a
     * separate setValue call rather than one multi-path update.
     */
    private void showMakePublicDialog(final Collection collection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_public_make));
        builder.setMessage(getString(R.string.message_public_make, collection.getName()));
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            DatabaseReference ref = CollectionManager
                    .getFirebase().getReference();
            ref.child("collections-public")
                    .child(collection.getCollectionUid())
                    .child("status").setValue(ItemStatus.PENDING.name());
            ref.child("collections-public")
                    .child(collection.getCollectionUid())
                    .child("collectionName").setValue(collection.getName());
            ref.child("collections-public")
                    .child(collection.getCollectionUid())
                    .child("userName").setValue(UserUtils.getUserDisplayName());
            ref.child("collections-public")
                    .child(collection.getCollectionUid())
                    .child("timestamp").setValue(System.currentTimeMillis());
            // Give the public user read access to the collection.
            if (!collection.getUserRoles().containsKey(UserUtils.publicUid)) {
                // The grant runs only when the public uid has no role yet, so a second request
                // leaves an existing role of any value untouched.
                ref.child("collections")
                        .child(collection.getCollectionUid())
                        .child("userRoles")
                        .child(UserUtils.publicUid).setValue("READ");
                ref.child("user-collections")
                        .child(UserUtils.publicUid)
                        .child(collection.getCollectionUid()).setValue(Boolean.TRUE);
            }
            // Refresh runs as soon as the writes are issued; it does not wait for them to
            // complete.
            adapter.refresh();
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * The reason arrives asynchronously, and the dialog is built only inside the callback, with
     * the reason formatted into the message.
     */
    private void showRejectionReason(final Collection collection) {
        CollectionManager.getPublicStatusReason(collection.getCollectionUid(),
                reason -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.title_public_reason));
                    builder.setMessage(getString(R.string.message_public_reason, reason));
                    builder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.cancel());
                    builder.show();
                }
        );
    }

    /**
     * Revoking clears the "collections-public/<uid>" node, and the public user's READ role and
     * user-collections entry written on request.
     */
    private void showRevokeDialog(final Collection collection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_public_revoke));
        builder.setMessage(getString(R.string.message_public_revoke, collection.getName()));
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            DatabaseReference ref = CollectionManager
                    .getFirebase().getReference();
            ref.child("collections-public")
                    .child(collection.getCollectionUid()).setValue(null);
            // Unlike the request, these removals are unconditional, so the public user's role is
            // deleted even if it existed before the request.
            ref.child("collections")
                    .child(collection.getCollectionUid())
                    .child("userRoles")
                    .child(UserUtils.publicUid).setValue(null);
            ref.child("user-collections")
                    .child(UserUtils.publicUid)
                    .child(collection.getCollectionUid()).setValue(null);
            adapter.refresh();
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Only the Node argument is used; createSpinner, usersCollectionUid and collectionTitle are
     * ignored.
     */
    @Override
    public void onCollectionChosen(boolean createSpinner, String usersCollectionUid, String collectionTitle, Node collection) {
        CollectionManager
                .getFirebase().getReference();
        // The adapter must supply Collection nodes; any other Node subtype makes this cast throw.
        final Collection c = (Collection) collection;
        // The status arrives asynchronously. Pending and accepted both lead to the revoke dialog,
        // so a request can be withdrawn before it is decided. A status outside these four cases
        // does nothing.
        CollectionManager.getPublicStatus(collection.getCollectionUid(), status -> {
            switch (status) {
                case HIDDEN:
                    confirmPublicRequest(c);
                    break;
                case ACCEPTED:
                case PENDING:
                    showRevokeDialog(c);
                    break;
                case REJECTED:
                    showRejectionReason(c);
                    break;
            }
        });
    }

    @Override
    public void onCollectionOpened(Node collection) {
        // Opening a collection bypasses the status check and goes straight to the navigator.
        ActivityNavigator.openCollection(this, collection);
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onRefresh() {

    }

    /**
     * The list gets its layout manager here but gets no adapter until onResume. The shared empty
     * placeholder text is replaced with the make-public wording.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_make_public);

        loadingPlaceholder = findViewById(R.id.loading_placeholder);

        noItemsPlaceholder = findViewById(R.id.no_items_placeholder);
        TextView noItemsText = noItemsPlaceholder.findViewById(R.id.detail_no_items);
        noItemsText.setText(getString(R.string.detail_public_make_empty));

        publicList = findViewById(R.id.public_list);
        publicList.setHasFixedSize(true);
        publicList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume creates a new adapter and registers a new query listener, while the loading
        // flag keeps its current value.
        adapter = new CollectionAdapter(this, null);
        final String uid = UserUtils.getCurrentUid();

        new QueryListenerRegistration(CollectionManager
                .getFirebase().getReference()
                .child("user-collections")
                .child(uid),
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot collections : dataSnapshot.getChildren()) {
                            // Each key is resolved asynchronously by preloadCollection;
                            // collections owned by any other uid are skipped.
                            CollectionManager.preloadCollection(collections.getKey(), (Collection collection) -> {
                                // Only collections owned by the current user are listed.
                                if (collection.getCollectionOwnerUid().equals(uid)) {
                                    MakePublicCollectionsActivity.this.adapter.upsert(collection);
                                    // Each owned collection marks the list as non-empty as soon as
                                    // it arrives, without waiting for the others.
                                    MakePublicCollectionsActivity.this.onEmptyStateChanged(true);
                                }
                            });
                        }
                        // With no owned collection, the placeholder settles one second later
                        // from whatever the adapter then holds.
                        publicList.postDelayed(() -> onEmptyStateChanged(adapter.getItemCount() > 0), 1000);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled query shows the empty placeholder.
                        MakePublicCollectionsActivity.this.onEmptyStateChanged(false);
                    }
                }, 0, true);

        // The adapter is attached after the listener is registered; upserts land in it from later
        // callbacks.
        publicList.setAdapter(adapter);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {

    }

    /**
     * Hiding the list is posted to the list's queue, while the empty placeholder is shown at once.
     * Showing acts only when the list is currently GONE: it hides both placeholders, clears the
     * recycled view pool and makes the list visible.
     */
    @Override
    public void onEmptyStateChanged(boolean hasItems) {
        if (loading) {
            loadingPlaceholder.setVisibility(View.GONE);
            loading = false;
        }
        if (!hasItems) {
            publicList.post(new Runnable() {
                @Override
                public void run() {
                    publicList.setVisibility(View.GONE);
                }
            });
            noItemsPlaceholder.setVisibility(View.VISIBLE);
        } else {
            if (publicList.getVisibility() == View.GONE) {
                noItemsPlaceholder.setVisibility(View.GONE);
                loadingPlaceholder.setVisibility(View.GONE);
                publicList.getRecycledViewPool().clear();
                publicList.setVisibility(View.VISIBLE);
            }
        }
    }
}
