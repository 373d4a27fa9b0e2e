/*
 * Drives the app's start screens under Robolectric, from signing in to using the main screen, and
 * checks tabs, pages, dialogs, preferences and the database. Each test begins signed out on an
 * empty database. signInAndOpenMain answers the sign-in screen's request with a typed account,
 * then builds MainActivity from the intent that screen starts. The resulting controller is kept in
 * main, which tearDown destroys. The helpers act through views, drawer menu actions and back
 * presses, and idle or settle the main looper after each action, so posted work has run before
 * anything is asserted.
 */
package com.alvevik.collections.core;

import static com.alvevik.collections.core.TestSupport.animate;
import static com.alvevik.collections.core.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.alvevik.collections.core.adapters.CollectionAdapter;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.ui.ItemListFragment;
import com.alvevik.collections.core.ui.MyCollectionsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Start jobs: sign-in, the main screen, its pages, add button and drawer, and back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Set by signInAndOpenMain, or by a test that builds the screen itself; it stays null in a
     * test that never opens it, so tearDown skips it. A test that replaces it must destroy the old
     * controller first, as theWelcomeShowsOnlyOnTheFirstRun does.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Signing out and clearing the database keep any account or data from an earlier test from
        // carrying over.
        FirebaseAuth.getInstance().signOut();
        TestSupport.clearDatabase();
    }

    @After
    public void tearDown() {
        // Runs the lifecycle down in order, so the main screen does not stay alive into the next
        // test.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** Signs in through SignInActivity with a typed account and opens the main screen it starts. */
    private MainActivity signInAndOpenMain() {
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity shadow = shadowOf(signIn);
        // Clicking sign-in must start SignInHubActivity for a result; taking that request both
        // checks it and gives the intent to answer.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());
        Intent typed = new Intent()
                .putExtra(SignInHubActivity.EXTRA_EMAIL, "ann@example.com")
                .putExtra(SignInHubActivity.EXTRA_NAME, "Ann Example");
        // Hands the typed email and name back as a successful result of that request. Idling lets
        // the sign-in finish before the next started activity is read.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, typed);
        TestSupport.idle();

        Intent started = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Built from the very intent the sign-in screen started, so whatever extras it carries
        // reach the main screen.
        main = Robolectric.buildActivity(MainActivity.class, started).setup();
        TestSupport.idle();
        return main.get();
    }

    /** Runs the main looper on for a second, past the app's short posted delays. */
    private static void settle() {
        // idle runs only what is due now; moving the clock on by one second also runs posts
        // delayed by less than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a drawer item, as the navigation view does. */
    private static void drawer(MainActivity activity, int id) {
        NavigationView navigation = activity.findViewById(R.id.navigation);
        // Runs the item's action as a tap would, without opening the drawer first.
        navigation.getMenu().performIdentifierAction(id, 0);
        TestSupport.idle();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.view_pager);
    }

    private static Fragment page(MainActivity activity, int position) {
        // The result is cast, so the pager's adapter must hand back a Fragment for every position
        // asked for.
        return (Fragment) pager(activity).getAdapter().instantiateItem(pager(activity), position);
    }

    /** The texts shown by the current page of the main screen, laid out first. */
    private static List<String> currentPageTexts(MainActivity activity) {
        View view = page(activity, pager(activity).getCurrentItem()).getView();
        // A RecyclerView creates its rows only on layout, so the page is measured and laid out at
        // exactly 480 by 1600 pixels; without this, texts would miss the rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
        return texts(view);
    }

    /** Taps the card of My Collections that shows name. */
    private static void openCard(MainActivity activity, String name) {
        // Called only for its layout, so the card list has child views; the cards are then
        // searched on page 0, the My Collections page.
        currentPageTexts(activity);
        RecyclerView cards = page(activity, 0).getView().findViewById(R.id.items_list);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Matches any text in the card's subtree, so the first card showing the name is the
            // one tapped.
            if (texts(cards.getChildAt(i)).contains(name)) {
                cards.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        // Reached when no laid-out card shows the name, and fails the test naming it.
        throw new AssertionError("no card " + name);
    }

    /** Fills the name of the open add dialog (found by its tag) and saves it. */
    private static void fillAndSave(MainActivity activity, int tag, int nameField, String name) {
        // The add form is found by a tag equal to the text of its heading string, so tag is a
        // string resource id, not a view id.
        View form = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag)).getView();
        ((EditText) form.findViewById(nameField)).setText(name);
        form.findViewById(R.id.button_save).performClick();
        settle();
    }

    /** Creates a collection through the add button, as the user does. */
    private static void createCollection(MainActivity activity, String name) {
        // The first click opens the add menu and the second picks a new collection; click settles
        // after each, so the form exists before it is filled.
        click(activity, R.id.fab_add);
        click(activity, R.id.fab_add_collection);
        fillAndSave(activity, R.string.heading_new_collection, R.id.input_collection_name, name);
    }

    /** Signs in and loads the freezer sample from the drawer (the first entry of its dialog). */
    private MainActivity withFreezer() {
        MainActivity activity = signInAndOpenMain();
        drawer(activity, R.id.menu_demo);
        // Picks the first entry of the latest dialog, which the demo item must have opened; the
        // callers then expect a Freezer card.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(choices).performItemClick(0);
        TestSupport.idle();
        return activity;
    }

    @Test
    public void typedAccountReachesMyCollections() {
        MainActivity activity = signInAndOpenMain();
        // Shows that the typed email reached Firebase Auth, not only the sign-in screen.
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals("My Collections", tabs.getTabAt(0).getText().toString());
        // getValue is non-null only when something is stored under users/<uid>, so signing in must
        // have written the user.
        assertNotNull(TestSupport.read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).getValue());
    }

    @Test
    public void tappingACardOpensItsItemsInANewTab() {
        MainActivity activity = withFreezer();
        openCard(activity, "Freezer");

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Opening a card adds a second tab named after the collection and moves the pager to it,
        // index 1.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Freezer", tabs.getTabAt(1).getText().toString());
        assertEquals(1, pager(activity).getCurrentItem());
        assertTrue(page(activity, 1) instanceof ItemListFragment);
        List<String> shown = currentPageTexts(activity);
        assertTrue(shown.toString(), shown.contains("Frozen peas"));
        assertTrue(shown.toString(), shown.contains("Top drawer"));
    }

    @Test
    public void anItemAddedToTheOpenCollectionAppearsInItsList() {
        MainActivity activity = signInAndOpenMain();
        createCollection(activity, "Records");
        openCard(activity, "Records");
        // The add button is used with the collection's tab current, so the item must show in that
        // collection's list.
        click(activity, R.id.fab_add);
        click(activity, R.id.fab_add_item);
        fillAndSave(activity, R.string.heading_new_item, R.id.input_item_name, "Blue Train");
        List<String> shown = currentPageTexts(activity);
        assertTrue(shown.toString(), shown.contains("Blue Train"));
    }

    @Test
    public void signingOutReturnsToTheSignInScreen() {
        MainActivity activity = signInAndOpenMain();
        drawer(activity, R.id.action_logout);
        // Logging out must start the sign-in screen, finish this one and clear the Firebase user.
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void aboutShowsTheVersionAndNoSubscription() {
        MainActivity activity = signInAndOpenMain();
        drawer(activity, R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0 (build 1)", ((TextView) about.findViewById(R.id.detail_about_version)).getText().toString());
        assertEquals("Subscription: not subscribed", ((TextView) about.findViewById(R.id.detail_about_subs_state)).getText().toString());
        // GONE rather than INVISIBLE, so the purchase line takes no room when there is no
        // subscription.
        assertEquals(View.GONE, about.findViewById(R.id.detail_about_subs_purchased).getVisibility());
    }

    @Test
    public void theWelcomeShowsOnlyOnTheFirstRun() {
        signInAndOpenMain();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertNotNull(welcome.findViewById(R.id.button_welcome_sample));
        // The welcome is closed and the screen destroyed before a second screen is built without
        // the sign-in intent.
        welcome.dismiss();
        main.pause().stop().destroy();

        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        // ShadowDialog keeps every dialog shown in the test, so a count of one means the second
        // screen showed no new welcome.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void drawerTogglesAreKeptInPreferences() {
        MainActivity activity = withFreezer();
        openCard(activity, "Freezer");
        // Each toggle flips a boolean preference keyed by its menu string; one tap each turns all
        // three on.
        drawer(activity, R.id.menu_cache);
        drawer(activity, R.id.menu_two_views);
        drawer(activity, R.id.menu_barcode_lookup);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(preferences.getBoolean(activity.getString(R.string.menu_cache_location), false));
        assertTrue(preferences.getBoolean(activity.getString(R.string.menu_two_views), false));
        assertTrue(preferences.getBoolean(activity.getString(R.string.menu_barcode_lookup), false));
        // The pages already open take half the width too.
        animate(activity);
        // animate lets the layout run before widths are read. With the pager 480 wide, each open
        // page must be 240.
        assertEquals(pager(activity).getWidth() / 2, page(activity, 0).getView().getWidth());
        assertEquals(pager(activity).getWidth() / 2, page(activity, 1).getView().getWidth());

        // After a pause and resume, every drawer check box must read back as checked.
        main.pause().resume();
        NavigationView navigation = activity.findViewById(R.id.navigation);
        for (int id : new int[] {R.id.menu_cache, R.id.menu_two_views, R.id.menu_barcode_lookup}) {
            assertTrue(((CheckBox) navigation.getMenu().findItem(id).getActionView()).isChecked());
        }
        // A second tap turns the cache off.
        drawer(activity, R.id.menu_cache);
        // The default passed is true, so false can only come from a stored false.
        assertFalse(preferences.getBoolean(activity.getString(R.string.menu_cache_location), true));
    }

    @Test
    public void backClosesTheDrawerThenWalksBackThenAsksTwiceToExit() {
        MainActivity activity = withFreezer();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is open at once; the first back must close it
        // rather than go back a page.
        drawerLayout.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        animate(activity);
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));

        openCard(activity, "Freezer");
        assertEquals(2, pager(activity).getAdapter().getCount());
        // With a second tab open, back removes that tab and returns the pager to page 0 instead of
        // leaving.
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(1, pager(activity).getAdapter().getCount());
        assertEquals(0, pager(activity).getCurrentItem());

        activity.onBackPressed();
        // On the first page, a first back only vibrates and keeps the screen; a second back
        // finishes it.
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).isVibrating());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openPagesSurviveRecreation() {
        openCard(withFreezer(), "Freezer");
        // The old card adapter is kept, so after recreation it can be checked that the destroyed
        // view no longer observes it.
        RecyclerView.Adapter<?> oldCards = ((RecyclerView) page(main.get(), 0).getView().findViewById(R.id.items_list)).getAdapter();
        main.recreate();
        TestSupport.idle();
        TabLayout tabs = main.get().findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Freezer", tabs.getTabAt(1).getText().toString());
        // The cards of the old view are no longer watched for the empty message.
        assertFalse(oldCards.hasObservers());
    }

    @Test
    public void aCardAddedRightAfterTheEmptyMessageShowsTheList() {
        MyCollectionsFragment cards = (MyCollectionsFragment) page(withFreezer(), 0);
        RecyclerView list = cards.getView().findViewById(R.id.items_list);
        // The empty message is shown first and a card is upserted right after, before any settle;
        // once settled, the list must be visible and the placeholder gone.
        cards.onEmptyStateChanged(false);
        ((CollectionAdapter) list.getAdapter()).upsert(new Collection("c2", "Pantry", "", FirebaseAuth.getInstance().getCurrentUser().getUid(), true, false, 2L));
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, cards.getView().findViewById(R.id.no_items_placeholder).getVisibility());
    }
}
