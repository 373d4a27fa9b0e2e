/*
 * Checks jobs started from the main screen's navigation drawer. The image cache item posts a
 * snackbar whose action restarts at SignInActivity and finishes the current screen. Help items
 * start ACTION_VIEW intents only once an activity can handle http. The subscribe offer, confirmed
 * without a purchase, leaves the ads and the subscription state as they were. After the first run,
 * a resume announces more accepted public collections with a snackbar. Drawer taps go through the
 * NavigationView's menu, and snackbars are read through the Material snackbar text id.
 */
package com.alvevik.collections.core;

import static com.alvevik.collections.core.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.alvevik.collections.core.utils.CollectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Drawer jobs: the image cache restart, help links, subscribing, and the new public collections notice. */
@RunWith(RobolectricTestRunner.class)
public class DrawerActionsTest extends TestSupport.SignedInScreen {

    private static SharedPreferences preferences() {
        // Default shared preferences of the application, where the tests read the purchaseState
        // and numPubCollections values the screen writes.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps a drawer item, as the navigation view does. */
    private void drawer(int id) {
        NavigationView navigation = activity.findViewById(R.id.navigation);
        // performIdentifierAction runs the item as the navigation view would, and the idle lets
        // its work finish before the caller checks.
        navigation.getMenu().performIdentifierAction(id, 0);
        TestSupport.idle();
    }

    private String snackbarText() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar is in the view tree, which lets tests assert that none was
        // shown.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void imageCacheToggleOffersARestart() {
        openMain();
        drawer(R.id.menu_cache);
        assertEquals(activity.getString(R.string.cache_app_restart), snackbarText());

        // Tapping the snackbar action has to start SignInActivity and finish this activity.
        // getNextStartedActivity returns the intent Robolectric recorded.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestSupport.idle();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), restart.getComponent().getClassName());
        // A bit test: FLAG_ACTIVITY_CLEAR_TOP has to be set, and other flags may be set as well.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpItemsOpenTheirPagesWhenABrowserIsThere() {
        openMain();
        // No browser: the tap does nothing.
        drawer(R.id.menu_help);
        // getNextStartedActivity gives null when nothing was started, so this fails if the tap
        // starts an intent that no activity resolves.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        // Pairs each drawer id with the address its intent has to carry. HashMap order is not
        // fixed, but each page is checked right after its own tap, so the order does not matter.
        Map<Integer, String> pages = new HashMap<>();
        pages.put(R.id.menu_help, "http://127.0.0.1/help");
        pages.put(R.id.menu_public_help, "http://127.0.0.1/help/public");
        pages.put(R.id.menu_eula, "http://127.0.0.1/eula");
        pages.put(R.id.menu_new, "http://127.0.0.1/whats-new/1.0");
        for (Map.Entry<Integer, String> page : pages.entrySet()) {
            drawer(page.getKey());
            // Reads the intent started by this tap; a null here fails with a NullPointerException
            // on getAction.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(page.getValue(), opened.getDataString());
        }
    }

    @Test
    public void subscribingWithoutAPurchaseKeepsTheAds() {
        openMain();
        drawer(R.id.menu_subscribe);
        // The latest dialog is taken to be the purchase offer, and its message has to be
        // R.string.purchase_details_preamble.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.purchase_details_preamble),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming and idling 1000 ms, no purchase has completed.
        idleFor(1000);

        // purchaseState is read with default 0, so -1 must have been written. No subscription node
        // exists, the subscribe item is still offered, the ad view stays visible and no snackbar
        // appears.
        assertEquals(-1, preferences().getInt("purchaseState", 0));
        assertNull(TestSupport.read("notifications/subscribed/" + uid).getValue());
        NavigationView navigation = activity.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(R.id.menu_subscribe).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
        assertNull(snackbarText());
    }

    @Test
    public void morePublicCollectionsAreAnnouncedAfterTheFirstRun() {
        // Stores 1 as the count seen so far. Then it pushes two ACCEPTED listings and one PENDING
        // listing under collections-public.
        preferences().edit().putInt("numPubCollections", 1).commit();
        for (String status : new String[] {"ACCEPTED", "ACCEPTED", "PENDING"}) {
            Map<String, Object> listing = new HashMap<>();
            listing.put("status", status);
            CollectionManager.getDatabaseReference().child("collections-public").push().setValue(listing);
        }
        TestSupport.idle();

        // The first run shows the welcome instead.
        openMain();
        // Dismisses the welcome dialog. On this first run no notice appears and the stored count
        // stays 1.
        ShadowDialog.getLatestDialog().dismiss();
        idleFor(1000);
        assertNull(snackbarText());
        assertEquals(1, preferences().getInt("numPubCollections", 0));

        // Pausing and resuming runs the check again. Two accepted listings against the stored 1
        // bring the notice and store 2, so the PENDING listing is not counted.
        main.pause().resume();
        // The notice is absent after 200 ms but present after another 100 ms, which places its
        // delay between those two points.
        idleFor(200);
        assertNull(snackbarText());
        idleFor(100);
        assertEquals(activity.getString(R.string.new_public_collections), snackbarText());
        assertEquals(2, preferences().getInt("numPubCollections", 0));

        // The snackbar action has to open ViewPublicCollectionsActivity.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestSupport.idle();
        assertEquals(ViewPublicCollectionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
