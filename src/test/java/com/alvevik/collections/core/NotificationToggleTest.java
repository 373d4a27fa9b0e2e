/*
 * Hosts ItemListFragment for a collection owned by another uid, with the signed-in user given
 * WRITE on it, and works its notifications menu item. Turning the toggle on stores 0 at
 * notifications/registered/<collection>/<user> when the owner has an entry under
 * notifications/subscribed/<owner>. Turning it off removes that value. Without an owner
 * subscription, the toggle stays unchecked, nothing is written and a snackbar explains why. The
 * menu helpers read the activity's options menu through its shadow, so the page must already be
 * added.
 */
package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.ui.ItemListFragment;
import com.alvevik.collections.core.utils.CollectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The collection-update notification toggle of a collection page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationToggleTest {

    private ActivityController<AppCompatActivity> host;
    private String ownerUid;
    private String uid;
    private String cuid;

    @Before
    public void setUp() {
        TestSupport.clearDatabase();
        // The owner is a plain uid that never signs in; only the second user is signed in.
        ownerUid = "ann";
        uid = TestSupport.signIn("bob@example.com", "Bob Example");
        cuid = "notify" + System.nanoTime();
        Collection pantry = new Collection(cuid, "Pantry", "", ownerUid, true, true, 1L);
        // The signed-in user is given the WRITE role on the collection before it is saved.
        pantry.getUserRoles().put(uid, Role.WRITE);
        TestSupport.saveCollection(pantry);

        host = TestSupport.hostActivity();
        // The collection page, as CollectionFragment.onCollectionChosen opens it.
        ItemListFragment page = new ItemListFragment();
        Bundle args = new Bundle();
        // The page is given the cached copy that saveCollection left in CollectionManager.
        args.putSerializable("item", CollectionManager.getCachedCollection(cuid));
        page.setArguments(args);
        page.setUid(cuid);
        // commitNow adds the page at once; idling then lets it build its options menu and read the
        // database.
        host.get().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, page).commitNow();
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
    }

    private Menu menu() {
        Menu menu = shadowOf(host.get()).getOptionsMenu();
        // If the fragment has not yet contributed a menu, the test fails here rather than with a
        // null pointer.
        assertNotNull(menu);
        return menu;
    }

    private boolean toggleChecked() {
        return menu().findItem(R.id.menu_notifications).isChecked();
    }

    private void toggle() {
        // The menu item is fired with flags 0, then the helper idles so the database write and the
        // checked state both settle.
        menu().performIdentifierAction(R.id.menu_notifications, 0);
        TestSupport.idle();
    }

    private String registered() {
        return "notifications/registered/" + cuid + "/" + uid;
    }

    @Test
    public void withTheOwnerSubscribedTheToggleRegistersAndUnregisters() {
        // The owner's subscription, under the arbitrary key sub1, is written before the first
        // toggle.
        CollectionManager.getDatabaseReference().child("notifications/subscribed/" + ownerUid + "/sub1").setValue("Ann");
        TestSupport.idle();
        assertFalse(toggleChecked());

        toggle();
        assertTrue(toggleChecked());
        assertEquals(0L, TestSupport.read(registered()).getValue());

        // Opened again, the toggle shows the registration.
        host.get().invalidateOptionsMenu();
        TestSupport.idle();
        assertTrue(toggleChecked());

        toggle();
        assertFalse(toggleChecked());
        assertNull(TestSupport.read(registered()).getValue());
    }

    @Test
    public void withoutTheOwnerSubscribedItExplainsAndStaysUnregistered() {
        toggle();

        assertFalse(toggleChecked());
        assertNull(TestSupport.read(registered()).getValue());
        // The snackbar's text view is found by the Material library's id on the activity.
        TextView snackbar = host.get().findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull("no message", snackbar);
        assertEquals(host.get().getString(R.string.notification_owner_subscribe), snackbar.getText().toString());
    }
}
