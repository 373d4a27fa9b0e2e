/*
 * Plays out an invite between two accounts against the test database. setUp signs in Bob, imports
 * the demo collection and shares it with Ann through ShareCollectionDialog in a bare
 * FragmentActivity. It then signs in Ann and opens InviteActivity. The order matters: the invite
 * is sent while Bob is signed in and has to be listed once Ann is. The tests tap join or reject on
 * the single invite row and check user-collections, the collection's userRoles and the invite node
 * keyed by Ann's encoded address.
 */
package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.alvevik.collections.core.model.User;
import com.alvevik.collections.core.ui.ShareCollectionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A second account shares a collection; the invited user joins or rejects it. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /**
     * Ann's address, with capitals and a dot, is used both to share and to sign in, and
     * User.encoded of it keys her invite node.
     */
    private static final String ANN = "Ann.Example@example.com";

    private ActivityController<InviteActivity> invites;
    private String bob;
    private String ann;
    private String cuid;
    private String encoded;

    @Before
    public void setUp() throws Exception {
        // Starts from an empty database, so the invite list holds only the invite built here.
        TestSupport.clearDatabase();
        bob = TestSupport.signIn("bob@example.com", "Bob Other");
        cuid = TestSupport.importFreezerDemo();
        share();
        ann = TestSupport.signIn(ANN, "Ann Example");
        // The encoded form of the address is the key under invites/ that both tests expect to be
        // removed.
        encoded = User.encoded(ANN);
        // setup drives InviteActivity through create, start and resume, and the idle lets it load
        // the invite list for Ann.
        invites = Robolectric.buildActivity(InviteActivity.class).setup();
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        // Destroys the activity and signs out, so the next test starts with no one signed in.
        invites.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
    }

    /** Bob types Ann's address into the share dialog and sends it. */
    private void share() {
        // A bare FragmentActivity hosts the dialog, so no app screen is needed; it is destroyed
        // once the invite is sent.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ShareCollectionDialog dialog = new ShareCollectionDialog();
        Bundle args = new Bundle();
        // The dialog reads the collection and its owner from these argument keys.
        args.putString("collectionUid", cuid);
        args.putString("collectionOwnerUid", bob);
        args.putString("collectionName", "Freezer");
        args.putString("collectionOwnerName", "Bob Other");
        dialog.setArguments(args);
        dialog.show(host.get().getSupportFragmentManager(), "share");
        TestSupport.idle();
        ((EditText) dialog.getView().findViewById(R.id.input_share_email)).setText(ANN);
        // The save button sends the invite for the typed address, and the idle lets the write
        // finish before Ann signs in.
        dialog.getView().findViewById(R.id.button_save).performClick();
        TestSupport.idle();
        host.pause().stop().destroy();
    }

    private RecyclerView.ViewHolder row() {
        RecyclerView list = invites.get().findViewById(R.id.invites_list);
        // Exactly one invite row is expected before any tap.
        assertEquals(1, list.getAdapter().getItemCount());
        return list.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void joinAddsTheCollectionWithReadRoleAndRemovesTheInvite() {
        RecyclerView.ViewHolder row = row();
        // The row's message names the collection, "Freezer".
        assertTrue(((TextView) row.itemView.findViewById(R.id.field_message)).getText().toString().contains("Freezer"));
        row.itemView.findViewById(R.id.button_join).performClick();
        TestSupport.idle();

        // Joining lists the collection for Ann, gives her role READ and deletes the invite. The
        // adapter then has no rows.
        assertEquals(true, TestSupport.read("user-collections/" + ann + "/" + cuid).getValue());
        assertEquals("READ", TestSupport.read("collections/" + cuid + "/userRoles/" + ann).getValue());
        assertNull(TestSupport.read("invites/" + encoded).getValue());
        assertEquals(0, ((RecyclerView) invites.get().findViewById(R.id.invites_list)).getAdapter().getItemCount());
    }

    @Test
    public void rejectOnlyRemovesTheInvite() {
        row().itemView.findViewById(R.id.button_reject).performClick();
        TestSupport.idle();

        // Rejecting deletes the invite but writes nothing for Ann.
        assertNull(TestSupport.read("invites/" + encoded).getValue());
        assertNull(TestSupport.read("user-collections/" + ann).getValue());
        assertNull(TestSupport.read("collections/" + cuid + "/userRoles/" + ann).getValue());
        // Bob's own role stays, so only the invite is gone.
        assertNotNull(TestSupport.read("collections/" + cuid + "/userRoles/" + bob).getValue());
    }
}
