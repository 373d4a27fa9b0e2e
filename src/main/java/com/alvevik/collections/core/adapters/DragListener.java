/*
 * Receives the drag, drop and swipe events that SwipeDragCallback forwards from the list's touch
 * helper.
 */
package com.alvevik.collections.core.adapters;

import androidx.recyclerview.widget.RecyclerView;

public interface DragListener {
    boolean onItemMove(RecyclerView recyclerView, int fromPosition, int toPosition);

    boolean isDragEnabled();

    void onItemDropped(RecyclerView.ViewHolder viewHolder);

    void onItemSwiped(int adapterPosition);
}
