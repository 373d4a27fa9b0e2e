/*
 * Tests the dialog that lists a collection's members and lets the owner change or remove their
 * roles. setUp writes the users, their user-collections links, a pending invite and the collection
 * with its roles and shared entries. It then preloads the collection into CollectionManager and
 * shows ManageUsersFragment on a host activity. The preload has to come first, because a
 * collection missing from that cache opens with no rows. row, spinner and choose find a member by
 * the start of the shown name, and the tests read back the database paths that saving writes or
 * removes.
 */
package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.model.User;
import com.alvevik.collections.core.ui.ManageUsersFragment;
import com.alvevik.collections.core.utils.CollectionManager;
import com.google.firebase.database.DatabaseReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Manage users and roles of a collection. */
@RunWith(RobolectricTestRunner.class)
public class ManageUsersTest {

    /**
     * The invitee is known only by an encoded email, which is used as the key under both invites
     * and the collection's shared entries.
     */
    private static final String INVITEE = User.encoded("dora@example.com");

    private ActivityController<AppCompatActivity> host;
    private ManageUsersFragment dialog;
    private String owner;
    private String cuid;

    @Before
    public void setUp() {
        TestSupport.clearDatabase();
        owner = TestSupport.signIn("ann@example.com", "Ann Example");
        // A different uid on each run, built from the current nanosecond clock.
        cuid = "members" + System.nanoTime();
        DatabaseReference root = CollectionManager.getDatabaseReference();
        root.child("users/" + owner + "/username").setValue("Ann");
        root.child("users/bob/username").setValue("Bob");
        root.child("users/carl/username").setValue("Carl");
        root.child("user-collections/bob/" + cuid).setValue(true);
        root.child("user-collections/carl/" + cuid).setValue(true);
        root.child("invites/" + INVITEE + "/" + cuid).setValue("Ann shared Pantry");

        // The owner is the signed-in user; bob may write, carl may read, and the invitee has a
        // shared entry but no role.
        Collection pantry = new Collection(cuid, "Pantry", "", owner, true, true, 1L);
        pantry.getUserRoles().put("bob", Role.WRITE);
        pantry.getUserRoles().put("carl", Role.READ);
        root.child("collections/" + cuid).setValue(pantry.toMap());
        // Written after the map, so these entries are added to the stored collection rather than
        // replaced by it.
        root.child("collections/" + cuid + "/shared/bob").setValue(true);
        root.child("collections/" + cuid + "/shared/" + INVITEE).setValue(true);
        // Loads the collection into CollectionManager's cache, which the dialog reads when it
        // opens.
        CollectionManager.preloadCollection(cuid, null);
        TestSupport.idle();

        host = TestSupport.hostActivity();
        // Opened as MainActivity does for menu_manage_users.
        Bundle args = new Bundle();
        args.putString("collectionUid", cuid);
        dialog = new ManageUsersFragment();
        dialog.setArguments(args);
        // The tag used here does not matter to the tests, which keep the fragment itself.
        dialog.show(host.get().getSupportFragmentManager(), "Manage users");
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
    }

