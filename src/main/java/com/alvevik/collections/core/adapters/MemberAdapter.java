/*
 * Shows a collection's memberships in a RecyclerView, kept sorted by user name in a SortedList
 * whose callbacks pass each insert, move, remove and change to the adapter's notify methods. Names
 * come from an activity-scoped UserViewModel. submitUsers fills them in before members are added,
 * and an observer on the view model's uid-to-name map rewrites them later and re-sorts. Rows are
 * keyed by uid for stable ids, and each holder is told at creation whether to show roles.
 */
package com.alvevik.collections.core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.alvevik.collections.core.R;
import com.alvevik.collections.core.model.ItemStatus;
import com.alvevik.collections.core.model.Membership;
import com.alvevik.collections.core.viewholders.RoleViewHolder;
import com.alvevik.collections.core.viewholders.UserViewModel;

import java.util.ArrayList;
import java.util.List;

public class MemberAdapter extends RecyclerView.Adapter<RoleViewHolder> {

    private SortedList<Membership> users;
    private FragmentActivity owner;
    private boolean showRoles;
    private final UserViewModel viewModel;

    public MemberAdapter(FragmentActivity owner, ItemStatus status) {
        users = new SortedList<>(Membership.class, new SortedList.Callback<Membership>() {
            @Override
            public int compare(Membership o1, Membership o2) {
                // Ordering uses String.compareTo, so it is case-sensitive: "Zoe" sorts before
                // "adam" because uppercase letters have lower code points.
                return o1.getUserName().compareTo(o2.getUserName());
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                MemberAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onInserted(int position, int count) {
                MemberAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                MemberAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onChanged(int position, int count) {
                MemberAdapter.this.notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(Membership oldItem, Membership newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(Membership item1, Membership item2) {
                // Identity is the uid, so a member whose name changes is still the same row;
                // contents count as changed whenever equals differs.
                return item1.getUid().equals(item2.getUid());
            }
        });
        this.owner = owner;
        // Stable ids come from getItemId, which hashes the uid, so a row keeps its id when the
        // list is re-sorted.
        setHasStableIds(true);
        // Roles are shown for every status except HIDDEN; the flag is fixed for the adapter's
        // lifetime and handed to each new holder.
        showRoles = status != ItemStatus.HIDDEN;
        // Scoped to the activity, so fragments of the same activity share one UserViewModel and
        // its name map.
        viewModel = ViewModelProviders.of(owner).get(UserViewModel.class);
        // When the uid-to-name map changes, names are copied onto members by uid. The names are the
        // sort key, so if at least one differed, the members are sorted again and
        // notifyDataSetChanged() runs once after the loop.
        viewModel.getUserNames().observe(owner, (map) -> {
            boolean updated = false;
            final List<Membership> members = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {
                Membership membership = users.get(i);
                members.add(membership);
                String name = map.get(membership.getUid());
                if (name != null && !membership.getUserName().equals(name)) {
                    membership.setUserName(name);
                    updated = true;
                }
            }
            if (updated) {
                // SortedList does not reposition an item whose sort key was changed in place, so
                // the members are cleared and re-added to be placed by their new names.
                users.clear();
                users.addAll(members);
                notifyDataSetChanged();
            }
        });
    }

    public void submitUsers(List<Membership> users) {
        for (Membership membership : users) {
            // Names must be set before addAll, because SortedList places each member by its name
            // when it is inserted.
            membership.setUserName(viewModel.getUserName(membership.getUid()));
        }
        this.users.addAll(users);
        // addAll has already fired the SortedList callbacks; this also rebinds every row.
        notifyDataSetChanged();
    }

    public SortedList<Membership> getUsers() {
        return users;
    }

    @Override
    public void onBindViewHolder(RoleViewHolder holder, int position) {
        // Position indexes the sorted order, so the holder receives whichever member currently
        // sits at that rank.
        holder.bindView(users.get(position));
    }

    @Override
    public RoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_user_role, parent, false);
        return new RoleViewHolder(v, showRoles);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        return users.get(position).getUid().hashCode();
    }
}
