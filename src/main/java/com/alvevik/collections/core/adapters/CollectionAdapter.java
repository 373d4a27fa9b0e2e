/*
 * Displays Collection cards in a RecyclerView, kept in a SortedList ordered newest first when
 * sortByRecent is set and by name otherwise or on ties. Callers add or replace entries with upsert
 * and delete them with removeByUid; the SortedList callback turns each change into the matching
 * RecyclerView notification and, for inserts and removals, reports the new empty state to the
 * optional StateListener. Tapping a card forwards its collection to the hosting activity when that
 * activity implements CollectionViewListener.
 */
package com.alvevik.collections.core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.alvevik.collections.core.CollectionViewListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.utils.UserUtils;
import com.alvevik.collections.core.viewholders.CollectionCardViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter class for displaying list of Collections.
 */
public class CollectionAdapter extends RecyclerView.Adapter<CollectionCardViewHolder> {

    private final String currentUid;
    private final StateListener stateListener;
    private final CollectionViewListener listener;
    private final FragmentActivity activity;

    private SortedList<Collection> collections;
    /**
     * Read by the comparator on every comparison; change it only through setSortByRecent so held
     * items are sorted again.
     */
    private boolean sortByRecent;

    public CollectionAdapter(FragmentActivity activity, StateListener stateListener) {
        currentUid = UserUtils.getCurrentUid();

        collections = new SortedList<>(Collection.class, new SortedList.Callback<Collection>() {
            @Override
            public int compare(Collection o1, Collection o2) {
                long result = 0L;
                if (sortByRecent) {
                    // The difference stays a long and is clamped to -1 or 1 below, since casting
                    // it to int could overflow and flip the sign. Example: o1 at 1000 and o2 at
                    // 2000 give 1000, so compare returns 1 and the newer o2 comes first.
                    result = o2.getTimestamp() - o1.getTimestamp();
                }

                if (result != 0) {
                    return (result < 0L) ? -1 : 1;
                } else {
                    // Equal timestamps, or recent sorting switched off, fall back to name order.
                    return o1.getName().compareTo(o2.getName());
                }
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                CollectionAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onInserted(int position, int count) {
                // Only onInserted and onRemoved refresh the empty state through updateEmptyState() before notifying.
                CollectionAdapter.this.updateEmptyState();
                CollectionAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                CollectionAdapter.this.updateEmptyState();
                CollectionAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onChanged(int position, int count) {
                CollectionAdapter.this.notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(Collection oldItem, Collection newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(Collection item1, Collection item2) {
                // Identity is the uid, so an item with the same uid but changed contents counts as
                // an update of one row.
                return item1.getUid().equals(item2.getUid());
            }
        });

        this.activity = activity;
        setHasStableIds(true);

        // When the activity does not implement CollectionViewListener, card taps do nothing.
        if (activity instanceof CollectionViewListener) {
            listener = (CollectionViewListener) activity;
        } else {
            listener = null;
        }

        this.stateListener = stateListener;
    }

    private void updateEmptyState() {
        if (stateListener != null) {
            stateListener.onEmptyStateChanged(collections.size() > 0);
        }
    }

    public void upsert(Collection collection) {
        // A linear scan by uid finds an existing entry even when its timestamp or name changed,
        // which a comparator-based SortedList lookup could miss; a uid already held is replaced,
        // never added twice.
        int index = -1;
        for (int i = 0; i < collections.size(); i++) {
            Collection c = collections.get(i);
            if (c != null && collection != null
                    && c.getUid().equals(collection.getUid())) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            collections.add(collection);
        } else {
            // updateItemAt raises onChanged and, when the new sort key places the item elsewhere,
            // moves it with onMoved.
            collections.updateItemAt(index, collection);
        }
    }

    public List<Collection> getItems() {
        List<Collection> items = new ArrayList<>();
        for (int i = 0; i < collections.size(); i++) {
            items.add(collections.get(i));
        }
        // Returns an unmodifiable snapshot in current sort order; later adapter changes do not
        // alter it.
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    @Override
    public CollectionCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_collection, parent, false);

        CollectionCardViewHolder holder = new CollectionCardViewHolder(view, activity);
        holder.setUser(currentUid);

        return holder;
    }

    @Override
    public void onBindViewHolder(CollectionCardViewHolder holder, int position) {
        final Collection collection = collections.get(position);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The collection captured at bind time is passed as the node, with its uid as
                // parentUid and myCollections false.
                listener.onCollectionChosen(false,
                        "MyCollections", collection.getUid(), collection);
            }
        });

        holder.bindToView(collection);
    }

    public void removeByUid(String collectionUid) {
        // Only the first item with a matching uid is removed and an unknown uid changes nothing;
        // removal goes through onRemoved, so the state listener is told.
        for (int i = 0; i < collections.size(); i++) {
            if (collections.get(i).getUid().equals(collectionUid)) {
                collections.removeItemAt(i);
                break;
            }
        }
    }

    /**
     * Items already held are sorted again, batched, so later searches and the view see the new
     * order.
     */
    public void setSortByRecent(boolean enabled) {
        sortByRecent = enabled;
        // The snapshot must be taken before clear(); batching merges the clear and re-add into
        // coalesced notifications.
        final List<Collection> items = getItems();
        collections.beginBatchedUpdates();
        collections.clear();
        collections.addAll(items);
        collections.endBatchedUpdates();
    }

    // Rebinds every card, so each one reads its public status again.
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return collections.size();
    }

    @Override
    public long getItemId(int position) {
        String key = collections.get(position).getUid();
        return (key != null) ? key.hashCode() : 0;
    }

}
