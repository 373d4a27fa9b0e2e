/*
 * Drives the screen that lists public collections and the one that requests public listing. Each
 * test signs in, seeds the database and builds one of the two activities into the shared screen
 * field. tearDown destroys whatever screen holds, so every test must set it. A listing lives at
 * collections-public/<key>. While a request stands, UserUtils.publicUid has READ on the collection
 * and an entry in user-collections. Accepting a listing is done here by writing ACCEPTED directly.
 */
package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.alvevik.collections.core.adapters.CollectionAdapter;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Adding an accepted public collection; requesting and revoking public listing. */
@RunWith(RobolectricTestRunner.class)
public class PublicCollectionsTest {

    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        TestSupport.clearDatabase();
    }

    @After
    public void tearDown() {
        // Because setUp never builds a screen, a test that leaves this field null would fail here.
        screen.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
    }

    private RecyclerView list() {
        return screen.get().findViewById(R.id.public_list);
    }

    private void tapCard() {
        // The helper clicks the card at adapter position 0, so at least one collection must be
        // bound.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idle();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void withNothingToListBothScreensSaySo() {
        TestSupport.signIn("ann@example.com", "Ann Example");
        screen = Robolectric.buildActivity(ViewPublicCollectionsActivity.class).setup();
        assertEquals("No public collections are available.", emptyMessage());
        // The first screen is destroyed here, because tearDown only reaches the one left in the
        // field.
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(MakePublicCollectionsActivity.class).setup();
        assertEquals("You have no collections that can be made public.", emptyMessage());
    }

    /** The empty placeholder's text once the screen has settled; fails while it is still loading. */
    private String emptyMessage() {
        // The helper waits through TestSupport.idleFor(1000). It then demands that the loading
        // view is gone and the empty placeholder is shown before reading its text.
        TestSupport.idleFor(1000);
        assertEquals(View.GONE, screen.get().findViewById(R.id.loading_placeholder).getVisibility());
        View empty = screen.get().findViewById(R.id.no_items_placeholder);
        assertEquals(View.VISIBLE, empty.getVisibility());
        return ((TextView) empty.findViewById(R.id.detail_no_items)).getText().toString();
    }

    @Test
    public void acceptedCollectionOfAnotherUserIsListedAndAddedAsReader() throws Exception {
        TestSupport.signIn("bob@example.com", "Bob Other");
        // The collection is imported while the other user is signed in, so that user owns it.
        String cuid = TestSupport.importFreezerDemo();
        // A moderator accepts the listing (not done by the app).
        Map<String, Object> listing = new HashMap<>();
        listing.put("status", "ACCEPTED");
        listing.put("collectionName", "Freezer");
        listing.put("timestamp", System.currentTimeMillis());
        // The listing is written with ACCEPTED status, the collection name and the current time.
        CollectionManager.getDatabaseReference().child("collections-public").child(cuid).setValue(listing);
        String ann = TestSupport.signIn("ann@example.com", "Ann Example");

        screen = Robolectric.buildActivity(ViewPublicCollectionsActivity.class).setup();
        TestSupport.idle();
        // The reader holds nothing yet, so the accepted collection is the one card.
        assertEquals(1, list().getAdapter().getItemCount());
        tapCard();

        // Tapping the card adds the reader with READ on the collection and true in their
        // user-collections.
        assertEquals("READ", TestSupport.read("collections/" + cuid + "/userRoles/" + ann).getValue());
        assertEquals(true, TestSupport.read("user-collections/" + ann + "/" + cuid).getValue());
        // Once held, the collection drops out of the list.
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void ownCollectionIsRequestedPublicThenRevoked() throws Exception {
        TestSupport.signIn("ann@example.com", "Ann Example");
        String cuid = TestSupport.importFreezerDemo();
        // Listing needs more than 49 items: add 44 to the sample's 6.
        Map<String, Object> more = new HashMap<>();
        // The sample's 6 items plus 44 make 50, one over the 49 limit. Each extra entry has only a
        // uid and a name.
        for (int i = 0; i < 44; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("uid", "extra" + i);
            item.put("name", "Extra " + i);
            more.put("extra" + i, item);
        }
        CollectionManager.getDatabaseReference().child("items-list").child(cuid).updateChildren(more);
        TestSupport.idle();

        screen = Robolectric.buildActivity(MakePublicCollectionsActivity.class).setup();
        TestSupport.idle();
        assertEquals(1, list().getAdapter().getItemCount());
        tapCard();
        confirm();

        // A request is stored as PENDING with the collection name and the requesting user's
        // display name.
        assertEquals("PENDING", TestSupport.read("collections-public/" + cuid + "/status").getValue());
        assertEquals("Freezer", TestSupport.read("collections-public/" + cuid + "/collectionName").getValue());
        assertEquals("Ann Example", TestSupport.read("collections-public/" + cuid + "/userName").getValue());
        // A request also gives the public uid READ and lists the collection under that uid.
        assertEquals("READ", TestSupport.read("collections/" + cuid + "/userRoles/" + UserUtils.publicUid).getValue());
        assertEquals(true, TestSupport.read("user-collections/" + UserUtils.publicUid + "/" + cuid).getValue());

        // Tapping the same card again and confirming revokes the request: all three entries are
        // removed.
        tapCard();
        confirm();
        assertNull(TestSupport.read("collections-public/" + cuid).getValue());
        assertNull(TestSupport.read("collections/" + cuid + "/userRoles/" + UserUtils.publicUid).getValue());
        assertNull(TestSupport.read("user-collections/" + UserUtils.publicUid + "/" + cuid).getValue());
    }

    @Test
    public void collectionOfFortyNineOrFewerItemsIsNotRequested() throws Exception {
        TestSupport.signIn("ann@example.com", "Ann Example");
        String cuid = TestSupport.importFreezerDemo();
        screen = Robolectric.buildActivity(MakePublicCollectionsActivity.class).setup();
        TestSupport.idle();
        tapCard();

        // With only the sample's 6 items, a refusal dialog shows instead of a confirmation.
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.get().getString(R.string.message_public_too_small),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // Pressing the positive button only dismisses the refusal; nothing is written.
        confirm();
        assertNull(TestSupport.read("collections-public/" + cuid).getValue());
        assertNull(TestSupport.read("user-collections/" + UserUtils.publicUid).getValue());
    }

    @Test
    public void turningOnSortByRecentReordersHeldCollections() {
        TestSupport.signIn("ann@example.com", "Ann Example");
        screen = Robolectric.buildActivity(ViewPublicCollectionsActivity.class).setup();
        // The adapter is built directly on the live activity with a null second argument, away
        // from the screen's own list.
        CollectionAdapter adapter = new CollectionAdapter((ViewPublicCollectionsActivity) screen.get(), null);
        adapter.upsert(new Collection("a", "Apples", "", "x", true, true, 100));
        adapter.upsert(new Collection("b", "Beans", "", "x", true, true, 200));
        adapter.upsert(new Collection("c", "Corn", "", "x", true, true, 300));
        // Sorting by recent is turned on after three inserts, and one more is inserted after it.
        adapter.setSortByRecent(true);
        adapter.upsert(new Collection("d", "Dates", "", "x", true, true, 250));
        List<String> names = new ArrayList<>();
        for (Collection c : adapter.getItems()) {
            names.add(c.getName());
        }
        // The order follows the last constructor value from high to low: 300, 250, 200, 100. The
        // later insert of Dates (250) lands between Corn and Beans.
        assertEquals(Arrays.asList("Corn", "Dates", "Beans", "Apples"), names);
    }
}
