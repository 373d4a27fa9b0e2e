/*
 * Exercises a collection page through its UI under Robolectric. writePantry writes a collection
 * "Pantry" with three items through CollectionManager, and openPantry opens it from My
 * Collections. The tests tap rows, long-press them to select, run selection-bar and options-menu
 * actions, and confirm dialogs. They then read the database paths the app keeps in step: the full
 * item under items/<collection>/<container>/<item>, the row copy under items-list, the word index
 * under items-search, and the archives. The h2000dp qualifier gives a tall screen, and the row
 * helpers search only laid-out children.
 */
package com.alvevik.collections.core;

import static com.alvevik.collections.core.TestSupport.findList;
import static com.alvevik.collections.core.TestSupport.findShown;
import static com.alvevik.collections.core.TestSupport.idleFor;
import static com.alvevik.collections.core.TestSupport.shownPage;
import static com.alvevik.collections.core.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.adapters.CollectionAdapter;
import com.alvevik.collections.core.maintenance.SearchIndexer;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.FieldType;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.ui.AddItemDialogFragment;
import com.alvevik.collections.core.ui.ItemDetailFragment;
import com.alvevik.collections.core.ui.ItemListFragment;
import com.alvevik.collections.core.ui.MoveItemFragment;
import com.alvevik.collections.core.ui.MyCollectionsFragment;
import com.alvevik.collections.core.ui.SearchFragment;
import com.alvevik.collections.core.utils.CollectionManager;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * What a collection page offers on its rows and in its menus: quantity buttons, the item page,
 * selection and its copy, delete and move actions, deleting or leaving the collection, its search
 * tab, and rebuilding its search index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ItemActionsTest extends TestSupport.SignedInScreen {

    /**
     * CUID appears twice in item paths, as in items/pantry/pantry/apple, because the Item
     * constructor receives it in two places.
     */
    private static final String CUID = "pantry";
    /**
     * Base timestamp for the collection; the items are given T minus 3000, 2000 and 1000.
     */
    private static final long T = 1_600_000_000_000L;
    /**
     * Apple's expiry in milliseconds, which the item page shows through DateFormat.
     */
    private static final long EXPIRES = 1_900_000_000_000L;


    /**
     * Ann's collection "Pantry" with a date field "Opened" that quantity changes set: Apple (1, expiring),
     * Banana (2) and the container Box; members get WRITE.
     */
    private void writePantry(String... members) {
        // The signed-in uid owns the collection, so a single-user test sees delete and not leave.
        Collection pantry = new Collection(CUID, "Pantry", "", uid, true, true, T);
        CustomField opened = new CustomField();
        opened.setId("opened");
        opened.setName("Opened");
        opened.setType(FieldType.DATE);
        // The quantity buttons have to write the current time into "opened", which the plus and
        // minus test checks on both item copies.
        opened.setUpdateOnQuantityChange(true);
        pantry.getCustomFields().put("opened", opened);
        // Each member gets WRITE. The loop below lists the collection for every key of userRoles,
        // so members and any role set by the constructor are all listed.
        for (String member : members) {
            pantry.getUserRoles().put(member, Role.WRITE);
        }
        CollectionManager.getDatabaseReference().child("collections/" + CUID).setValue(pantry.toMap());
        for (String user : pantry.getUserRoles().keySet()) {
            CollectionManager.getDatabaseReference().child("user-collections/" + user + "/" + CUID).setValue(true);
        }
        // Apple has quantity 1 and an expiry, and Banana has quantity 2. Box has quantity 0 and
        // the last two flags reversed; the move dialog offers it as the container.
        save(new Item("apple", CUID, uid, CUID, uid, "Apple", EXPIRES, "", 1, T - 3000, false, true));
        save(new Item("banana", CUID, uid, CUID, uid, "Banana", 0L, "", 2, T - 2000, false, true));
        save(new Item("box", CUID, uid, CUID, uid, "Box", 0L, "", 0, T - 1000, true, false));
        // Lets the database writes settle before any screen opens.
        TestSupport.idle();
    }

    private static void save(Item item) {
        // Saving through CollectionManager also fills items-search, which the rebuild test takes
        // as the expected index.
        CollectionManager.saveItem(item, SearchIndexer.emptySet);
    }

    /** Opens the main screen and taps the collection's card in My Collections. */
    private RecyclerView openPantry() {
        openMain();
        RecyclerView cards = findList(main.get().getWindow().getDecorView(), CollectionAdapter.class);
        // Position 0 is the pantry card, the only collection these tests write for the user who
        // opens the page.
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleFor(500);
        // The 500 ms idle lets the page transaction finish before ItemListFragment is taken as the
        // shown page.
        return shownPage(main.get(), ItemListFragment.class).getView().findViewById(R.id.items_list);
    }

    /** The row of the list that shows this name. */
    private static View row(RecyclerView list, String name) {
        // Walks only attached children and matches the item_name text exactly, so a name not on
        // screen throws an AssertionError that names the row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.item_name)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Names of the attached rows in child order, which is display order.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    private static void click(View root, int id) {
        // Idles after the tap so writes and rebinds are done before the caller reads the database
        // or views.
        root.findViewById(id).performClick();
        TestSupport.idle();
    }

    private void clickMenu(int id) {
        // clickMenuItem runs the options item as a tap would.
        shadowOf(main.get()).clickMenuItem(id);
        TestSupport.idle();
    }

    private Menu optionsMenu() {
        return shadowOf(main.get()).getOptionsMenu();
    }

    /** Presses a button of the latest dialog, such as the confirm dialog's OK. */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles so the dialog's confirmed action runs before the caller asserts.
        TestSupport.idle();
    }

    /** The selection bar's menu, found among the views of the screen. */
    private ActionMenuView selectionBar() {
        // Selection shows an ActionBarContextView. findShown looks it up among the shown views,
        // and the menu inside it holds the selection actions.
        ActionBarContextView bar = findShown(main.get().getWindow().getDecorView(), ActionBarContextView.class);
        assertNotNull("no selection bar", bar);
        return findShown(bar, ActionMenuView.class);
    }

    private void select(RecyclerView list, String name) {
        // A long press toggles the row's selection. The first selects it, and a second on the same
        // row unselects it, which the tests rely on.
        row(list, name).performLongClick();
        TestSupport.idle();
    }

    private void act(int id) {
        // Runs a selection action through the bar's own menu, as tapping it would.
        selectionBar().getMenu().performIdentifierAction(id, 0);
        TestSupport.idle();
    }

    private static Object quantity(String path) {
        // Quantity as read from the database, a Long for numbers written by the app.
        return TestSupport.read(path + "/quantity").getValue();
    }

    private static Object indexed(String word, String itemUid) {
        // items-search/<collection>/<word>/<item> holds true while the word is indexed for the
        // item, and null otherwise.
        return TestSupport.read("items-search/" + CUID + "/" + word + "/" + itemUid).getValue();
    }

    @Test
    public void plusAndMinusWriteTheQuantityAndItsSearchWord() {
        writePantry();
        RecyclerView list = openPantry();
        // Apple is at 1: minus gives 0 and sets "Opened" to now, a second minus writes nothing below 0.
        long before = System.currentTimeMillis();
        click(row(list, "Apple"), R.id.button_minus_1);
        // The full item and its row copy both get the time, stored as a string of milliseconds.
        for (String path : Arrays.asList("items/" + CUID + "/" + CUID + "/apple", "items-list/" + CUID + "/apple")) {
            assertTrue(path, Long.parseLong((String) TestSupport.read(path + "/customValues/opened").getValue()) >= before);
        }
        // A second minus at 0: both copies and the row still show 0.
        click(row(list, "Apple"), R.id.button_minus_1);
        assertEquals(0L, quantity("items/" + CUID + "/" + CUID + "/apple"));
        assertEquals(0L, quantity("items-list/" + CUID + "/apple"));
        assertEquals("0", ((TextView) row(list, "Apple").findViewById(R.id.item_quantity)).getText().toString());
        // The quantity is indexed as a word, so "0" is added and the old "1" removed.
        assertEquals(Boolean.TRUE, indexed("0", "apple"));
        assertNull(indexed("1", "apple"));
        click(row(list, "Apple"), R.id.button_plus_1);
        // Plus brings Apple back to 1 in the row copy.
        assertEquals(1L, quantity("items-list/" + CUID + "/apple"));

        // On Banana's page: plus from 2 to 3.
        row(list, "Banana").performClick();
        // Lets the item page open before ItemDetailFragment is taken as the shown page.
        idleFor(500);
        View detail = shownPage(main.get(), ItemDetailFragment.class).getView();
        click(detail, R.id.button_plus_1);
        assertEquals(3L, quantity("items/" + CUID + "/" + CUID + "/banana"));
        assertEquals(3L, quantity("items-list/" + CUID + "/banana"));
        assertEquals("3", ((TextView) detail.findViewById(R.id.item_quantity)).getText().toString());
        // On the item page too, the index swaps "2" for "3".
        assertEquals(Boolean.TRUE, indexed("3", "banana"));
        assertNull(indexed("2", "banana"));
    }

    @Test
    public void tappingARowOpensTheItemPage() {
        writePantry();
        row(openPantry(), "Apple").performClick();
        idleFor(500);

        View detail = shownPage(main.get(), ItemDetailFragment.class).getView();
        assertEquals("Apple", ((TextView) detail.findViewById(R.id.item_name)).getText().toString());
        assertEquals("1", ((TextView) detail.findViewById(R.id.item_quantity)).getText().toString());
        // Builds the expected date with the same locale date format the page uses, and trim drops
        // padding around the label.
        String date = android.text.format.DateFormat.getDateFormat(main.get()).format(new Date(EXPIRES));
        assertEquals("Expires " + date, ((TextView) detail.findViewById(R.id.item_expires)).getText().toString().trim());
    }

    @Test
    public void longPressSelectsAndTheBarOffersCopyOnlyForOne() {
        writePantry();
        RecyclerView list = openPantry();
        select(list, "Apple");
        // With one row selected, copy, delete and move are all offered.
        Menu bar = selectionBar().getMenu();
        assertTrue(bar.findItem(R.id.menu_copy_selected_items).isVisible());
        assertTrue(bar.findItem(R.id.menu_delete_selected_items).isVisible());
        assertTrue(bar.findItem(R.id.menu_move_selected_items).isVisible());

        select(list, "Banana");
        bar = selectionBar().getMenu();
        // The bar title counts the selection. With two rows, copy and delete are hidden and only
        // move remains.
        assertEquals("2", String.valueOf(findShown(main.get().getWindow().getDecorView(), ActionBarContextView.class).getTitle()));
        assertFalse(bar.findItem(R.id.menu_copy_selected_items).isVisible());
        assertFalse(bar.findItem(R.id.menu_delete_selected_items).isVisible());
        assertTrue(bar.findItem(R.id.menu_move_selected_items).isVisible());

        // Unselecting Banana offers copy again, which opens the copy dialog with Apple's values.
        select(list, "Banana");
        act(R.id.menu_copy_selected_items);
        // The copy dialog is found by the tag R.string.heading_copy_item and comes filled with
        // Apple's name.
        Fragment copy = main.get().getSupportFragmentManager().findFragmentByTag(main.get().getString(R.string.heading_copy_item));
        assertTrue(copy instanceof AddItemDialogFragment);
        assertEquals("Apple", ((TextView) copy.getView().findViewById(R.id.input_item_name)).getText().toString());
        // After the action no selection bar is shown.
        assertNull("the bar stays after an action", findShown(main.get().getWindow().getDecorView(), ActionBarContextView.class));
    }

    @Test
    public void deleteArchivesTheSelectedItemAfterConfirming() {
        writePantry();
        RecyclerView list = openPantry();
        select(list, "Apple");
        act(R.id.menu_delete_selected_items);
        // Confirming removes the item from items and items-list and writes an archive entry.
        press(DialogInterface.BUTTON_POSITIVE);

        assertNull(TestSupport.read("items/" + CUID + "/" + CUID + "/apple").getValue());
        assertNull(TestSupport.read("items-list/" + CUID + "/apple").getValue());
        DataSnapshot archive = TestSupport.read("archive/" + CUID);
        // One archive child for the single delete; its items map is keyed by item uid and holds
        // apple.
        assertEquals(1, archive.getChildrenCount());
        assertEquals("Apple", archive.getChildren().iterator().next().child("items/apple/name").getValue());
        // The list is rebound to the remaining rows, Banana then Box.
        assertEquals(Arrays.asList("Banana", "Box"), names(list));
    }

    @Test
    public void moveOpensTheMoveDialogWithTheSelection() {
        writePantry();
        RecyclerView list = openPantry();
        select(list, "Apple");
        select(list, "Banana");
        act(R.id.menu_move_selected_items);

        // The move dialog gets the selection as a serialized Item[] in selection order.
        Fragment move = main.get().getSupportFragmentManager().findFragmentByTag(main.get().getString(R.string.heading_move_items));
        assertTrue(move instanceof MoveItemFragment);
        Item[] items = (Item[]) move.getArguments().getSerializable("items");
        assertEquals(Arrays.asList("apple", "banana"), Arrays.asList(items[0].getUid(), items[1].getUid()));
        // The dialog offers the collection's container.
        RecyclerView rows = move.getView().findViewById(R.id.recyclerview_move);
        // Row 1 of the move dialog has to show the container Box.
        assertEquals("Box", ((TextView) rows.getChildAt(1)).getText().toString());
    }

    @Test
    public void ownerDeletesTheCollectionAndReturnsToMyCollections() {
        writePantry();
        openPantry();
        // The owner's menu has no leave item; findItem returns null for an item not in the menu.
        assertNull(optionsMenu().findItem(R.id.menu_leave_collection));
        clickMenu(R.id.menu_delete_collection);
        press(DialogInterface.BUTTON_POSITIVE);

        // Deleting archives the collection under archive-collections and all three items in one
        // archive entry.
        assertEquals("Pantry", TestSupport.read("archive-collections/" + CUID + "/name").getValue());
        DataSnapshot archive = TestSupport.read("archive/" + CUID);
        assertEquals(1, archive.getChildrenCount());
        assertEquals(3, archive.getChildren().iterator().next().child("items").getChildrenCount());
        // The collection, its items, its list rows, its search index and the owner's listing are
        // all removed.
        for (String path : Arrays.asList("collections/", "items/", "items-list/", "items-search/", "user-collections/" + uid + "/")) {
            assertNull(path, TestSupport.read(path + CUID).getValue());
        }
        assertNoCards();
    }

    @Test
    public void memberLeavesTheCollection() {
        // Bob is signed in first to get his uid, and again after the pantry is written with him as
        // a WRITE member, so he opens it as a member and not as its owner.
        String bob = TestSupport.signIn("bob@example.com", "Bob Example");
        TestSupport.signIn("ann@example.com", "Ann Example");
        writePantry(bob);
        TestSupport.signIn("bob@example.com", "Bob Example");
        openPantry();
        // A member's menu offers leave but not delete.
        assertNull(optionsMenu().findItem(R.id.menu_delete_collection));
        clickMenu(R.id.menu_leave_collection);
        press(DialogInterface.BUTTON_POSITIVE);

        // Leaving removes only Bob's listing and role; the owner keeps ADMIN and their listing.
        assertNull(TestSupport.read("user-collections/" + bob + "/" + CUID).getValue());
        assertNull(TestSupport.read("collections/" + CUID + "/userRoles/" + bob).getValue());
        assertEquals("ADMIN", TestSupport.read("collections/" + CUID + "/userRoles/" + uid).getValue());
        assertEquals(Boolean.TRUE, TestSupport.read("user-collections/" + uid + "/" + CUID).getValue());
        assertNoCards();
    }

    /** My Collections is shown again, without the collection's card. */
    private void assertNoCards() {
        // Expects My Collections to be the shown page again, with an empty card list.
        shownPage(main.get(), MyCollectionsFragment.class);
        RecyclerView cards = findList(main.get().getWindow().getDecorView(), CollectionAdapter.class);
        assertEquals(0, cards.getAdapter().getItemCount());
    }

    @Test
    public void searchMenuOpensASearchTabWhereMoveTakesItemsOrOneContainer() {
        writePantry();
        openPantry();
        clickMenu(R.id.menu_search);
        // The 1000 ms idle lets the search tab open before SearchFragment is taken as the shown
        // page.
        idleFor(1000);
        Fragment search = shownPage(main.get(), SearchFragment.class);
        // The search tab is bound to this collection through the collectionUid argument.
        assertEquals(CUID, search.getArguments().getString("collectionUid"));

        RecyclerView list = search.getView().findViewById(R.id.items_list);
        // Move is offered for the container Box alone, hidden once Apple joins it, and offered
        // again when Box is unselected and Apple stays alone. So move takes plain items or one
        // container, but not the two mixed.
        select(list, "Box");
        assertTrue(selectionBar().getMenu().findItem(R.id.menu_move_selected_items).isVisible());
        select(list, "Apple");
        assertFalse(selectionBar().getMenu().findItem(R.id.menu_move_selected_items).isVisible());
        select(list, "Box");
        assertTrue(selectionBar().getMenu().findItem(R.id.menu_move_selected_items).isVisible());
    }

    @Test
    public void rebuildRestoresALostSearchEntryAndDropsAStaleOne() throws InterruptedException {
        writePantry();
        // The index as saveItem built it, which the rebuild has to reproduce exactly.
        Object whole = TestSupport.read("items-search/" + CUID).getValue();
        // Removes one real entry and adds a word no item has, so the rebuild has to both restore
        // and drop.
        CollectionManager.getDatabaseReference().child("items-search/" + CUID + "/banana/banana").setValue(null);
        CollectionManager.getDatabaseReference().child("items-search/" + CUID + "/stale/apple").setValue(true);
        assertNull(indexed("banana", "banana"));
        openPantry();
        clickMenu(R.id.menu_rebuild_search);
        press(DialogInterface.BUTTON_POSITIVE);
        // The index is rebuilt on a thread of its own, which ends with a message.
        String done = main.get().getString(R.string.message_rebuild_complete);
        // Polls up to 100 times until the completion message is among the shown texts. Each pass
        // sleeps 20 ms of real time for the worker thread and idles the main looper 100 ms. The
        // assertion after the loop fails if the message never appears.
        for (int i = 0; i < 100 && !texts(main.get().getWindow().getDecorView()).contains(done); i++) {
            Thread.sleep(20);
            idleFor(100);
        }
        assertTrue(texts(main.get().getWindow().getDecorView()).contains(done));
        // Compares the whole index map, so any missing or extra word fails.
        assertEquals(whole, TestSupport.read("items-search/" + CUID).getValue());
    }
}
