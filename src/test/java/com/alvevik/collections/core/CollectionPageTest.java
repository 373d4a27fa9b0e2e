/*
 * Drives the signed-in main screen under Robolectric to check a collection page. The grid toggle
 * swaps the item list's layout manager and stores a preference for that collection. The expiry
 * menu item writes and clears a watch node in the database. A shared collection's card shows its
 * owner, member count and notification badge, and opening the drawer changes the action bar title.
 * Each test writes its data before openMain, reaches pages through cards() and openCard(), and
 * idles after each tap so the writes and page changes have run before it asserts.
 */
package com.alvevik.collections.core;

import static com.alvevik.collections.core.TestSupport.animate;
import static com.alvevik.collections.core.TestSupport.findList;
import static com.alvevik.collections.core.TestSupport.idleFor;
import static com.alvevik.collections.core.TestSupport.shownPage;
import static com.alvevik.collections.core.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.adapters.CollectionAdapter;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.ui.ItemListFragment;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.viewholders.CollectionCardViewHolder;
import com.alvevik.collections.core.viewholders.UserViewModel;
import com.google.android.flexbox.FlexboxLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** A collection page's grid/list mode and expiry watch, the card details and the drawer title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CollectionPageTest extends TestSupport.SignedInScreen {

    /**
     * Finds the RecyclerView anywhere in the window whose adapter is a CollectionAdapter, which is
     * the My Collections card list. It is looked up again on each call.
     */
    private RecyclerView cards() {
        return findList(main.get().getWindow().getDecorView(), CollectionAdapter.class);
    }

    /** Taps the first card of My Collections and returns the list of the page it opens. */
    private RecyclerView openCard() {
        // Position 0 needs a bound view holder, otherwise findViewHolderForAdapterPosition returns
        // null and the click throws. The 500 ms idle lets the page open before ItemListFragment is
        // looked up as the shown page.
        cards().findViewHolderForAdapterPosition(0).itemView.performClick();
        idleFor(500);
        return shownPage(main.get(), ItemListFragment.class).getView().findViewById(R.id.items_list);
    }

    private Menu menu() {
        // Reads the options menu from the activity's shadow on every call, so checks made after
        // invalidateOptionsMenu see the rebuilt items.
        return shadowOf(main.get()).getOptionsMenu();
    }

    private void tapMenu(int id) {
        // performIdentifierAction with flags 0 runs the item's handler as a tap would. The idle
        // afterwards lets the resulting writes and layout swaps finish before the caller asserts.
        menu().performIdentifierAction(id, 0);
        TestSupport.idle();
    }

    @Test
    public void gridModeSwitchesTheLayoutAndIsKeptForThePage() throws Exception {
        // The imported collection's uid keys both the "<cuid>-gridMode" preference and the checks
        // on it.
        String cuid = TestSupport.importFreezerDemo();
        MainActivity activity = openMain();
        RecyclerView list = openCard();
        // A page opened for the first time starts as a linear list.
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);

        tapMenu(R.id.menu_grid_on);
        assertTrue(list.getLayoutManager() instanceof FlexboxLayoutManager);
        // Reads with default false, so only a stored true passes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(cuid + "-gridMode", false));
        // Turning grid on hides its own menu item.
        assertFalse(menu().findItem(R.id.menu_grid_on).isVisible());

        // Going back and opening the card again builds a new page, which has to come up in grid
        // mode with grid off offered.
        activity.onBackPressed();
        TestSupport.idle();
        list = openCard();
        assertTrue(list.getLayoutManager() instanceof FlexboxLayoutManager);
        assertTrue(menu().findItem(R.id.menu_grid_off).isVisible());

        tapMenu(R.id.menu_grid_off);
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        // Default true here, so the check passes only if false was written; a removed key would
        // read as true and fail.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(cuid + "-gridMode", true));
    }

    @Test
    public void theExpiryWatchIsWrittenAndShownAgain() throws Exception {
        String cuid = TestSupport.importFreezerDemo();
        MainActivity activity = openMain();
        openCard();
        // Path of the watch node, expiry/users/<uid>/<cuid>. Its snapshot value is null while the
        // node is absent, so it starts unchecked.
        String watch = "expiry/users/" + uid + "/" + cuid;
        assertFalse(menu().findItem(R.id.menu_notification_expiry).isChecked());

        tapMenu(R.id.menu_notification_expiry);
        // The first tap writes true at the watch path.
        assertEquals(true, TestSupport.read(watch).getValue());
        // Rebuilding the menu checks that the checked state is shown again from the stored watch,
        // not only from the tap that set it.
        activity.invalidateOptionsMenu();
        TestSupport.idle();
        assertTrue(menu().findItem(R.id.menu_notification_expiry).isChecked());

        tapMenu(R.id.menu_notification_expiry);
        // The second tap removes the node, so its value reads as null rather than false, and the
        // item is unchecked again.
        assertNull(TestSupport.read(watch).getValue());
        assertFalse(menu().findItem(R.id.menu_notification_expiry).isChecked());
    }

    @Test
    public void aSharedCardShowsItsOwnerMembersAndNotificationCount() {
        // Bob owns the collection and the signed-in user gets WRITE, so it is listed as a shared
        // collection.
        Collection garage = new Collection("garage", "Garage", "", "bob", true, true, 1L);
        garage.getUserRoles().put(uid, Role.WRITE);
        CollectionManager.getDatabaseReference().child("collections/garage").setValue(garage.toMap());
        // The owner's stored name is "Bob Builder", while the card is expected to show
        // R.string.owned_by with just "Bob".
        CollectionManager.getDatabaseReference().child("users/bob/username").setValue("Bob Builder");
        // Lists the collection for the signed-in user and registers 3 notifications for them, the
        // count the badge is expected to show.
        CollectionManager.getDatabaseReference().child("user-collections/" + uid + "/garage").setValue(true);
        CollectionManager.getDatabaseReference().child("notifications/registered/garage/" + uid).setValue(3L);
        openMain();

        View card = cards().findViewHolderForAdapterPosition(0).itemView;
        // texts gathers the strings shown in the card's views, so contains works wherever a text
        // sits in the layout. The list itself serves as the failure message.
        List<String> shown = texts(card);
        assertTrue(shown.toString(), shown.contains("Garage"));
        assertTrue(shown.toString(), shown.contains(main.get().getString(R.string.owned_by, "Bob")));
        assertEquals("1", ((TextView) card.findViewById(R.id.user_count)).getText().toString());
        View badge = card.findViewById(R.id.notification_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(shown.toString(), texts(badge).contains("3"));

        // Recycled for an own collection, the card shows no owner, also when a later name arrives.
        UserViewModel names = ViewModelProviders.of(main.get()).get(UserViewModel.class);
        // Asks for the signed-in user's name first and idles, so that lookup is done before the
        // card is rebound.
        names.getUserName(uid);
        TestSupport.idle();
        ((CollectionCardViewHolder) cards().getChildViewHolder(card)).bindToView(new Collection("attic", "Attic", "", uid, true, true, 1L));
        // A name for another user arrives only after the card is rebound to the own collection
        // "Attic". The owner field has to stay GONE all the same.
        names.getUserName("carl");
        TestSupport.idle();
        assertEquals(View.GONE, card.findViewById(R.id.field_owner).getVisibility());
    }

    @Test
    public void theDrawerShowsTheSettingsTitleWhileOpen() {
        MainActivity activity = openMain();
        // The drawer is opened and closed through the home button, and its state is read from this
        // layout.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        String appName = activity.getString(R.string.app_name);

        // The home button opens the drawer. animate is called after each tap, before the drawer
        // state and title are checked.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        animate(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // While the drawer is open, the title is R.string.settings formatted with the app name.
        assertEquals(activity.getString(R.string.settings, appName), activity.getSupportActionBar().getTitle().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        animate(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Closing the drawer brings back the plain app name.
        assertEquals(appName, activity.getSupportActionBar().getTitle().toString());
    }
}
