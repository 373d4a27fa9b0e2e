/*
 * Drives the move dialog against the test database. Each test first saves containers and plain
 * items in one collection. It then opens MoveItemFragment with the chosen items, moves through the
 * rows by their text, presses save and reads the stored paths back. The helpers all use the shared
 * dialog field, so open must run before rows, shown, tap or details. The checks cover three
 * things: a moved item leaves items/<collection>/<old parent>/<uid>, it appears under the new
 * parent with parentUid changed, and its items-list entry follows it.
 */
package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.maintenance.SearchIndexer;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.ui.MoveItemFragment;
import com.alvevik.collections.core.utils.CollectionManager;
import com.google.firebase.database.DataSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Moving selected items into another container. */
@RunWith(RobolectricTestRunner.class)
public class MoveItemTest {

    private ActivityController<AppCompatActivity> host;
    private MoveItemFragment dialog;
    private Collection pantry;
    private String owner;
    private String cuid;

    @Before
    public void setUp() {
        TestSupport.clearDatabase();
        owner = TestSupport.signIn("ann@example.com", "Ann Example");
        // The nano-time suffix gives each run its own collection key. Top-level items use this key
        // as their parent uid.
        cuid = "move" + System.nanoTime();
        pantry = new Collection(cuid, "Pantry", "", owner, true, true, 1L);
        TestSupport.saveCollection(pantry);
        host = TestSupport.hostActivity();
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
    }

    private Item save(String uid, String parent, String name, boolean container) {
        // The last two constructor flags are always container and its negation. A parent equal to
        // cuid puts the item at the collection root.
        Item item = new Item(uid, cuid, owner, parent, owner, name, 0L, "", 1, 1000L, container, !container);
        // After saving with an empty index set, the helper idles so the write lands before any
        // dialog reads it.
        CollectionManager.saveItem(item, SearchIndexer.emptySet);
        TestSupport.idle();
        return item;
    }

    /** Opens the dialog as CollectionFragment.moveItems does. */
    private void open(Item... items) {
        Bundle args = new Bundle();
        // The items go in as one Serializable array, with the collection and title beside them.
        args.putSerializable("items", items);
        args.putSerializable("collection", pantry);
        args.putString("title", "Move items");
        dialog = new MoveItemFragment();
        dialog.setArguments(args);
        // The helper idles after show so the dialog's view and its rows exist before the first
        // assertion.
        dialog.show(host.get().getSupportFragmentManager(), "Move items");
        TestSupport.idle();
    }

    private RecyclerView rows() {
        return dialog.getView().findViewById(R.id.recyclerview_move);
    }

    /** The texts of the rows: the path to the shown node, then its containers. */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        // Only the RecyclerView's attached child views are read, in layout order.
        for (int i = 0; i < rows().getChildCount(); i++) {
            texts.add(((TextView) rows().getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private void tap(String text) {
        // If two rows share a text, indexOf picks the first. A missing row fails and lists what
        // was shown.
        int index = shown().indexOf(text);
        assertTrue("no row " + text + " in " + shown(), index >= 0);
        rows().getChildAt(index).performClick();
        TestSupport.idle();
    }

    private String details() {
        return ((TextView) dialog.getView().findViewById(R.id.details_move)).getText().toString();
    }

    @Test
    public void savedItemsMoveFromTheirParentIntoTheShownContainer() {
        save("shelf", cuid, "Shelf", true);
        save("box", cuid, "Box", true);
        Item coin = save("coin", cuid, "Coin", false);
        Item stamp = save("stamp", cuid, "Stamp", false);

        open(coin, stamp);
        // At the root, the path row is just the collection name, followed by its containers, here
        // Box then Shelf. Coin and Stamp are not containers, so they get no row.
        assertEquals(Arrays.asList("Pantry", "Box", "Shelf"), shown());
        tap("Shelf");
        assertEquals(Arrays.asList("Pantry", "Shelf"), shown());
        // Shelf holds no containers, so the count reads 0.
        assertEquals("Move to Shelf (0 containers inside)", details());

        dialog.getView().findViewById(R.id.button_save).performClick();
        TestSupport.idle();

        for (String uid : Arrays.asList("coin", "stamp")) {
            // The old path under the collection root must be empty after the move.
            assertNull(TestSupport.read("items/" + cuid + "/" + cuid + "/" + uid).getValue());
            DataSnapshot moved = TestSupport.read("items/" + cuid + "/shelf/" + uid);
            assertEquals("shelf", moved.child("parentUid").getValue());
            // The flat items-list entry must carry the new parent too, not only the nested copy.
            assertEquals("shelf", TestSupport.read("items-list/" + cuid + "/" + uid + "/parentUid").getValue());
        }
        assertEquals("Coin", TestSupport.read("items/" + cuid + "/shelf/coin/name").getValue());
        assertFalse("the dialog stays open", dialog.isAdded());
    }

    @Test
    public void aMovedContainerIsNotOfferedAndThePathLeadsBack() {
        save("shelf", cuid, "Shelf", true);
        Item box = save("box", "shelf", "Box", true);
        // Box and Tin both sit inside Shelf, and Box is the item being moved.
        save("tin", "shelf", "Tin", true);

        open(box);
        tap("Shelf");
        // Inside Shelf only Tin is offered: Box is being moved, so it is left out of the targets.
        assertEquals(Arrays.asList("Pantry", "Shelf", "Tin"), shown());
        tap("Pantry");
        // Tapping the first path row goes back to the root, where Shelf is the only container.
        assertEquals(Arrays.asList("Pantry", "Shelf"), shown());

        dialog.getView().findViewById(R.id.button_save).performClick();
        TestSupport.idle();

        assertNull(TestSupport.read("items/" + cuid + "/shelf/box").getValue());
        // Saving at the root stores the collection key as the new parentUid.
        assertEquals(cuid, TestSupport.read("items/" + cuid + "/" + cuid + "/box/parentUid").getValue());
        assertEquals(cuid, TestSupport.read("items-list/" + cuid + "/box/parentUid").getValue());
    }
}
