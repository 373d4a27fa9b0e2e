/*
 * Shows one node, either a collection or an item, as a page with its owner, notes, tags, custom
 * fields and a sortable, filterable list of its child items kept live from Firebase. onAttach
 * reads the node from the arguments, onCreateView binds its details and edit button, and
 * onActivityCreated builds the adapter, layout managers, image preloading and the database
 * listeners. Child events feed the adapter, a value listener on the same query decides the empty
 * state, and a second value listener watches the node itself and rebinds the page when it changes.
 * Empty state is decided both by that value listener and by an adapter observer, and both go
 * through onEmptyStateChanged. Per-node preferences keyed by the node uid hold the sort key, sort
 * direction and grid mode, and onDestroyView unregisters the listeners that onActivityCreated
 * registered.
 */
package com.alvevik.collections.core.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.util.FixedPreloadSizeProvider;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.ViewLowStockActivity;
import com.alvevik.collections.core.CollectionActionListener;
import com.alvevik.collections.core.CollectionViewListener;
import com.alvevik.collections.core.adapters.ManualSortAdapter;
import com.alvevik.collections.core.adapters.StateListener;
import com.alvevik.collections.core.adapters.SwipeDragCallback;
import com.alvevik.collections.core.adapters.FooterSpacingDecoration;
import com.alvevik.collections.core.maintenance.ListenerRegistration;
import com.alvevik.collections.core.maintenance.QueryListenerRegistration;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.model.Visibility;
import com.alvevik.collections.core.scroll.PreloadScrollListener;
import com.alvevik.collections.core.viewholders.CollectionTagsViewModel;
import com.alvevik.collections.core.utils.NotificationUtils;
import com.alvevik.collections.core.utils.LoggingUtils;
import com.alvevik.collections.core.utils.UserUtils;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.ExpiryUtils;
import com.alvevik.collections.core.utils.GlideProvider;
import com.alvevik.collections.core.utils.CustomRequestManager;
import com.alvevik.collections.core.utils.ThumbnailGenerator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A fragment representing a list of Items.
 */
public class ItemListFragment extends SearchFilter implements CollectionActionListener, StateListener {

    private static String TAG = "ItemListFragment";

    /**
     * View shown until the first empty-state decision; hidden in onEmptyStateChanged, or in
     * onCreateView when restored state says loading already finished.
     */
    private View loadingPlaceholder;

    private View noItemsPlaceholder;

    private View rootView;

    /**
     * True until the first onEmptyStateChanged call; saved and restored with instance state so a
     * recreated view does not show the loading view again.
     */
    private boolean isLoading = true;

    /**
     * The node being shown. Set from arguments in onAttach, overridden by saved state in
     * onCreateView, and replaced by each non-null snapshot from the node's value listener or by
     * bindCollection.
     */
    private Node item;

    /**
     * The node held before the last snapshot replaced it; compared with equals() so an unchanged
     * snapshot does not rebind the views.
     */
    private Node previousItem;

    /**
     * Tracks whether the edit button is meant to be shown, so the app bar listener calls
     * fab.show() only from the HIDE state.
     */
    private Visibility fabState;

    /**
     * Role of the current user in the node's collection, read in onCreateView. READ hides the edit
     * button for child nodes and switches the empty text to the read-only message; any other
     * value, including null, counts as able to add.
     */
    private Role userRole;

    /**
     * Created in onActivityCreated, so code that can run before that, such as filtering and menu
     * handling, checks it for null.
     */
    private ManualSortAdapter manualSortAdapter;

    private RecyclerView recyclerView2;

    /**
     * Both managers are built once and swapped on the same RecyclerView when a grid menu entry is
     * chosen; gridMode says which one is active.
     */
    private FlexboxLayoutManager flexLayoutManager;

    private LinearLayoutManager linearLayoutManager;

    /**
     * Read from the preference "<uid>-gridMode" and written back on each grid toggle, so each node
     * remembers its own layout.
     */
    private boolean gridMode;

    private MenuItem gridOnItem;

    private MenuItem gridOffItem;

    private TextView ownerText;

    private TextView notesText;

    private View detailsView;

    private View itemsListContainer;

    private ImageView bannerImage;

    private CollectionTagsViewModel viewModel;
    /**
     * The tags observer added by the latest bindItemDetails call, kept so the next call can remove
     * it before adding a new one.
     */
    private Observer<Map<String, Map<String, Label>>> tagsObserver;

    private FlexboxLayout itemTagsLayout;