    /** The row whose name starts with the text. */
    private View row(String name) {
        // Only rows that are laid out are searched; the names seen are gathered for the failure
        // message.
        RecyclerView list = dialog.getView().findViewById(R.id.recyclerview_users);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = ((TextView) list.getChildAt(i).findViewById(R.id.field_name)).getText().toString();
            if (text.startsWith(name)) {
                return list.getChildAt(i);
            }
            names.append(text).append("; ");
        }
        throw new AssertionError("no row " + name + " in " + names);
    }

    private Spinner spinner(String name) {
        return row(name).findViewById(R.id.spinner);
    }

    private void choose(String name, Role role) {
        Spinner spinner = spinner(name);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Roles are compared by identity, as a spinner entry is the Role constant itself.
            if (spinner.getItemAtPosition(i) == role) {
                spinner.setSelection(i);
                TestSupport.idle();
                return;
            }
        }
        // Fails when the role is not offered, since the invitee's spinner lists only two roles.
        throw new AssertionError(name + " cannot be given " + role);
    }

    @Test
    public void ownerIsAdminAndLockedAndInviteesComeFromShared() {
        assertEquals("Ann (owner)", ((TextView) row("Ann").findViewById(R.id.field_name)).getText().toString());
        assertEquals(Role.ADMIN, spinner("Ann").getSelectedItem());
        assertFalse(spinner("Ann").isEnabled());

        assertEquals(Role.WRITE, spinner("Bob").getSelectedItem());
        assertTrue(spinner("Bob").isEnabled());
        // Bob's spinner offers four roles; the invitee's offers two, READ among them and REMOVE,
        // which the other tests pick.
        assertEquals(4, spinner("Bob").getCount());

        assertEquals("dora@example.com (invited)",
                ((TextView) row("dora").findViewById(R.id.field_name)).getText().toString());
        assertEquals(Role.READ, spinner("dora").getSelectedItem());
        assertEquals(2, spinner("dora").getCount());

        // Sorted by the names that arrived after the rows were listed ("A User" for the invitee),
        // and by the names already known when the list is built again on resume.
        assertEquals("dora@example.com (invited); Ann (owner); Bob; Carl; ", rowNames());
        host.pause().resume();
        TestSupport.idle();
        assertEquals("dora@example.com (invited); Ann (owner); Bob; Carl; ", rowNames());
    }

    private String rowNames() {
        RecyclerView list = dialog.getView().findViewById(R.id.recyclerview_users);
        StringBuilder names = new StringBuilder();
        // Walks every adapter position, unlike row, so the order checked is the adapter's whole
        // order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.field_name)).getText()).append("; ");
        }
        return names.toString();
    }

    @Test
    public void saveWritesChangedRolesAndRemovesMembers() {
        choose("Bob", Role.READ);
        choose("Carl", Role.REMOVE);
        choose("dora", Role.REMOVE);
        dialog.getView().findViewById(R.id.button_save).performClick();
        TestSupport.idle();

        String collection = "collections/" + cuid;
        // The owner's ADMIN role is written on save even though it was never changed.
        assertEquals("ADMIN", TestSupport.read(collection + "/userRoles/" + owner).getValue());
        assertEquals("READ", TestSupport.read(collection + "/userRoles/bob").getValue());
        // Bob keeps his user-collections link, while his shared entry is removed when his role is
        // saved.
        assertNull(TestSupport.read(collection + "/shared/bob").getValue());
        assertEquals(true, TestSupport.read("user-collections/bob/" + cuid).getValue());

        // REMOVE deletes both the member's role and the collection's entry on that member's own
        // list.
        assertNull(TestSupport.read(collection + "/userRoles/carl").getValue());
        assertNull(TestSupport.read("user-collections/carl/" + cuid).getValue());

        // Removing the invitee deletes both the shared entry and the pending invite.
        assertNull(TestSupport.read(collection + "/shared/" + INVITEE).getValue());
        assertNull(TestSupport.read("invites/" + INVITEE + "/" + cuid).getValue());
        assertFalse("the dialog stays open", dialog.isAdded());
    }

    @Test
    public void chosenRolesStayWhenTheListIsRedrawn() {
        choose("Carl", Role.REMOVE);
        choose("dora", Role.REMOVE);
        // The list redraws its rows when user names arrive.
        RecyclerView list = dialog.getView().findViewById(R.id.recyclerview_users);
        // Forces every row to be bound again, as the arrival of user names does.
        list.getAdapter().notifyDataSetChanged();
        TestSupport.idle();

        // The choices made before the redraw must still show once the rows are bound again.
        assertEquals(Role.REMOVE, spinner("Carl").getSelectedItem());
        assertEquals(Role.REMOVE, spinner("dora").getSelectedItem());
    }

    @Test
    public void aCollectionNotInTheCacheOpensWithAnEmptyList() {
        Bundle args = new Bundle();
        // This uid was never preloaded, so the dialog finds nothing for it in the cache.
        args.putString("collectionUid", "uncached" + System.nanoTime());
        ManageUsersFragment uncached = new ManageUsersFragment();
        uncached.setArguments(args);
        uncached.show(host.get().getSupportFragmentManager(), "Manage other users");
        TestSupport.idle();
        RecyclerView list = uncached.getView().findViewById(R.id.recyclerview_users);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
