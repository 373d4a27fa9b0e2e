/*
 * Connects ItemTouchHelper to a DragListener. Long-press dragging is enabled only when the
 * listener allows it, rows may be dragged in any direction, and swiping is turned off. When a row
 * is picked up the device vibrates and the listener gets the holder. On release it gets null
 * through onItemDropped, so the listener can tell the start of a drag from its end.
 */
package com.alvevik.collections.core.adapters;

import android.content.Context;
import android.os.Vibrator;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDragCallback extends ItemTouchHelper.Callback {

    private final DragListener dragListener;

    public SwipeDragCallback(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (viewHolder != null) {
            ((Vibrator) viewHolder.itemView.getContext()
                    .getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
        }
        dragListener.onItemDropped(viewHolder);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        dragListener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 15 combines the UP, DOWN, LEFT and RIGHT drag flags (1, 2, 4 and 8); the swipe flags are
        // 0.
        return ItemTouchHelper.Callback.makeMovementFlags(15, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragListener.isDragEnabled();
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Positions are read from both holders at the moment of the move and passed on as from and
        // to.
        return dragListener.onItemMove(recyclerView,
                viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
