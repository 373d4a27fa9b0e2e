/*
 * Serves a collection's items to a RecyclerView. The field items holds every item added, and
 * sortedList holds only the shown subset, after hidden containers and the tag and quantity filters
 * are taken out. SortedList orders that subset with a comparator chosen by sortKey and signed by
 * sortDirection. Its callback turns each insert, remove or move into RecyclerView notifications
 * and refreshes the StateListener's empty state and container counts. Updates look items up by uid
 * because callers may pass a new instance of a held item. The adapter also tracks selected rows,
 * drives the activity's selection action mode, and labels fast-scroller sections to match the
 * current sort.
 */
package com.alvevik.collections.core.adapters;

import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.l4digital.fastscroll.FastScroller;
import com.alvevik.collections.core.CollectionActionListener;
import com.alvevik.collections.core.CollectionViewListener;
import com.alvevik.collections.core.MainActivity;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.FieldType;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.UserUtils;
import com.alvevik.collections.core.viewholders.CollectionItemViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemsAdapter extends RecyclerView.Adapter<CollectionItemViewHolder> implements FastScroller.SectionIndexer, SelectionListener {

    /**
     * The hosting activity: it is cast to MainActivity to start selection mode and is the
     * preferred context for row clicks.
     */
    private final FragmentActivity fragment;
    private CollectionActionListener host;
    private DateFormat dateFormat;
    /**
     * True only while filterItems re-adds rows, so that onInserted skips the refresh on every row.
     */
    private boolean loading;
    private boolean readOnly;
    /**
     * Picks the cached collection whose custom fields define sortField, and is the parent passed
     * on clicks in read-only mode.
     */
    private String parentUid;
    private boolean hideContainers;
    /**
     * Either 1 or -1; each comparator except position multiplies its result by it, and isAscending
     * reports true for -1.
     */
    private int sortDirection = 1;
    /**
     * Every item added, filtered or not; the filters rebuild sortedList from this list.
     */
    private ArrayList<Item> items = new ArrayList<>();
    /**
     * May be null, in which case the counts and empty state are simply not reported.
     */
    private StateListener countListener;
    private ArrayList<Item> selectedItems = new ArrayList<>();
    private ActionMode actionMode;
    /**
     * Chooses the sort: "0" name, "1" expiry, "2" quantity, "3" position, "4" latest, and any
     * other value is a custom field key.
     */
    private String sortKey = "0";
    /**
     * The custom field definition for sortKey, or null when the key is not one of the cached
     * collection's custom fields.
     */
    private CustomField sortField;
    private boolean gridView = false;
    /**
     * Keeps the RecyclerView in step with sortedList; insertions, removals and moves also refresh
     * the empty state and the container counts.
     */
    protected SortedList<Item> sortedList=new SortedList<>(Item.class, new SortedList.Callback<Item>() {
        @Override
        public void onInserted(int position, int count) {
            // filterItems re-adds its rows one by one and refreshes the counts once at the end.
            if (!loading) {
                updateEmptyState();
                updateCounts();
            }
            // The insert is always reported to the RecyclerView, even while loading.
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            updateEmptyState();
            updateCounts();
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            updateEmptyState();
            updateCounts();
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }

        @Override
        public boolean areContentsTheSame(Item oldItem, Item newItem) {
            // Returning false makes SortedList report a change, so the row is rebound.
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(Item item1, Item item2) {
            // Two items with null uids count as the same item; a null and a non-null uid never do.
            String one = item1 == null? null: item1.getUid();
            String two = item2 == null? null: item2.getUid();
            if ((one == null) && (two == null))
                return true;
            else if ((one != null) && (two != null))
                return one.equals(two);
            else
                return false;
        }

        @Override
        public int compare(Item item, Item t1) {
            // A null item sorts before a non-null one.
            if (item == null || t1 == null)
                return item == null? -1: +1;
            switch (sortKey) {
                case "0":
                    return compareByName(item, t1);
                case "1":
                    return compareByExpiry(item, t1);
                case "4":
                    return compareByLatest(item, t1);
                case "3":
                    return compareByPosition(item, t1);
                case "2":
                    return compareByQuantity(item, t1);
                default:
                    return compareByCustomField(item, t1);
            }
        }

        // Returns -1, 0 or +1 instead of subtracting, so large position or time values cannot
        // overflow an int result.
        private int compareLongs(long a, long b) {
            return (a < b)?
                    -1 :
                    (a == b) ? 0 : +1;
        }

        /*
           Sort on the field value, switching to name if there is no value or if both values
           are equal
         */
        private int compareByCustomField(Item item, Item t1) {
            if (sortField == null) {
                return compareByName(item, t1);
            }
            String one = item.getCustomValue(sortKey);
            String other = t1.getCustomValue(sortKey);
            if (one == null && other == null)
                return compareByName(item, t1);
            else if (one == null)
                return 1; // items without a value are always sorted to the end
            else if (other == null)
                return -1;
            else if ((sortField.getType() == FieldType.STRING) || (sortField.getType() == FieldType.SELECTION)) {
                // Text and selection values compare case-sensitively, with ties broken by name.
                int result = sortDirection * one.compareTo(other);
                if (result == 0)
                    return compareByName(item, t1);
                else
                    return result;
            }
            else {
                // Other field types compare as numbers, with no name tie-break.
                return sortDirection * CollectionUiHelper.compareNumericStrings(one, other);
            }
        }

        private int compareByQuantity(Item item, Item t1) {
            /*
                Sort on quantity, switching to name if there is no quantity or if both are equal
                Always sort items with quantity ahead of those without
            */
            boolean oneHasQty = item.getHasQuantity();
            boolean twoHasQty = t1.getHasQuantity();
            if (!oneHasQty && !twoHasQty)
                return compareByName(item, t1);
            if (oneHasQty && !twoHasQty)
                return -1;
            if (!oneHasQty && twoHasQty)
                return +1;
            // For example, quantities 3 and 5 with direction 1 give -2, so the item with 3 comes
            // first; direction -1 reverses that.
            int result = (item.getQuantity() - t1.getQuantity()) * sortDirection;
            if (result == 0)
                return compareByName(item, t1);
            else
                return result;
        }

        private int compareByPosition(Item item, Item t1) {
            // Position order ignores sortDirection, which is why toggleSortDirection skips the
            // resort for key "3".
            return compareLongs(item.getPosition(), t1.getPosition());
        }

        private int compareByLatest(Item item, Item t1) {
            // The arguments are swapped, so with direction 1 a larger latest value sorts first:
            // latest values 200 and 100 give -1, placing the 200 item ahead.
            return sortDirection * compareLongs(t1.getLatest(), item.getLatest());

        }

        private int compareByExpiry(Item item, Item t1) {
            /*
                Sort on date, switching to name if there is no date or if both are equal
                Always sort items with a date ahead of those without
             */
            boolean oneHasDate = (item.getExpires() != 0);
            boolean twoHasDate = (t1.getExpires() != 0);

            if (!oneHasDate && !twoHasDate)
                return compareByName(item, t1);
            if (oneHasDate && !twoHasDate)
                return -1;
            if (!oneHasDate && twoHasDate)
                return +1;
            int result = sortDirection * compareLongs(item.getExpires(), t1.getExpires());
            if (result == 0)
                return compareByName(item, t1);
            else
                return result;
        }

        private int compareByName(Item item, Item t1) {
            // Names compare without regard to case.
            return sortDirection * item.getName().compareToIgnoreCase(t1.getName());
        }
    });

    /**
     * Filter 0 passes everything, 1 passes items with a quantity above zero, and 2 passes items
     * with a quantity of exactly zero. An item without a quantity passes only filter 0, and any
     * other filter value passes nothing.
     */
    private boolean matchesFilter(Item item, int chosenFilter) {
        if (chosenFilter == 0) {
            return true;
        } else if ((chosenFilter == 1) && (item.getHasQuantity()) && (item.getQuantity() > 0)) { // quantity > 0
            return true;
        } else if ((chosenFilter == 2) && (item.getHasQuantity()) && (item.getQuantity() == 0)) {
            return true;
        } else
            return false;
    }

    private String formatDate(long date) {
        // The date is padded with a space on each side and uses the user's date format.
        return " " + dateFormat.format(new Date(date)) + " ";
    }

    private Item findByUid(List<Item> list, String id) {
        // A null id matches nothing; otherwise the first item with that uid is returned.
        for (Item listItem: list)
        if ((id!=null) && (id.equals(listItem.getUid())))
            return listItem;
        return null;
    }

    private String firstLetter(String value) {
        // Expects a non-empty string; an empty one makes substring throw.
        return value.substring(0, 1);
    }

    private String formatNumber(double value) {
        // The int quantity is widened to double, so a quantity of 3 shows as "3.0".
        return String.valueOf(value);
    }

    /**
     * Searches items by equality first, then by uid for a stale instance; gives -1 if neither
     * finds it.
     */
    private int indexOfItem(Item item) {
        int result =  items.indexOf(item);
        if (result == -1) {
            // try again ...
            Item found = findByUid(items, item.getUid());
            if (found != null)
                result = items.indexOf(found);
        }
        return result;
    }

    private void updateCounts() {
        if (countListener != null) {
            int containers = 0;
            int placeholders = 0;
            // Counts only the shown items: containers on one side, everything else as
            // placeholders.
            for (int i=0; i < sortedList.size(); i++) {
                if (sortedList.get(i).isContainer())
                    containers += 1;
                else
                    placeholders += 1;

            }
            countListener.onItemRangeChanged(containers, placeholders);
        }
    }

    private void updateEmptyState() {
        if (countListener != null)
            countListener.onEmptyStateChanged(items.size() > 0);
    }

    /**
     * Copies the shown items out, then clears and re-adds them so the comparator places them again
     * under the current key and direction. Batching merges the resulting notifications.
     */
    private synchronized void resort() {
        final List<Item> list = new ArrayList<>(sortedList.size());
        for (int i = 0; i < sortedList.size(); i++) {
            list.add(sortedList.get(i));
        }
        sortedList.beginBatchedUpdates();
        try {
            sortedList.clear();
            sortedList.addAll(list);
        }
        finally {
            sortedList.endBatchedUpdates();
        }
    }

    public void removeItem(Item item) {
        int index = indexOfItem(item);
        // The item leaves items by index, found by equality or uid, and leaves sortedList as the
        // instance passed in.
        if (index >= 0)
            items.remove(index);
        sortedList.remove(item);
    }

    public void onItemTapped(Item item) {}

    /**
     * Rebuilds the shown list from items. Hidden containers are skipped. With chosen tags and
     * matchAll true, an item needs at least one chosen tag; with matchAll false, it needs every
     * chosen tag. The quantity filter is then applied.
     */
    public void filterItems(List<String> chosenTags, boolean matchAll, int chosenFilter) {
        // set flag so that we don't update counts as calculated by the filter
        loading = true;
        sortedList.clear();
        for (Item item: items) {
            if ((hideContainers && item.isContainer()))
                continue;
            if ((!chosenTags.isEmpty())
                    && ((matchAll && Collections.disjoint(item.getTags(), chosenTags))
                    || ((matchAll == false) && (item.getTags().containsAll(chosenTags)) == false)))
                continue;
            if (matchesFilter(item, chosenFilter)) {
                sortedList.add(item);
            }
        }
        loading = false;
        // One count refresh after all rows are back, in place of the per-row refresh skipped while
        // loading.
        updateCounts();
    }

    public void setGridView(boolean gridView) {
        this.gridView = gridView;
    }

    public void setHideContainers(boolean hide) {
        this.hideContainers = hide;
    }


    public void setSortKey(String key) {
        sortKey = key;
        // sortField is set before resort so that compareByCustomField sees the new field
        // definition.
        if ((key != null) && (CollectionManager.getCachedCollection(parentUid)) != null)
            sortField = CollectionManager.getCachedCollection(parentUid).getCustomFields().get(sortKey);
        else
            sortField = null;
        resort();
    }

    public void updateItem(Item item) {
        // When no held item has this uid, old is null and items is left unchanged.
        Item old = findByUid(items, item.getUid());
        int position = items.indexOf(old);
        if (position > -1) {
            items.set(position, item);
        }
        int index = sortedList.indexOf(old);
        if (index > -1) {
            // The held instance in sortedList is swapped for the new one, and its row is rebound.
            sortedList.updateItemAt(index, item);
            notifyItemChanged(index);
        }
    }

    public void updateItemAt(Item item, int position) {
        updateItem(item);
        // position is the item's index in sortedList; -1 skips placing it again in the sort order.
        if (position != -1)
            sortedList.recalculatePositionOfItemAt(position);
    }

    /**
     * A moved child has a new sort value: the held instance is replaced, then re-placed in
     * sortedList. An item filtered out of sortedList is only replaced in items.
     */
    public void moveItem(Item item) {
        updateItem(item);
        int position = findPosition(item);
        if (position != -1)
            sortedList.recalculatePositionOfItemAt(position);
    }

    /**
     * The item is always held in items, but hidden containers never enter sortedList.
     */
    public void addItem(Item item) {
        items.add(item);
        if (!(hideContainers && item.isContainer()))
            sortedList.add(item);
    }

    public void detachActivity() {
        host = null;
    }

    /**
     * The selection list is copied, then cleared before the rows are notified, so each rebound row
     * draws as unselected.
     */
    public void clearSelection() {
        actionMode = null;
        List<Item> saved = new ArrayList<Item>(selectedItems);
        selectedItems.clear();
        for (Item item: saved) {
            notifyItemChanged(findPosition(item));
        }
    }

    /**
     * Every held uid is in the universe, so only the container, tag and quantity rules decide what
     * is shown.
     */
    public void filterAll(List<String> chosenTags, boolean matchAll,  int chosenFilter) {
       Set<String> uidUniverse = new HashSet<>();
        for (Item item: items)
            uidUniverse.add(item.getUid());

        applyFilter(uidUniverse, chosenTags, matchAll, chosenFilter);
    }

    /**
     * The action mode starts on the first selection. It finishes when the last item is deselected
     * and is invalidated otherwise so it can refresh.
     */
    @Override
    public void onSelectionChanged(Item item, boolean selected) {
        // start selection action mode if it's not already started
        if (selected)
            selectedItems.add(item);
        else
            selectedItems.remove(item);
        if ((actionMode == null) && (selectedItems.size() > 0))
            actionMode = ((MainActivity)fragment).startSelectionMode(this);
        else if (actionMode != null) {
            if (selectedItems.size() == 0)
                actionMode.finish();
            else
                actionMode.invalidate();
        }
    }

    /**
     * Same rules as filterItems, but limited to uids in uidUniverse. The shown items are added in
     * one addAll without setting loading, so the callback refreshes the counts itself.
     */
    public void applyFilter(Set<String> uidUniverse, List<String> chosenTags, boolean matchAll, int chosenFilter) {
        ArrayList<Item> newItems = new ArrayList<Item>();

        for (Item item: items) {
            if (!uidUniverse.contains(item.getUid()))
                continue;
            if (hideContainers && item.isContainer())
                continue;
            if (!chosenTags.isEmpty()) {
                // if matchAll is set, check to see if the tag list for the item contains
                // any of the chosen tags
                if ((matchAll && (Collections.disjoint(item.getTags(), chosenTags)))
                    // if matchAll is not set, check to see if the tag list for the item
                    // contains all requested tags
                    || ((!matchAll) && (!item.getTags().containsAll(chosenTags))))
                    continue;
            }
            if (matchesFilter(item, chosenFilter))
                newItems.add(item);
        }
        sortedList.clear();
        sortedList.addAll(newItems);
    }

    // ---- for fast scroller --------

    @Override
    public String getSectionText(int position) {
        Item item = getItemAt(position);
        // Labels follow the current sort: first letter of the name, the quantity, a formatted
        // date, nothing for position, or a value taken from the custom field.
        switch (sortKey) {
            case "0":
                return firstLetter(item.getName());
            case "2":
                return formatNumber(item.getQuantity());
            case "1":
                    return formatDate(item.getExpires());
            case "4":
                return formatDate(item.getLatest());
            case "3":
                return "";
            default:
                if (sortField == null)
                    return firstLetter(item.getName());
                String value = item.getCustomValue(sortKey);
                if (value == null)
                    return "";
                if (sortField.getType() == FieldType.STRING)
                    return firstLetter(value);
                else if (sortField.getType() == FieldType.DATE) {
                    // could be a full date or a month year value
                    try {
                        return formatDate(Long.valueOf(value));
                    } catch (NumberFormatException e) {
                        // if the value is a month year rather than a date value, the long format will throw an error
                            return firstLetter(value);
                    }
                } else
                    return value;
        }
    }

    public int getTotalCount() {
        return items.size();
    }

    /**
     * Returns a read-only snapshot of the shown items in their current order.
     */
    public List<Item> getItems() {
        List<Item> newList = new ArrayList<>();
        for (int i = 0; i < sortedList.size(); i++)
            newList.add(sortedList.get(i));
        return Collections.unmodifiableList(newList);
    }

    public String getParentUid() {
        return parentUid;
    }

    public boolean isHidingContainers() {
        return hideContainers;
    }

    public Item getItemAt(int position) {
        if ((position < 0) || (position >= sortedList.size()))
            return null;
        return sortedList.get(position);
    }

    public int findPosition(Item item) {
        int newPosition = sortedList.indexOf(item);
        // if not found the item may just be out of sync with the instance in the sortedList
        if (newPosition == -1) {
            Item search = findByUid(items, item.getUid());
            if (search != null)
                newPosition = sortedList.indexOf(search);
        }
        return newPosition;
    }

    public List<Item> getSelectedItems() {
        return selectedItems;
    }

    public String getSortKey() {
        return sortKey;
    }

    public ItemsAdapter(CollectionActionListener host, StateListener countListener, String sortKey,
                        boolean readOnly, String parentUid, FragmentActivity fragment) {
        // The private constructor runs first and sets host, the activity, stable ids and the date
        // format.
        this(host, fragment);
        this.countListener = countListener;
        this.sortKey = sortKey;
        this.readOnly = readOnly;
        this.parentUid = parentUid;
        // Containers start hidden only for the latest sort, key "4".
        this.hideContainers = sortKey.equals("4");
    }

    /**
     * Flips the sign used by the comparators. Position order ignores the sign, so resorting under
     * key "3" would change nothing.
     */
    public void toggleSortDirection() {
        sortDirection *= -1;
        if (!sortKey.equals("3"))
            resort();
    }

    private ItemsAdapter(CollectionActionListener host, FragmentActivity fragment) {
        this.host = host;
        // Stable ids come from getItemId, which hashes each item's uid.
        setHasStableIds(true);
        Context context = fragment.getApplicationContext();
        this.fragment = fragment;
        /*
          get the appropriate date format for general UI date presentation based on user settings.
         */

        dateFormat = android.text.format.DateFormat.getDateFormat(context);

    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isAscending() {
        return sortDirection == -1;
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    @Override
    public void onViewAttachedToWindow(CollectionItemViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public long getItemId(int position) {
        String uid = sortedList.get(position).getUid();
        // A null uid gives id 0; different uids can share a hash.
        return (uid != null) ? uid.hashCode() : 0;
    }

    @Override
    public CollectionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new CollectionItemViewHolder(rootView, fragment);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the layout resource itself, which onCreateViewHolder inflates directly.
        return gridView? R.layout.item_item_grid: R.layout.item_item;
    }

    @Override
    public void onBindViewHolder(CollectionItemViewHolder holder, int position) {
        // Cancels an image load left over from the item this reused holder last showed.
        holder.cancelImageLoad();
        final Item item = sortedList.get(position);
        if (item == null)
            return;
        // The row can be edited unless the user's role for the item's collection is READ. Only
        // editable rows get this adapter as their selection listener.
        boolean editable = UserUtils.getUserRole(item.getCollectionUid()) != Role.READ;
        holder.setGridView(gridView);
        holder.bindToItem(item, host, editable ? this: null, readOnly, selectedItems.contains(item));
        holder.itemView.setOnClickListener(view -> {
            final Context context = (fragment != null) ? fragment: view.getContext();
            if (context instanceof CollectionViewListener) {
                ((CollectionViewListener)context).onCollectionChosen(readOnly,
                        readOnly? parentUid: item.getParentUid(), item.getUid(), item);
            }
        });
    }

    @Override
    public void onViewRecycled(CollectionItemViewHolder holder) {
        // Releases the holder's resources and pending image load before the view is reused.
        holder.cleanup();
        holder.cancelImageLoad();
        super.onViewRecycled(holder);
    }
}
