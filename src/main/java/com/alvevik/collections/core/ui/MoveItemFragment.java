/*
 * Shows a full-screen dialog where the user browses a collection's container items and moves the
 * items passed in its arguments into the node shown last. onAttach reads the items, records which
 * of them are containers and calls loadDestinations on the "collection" argument. Each load reads
 * that node's children once, keeps the containers that are not being moved, and hands them to
 * MoveItemAdapter, which shows a breadcrumb of ancestor nodes above the child rows. Tapping a row
 * calls onCollectionChanged, which loads that node in turn, and Save rewrites every item under the
 * last breadcrumb node in one multi-path update.
 */
package com.alvevik.collections.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.CollectionListener;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoveItemFragment extends AppCompatDialogFragment implements CollectionListener {

    /**
     * Holds the items being moved, read from the "items" argument in onAttach. moveItems assumes
     * they all share the first item's parent.
     */
    private Item[] items;

    /**
     * Holds the uids of moved items that are themselves containers, which are hidden from the
     * destination list so that nothing is moved into itself.
     */
    private List<String> containerUids;

    /**
     * Error text
     */
    private String errorMessage;

    /**
     * Moved text format
     */
    private String movedMessage;

    /**
     * Move text format
     */
    private String moveLabel;

    /**
     * RecyclerView adapter for the node hierarchy
     */
    private MoveItemAdapter adapter;

    /**
     * Status view
     */
    private TextView detailsView;

    /**
     * Move the selected items into the currently displayed collection
     */
    private void moveItems() {

        // The completion callback touches views and dismisses the dialog, so a detached fragment
        // stops here without writing.
        if (isDetached() || isRemoving() || !isAdded()) {
            Log.w(DateUtils.logTag, "Fragment is not attached, cannot save");
            return;
        }
        final Node collection = adapter.currentCollection();
        if (collection == null) {
            return;
        }

        final DatabaseReference database = CollectionManager.getFirebase().getReference();

        // Only the first item's parent is read, so every moved item is expected to live under that
        // same parent.
        final String oldParentUid = items[0].getParentUid();

        final Map<String, Object> childUpdates = new HashMap<>();
        final String itemsPath = "/items/" + collection.getCollectionUid() + "/" + oldParentUid + "/";
        final String newItemsPath = "/items/" + collection.getCollectionUid() + "/" + collection.getUid() + "/";
        final String newListPath = "/items-list/" + collection.getCollectionUid() + "/";

        // Each item gets three entries: null at its old location, plus the item under the new
        // parent in both /items and /items-list. The parent uid is changed on the object before
        // writing so the stored copies carry the new parent.
        for (Item item : items) {
            item.setParentUid(collection.getUid());
            childUpdates.put(itemsPath + item.getUid(), null);
            childUpdates.put(newItemsPath + item.getUid(), item);
            childUpdates.put(newListPath + item.getUid(), item);
        }

        database.updateChildren(childUpdates,
            (DatabaseError databaseError, DatabaseReference databaseReference) -> {
                if (databaseError != null) {
                    // Nothing moved, so the items get their old parent back for another Save.
                    for (Item item : items) {
                        item.setParentUid(oldParentUid);
                    }
                    CollectionUiHelper.showSnackbarText(detailsView, errorMessage, Snackbar.LENGTH_LONG);
                } else {
                    // movedMessage takes the item count and the destination's name, for example 3
                    // items moved into a node named Books.
                    String output = String.format(movedMessage, items.length, collection.getName());
                    CollectionUiHelper.showSnackbarText(detailsView, output, Snackbar.LENGTH_LONG);
                    // The dismissal is posted to the status view's queue, so it runs after this
                    // callback returns rather than inside it.
                    detailsView.post(() -> {
                        dismiss();
                    });
                }
            });
    }

    /**
     * Navigate to a different collection
     *
     * @param node
     */
    @Override
    public void onCollectionChanged(Node node) {
        loadDestinations(node);
    }

    /**
     * Ensure that the options menu is created
     */
    @Override
    public void onActivityCreated(
        @Nullable
            Bundle savedInstanceState) {
        // Enables options-menu callbacks for this fragment before the base class does its
        // activity-created work.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(
        @NonNull
            Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        // The arguments must include a serialized Item array under "items", because the loop below
        // dereferences it.
        items = (Item[]) args.getSerializable("items");
        containerUids = new ArrayList<>();
        for (Item item : items) {
            if (item.isContainer()) {
                containerUids.add(item.getUid());
            }
        }

        // containerUids and the adapter must exist before loadDestinations runs, since its
        // snapshot callback reads both.
        adapter = new MoveItemAdapter();

        loadDestinations((Collection) args.getSerializable("collection"));

        moveLabel = getString(R.string.detail_move);
        errorMessage = getString(R.string.detail_moved_error);
        movedMessage = getString(R.string.detail_moved);
    }

    @Override
    public void onCreate(
        @Nullable
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int fullscreen = R.style.AppTheme;
        setStyle(STYLE_NO_FRAME, fullscreen);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(
        @Nullable
            Bundle savedInstanceState) {
        int fullscreen = R.style.AppTheme;
        return new AppCompatDialog(getActivity(), fullscreen) {
            // Back presses are ignored, so the dialog closes only through its close and save
            // buttons.
            @Override
            public void onBackPressed() {

            }
        };
    }

    @Override
    public View onCreateView(
        @NonNull
            LayoutInflater inflater,
        @Nullable
            ViewGroup container,
        @Nullable
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_move_item, container, true);

        rootView.findViewById(R.id.button_close).setOnClickListener((View v) -> dismiss());
        rootView.findViewById(R.id.button_save).setOnClickListener((View v) -> moveItems());

        detailsView = rootView.findViewById(R.id.details_move);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview_move);
        {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            recyclerView.setAdapter(adapter);
        }

        // Title is optional
        Bundle arguments = getArguments();
        // Without a "title" argument, the toolbar keeps the title from its layout.
        if (arguments.containsKey("title")) {
            Toolbar toolbar = rootView.findViewById(R.id.toolbar_add_item);
            toolbar.setTitle(arguments.getString("title"));
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Load the child containers of the destination node into the adapter
     *
     * @param destinationNode
     */
    public void loadDestinations(final Node destinationNode) {
        // Without items or a destination there is nothing to show, so no read is issued.
        if (items == null || destinationNode == null) {
            Log.w(DateUtils.logTag, "Nothing to save");
            return;
        }

        // Reads /items/{collectionUid}/{nodeUid} once, where each child is an Item stored under
        // this node.
        CollectionManager.getFirebase().getReference().child("items").child(destinationNode.getCollectionUid()).child(destinationNode.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(
                @NonNull
                    DataSnapshot dataSnapshot) {

                // This local list shadows the items field, which still holds the items being
                // moved.
                ArrayList<Item> items = new ArrayList<>();
                // Walk the collection
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                    Item item = snapshot.getValue(Item.class);
                    // Only containers can be destinations. Containers that are being moved are
                    // skipped so that one cannot be placed inside itself.
                    if (item != null && item.isContainer()) {
                        if (!containerUids.contains(item.getUid())) {
                            items.add(item);
                        }
                    }
                }
                adapter.showCollection(destinationNode, items);

                // moveLabel takes the number of child containers found and the node's name.
                detailsView.setText(String.format(moveLabel, items.size(), destinationNode.getName()));
            }

            @Override
            public void onCancelled(
                @NonNull
                    DatabaseError databaseError) {
            }
        });
    }

    /**
     * Row holder for both breadcrumb headers (type 1) and child containers (type 2). Tapping the
     * name reports the bound node to the fragment as the new node to load.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;

        Node item;

        ItemViewHolder(View itemView, int type, CollectionListener listener) {
            super(itemView);

            // The two row layouts use different ids for the name view, so the lookup follows the
            // view type.
            if (type == 1) {
                nameView = itemView.findViewById(R.id.header_name);
            } else {
                nameView = itemView.findViewById(R.id.item_name);
            }
            nameView.setOnClickListener((v) -> {
                listener.onCollectionChanged(item);
            });
        }

        void bindCollection(Node item) {
            nameView.setText(item.getName());
            this.item = item;
        }

        void bindItem(Item item) {
            nameView.setText(item.getName());
            // An Item is stored here as a Node, so tapping a child row navigates into that
            // container.
            this.item = item;
        }
    }

    /**
     * Lists the breadcrumb of ancestor nodes first, then the child containers of the last
     * ancestor. Positions below ancestors.size() are header rows.
     */
    class MoveItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private ArrayList<Node> ancestors = new ArrayList<>();
        private ArrayList<Item> items = new ArrayList<>();

        /**
         * The last breadcrumb entry is the destination that Save writes into. It is null before
         * any load has completed.
         */
        Node currentCollection() {
            Node node = null;
            if (ancestors.size() > 0) {
                node = ancestors.get(ancestors.size() - 1);
            }
            return node;
        }

        @Override
        public void onBindViewHolder(
            @NonNull
                ItemViewHolder itemViewHolder,
            int position) {
            if (position < ancestors.size()) {
                itemViewHolder.bindCollection(ancestors.get(position));
                if (position == ancestors.size() - 1) {
                    // Last element is emphasized
                    itemViewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    // Earlier ancestors are shaded gray, which sets them apart from the current
                    // destination.
                    itemViewHolder.itemView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                }
            } else {
                // Child rows are offset by the breadcrumb length; for example, with 2 ancestors,
                // position 5 shows items[3].
                itemViewHolder.bindItem(items.get(position - ancestors.size()));
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(
            @NonNull
                ViewGroup viewGroup,
            int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(viewType == 2 ? R.layout.layout_move_item : R.layout.layout_move_header, viewGroup, false);
            return new ItemViewHolder(view, viewType, MoveItemFragment.this);
        }

        /**
         * Makes node the last breadcrumb entry and replaces the child rows. When node's parent is
         * already in the breadcrumb, the entries after that parent are dropped first: with [A, B,
         * C] and a node D under B, the list becomes [A, B] and then [A, B, D]. node is not added
         * when it matches the first entry.
         */
        public void showCollection(Node node, ArrayList<Item> items) {
            final String parentId = node.getParentUid();

            for (int i = 0; i < ancestors.size(); i++) {
                if (parentId.equals(ancestors.get(i).getUid())) {
                    // Remove everything after this row
                    for (int j = i + 1; j < ancestors.size(); ) {
                        ancestors.remove(j);
                    }
                    break;
                }
            }
            if (ancestors.size() == 0 || !node.getUid().equals(ancestors.get(0).getUid())) {
                ancestors.add(node);
            }
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return ancestors.size() + items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return (position < ancestors.size()) ? 1 : 2;
        }
    }
}
