/*
 * Shows the detail page for one node (an item or a collection) and keeps it in step with the
 * realtime database. The node comes from the "item" argument in onAttach, or from saved state in
 * onCreateView, which then inflates the layout, runs bindViews to look up the views and runs
 * showItem to fill them. onActivityCreated listens on the node's database path. Each changed
 * snapshot replaces item, keeps the old node in previousItem and calls showItem again, which
 * reloads the banner only when the image URL changed. The thumbnail strip is built in a posted
 * setupImageList, and registrations and the banner load are released in onDestroyView.
 */
package com.alvevik.collections.core.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.Request;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseReference;
import com.mzelzoghbi.zgallery.adapters.HorizontalListAdapters;
import com.mzelzoghbi.zgallery.entities.ZColor;
import com.alvevik.collections.core.CollectionActionListener;
import com.alvevik.collections.core.CollectionViewListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.StateListener;
import com.alvevik.collections.core.maintenance.ListenerRegistration;
import com.alvevik.collections.core.maintenance.QueryListenerRegistration;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.CustomRequestManager;
import com.alvevik.collections.core.utils.DateUtils;
import com.alvevik.collections.core.utils.GlideProvider;
import com.alvevik.collections.core.utils.LoggingUtils;
import com.alvevik.collections.core.utils.UserUtils;
import com.alvevik.collections.core.viewholders.CollectionTagsViewModel;
import com.alvevik.collections.core.viewholders.PaletteImageViewTarget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ItemDetailFragment extends BasePageFragment implements CollectionActionListener, StateListener {

    private static String TAG = "ItemDetailFragment";
    private HorizontalListAdapters imageAdapter;
    /**
     * Position in item's image list of the image shown in the banner; the gallery opens at this
     * position and thumbnail taps compare against it.
     */
    private int currentImageIndex;
    private PaletteImageViewTarget bannerTarget;
    private CustomRequestManager requestManager;
    /**
     * The node on screen; bindCollection, onAttach, saved state and each non-null snapshot all
     * replace it.
     */
    private Node item;
    /**
     * Node held before the latest snapshot, or null on first display; showItem compares image URLs
     * with it to avoid reloading an unchanged banner.
     */
    private Node previousItem;
    /**
     * Request last started into bannerTarget; loadBannerImage defers new loads while it is still
     * running.
     */
    private Request pendingRequest;
    private QueryListenerRegistration itemValueListener;
    private ListenerRegistration childListener;
    private QueryListenerRegistration detailListener;
    private DatabaseReference database;
    private View plusButton;
    private View minusButton;
    private TextView ownerText;
    private TextView notesText;
    private TextView nameText;
    private RecyclerView imagesList;
    private View rootView;
    private View contentView;
    private ImageView bannerImage;
    private TextView quantityText;
    private TextView expiresText;
    private FlexboxLayout tagsLayout;
    private TextView containerText;
    /**
     * Set by the first snapshot that holds data; until then a missing node raises no onMessage, so
     * a node absent from the start is not reported.
     */
    private boolean detailsLoaded;
    /**
     * Role for the node's collection, read in onCreateView; READ hides the quantity buttons and
     * the edit button.
     */
    private Role accessLevel;
    private CollectionTagsViewModel viewModel;

    public ItemDetailFragment() {
        Log.i(TAG, "constructor " + getDebugName());
    }

    @Override
    public void bindCollection(Node collection) {
        // Only swaps the node; nothing is re-rendered here.
        this.item = collection;
    }

    @Override
    public void onEmptyStateChanged(boolean hasItems) {

    }

    /**
     * Needs the view fields from bindViews and viewModel from onCreateView, because it
     * dereferences them without null checks.
     */
    private void showItem() {
        if (isDetached() || isRemoving()) {
            Log.i(TAG, "Can't initialise as the view is removing or detached!!!!!! ***");
            return;
        }
        if (item == null) {
            Log.i(TAG, "*** Item is null, getting it from args");
            item = (Node) getArguments().getSerializable("item");
        }
        ownerText.setVisibility(View.GONE);
        String notes = item.getNotes();
        if (CollectionUiHelper.isBlank(notes)) {
            notesText.setVisibility(View.GONE);
        } else {
            CollectionUiHelper.setHtmlText(notesText, notes);
            notesText.setVisibility(View.VISIBLE);
            notesText.setMovementMethod(LinkMovementMethod.getInstance());
            notesText.setLinksClickable(true);
        }
        final Item detailItem = (Item) item;
        // showItem runs again on every changed snapshot; clearing earlier observers first keeps
        // one tag observer, otherwise each call would add another that redraws the tags.
        viewModel.getTags().removeObservers(getViewLifecycleOwner());
        // The emitted map is keyed by collection uid, so only this item's collection's labels are
        // passed on.
        viewModel.getTags().observe(getViewLifecycleOwner(), c -> {
            CollectionUiHelper.showTags(tagsLayout, detailItem, null, c.get(detailItem.getCollectionUid()));
        });
        CollectionUiHelper.showCustomFields((LinearLayout) contentView.findViewById(R.id.layout_custom_detail), detailItem, false);
        // Custom fields are added to the layout at run time, so the constraint layout is asked to
        // measure and draw again.
        contentView.findViewById(R.id.constraint_layout).invalidate();
        contentView.findViewById(R.id.constraint_layout).requestLayout();


        // Quantity, plus, minus
        if (!detailItem.getHasQuantity()) {
            plusButton.setVisibility(View.GONE);
            minusButton.setVisibility(View.GONE);
            quantityText.setVisibility(View.GONE);
        } else {
            // Only the READ role hides plus and minus; the quantity text itself still shows.
            int details_access_visibility = accessLevel == Role.READ ? View.GONE : View.VISIBLE;
            plusButton.setVisibility(details_access_visibility);
            minusButton.setVisibility(details_access_visibility);
            quantityText.setVisibility(View.VISIBLE);
            quantityText.setText(String.format(getString(R.string.item_quantity), detailItem.getQuantity()));
        }

        nameText.setText(detailItem.getName());

        // Expiry date
        if (detailItem.getExpires() == 0) {
            expiresText.setVisibility(View.GONE);
        } else {
            Calendar expiryCal = new GregorianCalendar();
            expiryCal.setTimeInMillis(detailItem.getExpires());
            expiresText.setText(String.format(getString(R.string.detail_expiry),
                    DateUtils.formatDateTime(getContext(), expiryCal, false)));
            expiresText.setVisibility(View.VISIBLE);
        }

        // Full-size image
        if (detailItem.getImageUrl() != null) {
            // The banner is set up only on first display (previousItem null) or when the main
            // image URL changed, so a quantity change does not reload the image.
            if (previousItem == null || !detailItem.getImageUrl().equals(previousItem.getImageUrl())) {


                Point displaySize = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);

                // indexOfCurrentImage gives 0 when the main URL is not in the image list.
                if (detailItem.getImages().size() > 0) {
                    // With an empty image list currentImageIndex keeps its earlier value.
                    currentImageIndex = indexOfCurrentImage();
                }

                // The banner is at least 80% of the display height, e.g. 1600 px on a 2000 px tall
                // screen.
                bannerImage.setMinimumHeight((int) (0.8 * displaySize.y));
                bannerImage.setOnClickListener(v -> {
                    // The list is taken from the detailItem captured when the listener was set,
                    // copied into a new ArrayList for the gallery.
                    ArrayList<String> imageUrls = new ArrayList<>(detailItem.getImages());
                    com.mzelzoghbi.zgallery.ZGallery zGallery = com.mzelzoghbi.zgallery.ZGallery
                            .with(getActivity(), imageUrls);
                    zGallery.setToolbarTitleColor(ZColor.WHITE);
                    zGallery.setGalleryBackgroundColor(ZColor.WHITE);
                    zGallery.setToolbarColorResId(R.color.colorPrimary);
                    zGallery.setTitle(detailItem.getName());
                    zGallery.setSelectedImgPosition(currentImageIndex);
                    zGallery.show();
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    contentView.findViewById(R.id.nested_scroll_view).setNestedScrollingEnabled(true);
                }
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) contentView.findViewById(R.id.coordinator_layout);
                AppBarLayout appBarLayout = (AppBarLayout) contentView.findViewById(R.id.app_bar);
                CardView cardView = (CardView) contentView.findViewById(R.id.card_layout);
                // A new target is built on each reload, tied to the coordinator, app bar, card and
                // root views it restyles.
                bannerTarget = new PaletteImageViewTarget(bannerImage, coordinatorLayout, appBarLayout, cardView, rootView);
                // setup is true here; thumbnail taps pass false.
                loadBannerImage(true, detailItem.getImageUrl(), displaySize);
            }
        } else {
            ((AppBarLayout)contentView.findViewById(R.id.app_bar)).setExpanded(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                contentView.findViewById(R.id.nested_scroll_view).setNestedScrollingEnabled(false);
            }
         }
        Runnable r = this::setupImageList;
        // Posted so the image list is built on a later pass of the main thread's queue;
        // setupImageList returns early if rootView is gone by then.
        rootView.post(r);
    }

    private void setupImageList() {
        if (rootView == null) {
            return;
        }
        /** Setup the images this item has as a list in ImageList view */
        imagesList = (RecyclerView) rootView.findViewById(com.mzelzoghbi.zgallery.R.id.imagesHorizontalList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        // Taps are posted too, and change the banner only when a different thumbnail than
        // currentImageIndex was chosen.
        imageAdapter = new HorizontalListAdapters(getActivity(), new ArrayList<>(item.getImages()), pos -> rootView.post(() -> {
            if (currentImageIndex != pos) {
                imageAdapter.setSelectedItem(pos);
                // Thumbnail loads pass setup false and no display size.
                loadBannerImage(false, item.getImages().get(pos), null);
                currentImageIndex = pos;
            }
        }));

        imagesList.setLayoutManager(layoutManager);
        imagesList.setAdapter(imageAdapter);
        // A single image hides the strip but keeps its space, as INVISIBLE rather than GONE.
        imagesList.setVisibility(item.getImages().size() > 1 ? View.VISIBLE : View.INVISIBLE);
        imageAdapter.notifyDataSetChanged();
        // Now we know the size of the list and current index, mark it selected
        final int selectedIndex = indexOfCurrentImage();
        // Selection is set after notifyDataSetChanged, so the adapter already holds the list the
        // index refers to.
        imageAdapter.setSelectedItem(selectedIndex);
        imagesList.smoothScrollToPosition(selectedIndex);
    }

    private int indexOfCurrentImage() {
        // For images [a, b, c] and image URL b this gives 1; a URL not in the list gives -1, which
        // becomes 0 below.
        int index = item.getImages().indexOf(item.getImageUrl());
        // Fall back to the first image when the current one is not in the list.
        if (index == -1) {
            index = 0;
        }
        return index;
    }

    /**
     * Must run before showItem, which uses every field assigned here.
     */
    private void bindViews() {
        if (isDetached() || isRemoving()) {
            Log.i(TAG, "Can't initialise as the view is removing or detached!!!!!!");
            return;
        }
        if (item == null) {
            Log.i(TAG, "### Item is null, getting it from args");
            item = (Node) getArguments().getSerializable("item");
        }
        // Content and root are the same view; both names are used below.
        contentView = rootView;
        ownerText = (TextView) contentView.findViewById(R.id.item_owner);
        notesText = (TextView) contentView.findViewById(R.id.item_notes);
        plusButton = contentView.findViewById(R.id.button_plus_1);
        minusButton = contentView.findViewById(R.id.button_minus_1);
        quantityText = (TextView) contentView.findViewById(R.id.item_quantity);
        nameText = (TextView) contentView.findViewById(R.id.item_name);
        expiresText = (TextView) contentView.findViewById(R.id.item_expires);
        bannerImage = (ImageView) contentView.findViewById(R.id.image_banner);
        tagsLayout = (FlexboxLayout) contentView.findViewById(R.id.item_tags);
        containerText = (TextView) contentView.findViewById(R.id.item_container_list);
        // Sets the containers text to its starting values of 0 and 0.
        onItemRangeChanged(0, 0);

        final Item detailItem = (Item) item;

        // Buttons
        minusButton.setOnClickListener(v -> {
            // The handlers read the item field when tapped, so they act on the latest snapshot,
            // not the node bound here.
            onCollectionAction((Item) item, -1);
        });
        plusButton.setOnClickListener(v -> {
            onCollectionAction((Item) item, 1);
        });
        showHierarchy(detailItem);
    }

    private void showHierarchy(Item detailItem) {
        // Breadcrumb of the parent chain; an empty list leaves the text view unchanged.
        final List<String> parentage = CollectionManager.getBreadcrumb(detailItem.getParentUid());
        final StringBuilder builder = new StringBuilder();
        for (String parent : parentage) {
            // Parents ["A", "B"] give "A\n↓\nB\n↓\n"; cutting the last two characters drops the
            // final "↓\n", leaving "A\n↓\nB\n".
            builder.append(parent).append("\n").append("↓").append("\n");
        }
        if (rootView != null && builder.length() > 2) {
            ((TextView) rootView.findViewById(R.id.hierarchy_textview)).setText(builder.subSequence(0, builder.length() - 2));
        }
    }

    /**
     * While a pending request exists and pendingRequest.isRunning() is true, the load is retried every
     * 250 ms with the same arguments.
     */
    private void loadBannerImage(boolean setup, String url, Point displaySize) {
        ((AppBarLayout) contentView.findViewById(R.id.app_bar)).setExpanded(true, true);
        // The AppBar is expanded before the check, so every call, retries included, expands it.
        if (pendingRequest != null && pendingRequest.isRunning()) {
            bannerImage.postDelayed(() -> loadBannerImage(setup, url, displaySize), 250);
        } else {
            // The setup flag is handed to the target before the new request is started.
            bannerTarget.setParams(setup);
            bannerImage.layout(0, 0, 0, 0);
            requestManager.load(url).apply(imageOptions).transition(DrawableTransitionOptions.withCrossFade()).into(bannerTarget);
            // The request is recorded so later calls wait for it through the retry path above.
            pendingRequest = bannerTarget.getRequest();
            RequestBuilder<Drawable> builder = requestManager.load(url).apply(imageOptions);
            builder.into(bannerTarget);
            pendingRequest = bannerTarget.getRequest();
        }
    }

    /**
     * Opens the add/edit dialog in edit mode with the node under "dbObject" and the title under
     * "title".
     */
    private void openEditDialog() {
        final Bundle args = new Bundle();
        // Pass the item or collection to edit
        if (item instanceof Item) {
            // Items go to the dialog as a new Item built from the current one, not the instance on
            // screen; collections are passed as they are.
            args.putSerializable("dbObject", new Item((Item) item));
        } else {
            args.putSerializable("dbObject", item);
        }
        args.putBoolean("isEditMode", true);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        BaseAddDialogFragment fragment;
        String title;
        if (item.isCollection()) {
            fragment = new AddCollectionFragment();
            title = getString(R.string.heading_edit_collection);
        } else {
            fragment = new AddItemDialogFragment();
            title = getString(R.string.heading_edit_item);
        }
        args.putString("title", title);
        fragment.setArguments(args);
        // The title also serves as the fragment's tag in the FragmentManager.
        fragment.show(fm, title);
    }

    @Override
    public void onCollectionAction(final Item item, int amount) {
        LoggingUtils.logAnalyticsEventWithParam(getContext(), "quantity_update", "amount", "" + amount);
        int newValue = item.getQuantity() + amount;
        if (newValue >= 0) {
            // The local node is updated first, then CollectionManager gets both the new value and
            // the change.
            item.setQuantity(newValue);
            CollectionManager.updateQuantity(item, newValue, amount);
        }
    }

    @Override
    public Node getCollection() {
        return item;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated " + getDebugName());
        super.onActivityCreated(savedInstanceState);
        if (item != null) {
            // A collection uses "collections/<collectionUid>"; an item uses
            // "items/<collectionUid>/<parentUid>/<uid>".
            final String path = (item.isCollection()) ? "collections/" + item.getCollectionUid()
                    : "items/" + item.getCollectionUid() + "/" + item.getParentUid() + "/" + item.getUid();
            Log.w(TAG, "Path is " + path);
            itemValueListener = new QueryListenerRegistration(database.child(path), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The class to read is chosen by whether the node shown before this snapshot
                    // is a collection.
                    final Node fetched = dataSnapshot.getValue((Class<? extends Node>) ((item.isCollection()) ? Collection.class : Item.class));
                    if (fetched != null) {
                        detailsLoaded = true;
                        // previousItem is set before the comparison, so an equal snapshot still
                        // replaces item but triggers no redraw.
                        previousItem = item;
                        item = fetched;
                        if (!fetched.equals(previousItem)) {
                            // Only a changed node is cached, redrawn and reported to a
                            // CollectionFragment parent so it can refresh its page title.
                            CollectionManager.cacheEntry(fetched);
                            showItem();
                            if (getParentFragment() instanceof CollectionFragment)
                                ((CollectionFragment) getParentFragment()).onPageTitleChanged();
                        }
                    } else {
                        // The node no longer exists.
                        Context activity = getActivity();
                        // Null data means the node was deleted; the activity is told, with the
                        // node's uid, only if data had been loaded before.
                        if (activity instanceof CollectionViewListener && detailsLoaded) {
                            ((CollectionViewListener) activity).onMessage(item.getUid());
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach " + getDebugName());
        super.onAttach(context);
        // The "item" argument is required; it replaces any node set earlier through
        // bindCollection.
        item = (Node) getArguments().getSerializable("item");
        Log.i(TAG, "*** Item from onAttach is " + item);
        // Root reference of the database; onActivityCreated builds the node's path under it.
        database = CollectionManager.getFirebase().getReference();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        Log.i(TAG, "onAttachFragment " + getDebugName());
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + getDebugName());
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(TAG, "onCreateOptionsMenu " + getDebugName());
        // Items from other fragments are cleared so this page shows only the search menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView " + getDebugName());
        super.onCreateView(inflater, container, savedInstanceState);
        // The view model and image loader are obtained before bindViews and showItem, which use
        // them; the view model is shared at activity scope.
        viewModel = ViewModelProviders.of(getActivity()).get(CollectionTagsViewModel.class);
        requestManager = GlideProvider.withActivity(getActivity());
        if (savedInstanceState != null) {
            // Saved state wins over arguments, so a recreated fragment shows the last snapshot
            // saved.
            item = (Node) savedInstanceState.getSerializable("item");
        }
        rootView = inflater.inflate(R.layout.fragment_card_item_details, container, false);
        Log.i(TAG, "Viewing item details for " + item.getUid());
        accessLevel = UserUtils.getUserRole(item.getCollectionUid());
        // Reset so showItem treats this as first display and loads the banner.
        previousItem = null;

        bindViews();
        showItem();
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab_edit);
        // Collections need the ADMIN role to be edited; items need any role other than READ.
        final boolean showFab = (item.isCollection() && accessLevel == Role.ADMIN) ||
                (!item.isCollection() && accessLevel != Role.READ);
        fab.setVisibility(showFab ? View.VISIBLE : View.GONE);
        final View.OnClickListener fabClickListener = v -> {
            openEditDialog();
        };
        if (showFab) {
            fab.setOnClickListener(fabClickListener);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy " + getDebugName());
        super.onDestroy();
        // onActivityCreated dereferences this field, so it is valid only between onAttach and
        // onDestroy.
        database = null;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView " + getDebugName());
        super.onDestroyView();
        // Release the banner image
        if (bannerImage != null && requestManager != null) {
            requestManager.clear(bannerImage);
        }
        if (imagesList != null) {
            imagesList.setAdapter(null);
            imagesList = null;
        }
        if (itemValueListener != null) {
            itemValueListener.unregister();
            itemValueListener = null;
        }
        if (childListener != null) {
            childListener.unregister();
            childListener = null;
        }
        if (detailListener != null) {
            detailListener.unregister();
            detailListener = null;
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach " + getDebugName());
        // Dropped so a new attachment does not wait on a request from the old view.
        pendingRequest = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause " + getDebugName());
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume " + getDebugName());
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current node, which may be newer than the one in the arguments.
        outState.putSerializable("item", item);
        super.onSaveInstanceState(outState);
        Log.i(TAG, "Saving instance state " + getDebugName());
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart " + getDebugName());
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop " + getDebugName());
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemRangeChanged(int startPosition, int count) {
        // Show number of containers this item belongs to
        if (containerText != null) {
            containerText.setText(String.format(getString(R.string.item_details_containers),
                    startPosition, count));
            containerText.invalidate();
            containerText.requestLayout();
        }
    }
}
