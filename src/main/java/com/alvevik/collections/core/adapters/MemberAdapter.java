package com.alvevik.collections.core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.c_2;
import androidx.lifecycle.w;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.t;

import com.alvevik.collections.core.R;
import com.alvevik.collections.core.model.ItemStatus;
import com.alvevik.collections.core.model.Membership;
import com.alvevik.collections.core.viewholders.RoleViewHolder;
import com.alvevik.collections.core.viewholders.UserViewModel;

import java.util.List;

/**
 * Lists collection members for display; each row is bound from the Membership at the same position
 * in users.
 */
public class MemberAdapter extends RecyclerView.g_2<RoleViewHolder> {

    private t<Membership> users;
    private c_2 owner;
    private boolean showRoles;
    private final UserViewModel viewModel;

    public MemberAdapter(c_2 owner, ItemStatus status) {
        users = new t<>(Membership.class, new t.b_2<Membership>() {
            @Override
            public int compare(Membership o1, Membership o2) {
                return o1.getUserName().compareTo(o2.getUserName());
            }

            @Override
            public void a(int position, int count) {
                MemberAdapter.this.z(position, count);
            }

            @Override
            public void b(int position, int count) {
                MemberAdapter.this.B(position, count);
            }

            @Override
            public void c(int position, int count) {
                MemberAdapter.this.C(position, count);
            }

            @Override
            public void h(int fromPosition, int toPosition) {
                MemberAdapter.this.A(fromPosition, toPosition);
            }

            @Override
            public boolean e(Membership oldItem, Membership newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean f(Membership item1, Membership item2) {
                return item1.getUid().equals(item2.getUid());
            }
        });
        this.owner = owner;
        O(true);
        // Roles are shown for every status except HIDDEN; each view holder receives this flag.
        showRoles = status != ItemStatus.HIDDEN;
        viewModel = w.e(owner).a(UserViewModel.class);
        // When the uid-to-name map changes, names are copied onto members by uid. w() runs once
        // after the loop, and only if at least one name differed.
        viewModel.getUserNames().g(owner, (map) -> {
            boolean updated = false;
            for (int i = 0; i < users.v(); i++) {
                Membership membership = users.m(i);
                String name = map.get(membership.getUid());
                if (!membership.getUserName().equals(name)) {
                    membership.setUserName(name);
                    updated = true;
                }
            }
            if (updated)
                w();
        });
    }

    public void submitUsers(List<Membership> users) {
        this.users.c(users);
        w();
        for (Membership membership : users) {
            membership.setUserName(viewModel.getUserName(membership.getUid()));
        }
    }

    public t<Membership> getUsers() {
        return users;
    }

    @Override
    public void F(RoleViewHolder holder, int position) {
        holder.bindView(users.m(position));
    }

    @Override
    public RoleViewHolder H(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_user_role, parent, false);
        return new RoleViewHolder(v, showRoles);
    }

    @Override
    public int r() {
        return users.v();
    }

    @Override
    public long s(int position) {
        return users.m(position).getUid().hashCode();
    }
}
