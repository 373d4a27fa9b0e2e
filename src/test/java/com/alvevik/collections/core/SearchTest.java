/*
 * Tests the search tab against four items in one collection. Red apple has quantity 3 and the tag
 * fruit. Green apple has 0, fruit and green. Pineapple has 2 and no tags. Cabbage has 0 and the
 * tag green. setUp saves them, puts the collection's tags into CollectionTagsViewModel, adds
 * SearchFragment and waits past the list's delayed start. The tests type words, click tag and
 * quantity chips, then read the filtered items from ItemsAdapter, the search hint, the printed
 * page or the shared intent. Two static recorders keep state across tests, so setUp resets both:
 * RecordingWebView keeps the last page loaded and TestSupport.RecordingPrintManager keeps print
 * job names.
 */
package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.adapters.ItemsAdapter;
import com.alvevik.collections.core.maintenance.SearchIndexer;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.model.SortOrder;
import com.alvevik.collections.core.ui.SearchFragment;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.viewholders.CollectionTagsViewModel;
import com.pchmn.materialchips.ChipView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Search tab: search words, tag and quantity filters; printing and sharing the results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SearchTest.RecordingWebView.class, TestSupport.RecordingPrintManager.class})
public class SearchTest {

    private ActivityController<AppCompatActivity> host;
    private SearchFragment search;
    private String owner;
    private String cuid;

