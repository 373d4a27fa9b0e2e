/*
 * Shows one CustomField as a line with its quoted name and type, and sends taps to the action
 * listener. A tap on the name calls onPermissionGranted and the delete button calls
 * onPermissionRevoked, each with the field bound at tap time.
 */
package com.alvevik.collections.core.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.R;
import com.alvevik.collections.core.PermissionListener;
import com.alvevik.collections.core.model.CustomField;

class CollectionItemViewHolder extends RecyclerView.ViewHolder {

    private CustomField boundItem;
    private TextView nameView;

    CollectionItemViewHolder(View view, PermissionListener actionListener) {
        super(view);
        nameView = view.findViewById(R.id.field_custom_name);
        // The listeners read boundItem when tapped, so a recycled holder reports the field it was
        // bound to most recently.
        nameView.setOnClickListener(v -> actionListener.onPermissionGranted(boundItem));
        view.findViewById(R.id.button_delete).setOnClickListener(v -> actionListener.onPermissionRevoked(boundItem));
    }

    void bind(CustomField field) {
        boundItem = field;
        // A field named Size with type TEXT shows as 'Size' type: TEXT.
        String line = "'" + field.getName() + "' type: " + field.getType().toString();
        nameView.setText(line);
    }

    CustomField getItem() {
        return boundItem;
    }
}
