/*
 * Binds one membership row: a name label, and a role spinner whose choices depend on whether the
 * member is the owner, an invitee or the public placeholder member. Picking a spinner entry writes
 * the chosen role straight back into the bound Membership object.
 */
package com.alvevik.collections.core.viewholders;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.R;
import com.alvevik.collections.core.model.Membership;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.model.User;
import com.alvevik.collections.core.utils.UserUtils;

public class RoleViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Roles offered to an invitee; the selection listener maps spinner positions through this same
	 * array.
	 */
	private static final Role[] ROLES_INVITEES = new Role[] {Role.READ, Role.REMOVE};
	private static final Role[] ROLES_PUBLIC = new Role[] {Role.READ};

	private TextView nameTextView;
	private Membership userRole;
	private AppCompatSpinner spinner;
	/**
	 * Whether the collection is public; only then can the public placeholder member get the locked
	 * READ-only spinner.
	 */
	private boolean isPublic;

	public RoleViewHolder(View itemView, boolean isPublic) {
		super(itemView);
		this.isPublic = isPublic;
		nameTextView = itemView.findViewById(R.id.field_name);
		spinner = itemView.findViewById(R.id.spinner);
	}

	private void setName(String userName) {
		String name = userName;
		// An invitee is named by User.decoded of its uid with " (invited)" appended, not by its
		// user name.
		if (userRole.isInvitee()) {
			name = User.decoded(userRole.getUid()) + " (invited)";
		} else {
			name = userName + (userRole.isOwner() ? " (owner)" : "");
		}
		nameTextView.setText(name);
		nameTextView.invalidate();
		nameTextView.requestLayout();
	}

	public void bindView(Membership userRole) {
		this.userRole = userRole;
		// The owner's role is shown but cannot be changed.
		spinner.setEnabled(!userRole.isOwner());
		spinner.setFocusable(!this.userRole.isOwner());

		if (userRole.isInvitee()) {
			spinner.setAdapter(new ArrayAdapter<Role>(itemView.getContext(),
					android.R.layout.simple_spinner_dropdown_item, ROLES_INVITEES));
		} else {
			// The public placeholder member (uid equal to UserUtils.publicUid) with READ in a
			// public collection is offered only READ, and its spinner is disabled.
			if (!userRole.isOwner() && isPublic && userRole.getUid().equals(UserUtils.publicUid) && userRole.getRole() == Role.READ) {
				spinner.setAdapter(new ArrayAdapter<Role>(itemView.getContext(),
						android.R.layout.simple_spinner_dropdown_item,
						ROLES_PUBLIC));
				spinner.setEnabled(false);
				spinner.setFocusable(false);
			} else {
				spinner.setAdapter(new ArrayAdapter<Role>(itemView.getContext(),
						android.R.layout.simple_spinner_dropdown_item,
						Role.values()));
			}
		}
		setName(userRole.getUserName());

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Set new role
                Role[] offeredRoles = RoleViewHolder.this.userRole.isInvitee() ? ROLES_INVITEES : Role.values();

                RoleViewHolder.this.userRole.setRole(offeredRoles[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The role's place in the roles offered: an invitee is offered only READ and REMOVE.
		spinner.setSelection(((ArrayAdapter<Role>) spinner.getAdapter()).getPosition(this.userRole.getRole()));

	}
}
