/*
 * Opens the restock screen for the freezer demo collection and checks which items it lists and
 * what it prints. RecordingPrintManager stands in for the system print manager and keeps the name
 * of each job it is given; setUp clears that list and the database, so each test starts empty. The
 * test must assign screen, because tearDown destroys it and signs the user out.
 */
package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.alvevik.collections.core.model.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The restock list and its print. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingPrintManager.class)
public class LowStockTest {

    private ActivityController<ViewLowStockActivity> screen;

    @Before
    public void setUp() {
        TestSupport.RecordingPrintManager.jobs.clear();
        TestSupport.clearDatabase();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void listsItemsAtOrBelowRestockAndPrintsThem() throws Exception {
        TestSupport.signIn("ann@example.com", "Ann Example");
        String cuid = TestSupport.importFreezerDemo();
        // The collection is read back from the database and handed to the activity whole, under
        // the "collection" extra.
        Collection collection = TestSupport.read("collections/" + cuid).getValue(Collection.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewLowStockActivity.class)
                .putExtra("collection", collection);
        screen = Robolectric.buildActivity(ViewLowStockActivity.class, intent).setup();
        TestSupport.idle();

        // Peas (2, restock 2) and mince (0, restock 1) are low; chicken (4, restock 2) is not.
        RecyclerView list = screen.get().findViewById(R.id.low_stock_list);
        // Two rows: peas and mince.
        assertEquals(2, list.getAdapter().getItemCount());
        // Printing first builds the HTML page; no job is made until the page has finished loading.
        screen.get().findViewById(R.id.fab_print).performClick();
        TestSupport.idle();

        // The page the print is made from. Robolectric's WebView loads nothing, so the app's client
        // is told the page finished, as a WebView does; then the page goes to the print manager.
        WebView page = ReflectionHelpers.getField(screen.get(), "printView");
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The printed figures equal the restock level minus the quantity: mince 1 - 0 = 1, peas 2
        // - 2 = 0.
        assertTrue(html.contains("Beef mince: 1") && html.contains("Frozen peas: 0"));
        assertFalse(html.contains("Chicken"));
        assertTrue(TestSupport.RecordingPrintManager.jobs.isEmpty());
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        // One job, named after the app's name followed by " Document".
        assertEquals(Collections.singletonList(screen.get().getString(R.string.app_name) + " Document"),
                TestSupport.RecordingPrintManager.jobs);
    }
}
