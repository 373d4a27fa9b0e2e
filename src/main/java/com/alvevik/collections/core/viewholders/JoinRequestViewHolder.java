/*
 * Row for a join request that shows the requester's name. The accept button reports the request's
 * uid to the StatusListener as onSuccess, and the reject button as onError.
 */
package com.alvevik.collections.core.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.R;
import com.alvevik.collections.core.StatusListener;

public class JoinRequestViewHolder extends RecyclerView.ViewHolder {
	private TextView message;

	public JoinRequestViewHolder(View itemView) {
		super(itemView);
		message = itemView.findViewById(R.id.field_message);
	}

	/**
	 * The buttons are looked up and their click handlers replaced on every bind, so a recycled row
	 * reports the uid of the current request.
	 */
	public void bindToItem(String name, String uid, StatusListener listener) {
		message.setText(name);

		View acceptButton = itemView.findViewById(R.id.button_join);
		acceptButton.setOnClickListener(v -> listener.onSuccess(uid));

		View rejectButton = itemView.findViewById(R.id.button_reject);
		rejectButton.setOnClickListener(v -> listener.onError(uid));
	}
}
