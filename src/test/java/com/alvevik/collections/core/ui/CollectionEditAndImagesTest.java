/*
 * Tests editing a collection, adding images picked from the gallery or taken with the camera, and
 * thumbnails made in the background once an image is shown. Gallery picks go through Robolectric
 * shadows: the pick intent is caught, a content Uri is registered with a stream supplier, and the
 * result is delivered back to the activity. Images and thumbnails are checked in Firebase Storage
 * through their download URLs, whose paths name files that are checked to be non-empty, and in the
 * database records. Glide and the thumbnail thread work off the main looper, so waitFor polls
 * while idling the looper.
 */
package com.alvevik.collections.core.ui;

import static com.alvevik.collections.core.TestSupport.pageView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvevik.collections.core.R;
import com.alvevik.collections.core.TestSupport;
import com.alvevik.collections.core.maintenance.SearchIndexer;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.viewholders.CollectionTagsViewModel;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/** Editing a collection, images picked from the library and thumbnails made in the background. */
@RunWith(RobolectricTestRunner.class)
public class CollectionEditAndImagesTest extends TestSupport.SignedInScreen {

    /**
     * The activity's root view, where the add buttons are found.
     */
    private View screen() {
        return activity.getWindow().getDecorView();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        TestSupport.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The view of the dialog fragment registered under the given title.
     */
    private View dialog(int titleRes) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(titleRes))).getView();
    }

    /** Runs the main looper until done holds, while Glide and the thumbnail thread work (at most 10 s). */
    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s. The assert after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.get(); i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        assertTrue(done.get());
    }

    /** A small PNG photo. */
    private static byte[] photo() {
        // A 64 by 48 bitmap filled with red. PNG is lossless, so the quality argument of 100 has
        // no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** An object in the app's Storage bucket. */
    private static StorageReference storage(String path) {
        // Every Storage path is resolved under the same bucket root.
        return FirebaseStorage.getInstance().getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com").child(path);
    }

    private static String downloadUrl(StorageReference object) {
        // The task is read without waiting, so it must already be complete. The assert message
        // carries the task's exception, if any.
        Task<Uri> url = object.getDownloadUrl();
        assertTrue(String.valueOf(url.getException()), url.isSuccessful());
        return url.getResult().toString();
    }

    /** A collection the signed-in user owns, listed on My Collections. */
    private Collection givenCollection(String name) {
        String cuid = CollectionManager.getDatabaseReference().child("collections").push().getKey();
        // The notes "First editions" and the timestamp 7 are set here so the edit test can check
        // that they are kept.
        Collection collection = new Collection(cuid, name, "First editions", uid, true, false, 7L);
        // The tag is keyed "t1"; the edit test reads tags/t1/name after saving.
        collection.getTags().put("t1", new Label("t1", "signed", 0xffffffff, 0xff78909c));
        CollectionManager.getDatabaseReference().child("collections/" + cuid).setValue(collection.toMap());
        CollectionManager.getDatabaseReference().child("user-collections/" + uid + "/" + cuid).setValue(true);
        TestSupport.idle();
        return collection;
    }

    /** Lays a list out, which binds (shows) its rows. */
    private static void layOut(RecyclerView list) {
        // A fixed 1080 by 1920 layout makes the RecyclerView create and bind its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Lays a list out and taps its first row. */
    private static void tapFirstRow(RecyclerView list) {
        layOut(list);
        list.getChildAt(0).performClick();
        TestSupport.idle();
    }

    /** Opens the collection's page from its card, then its edit dialog from the edit button. */
    private View openEditCollectionDialog() {
        tapFirstRow(pageView(activity, MyCollectionsFragment.class).findViewById(R.id.items_list));
        // The collection page's edit button opens the edit dialog, which must be an
        // AddCollectionFragment.
        TestSupport.tap(activity, pageView(activity, ItemListFragment.class).findViewById(R.id.fab_edit));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.heading_edit_collection))
                instanceof AddCollectionFragment);
        return dialog(R.string.heading_edit_collection);
    }

    @Test
    public void editedCollectionNameIsSavedOverTheStoredCollection() {
        Collection collection = givenCollection("Books");
        String cuid = collection.getUid();
        // A copy of the membership index taken before the edit, so the test can check that saving
        // the edit leaves it unchanged.
        Object listed = TestSupport.read("user-collections").getValue();
        openMain();
        View view = openEditCollectionDialog();
        assertEquals("Books", text(view, R.id.input_collection_name));
        assertEquals("First editions", text(view, R.id.input_collection_notes));

        ((EditText) view.findViewById(R.id.input_collection_name)).setText("Rare books");
        click(view, R.id.button_save);

        DataSnapshot saved = TestSupport.read("collections/" + cuid);
        assertEquals("Rare books", saved.child("name").getValue());
        assertEquals("First editions", saved.child("notes").getValue());
        assertEquals("signed", saved.child("tags/t1/name").getValue());
        assertEquals(uid, saved.child("owner").getValue());
        assertEquals("ADMIN", saved.child("userRoles/" + uid).getValue());
        // The timestamp is still 7: the save keeps the stored fields it does not edit.
        assertEquals(7L, saved.child("timestamp").getValue());
        assertEquals(listed, TestSupport.read("user-collections").getValue());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.heading_edit_collection)));

        // The page's tab, and an invitation sent from the page, take the new name.
        assertEquals("Rare books", ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).getText().toString());
        // The share action opens the share dialog, which receives the collection name as an
        // argument.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        TestSupport.idle();
        assertEquals("Rare books", activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.heading_share_collection)).getArguments().getString("collectionName"));
    }

    /** Add Photo → Choose from Library → the gallery hands back a content Uri that opens as image. */
    private void chooseFromLibrary(View view, int index, Supplier<InputStream> image) {
        // The photo menu lists Take Photo at position 0 and Choose from Library at position 1.
        click(view, R.id.add_image_item);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        TestSupport.idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://org.example.gallery/photos/" + index);
        // The supplier is registered before the result is delivered, so the dialog can open the
        // Uri once it has it.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, image);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Picks a photo from the library, shown at index. */
    private void pickImage(View view, int index) throws Exception {
        byte[] photo = photo();
        // Each call of the supplier makes a new stream over the same bytes, because a stream can
        // be read only once.
        chooseFromLibrary(view, index, () -> new ByteArrayInputStream(photo));
        ViewGroup images = view.findViewById(R.id.item_images_input);
        // The thumbnail gets its delete badge (id 1) once the image is decoded.
        waitFor(() -> images.getChildAt(index) != null && images.getChildAt(index).findViewById(1) != null);
    }

    @Test
    public void imagePickedFromTheLibraryIsUploadedWithTheCollectionAndCanBeRemoved() throws Exception {
        openMain();
        click(screen(), R.id.fab_add);
        click(screen(), R.id.fab_add_collection);
        View view = dialog(R.string.heading_new_collection);
        ((EditText) view.findViewById(R.id.input_collection_name)).setText("Stamps");

        // The first pick succeeds and appears at position 0.
        pickImage(view, 0);
        // A second pick that fails to load is left out of the save. Its Uri is one no other test
        // loads, so no image cache can hand back a picture for it.
        chooseFromLibrary(view, 2, () -> {
            throw new IllegalStateException("unreadable");
        });
        click(view, R.id.button_save);

        // The new collection is the user's only collection, so the first key is its uid.
        String cuid = TestSupport.read("user-collections/" + uid).getChildren().iterator().next().getKey();
        // A collection's image is named after the collection.
        StorageReference object = storage("images/" + cuid + "/" + cuid + "/" + cuid);
        String url = downloadUrl(object);
        assertTrue(Files.size(new File(Uri.parse(url).getPath()).toPath()) > 0);
        DataSnapshot saved = TestSupport.read("collections/" + cuid);
        assertEquals(url, saved.child("imageUrl").getValue());
        assertEquals(url, saved.child("images/0").getValue());
        // Exactly one image was stored, so the failed pick at position 2 was not saved.
        assertEquals(1, saved.child("images").getChildrenCount());

        // The edit dialog shows the stored image; its delete badge removes it, and the thumbnail
        // that showing the card made goes with it.
        View edit = openEditCollectionDialog();
        // Waits for the thumbnail to be written, so that removing the image has a thumbnail to
        // remove as well.
        waitFor(() -> TestSupport.read("collections/" + cuid + "/thumbImageUrl").getValue() != null);
        ViewGroup shown = edit.findViewById(R.id.item_images_input);
        // Each thumbnail view is tagged with its image URL.
        assertEquals(url, shown.getChildAt(0).getTag());
        // Id 1 is the delete badge inside the thumbnail.
        click(shown.getChildAt(0), 1);
        click(edit, R.id.button_save);
        saved = TestSupport.read("collections/" + cuid);
        assertNull(saved.child("imageUrl").getValue());
        assertNull(saved.child("images").getValue());
        assertNull(saved.child("thumbImageUrl").getValue());
        // The thumbnail object is gone from Storage, so its download URL no longer resolves.
        assertFalse(storage("thumbs/" + cuid + "/" + cuid).getDownloadUrl().isSuccessful());
        assertEquals("Stamps", saved.child("name").getValue());
    }

    @Test
    public void takePhotoOpensTheCameraOnceItIsAllowed() {
        openMain();
        click(screen(), R.id.fab_add);
        click(screen(), R.id.fab_add_collection);
        click(dialog(R.string.heading_new_collection), R.id.add_image_item);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        TestSupport.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Choosing Take Photo first asks for the camera permission. Clearing the started
        // activities makes sure the intent read next was started after the grant.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertNotNull(camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    }

    @Test
    public void ownItemWithAnImageGetsAThumbnailWhenShown() throws Exception {
        Collection collection = givenCollection("Stamps");
        String cuid = collection.getUid();
        String itemUid = CollectionManager.getDatabaseReference().child("items/" + cuid).push().getKey();
        Item item = new Item(itemUid, cuid, uid, cuid, uid, "Penny Black", 0L, "", 1, 5L, false, false);
        // The item's image is stored at images/<collection>/<item>/1. The upload is not awaited
        // here, but downloadUrl asserts that its task succeeded.
        StorageReference image = storage("images/" + cuid + "/" + itemUid + "/1");
        image.putBytes(photo(), new StorageMetadata.Builder().setContentType("image/png").build());
        item.setImageUrl(downloadUrl(image));
        CollectionManager.saveItem(item, SearchIndexer.emptySet);
        TestSupport.idle();

        openMain();
        tapFirstRow(pageView(activity, MyCollectionsFragment.class).findViewById(R.id.items_list));
        // Laying out the item list binds the item's row, which is what starts the thumbnail work.
        layOut(pageView(activity, ItemListFragment.class).findViewById(R.id.items_list));

        String path = "items/" + cuid + "/" + cuid + "/" + itemUid;
        waitFor(() -> TestSupport.read(path + "/thumbImageUrl").getValue() != null);
        // Thumbnails are stored at thumbs/<collection>/<item>.
        String thumb = downloadUrl(storage("thumbs/" + cuid + "/" + itemUid));
        assertEquals(thumb, TestSupport.read(path + "/thumbImageUrl").getValue());
        assertTrue(Files.size(new File(Uri.parse(thumb).getPath()).toPath()) > 0);
        // Making the thumbnail leaves the full imageUrl and the name untouched.
        assertEquals(item.getImageUrl(), TestSupport.read(path + "/imageUrl").getValue());
        assertEquals("Penny Black", TestSupport.read(path + "/name").getValue());

        // Renamed while a second image is added: the search words follow the new name.
        tapFirstRow(pageView(activity, ItemListFragment.class).findViewById(R.id.items_list));
        TestSupport.tap(activity, pageView(activity, ItemDetailFragment.class).findViewById(R.id.fab_edit));
        View edit = dialog(R.string.heading_edit_item);
        ((EditText) edit.findViewById(R.id.input_item_name)).setText("Inverted Jenny");
        // The stored image already takes position 0, so the new pick shows at position 1.
        pickImage(edit, 1);
        click(edit, R.id.button_save);
        TestSupport.idleFor(300);
        // The save finishes asynchronously, so the test waits until the new name is stored.
        waitFor(() -> "Inverted Jenny".equals(TestSupport.read(path + "/name").getValue()));
        assertEquals(Boolean.TRUE, TestSupport.read("items-search/" + cuid + "/jenny/" + itemUid).getValue());
        // The old word "black" is removed from the index along with the old name.
        assertNull(TestSupport.read("items-search/" + cuid + "/black/" + itemUid).getValue());
    }

    @Test
    public void anItemPagePagedAwayAndBackShowsItsBannerAgainAndDrawsItsTagsOnce() throws Exception {
        Collection collection = givenCollection("Stamps");
        String cuid = collection.getUid();
        Item item = new Item("penny", cuid, uid, cuid, uid, "Penny Black", 0L, "", 1, 5L, false, false);
        item.getTags().add("t1");
        StorageReference image = storage("images/" + cuid + "/penny/1");
        image.putBytes(photo(), new StorageMetadata.Builder().setContentType("image/png").build());
        item.setImageUrl(downloadUrl(image));
        CollectionManager.saveItem(item, SearchIndexer.emptySet);
        openMain();
        tapFirstRow(pageView(activity, MyCollectionsFragment.class).findViewById(R.id.items_list));
        tapFirstRow(pageView(activity, ItemListFragment.class).findViewById(R.id.items_list));
        View first = pageView(activity, ItemDetailFragment.class);
        // The banner is loaded asynchronously, so the test waits for its drawable.
        waitFor(() -> ((ImageView) first.findViewById(R.id.image_banner)).getDrawable() != null);

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Paging to the first page and back to page 2 without animation makes the item page build
        // a new view, as the assert below checks.
        pager.setCurrentItem(0, false);
        TestSupport.idle();
        pager.setCurrentItem(2, false);
        TestSupport.idle();
        View again = pageView(activity, ItemDetailFragment.class);
        assertTrue(again != first);
        waitFor(() -> ((ImageView) again.findViewById(R.id.image_banner)).getDrawable() != null);

        // A renamed tag (as My Collections hands it on) is drawn once, on the shown view.
        List<View> drawn = new ArrayList<>();
        ((ViewGroup) again.findViewById(R.id.item_tags)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                drawn.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // A renamed label for the same key "t1", pushed through the shared view model as My
        // Collections hands it on.
        ViewModelProviders.of(activity).get(CollectionTagsViewModel.class)
                .setTagsForCollection(cuid, Collections.singletonMap("t1", new Label("t1", "mint", 0xffffffff, 0xff78909c)));
        TestSupport.idle();
        // Exactly one chip was added, reading "mint".
        assertEquals(1, drawn.size());
        assertEquals(Arrays.asList("mint"), TestSupport.texts(again.findViewById(R.id.item_tags)));
    }
}
