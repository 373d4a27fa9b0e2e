/*
 * Shows the current user's invitations under invites/<encoded e-mail> in a database-backed list,
 * with each row's key (the collection uid) bound to a view holder that reports back through
 * onSuccess for join and onError for reject. Both answers go through answer, which adds the
 * deletion of the invitation and of the user's shared entry to the same updateChildren call. The
 * empty view follows the adapter's empty-state callbacks.
 */
package com.alvevik.collections.core;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.alvevik.collections.core.adapters.MyFirebaseAdapter;
import com.alvevik.collections.core.adapters.StateListener;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.model.User;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.UserUtils;
import com.alvevik.collections.core.viewholders.JoinRequestViewHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the signed-in user's pending invitations (invites/<encoded e-mail>/<collection uid>, written
 * by ShareCollectionDialog). Join adds the collection to the user with the READ role that invitees
 * are shown with; reject only removes the invitation.
 */
public class InviteActivity extends BaseActivity implements StatusListener, StateListener {

    private MyFirebaseAdapter<String, JoinRequestViewHolder> adapter;
    private String encodedEmail;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        emptyView = findViewById(R.id.invites_empty);
        // Needs a signed-in user with an e-mail; the encoded form is the key under both invites
        // and collections/<uid>/shared.
        encodedEmail = User.encoded(FirebaseAuth.getInstance().getCurrentUser().getEmail());

        DatabaseReference invites = CollectionManager.getFirebase().getReference().child("invites").child(encodedEmail);
        adapter = new MyFirebaseAdapter<String, JoinRequestViewHolder>(String.class, R.layout.item_invite,
                JoinRequestViewHolder.class, invites, this) {
            @Override
            protected void populateViewHolder(JoinRequestViewHolder viewHolder, String message, int position) {
                // getRef(position).getKey() is the collection uid that onSuccess and onError later
                // receive.
                viewHolder.bindToItem(message, getRef(position).getKey(), InviteActivity.this);
            }
        };
        RecyclerView list = findViewById(R.id.invites_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /** Removes the invitation and the collection's shared entry, plus any extra paths given. */
    private void answer(String collectionUid, Map<String, Object> updates) {
        // A null value in updateChildren deletes that path, and all paths in the map are written
        // in one multi-path update, so on join the membership and role appear together with the
        // invitation's removal.
        updates.put("invites/" + encodedEmail + "/" + collectionUid, null);
        updates.put("collections/" + collectionUid + "/shared/" + encodedEmail, null);
        CollectionManager.getFirebase().getReference().updateChildren(updates);
    }

    /** Join. */
    @Override
    public void onSuccess(String collectionUid) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("user-collections/" + UserUtils.getCurrentUid() + "/" + collectionUid, true);
        // The role is stored as the enum's name string.
        updates.put("collections/" + collectionUid + "/userRoles/" + UserUtils.getCurrentUid(), Role.READ.name());
        answer(collectionUid, updates);
    }

    /** Reject. */
    @Override
    public void onError(String collectionUid) {
        answer(collectionUid, new HashMap<>());
    }

    @Override
    public void onEmptyStateChanged(boolean hasItems) {
        // hasItems false shows the empty view over the list.
        emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemRangeChanged(int index, int count) {
        // no-op
    }

    @Override
    protected void onDestroy() {
        adapter.cleanup();
        super.onDestroy();
    }
}
