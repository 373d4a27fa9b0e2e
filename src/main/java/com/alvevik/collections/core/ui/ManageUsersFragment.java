/*
 * Shows a full-screen dialog that lists a collection's members and writes their role changes back
 * to the database. onCreateView loads the collection from the CollectionManager cache using the
 * required "collectionUid" argument. onResume turns the collection's userRoles and shared maps
 * into Membership rows, and builds the MemberAdapter once the collection's public status arrives.
 * Save walks the adapter's rows into one multi-path update and then closes the dialog.
 */
package com.alvevik.collections.core.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.MemberAdapter;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.ItemStatus;
import com.alvevik.collections.core.model.Membership;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.utils.CollectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManageUsersFragment extends AppCompatDialogFragment {

    private RecyclerView recyclerView;

    private MemberAdapter adapter;

    private Collection collection;

    /**
     * Stays HIDDEN until the getPublicStatus callback in onResume replaces it, and that value is
     * handed to each new MemberAdapter.
     */
    private ItemStatus visibility = ItemStatus.HIDDEN;

    /**
     * Save all changes and close the dialog
     */
    private void saveChanges() {
        // adapter is only set in the public-status callback, so a Save pressed before that writes
        // nothing but still dismisses the dialog.
        if (adapter != null) {
            SortedList<Membership> users = adapter.getUsers();

            final Map<String, Object> childUpdates = new HashMap<>();

            Membership member;
            boolean delete;
            for (int i = 0; i < users.size(); i++) {
                member = users.get(i);
                delete = member.getRole() == Role.REMOVE;
                // Invitees who are not being removed get no writes. For example, a joined member
                // set to READ gets its shared entry cleared and its userRoles entry set to READ,
                // while any member set to REMOVE gets both entries cleared.
                if (!member.isInvitee() || delete) {
                    childUpdates.put(
                        "/collections/" + collection.getCollectionUid() + "/shared/" + member.getUid(),
                        null);

                    // Update or remove user's role
                    childUpdates.put(
                        "/collections/" + collection.getCollectionUid() + "/userRoles/" + member.getUid(),
                        delete ? null : member.getRole());
                }
                // Removal also drops the collection from the member's own list and, for an
                // invitee, drops the pending invite.
                if (delete) {
                    // Remove collection from user's collection list
                    childUpdates.put(
                        "/user-collections/" + member.getUid() + "/" + collection.getCollectionUid(),
                        null);
                    if (member.isInvitee()) {
                        childUpdates.put(
                            "/invites/" + member.getUid() + "/" + collection.getCollectionUid(),
                            null);
                    }
                }
            }
            // All paths go into one updateChildren call. Its completion is not awaited, so the
            // dialog closes whether or not the write succeeds.
            CollectionManager.getFirebase().getReference().updateChildren(childUpdates);
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int fullscreen = R.style.AppTheme;
        setStyle(STYLE_NO_FRAME, fullscreen);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int fullscreen = R.style.AppTheme;
        return new AppCompatDialog(getActivity(), fullscreen) {
            // Back presses are swallowed, so the dialog only closes through the close or save
            // buttons.
            @Override
            public void onBackPressed() {

            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        // Arguments must be set
        Bundle arguments = getArguments();
        String colId = arguments.getString("collectionUid");
        // The cache may not hold the collection, which leaves this null, and onResume then shows
        // an empty member list.
        collection = CollectionManager.getCachedCollection(colId);

        View rootView = inflater.inflate(R.layout.fragment_manage_users, container, true);

        rootView.findViewById(R.id.button_close).setOnClickListener((View v) -> dismiss());
        rootView.findViewById(R.id.button_save).setOnClickListener((View v) -> saveChanges());

        recyclerView = rootView.findViewById(R.id.recyclerview_users);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        final List<Membership> users = new ArrayList<>();
        if (collection != null) {
            buildMemberList(collection.getUserRoles(), collection.getShared(), users);
        }


        CollectionManager.getPublicStatus(getArguments().getString("collectionUid"), (visibility) -> {
            this.visibility = visibility;

            // A new adapter is built on every resume from a freshly built member list, and it
            // replaces the one already on the RecyclerView.
            adapter = new MemberAdapter(getActivity(), this.visibility);
            adapter.submitUsers(users);
            recyclerView.setAdapter(adapter);
        });
    }

    /**
     * Fills users with one Membership per uid in roles, then one per uid found only in shared.
     * With roles {u1} and shared {u1, u2}, u1 gets its stored role and u2 gets READ as a
     * non-owner.
     */
    private void buildMemberList(
        final Map<String, Role> roles,
        final Map<String, Boolean> shared,
        final List<Membership> users) {

        final Set<String> userUids = roles.keySet();

        // Always include anybody with a current role
        for (final String uid : userUids) {
            // The last argument marks the row of the collection's owner.
            users.add(new Membership(uid, "", roles.get(uid), collection.getOwner().equals(uid)));
        }

        // Include anybody who has shared-only access
        for (final String uid : shared.keySet()) {
            if (!userUids.contains(uid)) {
                users.add(new Membership(uid, Role.READ, false));
            }
        }
    }
}
