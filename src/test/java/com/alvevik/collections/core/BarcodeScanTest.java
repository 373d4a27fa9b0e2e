/*
 * The tests use the signed-in main screen provided by SignedInScreen, through its main controller
 * and uid. setUp writes a Pantry collection straight to the database, loads it into the cache and
 * opens the main screen. The helpers reach the add dialog through the pager and the add menu,
 * stand in for the camera by typing into the barcode screen's form and passing its result back,
 * and poll while lookups run off the main thread. LookupServer serves the product answers, and
 * tearDown clears the lookup URL properties and all preferences.
 */
package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvevik.collections.core.adapters.ItemsAdapter;
import com.alvevik.collections.core.lookup.ProductLookup;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.ui.AddItemDialogFragment;
import com.alvevik.collections.core.ui.SearchFragment;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.stubs.LookupServer;
import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.google.firebase.database.DatabaseReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Supplier;

/** Barcode jobs: scanning in the add-item dialog with the product lookup, and into the search box. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest extends TestSupport.SignedInScreen {

    /**
     * The one barcode scanned in every test.
     */
    private static final String CODE = "4006381333931";

    private LookupServer server;
    private String cuid;

    @Before
    public void setUp() {
        DatabaseReference collections = CollectionManager.getDatabaseReference().child("collections");
        // A push key becomes the collection's uid; the collection is owned by the signed-in uid.
        cuid = collections.push().getKey();
        collections.child(cuid).setValue(new Collection(cuid, "Pantry", "", uid, true, false, 1L).toMap());
        // Loads the collection into the cache with no callback; the idle call after it lets that
        // finish before the main screen opens.
        CollectionManager.preloadCollection(cuid, null);
        TestSupport.idle();
        openMain();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Clearing these properties keeps a test's lookup endpoints from reaching the next test.
        System.clearProperty(ProductLookup.OPEN_FOOD_FACTS_URL);
        System.clearProperty(ProductLookup.UPC_ITEM_DB_URL);
        System.clearProperty(ProductLookup.AMAZON_URL);
        // Also removes the barcode lookup setting that one test turns on.
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().clear().commit();
    }

    @Test
    public void scanFillsNameAndNotesFromTheNextSourceThatKnowsTheBarcode() throws Exception {
        // Only the UPC_ITEM_DB source knows the code, so the name and notes have to come from that
        // source.
        serve(Collections.singletonMap(CODE,
                new LookupServer.Product("Oat drink", "Barista edition", null, LookupServer.UPC_ITEM_DB)));
        AddItemDialogFragment dialog = openAddItemDialog();

        scan(dialog.getView().findViewById(R.id.fab_barcode), CODE);
        TextView name = dialog.getView().findViewById(R.id.input_item_name);
        // The lookup answers from another thread, so the test polls until the name field is
        // filled.
        waitFor(() -> name.getText().length() > 0);

        assertEquals("Oat drink", name.getText().toString());
        assertEquals("Barista edition",
                ((TextView) dialog.getView().findViewById(R.id.input_item_notes)).getText().toString());
    }

    @Test
    public void scanOfABarcodeNoSourceKnowsSaysNotFound() throws Exception {
        // No source knows any code.
        serve(Collections.emptyMap());
        AddItemDialogFragment dialog = openAddItemDialog();

        scan(dialog.getView().findViewById(R.id.fab_barcode), CODE);
        // The snackbar is shown in the dialog's own window, so that window's decor view is
        // searched.
        View window = dialog.getDialog().getWindow().getDecorView();
        waitFor(() -> snackbarText(window) != null);

        assertEquals(main.get().getString(R.string.barcode_lookup_not_found), snackbarText(window));
        // A failed lookup leaves the name field empty.
        assertEquals(0, ((TextView) dialog.getView().findViewById(R.id.input_item_name)).length());
    }

    @Test
    public void scanOfABarcodeAlreadyInTheCollectionOffersTheExistingItem() {
        // An item whose notes carry the barcode already exists before the scan.
        saveItem("Oat drink", "barcode " + CODE);
        // the online lookup is skipped, so only the duplicate check answers
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit()
                .putBoolean(main.get().getString(R.string.menu_barcode_lookup), true).commit();
        AddItemDialogFragment dialog = openAddItemDialog();

        scan(dialog.getView().findViewById(R.id.fab_barcode), CODE);

        View window = dialog.getDialog().getWindow().getDecorView();
        // No polling is needed here: the snackbar is already shown when scan returns.
        assertEquals(main.get().getString(R.string.message_barcode_exists), snackbarText(window));
        // Taking the offer fills the dialog with the existing item's name.
        window.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestSupport.idle();
        assertEquals("Oat drink",
                ((TextView) dialog.getView().findViewById(R.id.input_item_name)).getText().toString());
    }

    @Test
    public void scanIntoTheSearchBoxFindsTheItemWithThatBarcode() {
        saveItem("Oat drink", "barcode " + CODE);
        saveItem("Rice", "barcode 5000000000000");
        // Opens the collection page and a search page after it, which becomes current.
        main.get().onCollectionOpened(CollectionManager.getCachedCollection(cuid));
        // Lets a second of looper time pass so delayed posts run before the list is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The search page is a child of the collection fragment, not of the activity.
        SearchFragment search = (SearchFragment) find(collectionFragment().getChildFragmentManager(), SearchFragment.class);
        RecyclerView list = search.getView().findViewById(R.id.items_list);
        // Both items are listed before any filter is applied.
        assertEquals(2, list.getAdapter().getItemCount());

        scan(search.getView().findViewById(R.id.button_scan), CODE);

        // The scanned code is put into the filter box, and the list narrows to the one matching
        // item.
        assertEquals(CODE, ((EditText) search.getView().findViewById(R.id.input_search_filter)).getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Oat drink", ((ItemsAdapter) list.getAdapter()).getItemAt(0).getName());
    }

    private void serve(Map<String, LookupServer.Product> products) throws Exception {
        server = new LookupServer(products);
        server.pointLookupsHere();
    }

    /** Saves an item in the collection, as the add dialog's save does. */
    private void saveItem(String name, String notes) {
        // A push key under items/<collection uid> serves as the item uid.
        String itemUid = CollectionManager.getDatabaseReference().child("items").child(cuid).push().getKey();
        CollectionManager.saveItem(new Item(itemUid, cuid, uid, cuid, uid, name, 0, notes, 1, 1L, false, true),
                new HashSet<>());
        TestSupport.idle();
    }

    private Fragment collectionFragment() {
        // The collection screen is found by the tag it was added with.
        return main.get().getSupportFragmentManager().findFragmentByTag("Main Fragment");
    }

    /**
     * Returns the first fragment of the given type, or null when there is none.
     */
    private static Fragment find(FragmentManager manager, Class<?> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    /** Opens the collection page and its add button's "add item", as the user does. */
    private AddItemDialogFragment openAddItemDialog() {
        // This adds the collection page at 1 and a search page at 2, and shows the search page.
        main.get().onCollectionOpened(CollectionManager.getCachedCollection(cuid));
        TestSupport.idle();
        View page = collectionFragment().getView();
        ((ViewPager) page.findViewById(R.id.view_pager)).setCurrentItem(1);
        TestSupport.idle();
        // The first click expands the menu; the second picks "add item".
        page.findViewById(R.id.fab_add).performClick();
        page.findViewById(R.id.fab_add_item).performClick();
        TestSupport.idle();
        // The dialog is shown with the collection fragment's parent manager, which is the
        // activity's.
        AddItemDialogFragment dialog = (AddItemDialogFragment) find(main.get().getSupportFragmentManager(),
                AddItemDialogFragment.class);
        assertNotNull(dialog);
        return dialog;
    }

    /** Taps the scan button and types the barcode into the barcode screen it starts. */
    private void scan(View button, String code) {
        // The click starts the barcode screen for a result from the main activity, which the
        // shadow then reports.
        button.performClick();
        TestSupport.idle();
        ShadowActivity host = shadowOf(main.get());
        ShadowActivity.IntentForResult request = host.getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<BarcodeCaptureActivity> camera =
                Robolectric.buildActivity(BarcodeCaptureActivity.class, request.intent).setup();
        // Relies on the barcode screen's form under Robolectric: its first child is the code field
        // and its second the confirm button.
        ViewGroup form = (ViewGroup) ((ViewGroup) camera.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(code);
        ((Button) form.getChildAt(1)).performClick();
        Activity finished = camera.get();
        // The finished screen's result code and intent are delivered to the main activity, which
        // passes them on to whoever started the scan.
        host.receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        camera.pause().stop().destroy();
        TestSupport.idle();
    }

    /** Runs the main looper until the lookup thread has posted back (at most 10 s). */
    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        // At most 500 rounds of 20 ms; if the condition still fails after that, the assertion
        // below fails the test.
        for (int i = 0; i < 500 && !done.get(); i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        assertTrue(done.get());
    }

    private static String snackbarText(View root) {
        TextView text = root.findViewById(com.google.android.material.R.id.snackbar_text);
        // null when no snackbar has been shown in that view tree.
        return text == null ? null : text.getText().toString();
    }
}
