/*
 * Extends the items adapter with a fixed position sort, key "3", so that rows can be reordered by
 * dragging. Each move gives the dragged item a new position value set between its new neighbours,
 * then places it again in sortedList. When the row is released, that final position is written to
 * Firebase Realtime Database under items/collection/parent/item/position.
 */
package com.alvevik.collections.core.adapters;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.CollectionActionListener;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.viewholders.CollectionItemViewHolder;

public class ManualSortAdapter extends ItemsAdapter implements DragListener {

    private Item draggedItem;
    private int lastPosition;

    public ManualSortAdapter(CollectionActionListener host, StateListener countListener, String parentUid, FragmentActivity activity) {
        super(host, countListener, "3", false, parentUid, activity);
    }

    /**
     * Moving to the top puts the item 10000 below the first item; moving to the bottom sets it to
     * the current time. Anywhere else it takes the midpoint between the target and the item beyond
     * it. Dragging down from 2 to 4 with positions 400 at index 4 and 600 at index 5 gives 500.
     */
    private void moveItem(int fromPosition, int toPosition) {
        draggedItem = getItemAt(fromPosition);
        if (toPosition == 0) { // at the top
            draggedItem.setPosition(getItemAt(0).getPosition() - 10000);
        } else if (toPosition == getItemCount() - 1) { // and the bottom
            draggedItem.setPosition(System.currentTimeMillis());
        } else {
            int nextIndex = (fromPosition < toPosition) ? toPosition + 1 : toPosition - 1;
            Item orderItem = getItemAt(toPosition);
            Item nextItem = getItemAt(nextIndex);
            draggedItem.setPosition((orderItem.getPosition() + nextItem.getPosition()) / 2);
        }
        // The item is placed again by its new position, which fires onMoved and moves the row on
        // screen.
        sortedList.recalculatePositionOfItemAt(fromPosition);
    }

    @Override
    public boolean onFailedToRecycleView(CollectionItemViewHolder holder) {
        Log.d("T****", "+");
        Log.d("T****", "");
        Log.d("T****", "FAILED TO RECYCLE VIEW for " + holder);
        Log.d("T****", "");
        Log.d("T****", "+");
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public boolean onItemMove(RecyclerView recyclerView, int fromPosition, int toPosition) {
        moveItem(fromPosition, toPosition);
        // Returning true tells the touch helper the move was applied.
        return true;
    }

    @Override
    public boolean isDragEnabled() {
        // Dragging is allowed only while sorting by position.
        return getSortKey().equals("3");
    }

    @Override
    public void onItemDropped(RecyclerView.ViewHolder viewHolder) {
        // Removes the dragged item from the selection, which can finish the selection action mode.
        onSelectionChanged(draggedItem, false);

        // A non-null holder marks the start of a drag, and its position is remembered; each move
        // picks the neighbour side from its own from and to positions.
        if (viewHolder != null) {
            lastPosition = viewHolder.getAdapterPosition();
        }
        else if (draggedItem != null) {
            CollectionManager.getFirebase().getReference()
                    .child("items/" + draggedItem.getCollectionUid() + "/" +
                            draggedItem.getParentUid() + "/" + draggedItem.getUid() + "/position")
                    .setValue(draggedItem.getPosition());
        }
    }

    @Override
    public void onItemSwiped(int adapterPosition) {
        // no action
    }
}