    @Before
    public void setUp() {
        TestSupport.clearDatabase();
        owner = TestSupport.signIn("ann@example.com", "Ann Example");
        cuid = "search" + System.nanoTime();
        Collection pantry = new Collection(cuid, "Pantry", "", owner, true, true, 1L);
        // A Label takes a uid, a display name and two colour ints; items refer to a tag by its
        // uid.
        pantry.getTags().put("fruit", new Label("fruit", "Fruit", 0xFF000000, 0xFFFFFFFF));
        pantry.getTags().put("green", new Label("green", "Green", 0xFF000000, 0xFF00FF00));
        TestSupport.saveCollection(pantry);
        save("a", "Red apple", 3, "fruit");
        save("b", "Green apple", 0, "fruit", "green");
        save("c", "Pineapple", 2);
        save("d", "Cabbage", 0, "green");
        TestSupport.idle();

        host = TestSupport.hostActivity();
        // The collections list puts each collection's tags in the activity's view model.
        ViewModelProviders.of(host.get()).get(CollectionTagsViewModel.class).setTagsForCollection(cuid, pantry.getTags());
        search = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("collectionUid", cuid);
        // The sort order goes in by enum name. With NONE, the lists below come out by name:
        // Cabbage, Green apple, Pineapple, Red apple.
        args.putString("showLatest", SortOrder.NONE.name());
        search.setArguments(args);
        host.get().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, search).commitNow();
        // The list listens to items-list 500 ms after the view is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.idle();
        RecordingWebView.last = null;
        TestSupport.RecordingPrintManager.jobs.clear();
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
    }

    private void save(String uid, String name, int quantity, String... tags) {
        // Every item sits at the collection root with cuid as its parent, and none is a container.
        Item item = new Item(uid, cuid, owner, cuid, owner, name, 0L, "", quantity, 1000L, false, true);
        // Tags are added by uid to the item's own set before it is saved.
        item.getTags().addAll(Arrays.asList(tags));
        CollectionManager.saveItem(item, SearchIndexer.emptySet);
    }

    private void type(String text) {
        ((EditText) search.getView().findViewById(R.id.input_search_filter)).setText(text);
        TestSupport.idle();
    }

    /** The names in the list, in its order. */
    private List<String> shown() {
        RecyclerView list = search.getView().findViewById(R.id.items_list);
        List<String> names = new ArrayList<>();
        // Reading the adapter's items, not the views, counts every filtered item whatever is laid
        // out.
        for (Item item : ((ItemsAdapter) list.getAdapter()).getItems()) {
            names.add(item.getName());
        }
        return names;
    }

    private String hint() {
        return ((TextInputLayout) search.getView().findViewById(R.id.field_search_filter)).getHint().toString();
    }

    private List<String> names(String... names) {
        return Arrays.asList(names);
    }

    private void clickChip(ChipView chip) {
        // The click goes to the chip's first child view rather than to the chip itself.
        chip.getChildAt(0).performClick();
        TestSupport.idle();
    }

    private ChipView tagChip(String tagUid) {
        ViewGroup tags = search.getView().findViewById(R.id.search_filter_tags);
        for (int i = 0; i < tags.getChildCount(); i++) {
            // Chips are matched by their view tag, which holds the tag uid.
            if (tagUid.equals(tags.getChildAt(i).getTag())) {
                return (ChipView) tags.getChildAt(i);
            }
        }
        throw new AssertionError("no chip for tag " + tagUid);
    }

    private Menu menu() {
        Menu menu = shadowOf(host.get()).getOptionsMenu();
        assertNotNull(menu);
        return menu;
    }

    @Test
    public void searchWordsMatchExactPrefixOrAnywhereAndAllMustMatch() {
        assertEquals(names("Cabbage", "Green apple", "Pineapple", "Red apple"), shown());
        // The hint counts all items while no filter is set, and shows matches out of the total
        // once one is.
        assertEquals("Search 4 items", hint());

        type("apple");
        // A plain word matches anywhere in a name, so Pineapple counts.
        assertEquals(names("Green apple", "Pineapple", "Red apple"), shown());
        assertEquals("Search (showing 3 of 4)", hint());
        type(":apple");
        // A leading colon matches only at the start of a word: apple starts a word in Green apple
        // and Red apple, but not in Pineapple.
        assertEquals(names("Green apple", "Red apple"), shown());
        type("=pineapple");
        assertEquals(names("Pineapple"), shown());
        // A leading equals sign needs a whole word, so the partial appl matches nothing.
        type("=appl");
        assertEquals(names(), shown());
        // Matching ignores case, and every word must match: only Green apple has both apple and
        // green.
        type("Apple GREEN");
        assertEquals(names("Green apple"), shown());
        // plum matches no item, so the whole search finds nothing.
        type("apple plum");
        assertEquals(names(), shown());

        search.getView().findViewById(R.id.button_clear).performClick();
        TestSupport.idle();
        assertEquals(names("Cabbage", "Green apple", "Pineapple", "Red apple"), shown());

        // Dots are kept out of index keys: a run of them reads as one underscore.
        save("e", "Cable v1.2", 1);
        TestSupport.idle();
        type("V1..2");
        assertEquals(names("Cable v1.2"), shown());
    }

    @Test
    public void tagChipsFilterByAnyOrAllSelectedTags() {
        // The filter row with the chips is opened first.
        search.getView().findViewById(R.id.button_toggle_filter).performClick();
        type("apple");
        // Words and tags combine: apple alone gives three items, and green narrows them to one.
        clickChip(tagChip("green"));
        assertEquals(names("Green apple"), shown());

        // Without words: any of fruit or green, then all of them.
        type("");
        clickChip(tagChip("fruit"));
        // In any-tag mode, fruit or green matches three items. Pineapple has no tags, so it is
        // left out.
        assertEquals(names("Cabbage", "Green apple", "Red apple"), shown());
        ChipView mode = search.getView().findViewById(R.id.toggleTagMode);
        // The mode chip switches to all-tags mode, where only Green apple carries both tags; a
        // second click switches back.
        clickChip(mode);
        assertEquals(names("Green apple"), shown());
        clickChip(mode);
        assertEquals(names("Cabbage", "Green apple", "Red apple"), shown());
    }

    @Test
    public void quantityChipCyclesAnyInStockOutOfStock() {
        search.getView().findViewById(R.id.button_toggle_filter).performClick();
        ChipView quantity = search.getView().findViewById(R.id.toggleQuantityMode);

        // Each click of the quantity chip moves it on one step. The first step keeps quantity
        // above 0, which here is 2 and 3.
        clickChip(quantity);
        assertEquals(names("Pineapple", "Red apple"), shown());
        type("apple");
        // The apple search keeps the same two results, because the quantity filter already
        // excluded Green apple, whose quantity is 0.
        assertEquals(names("Pineapple", "Red apple"), shown());
        clickChip(quantity);
        // The second step keeps quantity 0. With apple still typed, that leaves Green apple alone.
        assertEquals(names("Green apple"), shown());
        type("");
        assertEquals(names("Cabbage", "Green apple"), shown());
        // The third step returns to any quantity, so all four items show again.
        clickChip(quantity);
        assertEquals(names("Cabbage", "Green apple", "Pineapple", "Red apple"), shown());
    }

    @Test
    public void printSendsTheShownItemsToThePrintManager() {
        type("apple");
        // The fragment reports print as not handled (as written), so the result is not checked.
        menu().performIdentifierAction(R.id.menu_search_print, 0);
        TestSupport.idle();
        // Exactly one print job is recorded, under the name Collections Document.
        assertEquals(Collections.singletonList("Collections Document"), TestSupport.RecordingPrintManager.jobs);

        assertNotNull("no page was built for printing", RecordingWebView.last);
        String page = RecordingWebView.last.getLastLoadDataWithBaseURL().data;
        // The page heading carries the collection name.
        assertTrue(page, page.contains("<h1>Items in Pantry</h1>"));
        assertTrue(page, page.contains("<b>Red apple</b>"));
        assertTrue(page, page.contains("<b>Pineapple</b>"));
        assertTrue(page, page.contains("Quantity: 3"));
        // Tags are printed by their display names, not their uids.
        assertTrue(page, page.contains("Tags: Fruit"));
        // Cabbage does not match apple, so it is left out of the page: only the shown items are
        // printed.
        assertTrue(page, !page.contains("Cabbage"));
    }

    @Test
    public void shareSendsOneLinePerShownItem() {
        ComponentName target = new ComponentName("org.example.notes", "org.example.notes.Share");
        // A made-up activity is registered for text/plain ACTION_SEND, so the share submenu has an
        // app to offer.
        shadowOf(host.get().getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(host.get().getPackageManager()).addIntentFilterForActivity(target, filter);

        // The item sits in the overflow, where choosing it builds the list; a button in the bar would not.
        assertFalse(((MenuItemImpl) menu().findItem(R.id.menu_item_share)).requestsActionButton());
        type("apple");
        Intent sent = share();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(target, sent.getComponent());
        // Each shown item becomes one line of name, colon and quantity, in list order, and every
        // line ends with a newline.
        assertEquals("Green apple: 0\nPineapple: 2\nRed apple: 3\n", sent.getStringExtra(Intent.EXTRA_TEXT));
        type("cabbage");
        assertEquals("Cabbage: 0\n", share().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Chooses share from the menu; its submenu lists the apps that take the text, and the user picks the first. */
    private Intent share() {
        MenuItem share = menu().findItem(R.id.menu_item_share);
        // Performing the menu item is what builds the submenu of target apps.
        menu().performIdentifierAction(R.id.menu_item_share, 0);
        TestSupport.idle();
        assertTrue(share.hasSubMenu());
        // Item id 0 of the submenu is taken as the first offered app.
        share.getSubMenu().performIdentifierAction(0, 0);
        TestSupport.idle();
        // The intent that the chosen entry started is read from the activity's shadow.
        Intent sent = shadowOf(host.get()).getNextStartedActivity();
        assertNotNull("nothing was shared", sent);
        return sent;
    }

    /** A WebView that finishes loading each page it is given (telling its client) and keeps the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static RecordingWebView last;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The client callbacks run before the load is recorded, so code that waits for the
            // page to finish can carry on.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // The static field is set after every load, so a test sees the most recent page built
            // by any WebView.
            last = this;
        }
    }
}