    private TextView containersCountText;

    private DatabaseReference database;

    /**
     * Child-event listener on the items query; passes adds, changes, moves and removals to the
     * adapter.
     */
    private ListenerRegistration itemsChildListener;

    /**
     * Value listener on the node's own path; replaces item with fresh snapshots.
     */
    private QueryListenerRegistration itemValueListener;

    /**
     * Value listener on the items query; only reports whether any children exist.
     */
    private QueryListenerRegistration itemsValueListener;

    /**
     * Assigned from the activity in onCreateView and again from this fragment in
     * onActivityCreated; the later value is the one the scroll pause listener and the preload
     * request builder read.
     */
    private CustomRequestManager imageLoader;

    /**
     * Set on the first non-null snapshot of the node, so a later null snapshot only counts as a
     * removal after the node was seen once.
     */
    private boolean itemLoaded;

    private String currentUserUid;

    /**
     * Kept so onDestroy can unregister it from the adapter.
     */
    private RecyclerView.AdapterDataObserver adapterObserver;

    private ItemTouchHelper itemTouchHelper;

    public ItemListFragment() {
        Log.i(TAG, "constructor " + getTitle());
    }

    /**
     * Fills the owner line, notes and, for Item nodes, tags and custom fields from the current
     * item. Called from onCreateView and again whenever a changed snapshot of the node arrives, so
     * each step must cope with being repeated on the same views. Falls back to the "item" argument
     * if item is null.
     */
    private void bindItemDetails() {
        if (isDetached() || isRemoving()) {
            Log.i(TAG, "Can't initialise as the view is removing or detached!!!!!! ***");
            return;
        }

        if (item == null) {
            Log.i(TAG, "*** Item is null, getting it from args");
            item = (Node) getArguments().getSerializable("item");
        }

        // The owner line is hidden for the current user's own collection and for non-collections;
        // a null owner uid shows a placeholder name, otherwise the owner's first name is formatted
        // into the string.
        if (item.isCollection()) {
            if (item.getCollectionOwnerUid() != null && item.getCollectionOwnerUid().equals(currentUserUid)) {
                ownerText.setVisibility(View.GONE);
            } else if (item.getCollectionOwnerUid() == null) {
                ownerText.setText(String.format(getString(R.string.item_details_owner), "somebody..."));
            } else {
                ownerText.setText(
                        String.format(getString(R.string.item_details_owner),
                                UserUtils.getUserFirstName(item.getCollectionOwnerUid())));
            }
        } else {
            ownerText.setVisibility(View.GONE);
        }
        final String notes = item.getNotes();
        // Blank notes hide the view; otherwise the HTML text is set and LinkMovementMethod makes
        // its links tappable.
        if (CollectionUiHelper.isBlank(notes)) {
            notesText.setVisibility(View.GONE);
        } else {
            CollectionUiHelper.setHtmlText(notesText, notes);
            notesText.setVisibility(View.VISIBLE);
            notesText.setMovementMethod(LinkMovementMethod.getInstance());
            notesText.setLinksClickable(true);
        }

        // Only Item nodes get tags, custom fields and a visible items list; a Collection leaves
        // those views as the layout set them.
        if (item instanceof Item) {
            Item entry = (Item) item;

            // The observer of the node shown before is dropped first.
            viewModel.getTags().removeObserver(tagsObserver);
            // The lambda captures entry, so each time the view model publishes a new map, tags are
            // looked up in it by this entry's collection uid.
            tagsObserver = tagsMap -> {
                CollectionUiHelper.showTags(itemTagsLayout, entry, null, tagsMap.get(entry.getCollectionUid()));
            };
            viewModel.getTags().observe(this, tagsObserver);
            CollectionUiHelper.showCustomFields(detailsView.findViewById(R.id.layout_custom_detail),
                    entry, false);
            itemsListContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unregisters any earlier value listener before registering the new one, so repeated calls
     * never leave two listeners reporting empty state.
     */
    private void attachItemsListener(final Query itemsRef) {
        if (itemsValueListener != null) {
            itemsValueListener.unregister();
        }

        itemsValueListener = new QueryListenerRegistration(itemsRef, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list counts as non-empty only when the snapshot exists and getValue() returns a
                // value. A cancelled query is treated as empty, so the placeholder still replaces
                // the loading view.
                onEmptyStateChanged(dataSnapshot != null && dataSnapshot.getValue() != null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onEmptyStateChanged(false);

            }
        }, 1, true);
    }

    /**
     * Asks ExpiryUtils asynchronously whether the node has an expiry and sets the check mark to
     * match. Any answer other than a Boolean leaves it unchecked. The entry is looked up inside
     * the callback and null-checked because findItem returns null when the menu holds no such
     * entry.
     */
    private void updateExpiryMenuItem(final Menu menu) {
        ExpiryUtils.hasExpiry(item, value -> {
            boolean isChecked = false;

            if (value instanceof Boolean) {
                isChecked = (boolean)value;
            }

            final MenuItem menuItem = menu.findItem(R.id.menu_notification_expiry);
            if (menuItem != null)
                menuItem.setChecked(isChecked);
        });
    }

    /**
     * Same pattern as the expiry entry, for notifications; a null answer counts as not registered.
     */
    private void updateNotificationMenuItem(final Menu menu) {
        NotificationUtils.checkRegistered(item, isRegistered -> {
            boolean isChecked = false;

            if (isRegistered != null) {
                isChecked = isRegistered;
            }

            final MenuItem menuItem = menu.findItem(R.id.menu_notifications);
            if (menuItem != null)
                menuItem.setChecked(isChecked);
        });
    }

    /**
     * Lists the node's children under items/<collectionUid>/<this uid>. A non-collection node
     * itself lives at items/<collectionUid>/<parentUid>/<uid> (see onActivityCreated), so its own
     * uid acts as the parent key for its children. The string "timestamp" is passed to orderByChild().
     */
    private Query buildItemsQuery(@NonNull Node item) {
        return database.child("items")
                .child(item.getCollectionUid())
                .child(item.getUid())
                .orderByChild("timestamp");
    }
    /**
     * Wires the superclass filter and looks up the detail views from rootView, so it must run
     * after onCreateView has inflated rootView and before bindItemDetails uses those views. The
     * closing onItemRangeChanged(0, 0) shows zero counts at first.
     */
    private void initViews() {
        if (isDetached() || isRemoving()) {
            Log.i(TAG, "Can't initialise as the view is removing or detached!!!!!!");
            return;
        }

        if (item == null) {
            Log.i(TAG, "### Item is null, getting it from args");
            item = (Node) getArguments().getSerializable("item");
        }

        super.setupFilter(rootView);
        detailsView = rootView;
        ownerText = detailsView.findViewById(R.id.item_owner);
        notesText = detailsView.findViewById(R.id.item_notes);
        itemsListContainer = detailsView.findViewById(R.id.items_list);
        bannerImage = detailsView.findViewById(R.id.image_banner);
        itemTagsLayout = detailsView.findViewById(R.id.item_tags);
        containersCountText = detailsView.findViewById(R.id.item_container_list);

        onItemRangeChanged(0, 0);
    }

    /**
     * Opens the edit dialog for the current node: collections get AddCollectionFragment, other
     * nodes get AddItemDialogFragment. An Item is passed as a new Item built from the current one
     * rather than the shown instance. The title string serves both as an argument and as the
     * fragment tag.
     */
    private void showEditDialog() {
        final Bundle args = new Bundle();

        if (item instanceof Item) {
            args.putSerializable("dbObject", new Item((Item)item));
        } else {
            args.putSerializable("dbObject", item);
        }
        args.putBoolean("isEditMode", true);

        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final String title;
        final BaseAddDialogFragment dialog;
        if (item.isCollection()) {
            dialog = new AddCollectionFragment();
            title = getString(R.string.heading_edit_collection);
        } else {
            dialog = new AddItemDialogFragment();
            title = getString(R.string.heading_edit_container);
        }
        args.putString("title", title);
        dialog.setArguments(args);
        dialog.show(fm, title);
    }
    /**
     * operation is a signed quantity delta, applied only when the result stays at or above zero.
     * Quantity 1 with operation -1 gives 0 and is saved; operation -2 would give -1 and is
     * ignored. The local entry is changed before CollectionManager.updateQuantity stores the
     * change.
     */
    @Override
    public void onCollectionAction(Item entry, int operation) {
        LoggingUtils.logAnalyticsEventWithParam(getContext(), "quantity_update", "amount", ""+operation);

        if (manualSortAdapter == null) {
            if (entry.getQuantity() + operation >= 0) {
                final int newItemQuantity = entry.getQuantity() + operation;

                entry.setQuantity(newItemQuantity);
                CollectionManager.updateQuantity(entry, newItemQuantity, operation);
            }
        } else {
            // The position is found before the quantity changes, so updateItemAt targets the row
            // the entry held under its old value.
            final int position = manualSortAdapter.findPosition(entry);
            if (entry.getQuantity() + operation >= 0) {
                final int newItemQuantity = entry.getQuantity() + operation;

                entry.setQuantity(newItemQuantity);

                CollectionManager.updateQuantity(entry, newItemQuantity, operation);

                manualSortAdapter.updateItemAt(entry, position);

                // Posted so the scroll runs after the adapter has applied the update; findPosition
                // is called again there because the update may have moved the entry.
                recyclerView.post(() -> {
                    recyclerView.scrollToPosition(manualSortAdapter.findPosition(entry));
                });
            }

        }
    }

    /**
     * Shows either the list or the empty placeholder, and is called by the items value listener
     * and by the adapter observer. Once onDestroyView has run, recyclerView is null, so late
     * callbacks only clear isLoading and touch no views.
     */
    @Override
    public void onEmptyStateChanged(boolean notEmpty) {
        if (isRemoving() || isDetached() || recyclerView == null) {
            isLoading = false;
            return;
        }

        if (isLoading) {
            loadingPlaceholder.setVisibility(View.GONE);
            isLoading = false;
        }

        if (!notEmpty) {
            recyclerView.setVisibility(View.GONE);

            // Chooses both the placeholder text and whether the activity's onRefresh is called.
            final boolean canAddItems = userRole != Role.READ;
            final FragmentActivity activity = getActivity();
            if (activity instanceof CollectionViewListener && canAddItems) {
                ((CollectionViewListener)activity).onRefresh();
            }

            // getString needs an attached context, so the placeholder is only filled in when an
            // activity is present.
            if (activity != null) {
                noItemsPlaceholder.setVisibility(View.VISIBLE);
                TextView textView = noItemsPlaceholder.findViewById(R.id.detail_no_items);
                textView.setText(getString(canAddItems ? R.string.detail_no_items : R.string.detail_no_items_read));
            }
        } else {
            // When the list becomes non-empty after being hidden, the recycled view pool is
            // handled with clear() before the list is shown again.
            if (recyclerView != null && recyclerView.getVisibility() == View.GONE) {
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setVisibility(View.VISIBLE);
            }

            noItemsPlaceholder.setVisibility(View.GONE);
            loadingPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the current node, which may be a non-collection node.
     */
    @Override
    public Node getCollection() {
        return item;
    }

    /**
     * Builds everything that depends on the views from onCreateView: layout managers, image
     * preloading, the adapter with its saved sort, the database listeners and drag support. The
     * adapter is created before any listener is registered, so every callback finds it in place.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated " + getTitle());
        super.onActivityCreated(savedInstanceState);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Grid mode is stored per node under "<uid>-gridMode" and defaults to the list layout.
        gridMode = preferences.getBoolean(item.getUid() + "-gridMode", false);

        final float scale = getResources().getDisplayMetrics().density;
        Log.d("DENSITY", "The density scaling factor is " + scale);

        // 120 dp converted to pixels with rounding: at density 2.0 this is 240.5, cast to 240; at
        // 1.5 it is 180.5, cast to 180.
        final int preloadSize = (int) (120 * scale + 0.5f);
        // Up to 20 items are preloaded ahead of the scroll, and the same number is used as the
        // item view cache size below.
        final int maxPreload = 20;

        final FixedPreloadSizeProvider<Item> sizeProvider =
                new FixedPreloadSizeProvider<Item>(preloadSize, preloadSize);

        // For each adapter position the preloader gets at most one model: the item itself when it
        // has an image URL, otherwise an empty list, so nothing is fetched for it.
        final ListPreloader.PreloadModelProvider<Item> modelProvider = new ListPreloader.PreloadModelProvider<Item>() {
            @NonNull
            @Override
            public List<Item> getPreloadItems(int position) {
                final Item item = manualSortAdapter.getItemAt(position);

                return item.hasImageUrl() ? Collections.singletonList(item) : Collections.emptyList();
            }

            @Override
            public RequestBuilder<?> getPreloadRequestBuilder(@NonNull Item item) {
                return imageLoader.load(item.getImageUrl());
            }
        };

        // Built with the image loader held at this moment, the activity-based one from
        // onCreateView; the field is reassigned a few lines below.
        final PreloadScrollListener<Item> preloader =
                new PreloadScrollListener<Item>(imageLoader, modelProvider, sizeProvider, maxPreload);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        flexLayoutManager = new FlexboxLayoutManager(getActivity());
        flexLayoutManager.setAutoMeasureEnabled(true);
        flexLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexLayoutManager.setJustifyContent(JustifyContent.SPACE_AROUND);
        flexLayoutManager.setAlignItems(AlignItems.STRETCH);

        recyclerView.setLayoutManager(gridMode ? flexLayoutManager : linearLayoutManager);
        recyclerView.setItemViewCacheSize(maxPreload);
        // The footer spacing is recomputed through invalidateItemDecorations in the adapter
        // observer below.
        recyclerView.addItemDecoration(new FooterSpacingDecoration(getContext(), recyclerView, R.layout.decoration_footer));
        recyclerView.addOnScrollListener(preloader);

        imageLoader = GlideProvider.withFragment(this);
        // A single scroll callback moving more than 100 px calls pauseRequests() when isPaused() is false. Reaching
        // idle calls resumeRequests() when isPaused() is true. Each call only happens from the opposite state.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The removing and detached checks keep a scroll that settles during teardown from
                // restarting image loads.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !isRemoving() && !isDetached()) {
                    if (imageLoader.isPaused()) {
                        imageLoader.resumeRequests();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (Math.abs(dy) > 100) {
                    if (!imageLoader.isPaused()) {
                        imageLoader.pauseRequests();
                    }
                }
            }
        });

        final Query itemsRef = buildItemsQuery(item);
        manualSortAdapter = new ManualSortAdapter(this, this, item.getCollectionUid(), getActivity());
        manualSortAdapter.setGridView(gridMode);

        // Sort settings are stored per node: "<uid>-inverted" holds the direction and the plain
        // uid holds the sort key, which defaults to "0".
        boolean inverted = false;
        String sortPosition = "0";

        // When the uid key holds an int, getString throws ClassCastException. The catch converts
        // that int minus one to a string and writes it back, so later reads succeed: a stored 2
        // becomes "1".
        try {
            inverted = preferences.getBoolean(item.getUid() + "-inverted", false);
            sortPosition = preferences.getString(item.getUid(), "0");
        } catch (ClassCastException cce) {
            // Changing from int to String
            sortPosition = String.valueOf(preferences.getInt(item.getUid(), 4) - 1);
            preferences.edit().putString(item.getUid(), sortPosition).apply();
        }
        manualSortAdapter.setSortKey(sortPosition);
        // Applied once, after the key is set, so a stored true flips the adapter from its default
        // direction.
        if (inverted) manualSortAdapter.toggleSortDirection();

        // Each added or changed child is deserialized and cached before it reaches the adapter.
        // Only onChildAdded catches DatabaseException; it logs the raw value and skips that child.
        itemsChildListener = new ListenerRegistration(itemsRef, new ChildEventListener() {

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {
                final Item item = dataSnapshot.getValue(Item.class);
                CollectionManager.cacheEntry(item);

                manualSortAdapter.updateItem(item);
            }

            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {
                try {
                    final Item entry = dataSnapshot.getValue(Item.class);
                    CollectionManager.cacheEntry(entry);

                    manualSortAdapter.addItem(entry);
                } catch (com.google.firebase.database.DatabaseException e) {
                    Log.w(TAG, "Error when deserializing " + dataSnapshot.getValue());
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {
                final Item item = dataSnapshot.getValue(Item.class);

                manualSortAdapter.moveItem(item);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                final Item item = dataSnapshot.getValue(Item.class);

                manualSortAdapter.removeItem(item);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        recyclerView.setAdapter(manualSortAdapter);
        attachItemsListener(itemsRef);

        adapterObserver = new RecyclerView.AdapterDataObserver() {
            // Decorations are invalidated on every change so the footer spacing follows the
            // current item count. Empty state only flips when the placeholder's visibility
            // disagrees with whether getItemCount() is zero, and never while the adapter is still loading.
            // This keeps the result from attachItemsListener from being overridden mid-load.
            private void updateEmptyState() {
                recyclerView.invalidateItemDecorations();

                if (!manualSortAdapter.isLoading() && noItemsPlaceholder.getVisibility() == View.VISIBLE && manualSortAdapter.getItemCount() > 0) {
                    onEmptyStateChanged(true);
                }
                if (!manualSortAdapter.isLoading() && noItemsPlaceholder.getVisibility() == View.GONE && manualSortAdapter.getItemCount() == 0) {
                    onEmptyStateChanged(false);
                }
            }

            @Override
            public void onChanged() {
                updateEmptyState();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyState();
            }
        };
        // Removed again in onDestroy.
        manualSortAdapter.registerAdapterDataObserver(adapterObserver);
        // Drag and swipe gestures go through SwipeDragCallback on the same adapter; the helper is
        // detached in onDestroyView.
        itemTouchHelper = new ItemTouchHelper(new SwipeDragCallback(manualSortAdapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Watches the node itself: collections live at collections/<collectionUid>, and other
        // nodes at items/<collectionUid>/<parentUid>/<uid>.
        if (item != null) {
            String path;
            if (item.isCollection()) {
                path = "collections/"+item.getCollectionUid();
            } else {
                path = "items/" + item.getCollectionUid() + "/" + item.getParentUid() + "/" + item.getUid();
            }
            Log.w(TAG, "Path is " + path);
            final Query itemRef = database.child(path);

            itemValueListener = new QueryListenerRegistration(itemRef, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // The snapshot is mapped to Collection or Item to match the kind of node this
                    // fragment shows. A null value means nothing exists at the path.
                    final Node newItem = dataSnapshot.getValue((Class<? extends Node>) (item.isCollection() ? Collection.class : Item.class));
                    if (newItem != null) {
                        itemLoaded = true;
                        previousItem = item;
                        item = newItem;

                        // equals() decides whether anything changed. An equal snapshot still
                        // replaces item but skips caching, rebinding and the title update.
                        if (!newItem.equals(previousItem)) {
                            CollectionManager.cacheEntry(newItem);
                            bindItemDetails();
                            if (getParentFragment() instanceof CollectionFragment)
                                ((CollectionFragment) getParentFragment()).onPageTitleChanged();
                        }

                    } else {
                        // A null snapshot after the node was seen once means nothing exists at its
                        // path any more, and the activity is passed the node uid. A null snapshot
                        // before the first load is ignored.
                        final FragmentActivity activity = getActivity();
                        if (activity instanceof CollectionViewListener) {
                            if (itemLoaded) {
                                ((CollectionViewListener) activity).onMessage(item.getUid());
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Reads the node from the "item" argument and the root database reference; onCreateView and
     * onActivityCreated both need them.
     */
    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach " + getTitle());
        super.onAttach(context);
        item = (Node) getArguments().getSerializable("item");
        Log.i(TAG, "*** Item from onAttach is " + item);

        database = CollectionManager.getFirebase().getReference();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        Log.i(TAG, "onAttachFragment " + getTitle());
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + getTitle());
        super.onCreate(savedInstanceState);

        // Read once and compared against owner uids in bindItemDetails and in the menu.
        currentUserUid = UserUtils.getCurrentUid();

        setHasOptionsMenu(true);
    }

    /**
     * Rebuilds the menu from scratch: search, sort and grid menus for every node, plus entries
     * only for collections. Only the grid entry that switches to the other layout is visible.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(TAG, "onCreateOptionsMenu " + getTitle());
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        inflater.inflate(R.menu.menu_sort, menu);
        inflater.inflate(R.menu.menu_grid, menu);
        menu.findItem(R.id.menu_search_hide_containers).setVisible(false);

        gridOnItem = menu.findItem(R.id.menu_grid_on);
        gridOffItem = menu.findItem(R.id.menu_grid_off);
        gridOffItem.setVisible(false);
        gridOnItem.setVisible(false);

        final String inverseKey = item.getUid() + "-inverted";
        CollectionUiHelper.setupSortMenuItem(menu, R.id.menu_sort_by, manualSortAdapter, this, inverseKey);

        gridOnItem.setVisible(!gridMode);
        gridOffItem.setVisible(gridMode);

        // Check user membership of Collection.
        Role role = UserUtils.getUserRole(item.getCollectionUid());
        boolean owner = false;

        // Collections get the admin, owner-or-leave, notification, optional restock and
        // information entries; the notification and expiry check marks are then set
        // asynchronously.
        if (item.isCollection()) {
            if (role == Role.ADMIN) {
                inflater.inflate(R.menu.menu_collections_admin, menu);
            }
            // Options if the user is the owner
            owner = currentUserUid.equals(item.getOwner());
            if (owner) {
                inflater.inflate(R.menu.menu_collections_owner, menu);
            } else {
                inflater.inflate(R.menu.menu_collections_leave, menu);
            }
            inflater.inflate(R.menu.menu_notifications, menu);

            if (CollectionUiHelper.hasRestockField((Collection)item)) {
                inflater.inflate(R.menu.menu_collections_restock, menu);
            }
            inflater.inflate(R.menu.menu_collections_information, menu);

            updateNotificationMenuItem(menu);
            updateExpiryMenuItem(menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView " + getTitle());
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_all_items, container, false);

        // Scoped to the activity, so the tag maps are shared with any other fragment that requests
        // this view model from the same activity.
        viewModel = ViewModelProviders.of(getActivity()).get(CollectionTagsViewModel.class);

        imageLoader = GlideProvider.withActivity(getActivity());

        // Saved state, when present, overrides the node and the loading flag taken from the
        // arguments.
        if (savedInstanceState != null) {
            isLoading = savedInstanceState.getBoolean("isLoading");
            item = (Node) savedInstanceState.getSerializable("item");
        }
        Log.i(TAG, "Viewing items for " + item.getUid());

        recyclerView = rootView.findViewById(R.id.items_list);
        recyclerView.setHasFixedSize(true);

        loadingPlaceholder = rootView.findViewById(R.id.loading_placeholder);
        noItemsPlaceholder = rootView.findViewById(R.id.no_items_placeholder);

        // Setup Logo
        ImageView logoImage = rootView.findViewById(R.id.image_view);

        if (item.hasImageUrl()) {
            logoImage.setVisibility(View.VISIBLE);
            imageLoader.load(ThumbnailGenerator.getThumbnailUrl(logoImage.getContext(), item))
                    .apply(BasePageFragment.imageOptions)
                    .into(logoImage);
        } else {
            logoImage.setVisibility(View.GONE);
        }

        // A restored isLoading of false hides the loading view at once.
        if (!isLoading && loadingPlaceholder != null) {
            loadingPlaceholder.setVisibility(View.GONE);
        }

        userRole = UserUtils.getUserRole(item.getCollectionUid());

        previousItem = null;
        collectionUid = item.getCollectionUid();
        initViews();
        bindItemDetails();

        FloatingActionButton fab = rootView.findViewById(R.id.fab_edit);
        // Collections can be edited only by ADMIN; other nodes by any role except READ, including
        // a null role.
        final boolean canEdit = (item.isCollection() && userRole == Role.ADMIN) || (!item.isCollection() && userRole != Role.READ);
        fab.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        fabState = canEdit ? Visibility.SHOW : Visibility.HIDE;
        if (canEdit) {
            fab.setOnClickListener((view) -> {
                showEditDialog();
            });

            final AppBarLayout appBar = rootView.findViewById(R.id.appBar);
            appBar.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
                // Show the button again once the app bar is within 100 px of fully expanded
                if (verticalOffset > -100 && fabState == Visibility.HIDE) {
                    fab.show();
                    fabState = Visibility.SHOW;
                }
            });
        }

        return rootView;
    }

    /**
     * Releases what outlives the view: the adapter's activity link and the data observer. The
     * parts tied to the view were already released in onDestroyView.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy " + getTitle());
        super.onDestroy();

        if (manualSortAdapter != null) {
            manualSortAdapter.detachActivity();

            manualSortAdapter.unregisterAdapterDataObserver(adapterObserver);
            adapterObserver = null;
        }
        database = null;
    }

    /**
     * Stops all three database listeners and detaches the touch helper and the adapter, so no
     * callback reaches views that are gone; onEmptyStateChanged relies on recyclerView being null
     * after this.
     */
    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView " + getTitle());
        super.onDestroyView();

        if (bannerImage != null && imageLoader != null) {
            imageLoader.clear(bannerImage);
        }

        if (recyclerView2 != null) {
            recyclerView2.setAdapter(null);
            recyclerView2 = null;
        }

        if (itemValueListener != null) {
            itemValueListener.unregister();
            itemValueListener = null;
        }

        if (itemsChildListener != null) {
            itemsChildListener.unregister();
            itemsChildListener = null;
        }

        if (itemsValueListener != null) {
            itemsValueListener.unregister();
            itemsValueListener = null;
        }

        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach " + getTitle());
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Without an adapter nothing here can act, so the call goes to the superclass. The sort
        // and grid branches return true; the others act and then still call the superclass.
        if (manualSortAdapter == null) return super.onOptionsItemSelected(menuItem);

        if (menuItem.getItemId() == R.id.menu_sort_by) {
            // The dialog callback writes the chosen key under the plain uid, the same key read in
            // onActivityCreated.
            CollectionUiHelper.showSortDialog(getContext(), manualSortAdapter, true, dialog -> {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

                preferences.edit().putString(item.getUid(), manualSortAdapter.getSortKey()).apply();
            });
            return true;
        } else if (menuItem.getItemId() == R.id.menu_collection_restock) {
            Intent intent = new Intent(getContext(), ViewLowStockActivity.class);
            intent.putExtra("collection", item);
            startActivity(intent);
        } else if (menuItem.getItemId() == R.id.menu_grid_on) {
            gridMode = !gridMode;
            manualSortAdapter.setGridView(gridMode);
            // The first visible position is read from the manager in use before the swap and
            // scrolled to after it, so the user stays near the same item.
            final int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();


            // Do this because the LayoutManager is changed...
            recyclerView.setLayoutManager(flexLayoutManager);

            recyclerView.invalidate();
            recyclerView.scrollToPosition(firstItemPosition);
            gridOnItem.setVisible(false);
            gridOffItem.setVisible(true);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            preferences.edit().putBoolean(item.getUid()+"-gridMode", true).apply();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_grid_off) {
            gridMode = !gridMode;
            manualSortAdapter.setGridView(gridMode);

            // Read from the flex manager before switching back to the linear one, for the same
            // reason as in the grid-on branch.
            final int firstItemPosition = flexLayoutManager.findFirstVisibleItemPosition();

            // Do this because the LayoutManager is changed...
            recyclerView.setLayoutManager(linearLayoutManager);

            recyclerView.invalidate();
            recyclerView.scrollToPosition(firstItemPosition);
            gridOnItem.setVisible(true);
            gridOffItem.setVisible(false);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            preferences.edit().putBoolean(item.getUid()+"-gridMode", false).apply();
            return true;
        }
        else if (menuItem.getItemId() == R.id.menu_notifications) {
            // isChecked still holds the previous state. Turning on first asks whether the user is
            // subscribed: only a true answer checks the entry and registers. Otherwise a snackbar
            // of indefinite length is shown and any registration is removed.
            if (!menuItem.isChecked()) {
                // Try to register the listener
                NotificationUtils.checkSubscribed(item, isSubscribed -> {
                    if (isSubscribed != null && isSubscribed) {
                        menuItem.setChecked(true);
                        NotificationUtils.registerForCollection(item);
                    } else {
                        CollectionUiHelper.showSnackbarRes(getActivity().findViewById(R.id.content_frame), R.string.notification_owner_subscribe, Snackbar.LENGTH_INDEFINITE);
                        NotificationUtils.unregisterFromCollection(item);
                    }
                });
            } else {
                menuItem.setChecked(false);
                NotificationUtils.unregisterFromCollection(item);
            }
        } else if (menuItem.getItemId() == R.id.menu_notification_expiry) {

            // Toggles the expiry setting and the check mark together, without waiting for a
            // result.
            if (!menuItem.isChecked()) {
                menuItem.setChecked(true);
                ExpiryUtils.setExpiry(item);
            } else {
                menuItem.setChecked(false);
                ExpiryUtils.clearExpiry(item);
            }
        } else if (menuItem.getItemId() == R.id.menu_collection_information) {
            // Information comes from the cached collection for the node's collection uid, so it is
            // shown on item pages as well.
            final Collection collection = CollectionManager.getCachedCollection(item.getCollectionUid());

            CollectionUiHelper.showCollectionInfo(this, collection);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause " + getTitle());
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume " + getTitle());
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the loading flag and the current node, which is the latest snapshot rather than
        // the original argument; onCreateView reads both back.
        outState.putBoolean("isLoading", isLoading);
        outState.putSerializable("item", item);
        super.onSaveInstanceState(outState);
        Log.i(TAG, "Saving instance state " + getTitle());
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart " + getTitle());
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop " + getTitle());
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Formats the container and item counts into the details line; it does nothing until initViews
     * has found the view.
     */
    @Override
    public void onItemRangeChanged(int containerCount, int itemCount) {
        if (containersCountText != null) {
            containersCountText.setText(String.format(getString(R.string.item_details_containers), containerCount, itemCount));
            containersCountText.invalidate();
            containersCountText.requestLayout();
        }
    }

    /**
     * Only replaces the node; the views are not rebound here.
     */
    @Override
    public void bindCollection(Node collection) {
        item = collection;
    }

    /**
     * Applies the superclass filter state to the adapter; before onActivityCreated there is no
     * adapter and the call does nothing.
     */
    @Override
    protected void onFilterChanged() {
        if (manualSortAdapter != null)
            manualSortAdapter.filterAll(selectedTags, tagModeOr, quantityModeIndex);
    }
}
