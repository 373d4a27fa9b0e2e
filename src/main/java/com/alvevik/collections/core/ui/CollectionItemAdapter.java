/*
 * Holds the CustomField list for a RecyclerView, with stable ids taken from each field's id
 * string. Fields are added or replaced by id, swapped in bulk sorted by their order value, or
 * removed one by one. Dragging works in two steps: onItemDropped records the field of the touched
 * holder as the selected item, and each onItemMove then moves that selected field to the target
 * position. Each holder gets the action listener that is current when it is created.
 */
package com.alvevik.collections.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.R;
import com.alvevik.collections.core.PermissionListener;
import com.alvevik.collections.core.adapters.DragListener;
import com.alvevik.collections.core.model.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class CollectionItemAdapter extends RecyclerView.Adapter<CollectionItemViewHolder> implements DragListener {

    private List<CustomField> items = new ArrayList<>();
    private PermissionListener actionListener;

    /**
     * Set by onItemDropped and moved by onItemMove; it is found again by equals through
     * selectedIndex.
     */
    private CustomField selectedItem;

    private int selectedIndex() {
        return items.indexOf(selectedItem);
    }

    CollectionItemAdapter() {
        super();
        // Stable ids let RecyclerView match rows across changes using getItemId.
        setHasStableIds(true);
    }

    public void upsertItem(CustomField item) {
        boolean contains = false;
        for (int i = 0; i < items.size(); i++) {
            // Matching is by id string, not by equals, so an edited copy of a field replaces the
            // old entry in place.
            if (items.get(i).getId().equals(item.getId())) {
                items.set(i, item);
                notifyItemChanged(i);
                contains = true;
                break;
            }
        }
        if (!contains) {
            // A new field gets the next order value; with three fields it gets order 3 and lands
            // at index 3.
            item.setOrder(items.size());
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }
    }

    void replaceItems(Collection<CustomField> newItems) {
        items.clear();
        items.addAll(newItems);
        // Sorted ascending by order, so a field with order 0 comes before one with order 2.
        Collections.sort(items, (o1, o2) -> o1.getOrder() - o2.getOrder());
        notifyDataSetChanged();
    }

    public int indexOfItem(CustomField field) {
        return items.indexOf(field);
    }

    @Override
    public void onBindViewHolder(CollectionItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public CollectionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_custom, parent, false);
        return new CollectionItemViewHolder(view, actionListener);
    }

    public void removeItem(CustomField item) {
        // Found by equals, so the caller must pass an object equal to the stored one.
        int index = items.indexOf(item);
        items.remove(index);
        notifyItemRemoved(index);
    }

    public void setActionListener(PermissionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public boolean onItemMove(RecyclerView recyclerView, int fromPosition, int toPosition) {
        android.util.Log.i("Collections", "Item moved from " + fromPosition + " to " + toPosition);
        android.util.Log.i("Collections", "Position of selected item is " + selectedIndex());
        // fromPosition is not used; the selected field's current index is the source, and it is
        // inserted at toPosition.
        int index = selectedIndex();
        items.remove(index);
        items.add(toPosition, selectedItem);
        notifyItemMoved(index, toPosition);
        return false;
    }

    @Override
    public void onItemDropped(RecyclerView.ViewHolder viewHolder) {
        android.util.Log.i("Collections", "Item selected ");
        if (viewHolder != null) {
            selectedItem = ((CollectionItemViewHolder) viewHolder).getItem();
        }
    }

    @Override
    public void onItemSwiped(int position) {
        android.util.Log.i("Collections", "Item dismissed at " + position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The hash of the id string keeps the same id across reloads of the same field.
        return items.get(position).getId().hashCode();
    }

    @Override
    public boolean isDragEnabled() {
        // Dragging is always on for this list.
        return true;
    }
}
