/*
 * Abstract RecyclerView holder for one tree node: subclasses find their views in the constructor
 * and fill them from a Node in bindToView.
 */
package com.alvevik.collections.core.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.model.Node;

public abstract class CollectionBaseViewHolder extends RecyclerView.ViewHolder {

	CollectionBaseViewHolder(View view) {
		super(view);
	}

	abstract void bindToView(Node collection);
}
