/*
 * Shows a collection's items in a list that can be narrowed by search text, by a barcode scan that
 * fills the search box, and by the tag and quantity filters inherited from SearchFilter. Each text
 * change reads the collection's whole items-search index once, matches every typed word against
 * the index keys, intersects the item UIDs found for each word and hands that set to the adapter;
 * a timestamp makes older, slower results discard themselves. onCreateView builds the adapter and
 * bindings, onActivityCreated starts the delayed items-list listener and a one-off empty check
 * that hides the loading placeholder, and onDestroyView undoes the listener. The options menu adds
 * sorting, container hiding, collection info, printing through the PrintProvider methods, and
 * sharing a plain-text stock list.
 */
package com.alvevik.collections.core.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.CollectionActionListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.ItemsAdapter;
import com.alvevik.collections.core.adapters.StateListener;
import com.alvevik.collections.core.maintenance.ListenerRegistration;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.model.PrintProvider;
import com.alvevik.collections.core.model.SortOrder;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.DateUtils;
import com.alvevik.collections.core.utils.LoggingUtils;
import com.alvevik.collections.core.utils.PrintUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A fragment providing a searchable list of the items in a collection.
 */
public class SearchFragment
        extends SearchFilter
        implements CollectionActionListener, StateListener, PrintProvider {

    /**
     * Signifies no matches.
     */
    private static final Set<String> NO_MATCHES = Collections.emptySet();

    /**
     * Time of the latest search start; each pending index read compares its own captured time
     * against this and drops its result if a newer search, blank or not, has started since.
     */
    private long lastSearchTime;

    private EditText searchInput;
    private TextInputLayout filterLayout;

    /**
     * Live listener on the items-list node, or null before the delayed registration runs and after
     * onDestroyView; watchItems is the posted task, kept so it can be cancelled.
     */
    private ListenerRegistration itemsWatcher;
    private Runnable watchItems;

    /**
     * Only set once the options menu is built, so shareList checks it for null.
     */
    private ShareActionProvider shareProvider;

    private View loadingView;

    private View rootView;

    /**
     * True until the first empty-state callback hides the loading placeholder; observeHasItems
     * sets it again before each check.
     */
    private boolean placeholderPending = true;

    public SearchFragment() {
        // Adding the current time gives instances created in different milliseconds different
        // uids.
        setUid("SearchPage" + System.currentTimeMillis());
    }

    /**
     * Queries the first entry of the collection's items listing and updates
     * the empty state of the list depending on whether an item exists.
     *
     * @param itemsRef The reference for the collection's items listing.
     */
    private void observeHasItems(Query itemsRef) {

        // Re-arms the one-time hiding of the loading placeholder in onEmptyStateChanged.
        placeholderPending = true;

        // At most one child is fetched, so a non-null value means the listing has at least one
        // item; a single-value listener fires once and needs no removal.
        itemsRef.limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                onEmptyStateChanged(
                        dataSnapshot != null && dataSnapshot.getValue() != null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read is treated as an empty listing, which hides both the
                // placeholder and the list.
                onEmptyStateChanged(false);
            }
        });
    }

    /**
     * Checks whether a filter string matches a value. If the filter string
     * starts with "=", the portion after the "=" must equal the value. If it
     * starts with ":", only the portion after the ":" is matched against the
     * strings starting position, otherwise it is matched to any position.
     *
     * @param filter The filter string.
     * @param value  The value string.
     * @return True if there is a match, false otherwise.
     */
    private boolean matchesFilter(String filter, String value) {
        // The length check makes a lone "=" or ":" a plain substring match; for example "=red"
        // matches only "red", ":re" matches "red" but not "bored", and "re" matches both.
        if (filter.length() > 1 && filter.startsWith("=")) {
            return value.equals(filter.substring(1));
        } else if (filter.length() > 1 && filter.startsWith(":")) {
            return value.startsWith(filter.substring(1));
        } else {
            return value.contains(filter);
        }
    }

    private void shareList() {
        // One line per item the adapter currently holds, built from a formatted string resource
        // with the item's name and quantity.
        StringBuilder items = new StringBuilder();

        for (Item item : adapter.getItems()) {

            items.append(getString(R.string.print_stock_line_item, item.getName(),
                    item.getQuantity()));

            items.append("\n");
        }

        // create the send intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The intent is only given to the share provider; nothing is sent until the user picks a
        // target.
        shareIntent.putExtra(Intent.EXTRA_TEXT, items.toString());
        shareIntent.setType("text/plain");

        // set the share intent
        if (shareProvider != null) {
            shareProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Performs the search for the given text.
     */
    protected void runSearch(final Editable text) {

        // Blank or whitespace-only text: refreshing the stamp makes any pending index read drop
        // its result, the adapter falls back to tag and quantity filtering only, and the scan
        // button replaces the clear button.
        if (text.toString().trim().length() == 0) {
            lastSearchTime = System.currentTimeMillis();
            adapter.filterItems(selectedTags, tagModeOr, quantityModeIndex);
            filterHeader.setVisibility(View.GONE);
            filterContainer.setVisibility(View.VISIBLE);
            recyclerView.scrollToPosition(0);
            return;
        }

        // Lowercased, with each run of dots turned into one underscore before matching against
        // index keys; for example "Red..Box" becomes "red_box".
        final String normalized = text.toString().toLowerCase()
                .replaceAll("\\.+", "_");

        filterHeader.setVisibility(View.VISIBLE);
        filterContainer.setVisibility(View.GONE);

        // The full index for the collection is read and all matching happens on the client, so
        // every search costs one read of the whole index.
        Query query = CollectionManager.getFirebase()
                .getReference().child("items-search").child(collectionUid)
                .orderByKey();

        // The same value is kept locally in searchTime and published in lastSearchTime, so the
        // callback can tell whether it is still the newest search.
        final long searchTime = lastSearchTime = System.currentTimeMillis();

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A newer search or a blank search has replaced this one, so applying these
                // results would overwrite the newer state.
                if (lastSearchTime != searchTime) {
                    Log.d("SearchListFragment", "Search has been " +
                            "superseded, exiting");
                    return;
                }

                // a map of search words to the UIDs of matching items.
                Map<String, Set<String>> matchesByWord = new HashMap<>();

                // a list of words to find in keys
                Set<String> searchWords = new HashSet<>(
                        Arrays.asList(normalized.split(" ")));

                // Every word gets a set up front, so a word that matches no key leaves an empty
                // set, and that empties the intersection below.
                for (String searchWord : searchWords) {
                    // create an empty set for every search word
                    matchesByWord.put(searchWord, new HashSet<String>());
                }

                /**
                 * Outer loop: iterate the keys of the items-search index
                 * for the collection.
                 */
                for (DataSnapshot dataValue : dataSnapshot.getChildren()) {

                    // Duplicate words were already collapsed by the set; a double space yields an
                    // empty word, and contains("") matches every key, so such a word does not
                    // narrow the result.
                    String propertyKey = dataValue.getKey();
                    /**
                     * Inner loop: Compare every search word against the
                     * key. For every word that matches the key, add the
                     * keys of the key's children (the item UIDs) to the set
                     * for that search word.
                     */
                    for (String word : searchWords) {

                        Set<String> matchingItems = matchesByWord.get(word);

                        // Index entries without children contribute no UIDs even when their key
                        // matches.
                        if (matchesFilter(word, propertyKey) && dataValue.hasChildren()) {
                            for (DataSnapshot itemRef : dataValue.getChildren()) {
                                matchingItems.add(itemRef.getKey());
                            }
                        }
                    }
                }

                /**
                 * Compute the intersection of the sets of all search words.
                 */
                Set<String> intersection = null;

                // Items must match every word. The first set is copied so that retainAll never
                // alters a set held in matchesByWord.
                for (Set<String> matchingItems : matchesByWord.values()) {
                    if (intersection == null) {
                        intersection = new HashSet<>(matchingItems);
                    } else {
                        intersection.retainAll(matchingItems);
                    }
                }

                // The UID set is combined in the adapter with the currently selected tags, tag
                // mode and quantity mode.
                adapter.applyFilter(intersection == null ? NO_MATCHES :
                                intersection,
                        selectedTags, tagModeOr, quantityModeIndex);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Runs right away, before the asynchronous read has returned.
        recyclerView.scrollToPosition(0);
    }

    /**
     * Binds the search box, the clear and the scan buttons.
     */
    protected void setupViews() {

        // Bindings are skipped for a fragment that is detached or on its way out.
        if (isDetached() || isRemoving()) {
            return;
        }

        // filterHeader and filterContainer are inherited fields; assigning them after setupFilter
        // makes them point at the clear and scan buttons that runSearch toggles.
        super.setupFilter(rootView);

        searchInput = (EditText)
                rootView.findViewById(R.id.input_search_filter);
        filterLayout = (TextInputLayout)
                rootView.findViewById(R.id.field_search_filter);
        filterHeader = rootView.findViewById(R.id.button_clear);
        filterContainer = rootView.findViewById(R.id.button_scan);

        filterContainer.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), BarcodeCaptureActivity.class);

            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);

            // onActivityResult handles this request code and passes every other one to the
            // superclass.
            startActivityForResult(intent, 9001);
        });

        // Clearing the text fires afterTextChanged, which runs the blank branch of runSearch.
        filterHeader.setOnClickListener(v -> searchInput.setText(""));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires for every edit, including programmatic setText calls, so each keystroke
                // logs an event and starts a fresh index read.
                LoggingUtils.logAnalyticsEventWithParam(getContext(), "search", "action", "start-search");
                runSearch(editable);
            }
        });
    }

    protected void searchIfNotEmpty() {
        // Blank input is left alone here, so the adapter's current filtering stays as it is.
        if (!CollectionUiHelper.isTextBlank(searchInput)) {
            runSearch(searchInput.getText());
        }
    }

    /**
     * In the search screen an override to the default sorting method is
     * exposed. Latest items can be provided in place of the default order.
     * This sets the sort key, hides containers, clears the search box and
     * runs the search again.
     */
    public void setSortOrder(SortOrder sortOrder) {
        // LATEST gives sort key "4" and every other order gives "1"; onCreateView uses the same
        // keys for LATEST and EXPIRY.
        adapter.setSortKey(sortOrder == SortOrder.LATEST ? "4" : "1");
        adapter.setHideContainers(true);
        // setText fires the text watcher, which already runs a blank search; the explicit call
        // below runs it once more on the now empty text.
        searchInput.setText("");

        runSearch(searchInput.getText());
    }

    /**
     * When the quantity of an item changes, the model property is updated and
     * the list is re-sorted.
     *
     * @param item     The item to which the quantity change applies.
     * @param addition The change, positive or negative.
     */
    @Override
    public void onCollectionAction(Item item, int addition) {
        // The position is looked up before the quantity changes, so updateItemAt replaces the
        // entry where it currently sits.
        int pos = adapter.findPosition(item);
        int newValue = item.getQuantity() + addition;

        // Changes that would go below zero are dropped; with quantity 1, an addition of -2 gives
        // -1 and nothing happens, while -1 gives 0 and is saved.
        if (newValue >= 0) {
            item.setQuantity(newValue);
            CollectionManager.updateQuantity(item, newValue, addition);
            adapter.updateItemAt(item, pos);
            // The position is looked up again on a later pass of the main loop, because re-sorting
            // may have moved the item.
            recyclerView.post(() -> {
                int newpos = adapter.findPosition(item);
                recyclerView.scrollToPosition(newpos);
            });
        }
    }

    /**
     * Obtains a rendered HTML chunk representing an item.
     *
     * @param item The item being processed.
     * @return An HTML chunk with the item's name and, for items which are not
     * containers, its notes, quantity, expiry, tags and field lines.
     */
    @Override
    public String getPrintItem(Item item) {
        // Tag names come from the cached collection that owns the item; tags without a cached
        // label are left out of the output.
        Collection collection = CollectionManager.getCachedCollection(item.getCollectionUid());
        Map<String, Label> cachedTags = collection.getTags();

        StringBuilder html = new StringBuilder();

        html.append("<b>");
        // The name is HTML-escaped, while notes and field lines go through renderMarkdown instead.
        html.append(TextUtils.htmlEncode(item.getName()));
        html.append("</b>");

        // Containers print as their bold name only.
        if (!item.isContainer()) {

            html.append("<br/>");

            html.append(CollectionUiHelper.renderMarkdown(item.getNotes()));
            html.append("<br/>");

            if (item.getHasQuantity()) {
                html.append(getString(R.string.hint_item_quantity));
                html.append(": ");
                html.append(item.getQuantity());
                html.append("<br/>");
            }

            // An expiry of 0 means the item has none, so no expiry line is printed.
            if (item.getExpires() != 0) {

                Calendar expiry = new GregorianCalendar();
                expiry.setTimeInMillis(item.getExpires());

                html.append(String.format(getString(R.string.detail_expiry_card),
                        DateUtils.formatDateTime(getContext(), expiry, false)));

                html.append("<br/>");
            }

            if (item.getTags().size() > 0) {

                html.append(getString(R.string.heading_tag));
                html.append(": ");

                for (String tag : item.getTags()) {
                    Label label = cachedTags.get(tag);
                    if (label != null) {
                        html.append(TextUtils.htmlEncode(label.getName()));
                        html.append(", ");
                    }
                }

                // remove the last ","
                html.deleteCharAt(html.length() - 2);

                html.append("<br/>");
            }

            html.append("<ul>");

            List<String> fields = CollectionUiHelper.buildCustomFieldLines(getContext(), item);

            for (String line : fields) {
                html.append("<li>");
                html.append(CollectionUiHelper.renderMarkdown(line));
                html.append("</li>");
            }

            html.append("</ul>");
        }

        return html.toString();
    }

    @Override
    public String getPrintMessage() {
        return getString(R.string.print_search_message);
    }

    @Override
    public String getPrintTitle() {
        // Uses the fragment's collection, while getPrintItem looks up each item's own collection.
        Collection collection = CollectionManager.getCachedCollection(collectionUid);
        return getString(R.string.print_search_title, collection.getName());
    }

    @Override
    public void onEmptyStateChanged(boolean hasItems) {

        // Firebase and adapter callbacks can arrive after the fragment has left its activity, so
        // the views are left untouched then.
        if (isDetached() || isRemoving()) {
            return;
        }

        // Only the first callback after observeHasItems hides the placeholder.
        if (placeholderPending) {
            loadingView.setVisibility(View.GONE);
            placeholderPending = false;
        }

        if (!hasItems) {
            // INVISIBLE keeps the list's space in the layout while hiding it.
            recyclerView.setVisibility(View.INVISIBLE);

        } else if (!(recyclerView.getVisibility() == View.VISIBLE)) {
            loadingView.setVisibility(View.GONE);
            // Clearing the pool makes the list build fresh row views when it becomes visible
            // again.
            recyclerView.getRecycledViewPool().clear();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.title_search);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout manager is set before the early return, so the list has one even when no
        // collection was passed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // without a collection the items cannot be loaded
        if (collectionUid == null) {
            return;
        }

        final DatabaseReference itemsRef = CollectionManager
                .getFirebase().getReference().child("items-list").child(collectionUid);

        // Registration waits 500 ms, so itemsWatcher stays null until then; onDestroyView
        // therefore checks for null, and cancels a registration still waiting.
        watchItems = () ->
                itemsWatcher = new ListenerRegistration(itemsRef, new CollectionChildListener(this));
        // Posted on the list view, so removeCallbacks in onDestroyView can cancel it before it has
        // run.
        recyclerView.postDelayed(watchItems, 500);

        // Runs at once, independent of the delayed listener, so the placeholder can hide before
        // the listener starts.
        observeHasItems(itemsRef);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9001) {
            // the barcode capture activity reports success as 0
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    // The raw value goes into the search box, and the text watcher then runs the
                    // search.
                    searchInput.setText(barcode.rawValue);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items already in the menu from being shown twice next to this
        // fragment's items.
        menu.clear();

        inflater.inflate(R.menu.menu_sort, menu);
        inflater.inflate(R.menu.menu_collections_information, menu);

        // The print item is only added on API 19 and later, so menu_search_print can only be
        // selected there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            inflater.inflate(R.menu.menu_search_print, menu);
        }

        inflater.inflate(R.menu.menu_search_share, menu);
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));

        CollectionUiHelper.setupSortMenuItem(menu, R.id.menu_sort_by, adapter, this, null);
        // The checkbox mirrors the adapter's current container-hiding state each time the menu is
        // built.
        menu.findItem(R.id.menu_search_hide_containers)
                .setChecked(adapter.isHidingContainers());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = inflater.inflate(R.layout.fragment_search, container, false);

        recyclerView = rootView.findViewById(R.id.items_list);
        recyclerView.setHasFixedSize(false);

        loadingView = rootView.findViewById(R.id.loading_placeholder);

        // Both arguments are required: Enum.valueOf throws for a null or unknown "showLatest"
        // name.
        collectionUid = getArguments().getString("collectionUid");
        // Sort key "0" is kept for any order other than EXPIRY and LATEST.
        String sortKey = "0";
        SortOrder sortValue = SortOrder.valueOf(getArguments().getString("showLatest"));

        switch (sortValue) {
            case EXPIRY:
                sortKey = "1";
                break;
            case LATEST:
                sortKey = "4";
                break;
        }

        // The adapter, bindings, options menu and share text are set up only when a collection uid
        // was passed.
        if (collectionUid != null) {
            settings = CollectionManager.getCachedCollection(collectionUid);
            adapter = new ItemsAdapter(this, this, sortKey,
                    true, collectionUid, getActivity());
            recyclerView.setAdapter(adapter);
            setupViews();
            setHasOptionsMenu(true);

            shareList();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the live listener if it was registered, and the removeCallbacks below cancels
        // the registration if it was still waiting.
        if (itemsWatcher != null) {
            itemsWatcher.unregister();
            itemsWatcher = null;
        }
        recyclerView.removeCallbacks(watchItems);

        recyclerView.removeAllViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_by) {
            // The search is rerun once the sort dialog is dismissed, so the chosen order applies
            // to the current results.
            CollectionUiHelper.showSortDialog(getContext(), adapter, false, dialog -> runSearch(searchInput.getText()));
            return true;
        }

        if (item.getItemId() == R.id.menu_search_hide_containers) {
            // The menu item's checked state is the source of truth here and is copied into the
            // adapter.
            item.setChecked(!item.isChecked());
            adapter.setHideContainers(item.isChecked());
            // Clearing the text refilters through the blank branch of runSearch with the new
            // container setting.
            searchInput.setText("");
            return true;
        }

        // Information, print and share fall through to the superclass, whose result is returned.
        if (item.getItemId() == R.id.menu_collection_information) {
            Collection collection = CollectionManager.getCachedCollection(collectionUid);
            CollectionUiHelper.showCollectionInfo(this, collection);

        } else if (item.getItemId() == R.id.menu_search_print) {
            Collection collection = CollectionManager.getCachedCollection(collectionUid);
            PrintUtils.buildPrintWebView(getContext(),
                    collection, adapter.getItems(), this);

        } else if (item.getItemId() == R.id.menu_item_share) {
            shareList();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // keepSynced is turned off here and on in onResume, so the local copy of the index is kept
        // current only while the screen is in front.
        if (collectionUid != null) {
            CollectionManager.getFirebase().getReference().child("items-search")
                    .child(collectionUid).keepSynced(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a collection uid or a cached collection, only a message is shown and syncing is
        // not turned on.
        if (collectionUid == null) {
            Snackbar.make(rootView, R.string.error_collection_null, Snackbar.LENGTH_LONG).show();
            return;
        }

        settings = CollectionManager.getCachedCollection(collectionUid);

        if (settings == null) {
            Snackbar.make(rootView, R.string.error_collection_null, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Rebinds the rows, so changes made while paused are shown.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        CollectionManager.getFirebase().getReference().child("items-search")
                .child(collectionUid).keepSynced(true);
    }

    @Override
    public void onItemRangeChanged(int start, int count) {
        if (isDetached() || isRemoving() || !isAdded()) {
            return;
        }

        int total = adapter.getTotalCount();

        // The initial hint shows only the total when the shown range reaches it and no tags are
        // selected; for example total 40, start 0, count 40 gives the initial hint with 40, while
        // count 12 gives the count hint with 12 and 40.
        if (total == (start + count) && selectedTags.size() == 0) {
            filterLayout.setHint(String.format(getString(R.string.hint_search_initial),
                    total));
        } else {
            filterLayout.setHint(String.format(getString(R.string.hint_search_count),
                    start + count, total));
        }

        // Redraws and re-measures the field so the new hint text is laid out.
        filterLayout.invalidate();
        filterLayout.requestLayout();
    }

    @Override
    public Node getCollection() {
        // Always null; this fragment keeps its collection only as collectionUid and settings.
        return null;
    }

    @Override
    protected void onFilterChanged() {
        // Tag or quantity changes rerun the search with the current text, so both kinds of filter
        // stay combined.
        runSearch(searchInput.getText());
    }

    @Override
    public void bindCollection(Node collection) {
    }
}
