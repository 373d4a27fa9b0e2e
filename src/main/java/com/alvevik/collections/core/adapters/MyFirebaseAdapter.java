/*
 * Base for FirebaseUI list adapters over a database query, adding a one-time empty-state check,
 * stable ids and do-nothing drag handling. When a StateListener is given, the constructor runs a
 * separate single read of the query's first result and reports whether anything came back; later
 * data changes are not reported by it. cleanup() drops the listener so that a read finishing
 * afterwards is ignored.
 */
package com.alvevik.collections.core.adapters;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.model.Node;

public abstract class MyFirebaseAdapter<T, VH extends RecyclerView.ViewHolder>
        extends FirebaseRecyclerAdapter<T, VH>
        implements DragListener {

    private StateListener stateListener;

    public MyFirebaseAdapter(Class<T> modelClass,
                             int layout,
                             Class<VH> viewHolderClass,
                             Query query,
                             StateListener stateListener) {
        super(modelClass, layout, viewHolderClass, query);
        this.stateListener = stateListener;
        if (stateListener != null) {
            observeEmptyState(query);
        }

        setHasStableIds(true);
    }

    private void observeEmptyState(Query query) {
        // Limiting to one child is enough to tell empty from non-empty without downloading the
        // whole result.
        query.limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Guarded because cleanup() clears the listener, and results can still arrive
                        // afterwards.
                        if (stateListener != null) {
                            stateListener.onEmptyStateChanged(
                                    dataSnapshot != null && dataSnapshot.getValue() != null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        if (stateListener != null) {
                            // A cancelled read is reported as empty.
                            stateListener.onEmptyStateChanged(false);
                        }
                    }
                });
    }

    @Override
    public boolean onFailedToRecycleView(VH holder) {
        Log.d("T****", "+");
        Log.d("T****", "");
        Log.d("T****", "FAILED TO RECYCLE VIEW for " + holder);
        Log.d("T****", "");
        Log.d("T****", "+");
        return super.onFailedToRecycleView(holder);
    }

    /**
     * Drag is reported as enabled, but onItemMove returns false and drops and swipes do nothing,
     * so items never change position.
     */
    @Override
    public boolean onItemMove(RecyclerView recyclerView, int from, int to) {
        return false;
    }

    @Override
    public void onItemSwiped(int position) {
        // no-op
    }

    @Override
    public void cleanup() {
        super.cleanup();
        stateListener = null;
    }

    @Override
    public long getItemId(int position) {
        // Node items get the hash of their uid, so an item keeps its id when its other fields
        // change; any other model falls back to its own hashCode.
        Object object = super.getItem(position);
        if (object instanceof Node) {
            return ((Node)object).getUid().hashCode();
        } else {
            return object.hashCode();
        }
    }

    @Override
    public boolean isDragEnabled() {
        return true;
    }

    @Override
    public void onItemDropped(RecyclerView.ViewHolder viewHolder) {
        // no-op
    }
}
