/*
 * Keeps a list of page fragments and shows them through a ViewPager with tabs bound to it, plus a
 * floating add menu and an ad view. The same list is handed to each FragmentPageAdapter this
 * fragment creates. Every forward navigation (a chosen node, a search, a collection opened from a
 * list or a notification) builds a page with arguments and goes through openPage. Going back,
 * onMessage and leaving a collection first move the pager to an earlier page and then remove pages
 * from an index on. viewPager, fabMenu and pageAdapter are set only in onCreateView, so most
 * public methods need the view to exist.
 */
package com.alvevik.collections.core.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.FragmentPageAdapter;
import com.alvevik.collections.core.maintenance.ItemArchiver;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.model.SortOrder;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.NotificationUtils;
import com.alvevik.collections.core.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: tabs over a pager of pages, My Collections first. Opening a collection,
 * container, item or search adds a page after the page it was opened from; back walks the pages
 * back. The add button expands to add a collection, an item or a container.
 */
public class CollectionFragment extends Fragment {

    /**
     * Because the fragment is retained, this list and its pages outlive each recreation of the
     * view; page 0 is the My Collections page once onCreateView has run.
     */
    private final ArrayList<BasePageFragment> pages = new ArrayList<>();
    private FragmentPageAdapter pageAdapter;
    private ViewPager viewPager;
    private View fabMenu;
    private View adView;
    /**
     * Remembered so that onCreateView can apply it again to the new ad view after the view is
     * recreated.
     */
    private boolean adHidden;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across configuration changes with its pages, as the pages themselves are.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection, container, false);
        viewPager = view.findViewById(R.id.view_pager);
        fabMenu = view.findViewById(R.id.fab_menu);
        adView = view.findViewById(R.id.ad_view);

        // Only the first time the view is created; later views reuse the retained pages, and
        // pages.get(0) is used elsewhere as the owner of top-level pages.
        if (pages.isEmpty()) {
            pages.add(new MyCollectionsFragment());
        }
        pageAdapter = new FragmentPageAdapter(getChildFragmentManager(), pages);
        // This call also attaches the adapter to the pager, so it has to come after the adapter is
        // built and before the tabs are bound to the pager on the next line.
        onTwoViewsChanged();
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        setAdHidden(adHidden);

        // The main button only toggles the menu; which of its options appear is decided each time
        // in expandFab.
        view.findViewById(R.id.fab_add).setOnClickListener(v -> {
            if (isFabExpanded()) {
                collapseFab();
            } else {
                expandFab();
            }
        });
        // Adding a collection does not depend on the current page, so this option is not hidden in
        // expandFab.
        view.findViewById(R.id.fab_add_collection).setOnClickListener(v -> {
            collapseFab();
            new AddCollectionFragment().show(getParentFragmentManager(), getString(R.string.heading_new_collection));
        });
        view.findViewById(R.id.fab_add_item).setOnClickListener(v -> {
            collapseFab();
            showAddItemDialog(false);
        });
        view.findViewById(R.id.fab_add_container).setOnClickListener(v -> {
            collapseFab();
            showAddItemDialog(true);
        });
        return view;
    }

    private BasePageFragment getCurrentPage() {
        // getCurrentItem() is read from the pager, so this must not be called before onCreateView.
        return pages.isEmpty() ? null : pages.get(viewPager.getCurrentItem());
    }

    /** The node of the current page, when it is a collection or a container. */
    private Node getCurrentParent() {
        BasePageFragment page = getCurrentPage();
        // Only list pages count as a parent; a search page or an item detail page yields null,
        // which hides the item and container options.
        Node node = page instanceof ItemListFragment ? page.getCollection() : null;
        return node != null && (node.isCollection() || node.isContainer()) ? node : null;
    }

    private void expandFab() {
        Node parent = getCurrentParent();
        // Any role other than READ may add, so a user with read-only access to the collection sees
        // only the collection option.
        boolean canAdd = parent != null && UserUtils.getUserRole(parent.getCollectionUid()) != Role.READ;
        fabMenu.findViewById(R.id.fab_add_item).setVisibility(canAdd ? View.VISIBLE : View.GONE);
        fabMenu.findViewById(R.id.fab_add_container).setVisibility(canAdd ? View.VISIBLE : View.GONE);
        fabMenu.setVisibility(View.VISIBLE);
    }

    private void showAddItemDialog(boolean isContainer) {
        Node parent = getCurrentParent();
        // The menu can still be clicked after the current page has changed, so a page without a
        // parent ends the action silently.
        if (parent == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("parentUid", parent.getUid());
        args.putString("collectionUid", parent.getCollectionUid());
        args.putString("collectionOwnerUid", parent.getCollectionOwnerUid());
        args.putBoolean("isContainer", isContainer);
        String title = getString(isContainer ? R.string.heading_new_container : R.string.heading_new_item);
        args.putString("title", title);
        AddItemDialogFragment dialog = new AddItemDialogFragment();
        dialog.setArguments(args);
        dialog.show(getParentFragmentManager(), title);
    }

    /** Adds the page after the page whose uid is ownerUid (or after the current page) and shows it. */
    private void openPage(BasePageFragment page, String ownerUid) {
        // indexOfId gives -1 for an unknown uid. Example: owner at index 2 inserts at 3; unknown
        // owner with page 1 current inserts at 2.
        int owner = pageAdapter.indexOfId(ownerUid);
        pageAdapter.addPage(page, false, (owner >= 0 ? owner : viewPager.getCurrentItem()) + 1);
        // Shows the last entry of the list, not the index where the page was inserted.
        viewPager.setCurrentItem(pages.size() - 1);
    }

    private void openSearch(String collectionUid, SortOrder sortOrder) {
        SearchFragment search = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("collectionUid", collectionUid);
        // The sort order travels as its enum name under the key "showLatest".
        args.putString("showLatest", sortOrder.name());
        search.setArguments(args);
        // Requires a non-empty page list; the search page is placed after whichever page is
        // current at this moment.
        openPage(search, getCurrentPage().getUid());
    }

    public void onRefresh() {
        // Collapses the add menu and makes sure the main add button is shown again.
        fabMenu.setVisibility(View.GONE);
        getView().findViewById(R.id.fab_add).setVisibility(View.VISIBLE);
    }

    /** A page's node has changed, so the tabs read the page titles again. */
    public void onPageTitleChanged() {
        pageAdapter.notifyDataSetChanged();
    }

    public void onMessage(String uid) {
        int index = pageAdapter.indexOfId(uid);
        // Index 0 is never removed, so My Collections stays. Example: a page at index 3 moves the
        // pager to 2, then pages from 3 on are removed.
        if (index > 0) {
            viewPager.setCurrentItem(index - 1);
            pageAdapter.removePagesFrom(index, true);
        }
    }

    public void onCollectionOpened(Node node) {
        if (node != null) {
            NotificationUtils.dismissNotification(getContext(), node);
            // The node's page goes right after My Collections and becomes current; openSearch then
            // places the search after that page, because it uses the current page's uid.
            onCollectionChosen(false, pages.get(0).getUid(), node.getUid(), node);
            openSearch(node.getCollectionUid(), SortOrder.LATEST);
        }
    }

    public void onCollectionChosen(boolean readOnly, String ownerPageUid, String nodeUid, Node node) {
        // Collections and containers get a list page; any other node gets a detail page. The page
        // uid is the node uid, so indexOfId and onMessage can find it by node.
        BasePageFragment page = (node.isCollection() || node.isContainer()) ? new ItemListFragment() : new ItemDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", node);
        page.setArguments(args);
        page.setUid(node.getUid());
        openPage(page, ownerPageUid);
    }

    public Collection getCurrentCollection() {
        BasePageFragment page = getCurrentPage();
        Node node = page == null ? null : page.getCollection();
        // Reads only the collection cache, so this is null when there is no page, the page has no
        // node, or the collection is not cached.
        return node == null ? null : CollectionManager.getCachedCollection(node.getCollectionUid());
    }

    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    public void setAdHidden(boolean hidden) {
        adHidden = hidden;
        if (adView != null) {
            adView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    public void openCollectionFromNotification(String collectionUid) {
        // The callback can arrive after this fragment has been detached; isAdded() and a non-null
        // collection are checked before any page is opened.
        CollectionManager.preloadCollection(collectionUid, collection -> {
            if (collection != null && isAdded()) {
                onCollectionChosen(false, pages.get(0).getUid(), collection.getUid(), collection);
                // Unlike onCollectionOpened, the search here is ordered by expiry.
                openSearch(collectionUid, SortOrder.EXPIRY);
            }
        });
    }

    public boolean isFabExpanded() {
        return fabMenu != null && fabMenu.getVisibility() == View.VISIBLE;
    }

    public void collapseFab() {
        fabMenu.setVisibility(View.GONE);
    }

    public boolean hasNavHistory() {
        // True when any page after My Collections is shown, which is what navigateBack steps away
        // from.
        return viewPager != null && viewPager.getCurrentItem() > 0;
    }

    public void navigateBack() {
        int current = viewPager.getCurrentItem();
        // The pager moves before the pages are removed, so it never shows an index that no longer
        // exists.
        viewPager.setCurrentItem(current - 1);
        pageAdapter.removePagesFrom(current, true);
    }

    public void copyItems(List<Item> items) {
        // Only the first item of the list is copied; the copy's uid is cleared and its parent,
        // collection and owner go into the dialog arguments as they do for a new item.
        Item copy = new Item(items.get(0));
        copy.clearUid();
        Bundle args = new Bundle();
        args.putSerializable("dbObject", copy);
        args.putString("parentUid", copy.getParentUid());
        args.putString("collectionUid", copy.getCollectionUid());
        args.putString("collectionOwnerUid", copy.getCollectionOwnerUid());
        args.putBoolean("isContainer", copy.isContainer());
        args.putString("title", getString(R.string.heading_copy_item));
        AddItemDialogFragment dialog = new AddItemDialogFragment();
        dialog.setArguments(args);
        dialog.show(getParentFragmentManager(), getString(R.string.heading_copy_item));
    }

    public void deleteItems(List<Item> items) {
        Item item = items.get(0);
        // Only the first item is deleted, and only after the user confirms.
        confirm(getString(R.string.message_delete_item, item.getName()), () -> ItemArchiver.deleteItem(item));
    }

    public void moveItems(List<Item> items) {
        Bundle args = new Bundle();
        // All items are passed as an array; the collection is looked up from the first item's
        // collection uid.
        args.putSerializable("items", items.toArray(new Item[0]));
        args.putSerializable("collection", CollectionManager.getCachedCollection(items.get(0).getCollectionUid()));
        args.putString("title", getString(R.string.heading_move_items));
        MoveItemFragment dialog = new MoveItemFragment();
        dialog.setArguments(args);
        dialog.show(getParentFragmentManager(), getString(R.string.heading_move_items));
    }

    public boolean isSearchTabCurrent() {
        return getCurrentPage() instanceof SearchFragment;
    }

    public void onTwoViewsChanged() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The divisor is 2 when the "two views" preference is on, otherwise 1.
        pageAdapter.setWeightDivisor(preferences.getBoolean(getString(R.string.menu_two_views), false) ? 2 : 1);
        // The pager keeps the width of the pages it holds, so they are laid out again.
        int current = viewPager.getCurrentItem();
        viewPager.setAdapter(pageAdapter);
        // setAdapter resets the pager, so the previous position is restored, without animation.
        viewPager.setCurrentItem(current, false);
    }

    private void confirm(String message, Runnable action) {
        // Cancel only dismisses the dialog; the action runs only on OK.
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setNegativeButton(R.string.button_cancel, (dialog, i) -> dialog.dismiss())
                .setPositiveButton(R.string.button_ok, (dialog, i) -> action.run())
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no current collection, every menu item falls through to the default handling.
        Collection collection = getCurrentCollection();
        if (collection == null) {
            return super.onOptionsItemSelected(item);
        }
        String collectionUid = collection.getCollectionUid();
        if (item.getItemId() == R.id.menu_search) {
            openSearch(collectionUid, SortOrder.NONE);
        } else if (item.getItemId() == R.id.menu_delete_collection) {
            // The collection's page closes itself once the collection is gone (onMessage).
            confirm(getString(R.string.message_delete_collection, collection.getName()),
                    () -> ItemArchiver.deleteCollection(collectionUid));
        } else if (item.getItemId() == R.id.menu_leave_collection) {
            confirm(getString(R.string.message_leave_collection, collection.getName()), () -> {
                // Returns to My Collections and removes every other page before the user is
                // removed from the collection.
                viewPager.setCurrentItem(0);
                pageAdapter.removePagesFrom(1, true);
                ItemArchiver.removeUserFromCollection(collectionUid, UserUtils.getCurrentUid());
            });
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
