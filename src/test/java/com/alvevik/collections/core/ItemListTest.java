/*
 * Robolectric tests that write a collection and its items through CollectionManager, open the
 * collection's page by clicking its card on the main screen, and check what the page and its
 * dialogs show. writePantry must run, and the database must go idle, before openPage, because the
 * page lists what is stored when it opens. chooseSort and invert drive the sort dialog and the
 * sort action view, and drag sends real touch events through the list's ItemTouchHelper. names,
 * texts and position read the result back from the adapter, from row layouts or from the stored
 * item. uid and main come from SignedInScreen, so every item belongs to the signed-in user.
 */
package com.alvevik.collections.core;

import static com.alvevik.collections.core.TestSupport.findList;
import static com.alvevik.collections.core.TestSupport.idleFor;
import static com.alvevik.collections.core.TestSupport.shownPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.adapters.CollectionAdapter;
import com.alvevik.collections.core.adapters.ItemsAdapter;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.FieldType;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.ui.ItemListFragment;
import com.alvevik.collections.core.ui.SearchFragment;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.maintenance.SearchIndexer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A collection page opened from My Collections: its rows and custom values, the sort dialog's
 * orders and their reversal, manual order by drag, the totals, and the latest-changes list that the
 * card's badge opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ItemListTest extends TestSupport.SignedInScreen {

    /**
     * The collection uid, which is also the parent of every top-level item, so stored positions
     * live under items/pantry/pantry/<item uid>.
     */
    private static final String CUID = "pantry";
    /**
     * Base time for the data: change times run from T - 4000 (apple) to T - 500 (date), and expiry
     * dates are whole days after T (86400000 ms each).
     */
    private static final long T = 1_600_000_000_000L;

    /**
     * GregorianCalendar months count from zero, so 2 is March; noon keeps the formatted day on the
     * 4th in the default time zone.
     */
    private static final long NOON_4_MARCH_2021 = new GregorianCalendar(2021, 2, 4, 12, 0).getTimeInMillis();


    /**
     * Every field made here shows in the list; callers switch showInList off or showTotal on
     * afterwards.
     */
    private static CustomField field(String id, String name, FieldType type, String format, int order) {
        CustomField f = new CustomField();
        f.setId(id);
        f.setName(name);
        f.setType(type);
        f.setFormat(format);
        f.setOrder(order);
        f.setShowInList(true);
        return f;
    }

    /**
     * parent is CUID for a top-level row or a container's uid for an item inside it; expires 0
     * leaves the item undated, and timestamp sets both the latest-changes order and, unless
     * dragged, the manual order.
     */
    private Item item(String itemUid, String parent, String name, int quantity, boolean hasQuantity, long expires, long timestamp, boolean container) {
        return new Item(itemUid, CUID, uid, parent, uid, name, expires, "", quantity, timestamp, container, hasQuantity);
    }

    /** Writes the collection and its items as the app saves them, then opens it from My Collections. */
    private ItemListFragment openPantry() {
        writePantry();
        return openPage();
    }

    /**
     * Two labels, eight custom fields ordered 0 to 7 with Shelf (order 6) hidden from rows, and
     * five items: apple, Banana, cherry, the container Box, and date inside Box.
     */
    private void writePantry() {
        Collection pantry = new Collection(CUID, "Pantry", "", uid, true, true, T);
        pantry.getTags().put("t1", new Label("t1", "fruit", 0xff000000, 0xffffffff));
        pantry.getTags().put("t2", new Label("t2", "sweet", 0xff000000, 0xffffffff));
        CustomField weight = field("w", "Weight", FieldType.DECIMAL, "%.2f kg", 1);
        weight.setShowTotal(true);
        // The value is argument 1 and the field name argument 2, so apple's 3 renders as "Boxes
        // x3"; Banana's "many" can't fill %d.
        CustomField count = field("n", "Boxes", FieldType.INTEGER, "%2$s x%1$d", 2);
        count.setShowTotal(true);
        pantry.getCustomFields().put("c", field("c", "Colour", FieldType.STRING, null, 0));
        pantry.getCustomFields().put("w", weight);
        pantry.getCustomFields().put("n", count);
        pantry.getCustomFields().put("p", field("p", "Price", FieldType.CURRENCY, "$%.2f", 3));
        pantry.getCustomFields().put("d", field("d", "Bought", FieldType.DATE, "%1$td.%1$tm.%1$tY", 4));
        pantry.getCustomFields().put("s", field("s", "Size", FieldType.SELECTION, null, 5));
        pantry.getCustomFields().put("o", field("o", "Opened", FieldType.DATE, null, 7));
        CustomField hidden = field("h", "Shelf", FieldType.STRING, null, 6);
        hidden.setShowInList(false);
        pantry.getCustomFields().put("h", hidden);
        // The user-collections entry is what puts the collection on the signed-in user's My
        // Collections list.
        CollectionManager.getDatabaseReference().child("collections/" + CUID).setValue(pantry.toMap());
        CollectionManager.getDatabaseReference().child("user-collections/" + uid + "/" + CUID).setValue(true);

        Item apple = item("i1", CUID, "apple", 5, true, T + 3 * 86400000L, T - 4000, false);
        apple.getTags().add("t1");
        apple.getCustomValues().put("c", "red");
        apple.getCustomValues().put("w", "10");
        apple.getCustomValues().put("n", "3");
        apple.getCustomValues().put("p", "3.5");
        apple.getCustomValues().put("d", "" + NOON_4_MARCH_2021);
        apple.getCustomValues().put("s", "L");
        apple.getCustomValues().put("h", "top");
        Item banana = item("i2", CUID, "Banana", 2, true, 0, T - 3000, false);
        banana.getTags().addAll(Arrays.asList("t1", "t2"));
        banana.getCustomValues().put("w", "9");
        banana.getCustomValues().put("n", "many");
        banana.getCustomValues().put("o", "" + NOON_4_MARCH_2021);
        // cherry keeps no quantity, so its 7 is left out of quantity sorting and totals.
        Item cherry = item("i3", CUID, "cherry", 7, false, T + 86400000L, T - 2000, false);
        cherry.getTags().add("t2");
        // Box is a container with weight 100, which sorts but never adds to the weight total.
        Item box = item("i4", CUID, "Box", 0, false, 0, T - 1000, true);
        box.getTags().add("t1");
        box.getCustomValues().put("w", "100");
        // date sits inside Box, so it is not a row on the collection page, yet it counts in the
        // information totals and the latest-changes list.
        Item date = item("i5", "i4", "date", 1, true, 0, T - 500, false);
        date.getCustomValues().put("w", "0.5");
        for (Item i : Arrays.asList(apple, banana, cherry, box, date)) {
            CollectionManager.saveItem(i, SearchIndexer.emptySet);
        }
        // Lets the queued writes land before any page reads them.
        TestSupport.idle();
    }

    private ItemListFragment openPage() {
        openMain();
        RecyclerView cards = findList(main.get().getWindow().getDecorView(), CollectionAdapter.class);
        // Position 0 is the only card, since only this collection is linked to the user.
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleFor(500);
        return shownPage(main.get(), ItemListFragment.class);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's list rather than the views, so off-screen rows count too and the
        // order is the adapter's.
        for (Item i : ((ItemsAdapter) list.getAdapter()).getItems()) {
            names.add(i.getName());
        }
        return names;
    }

    /** The sort action view in the action bar; a long press reverses the order. */
    private void invert() {
        // The view is found by its content description among shown views, as the action bar may
        // hold more than one view.
        String description = main.get().getString(R.string.description_sort_direction);
        View sort = TestSupport.find(main.get().getWindow().getDecorView(),
                v -> v.isShown() && description.contentEquals(String.valueOf(v.getContentDescription())));
        assertNotNull("sort action view", sort);
        sort.performLongClick();
        TestSupport.idle();
    }

    /** Opens the sort dialog from the menu and picks the option with this label. */
    private void chooseSort(String label) {
        shadowOf(main.get()).clickMenuItem(R.id.menu_sort_by);
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Options are matched by their displayed text, so the label must be the exact string
            // shown in the dialog.
            if (label.equals(options.getAdapter().getItem(i).toString())) {
                // A null view is enough here because the click goes through the ListView's
                // item-click handling.
                options.performItemClick(null, i, i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no sort option " + label);
    }

    /** Drags the row at adapter position from, by finger moves, through each stop in turn, and drops it. */
    private void drag(RecyclerView list, int from, int... stops) {
        RecyclerView.ViewHolder held = list.findViewHolderForAdapterPosition(from);
        ItemTouchHelper helper = null;
        // The helper is found among the list's decorations; if there were several, the last one
        // found is used.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        float x = held.itemView.getLeft() + held.itemView.getWidth() / 2f;
        float y = held.itemView.getTop() + held.itemView.getHeight() / 2f;
        // The held row's top stays inside the list, where the helper would start scrolling.
        float highest = y - held.itemView.getTop();
        // The DOWN and first MOVE at the start point give the helper its starting touch before
        // startDrag takes over.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        helper.startDrag(held);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        for (int stop : stops) {
            // Direction is worked out again for each stop from where the held row is now, so
            // drag(list, 0, 2, 1) goes down to 2 and then up to 1.
            float step = stop > held.getAdapterPosition() ? 10 : -10;
            // Moves 10 px at a time, at most 100 moves per stop, and stops once the held row's
            // adapter position reaches the stop; idleFor(20) lets the helper swap rows between
            // moves.
            for (int moves = 0; moves < 100 && held.getAdapterPosition() != stop; moves++) {
                y = Math.max(y + step, highest);
                list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
                idleFor(20);
            }
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The long idle lets the drop finish and the new position be written before the caller
        // reads it.
        idleFor(1000);
    }

    private static List<String> texts(ViewGroup layout) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Every child of the layout must be a TextView, or the cast fails.
            texts.add(((TextView) layout.getChildAt(i)).getText().toString().trim());
        }
        return texts;
    }

    private static long position(String itemUid) {
        // The path uses CUID twice: once as the collection and once as the parent of a top-level
        // item.
        return (Long) TestSupport.read("items/" + CUID + "/" + CUID + "/" + itemUid + "/position").getValue();
    }

    @Test
    public void sortDialogOrdersRowsAndLongPressReversesThem() {
        View page = openPantry().getView();
        RecyclerView list = page.findViewById(R.id.items_list);
        // Name, ignoring case (the page starts on name order).
        assertEquals(Arrays.asList("apple", "Banana", "Box", "cherry"), names(list));
        // Box is the one container; apple, Banana and cherry are the three items, and date inside
        // Box is not counted on this page.
        assertEquals("1 containers, 3 items", ((TextView) page.findViewById(R.id.item_container_list)).getText().toString());
        invert();
        assertEquals(Arrays.asList("cherry", "Box", "Banana", "apple"), names(list));
        // Expiry: dated items first in either direction, the rest by name.
        chooseSort("Expiry date");
        assertEquals(Arrays.asList("apple", "cherry", "Box", "Banana"), names(list));
        invert();
        assertEquals(Arrays.asList("cherry", "apple", "Banana", "Box"), names(list));
        // Quantity: items with a quantity first in either direction; containers have none.
        chooseSort("Quantity");
        assertEquals(Arrays.asList("Banana", "apple", "Box", "cherry"), names(list));
        invert();
        assertEquals(Arrays.asList("apple", "Banana", "cherry", "Box"), names(list));
        // A number field compares as numbers (9 < 10 < 100); items without a value stay last.
        chooseSort("Weight");
        assertEquals(Arrays.asList("Box", "apple", "Banana", "cherry"), names(list));
        invert();
        assertEquals(Arrays.asList("Banana", "apple", "Box", "cherry"), names(list));
    }

    @Test
    public void dragGivesTopBottomAndMidpointPositions() {
        RecyclerView list = openPantry().getView().findViewById(R.id.items_list);
        chooseSort("Your own order");
        // The manual order starts from the change times: apple T - 4000, Banana T - 3000, cherry T
        // - 2000, Box T - 1000.
        assertEquals(Arrays.asList("apple", "Banana", "cherry", "Box"), names(list));

        // Down past two rows, then back up one: between Banana and cherry, also after reopening.
        drag(list, 0, 2, 1);
        assertEquals(Arrays.asList("Banana", "apple", "cherry", "Box"), names(list));
        // The activity is destroyed and the page reopened, so the order below comes from the
        // stored positions.
        main.pause().stop().destroy();
        list = openPage().getView().findViewById(R.id.items_list);
        assertEquals(Arrays.asList("Banana", "apple", "cherry", "Box"), names(list));
        // The midpoint of Banana's T - 3000 and cherry's T - 2000 is T - 2500.
        assertEquals(T - 2500, position("i1"));

        // To the top: 10000 before the first.
        drag(list, 3, 0);
        assertEquals(Arrays.asList("Box", "Banana", "apple", "cherry"), names(list));
        // Banana, the row that was first, sits at T - 3000, so Box goes to T - 13000.
        assertEquals(T - 3000 - 10000, position("i4"));

        // To the bottom: the time of the drop.
        long before = System.currentTimeMillis();
        drag(list, 0, 3);
        assertEquals(Arrays.asList("Banana", "apple", "cherry", "Box"), names(list));
        // The bottom position is the current time, so it is at least the time taken before the
        // drag.
        assertTrue(position("i4") >= before);
    }

    /** Each row's holder takes its image loader from GlideProvider, which needs the app's Glide module. */
    @Test
    public void rowsShowCustomValuesByFieldType() {
        // Row 0 is apple in the starting name order, and row 1 is Banana.
        RecyclerView list = openPantry().getView().findViewById(R.id.items_list);
        // Show-in-list fields in field order: no format gives "Name: value", else the format.
        assertEquals(Arrays.asList("Colour: red", "10.00 kg", "Boxes x3", "$3.50", "04.03.2021", "Size: L"),
                texts(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_custom)));
        // A value its format can't take falls back to "Name: value"; a date without a format shows the date.
        String opened = android.text.format.DateFormat.getDateFormat(main.get()).format(new Date(NOON_4_MARCH_2021));
        // The expected date comes from the device's own date format, so the test passes in any
        // locale.
        assertEquals(Arrays.asList("9.00 kg", "Boxes: many", "Opened: " + opened),
                texts(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_custom)));
    }

    /** A row recycled for an item without tags stays bare when the collection's tags change later. */
    @Test
    public void recycledRowShowsOnlyItsOwnItemsTags() {
        writePantry();
        // egg has no tags and its name sorts after the others, so in name order it lands at
        // adapter position 4.
        CollectionManager.saveItem(item("i6", CUID, "egg", 1, true, 0, T, false), SearchIndexer.emptySet);
        RecyclerView list = openPage().getView().findViewById(R.id.items_list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        ViewGroup tags = row.itemView.findViewById(R.id.item_tags);
        assertEquals(1, tags.getChildCount());
        // Binds apple's holder to egg, as recycling would, so the single tag chip that apple left
        // must go.
        list.getAdapter().bindViewHolder(row, 4);
        assertEquals(0, tags.getChildCount());
        // Renaming a label sends a collection change; the rebound row must not draw apple's tag
        // again.
        CollectionManager.getDatabaseReference().child("collections/" + CUID + "/tags/t1/name").setValue("fruits");
        TestSupport.idle();
        assertEquals(0, tags.getChildCount());
    }

    @Test
    public void informationShowsTotalsOfItemsOnly() {
        openPantry();
        // The information dialog counts every item in the collection, including date inside Box.
        shadowOf(main.get()).clickMenuItem(R.id.menu_collection_information);
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Four items (one inside the box) and one container.
        assertEquals("4 items, 1 containers", ((TextView) dialog.findViewById(R.id.info_collection_details)).getText().toString());
        // Only items that keep a quantity count: 5 + 2 + 1.
        assertEquals("Total quantity: 8", ((TextView) dialog.findViewById(R.id.info_total_quantity)).getText().toString());
        // Show-total fields sum the numbers (the box's weight and "many" are left out), in the field's format.
        List<String> fieldTotals = texts(dialog.findViewById(R.id.info_collection_totals));
        java.util.Collections.sort(fieldTotals);
        // Sorted first, because the order in which the totals are shown is not fixed: 10 + 9 + 0.5
        // = 19.5 kg, and only apple's 3 counts as Boxes.
        assertEquals(Arrays.asList("19.50 kg", "Boxes x3"), fieldTotals);
        // Tag counts leave out the box.
        assertEquals(Arrays.asList("fruit: 2", "sweet: 2"), texts(dialog.findViewById(R.id.info_collection_tags)));

        // Opened again after a new item: the new dialog counts it, the closed one is left alone.
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // fig is saved while no information dialog is open; the first dialog keeps the text it was
        // built with.
        CollectionManager.saveItem(item("i6", CUID, "fig", 1, true, 0, T, false), SearchIndexer.emptySet);
        shadowOf(main.get()).clickMenuItem(R.id.menu_collection_information);
        TestSupport.idle();
        assertEquals("5 items, 1 containers", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_collection_details)).getText().toString());
        assertEquals("4 items, 1 containers", ((TextView) dialog.findViewById(R.id.info_collection_details)).getText().toString());
    }

    @Test
    public void latestChangesListNewestFirstWithoutContainers() {
        openPantry();
        RecyclerView cards = findList(main.get().getWindow().getDecorView(), CollectionAdapter.class);
        // The card's badge opens the latest-changes list rather than the collection page.
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notification_badge).performClick();
        idleFor(1000);
        RecyclerView list = shownPage(main.get(), SearchFragment.class).getView().findViewById(R.id.items_list);
        // Newest change first: date T - 500, cherry T - 2000, Banana T - 3000, apple T - 4000; Box
        // (T - 1000) is a container and is left out.
        assertEquals(Arrays.asList("date", "cherry", "Banana", "apple"), names(list));
        invert();
        assertEquals(Arrays.asList("apple", "Banana", "cherry", "date"), names(list));
    }
}
