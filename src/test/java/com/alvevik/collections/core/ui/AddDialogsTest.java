/*
 * Drives the add, edit and copy dialogs through their views as the signed-in user, then reads the
 * database to check what a save wrote. It checks collections, user-collections, items, items-list,
 * items-search and notifications. The signed-in activity and uid come from
 * TestSupport.SignedInScreen. givenCollection writes a collection with a mandatory whole-number
 * field, Pages (1..5000), and the tag "sci fi". givenItem saves "Dune" into that collection
 * through CollectionManager.saveItem. Dialogs are opened by tapping the same buttons and rows a
 * user taps, and are found again by their fragment tag, which for most of them is their title
 * string.
 */
package com.alvevik.collections.core.ui;

import static com.alvevik.collections.core.TestSupport.pageView;
import static com.alvevik.collections.core.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvevik.collections.core.R;
import com.alvevik.collections.core.TestSupport;
import com.alvevik.collections.core.maintenance.SearchIndexer;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.FieldType;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.utils.CollectionManager;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The add dialogs: what saving writes, the checks that stop a save, the notes editor. */
@RunWith(RobolectricTestRunner.class)
public class AddDialogsTest extends TestSupport.SignedInScreen {

    /**
     * Idling after the click runs the queued main-looper work (a dialog opening, listeners,
     * database callbacks) before the test looks again.
     */
    private void click(View root, int id) {
        root.findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * Sets the text without idling; the save click that follows does the idling.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The error a TextInputLayout shows, or null when it shows none.
     */
    private static CharSequence error(View root, int layoutId) {
        return ((TextInputLayout) root.findViewById(layoutId)).getError();
    }

    /**
     * Returns null when no fragment has this tag, which the tests use to check that a dialog has
     * closed.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The add, edit and copy dialogs are registered under their title string.
     */
    private DialogFragment dialog(int titleRes) {
        return dialog(activity.getString(titleRes));
    }

    /** Opens the HTML editor from a dialog, checks it starts with the current notes, and saves new ones. */
    private void editNotesAsHtml(View dialogView, String current, String edited) {
        click(dialogView, R.id.button_edit_html);
        DialogFragment editor = dialog(R.string.heading_edit_html);
        assertTrue(editor instanceof HtmlEditorFragment);
        View editorView = editor.getView();
        assertEquals(current, text(editorView, R.id.input_notes));
        type(editorView, R.id.input_notes, edited);
        click(editorView, R.id.button_save);
        // Saving in the editor closes it and hands the new notes back to the dialog it was opened
        // from.
        assertNull(dialog(R.string.heading_edit_html));
    }

    /** A collection the signed-in user owns, with a mandatory whole-number field "Pages" (1..5000) and a tag. */
    private Collection givenCollection() {
        // push().getKey() only makes a new unique key; nothing is written until setValue.
        String cuid = CollectionManager.getDatabaseReference().child("collections").push().getKey();
        Collection collection = new Collection(cuid, "Books", "", uid, true, false, 1L);
        CustomField pages = new CustomField();
        pages.setId("pages");
        pages.setName("Pages");
        pages.setType(FieldType.INTEGER);
        pages.setMin("1");
        pages.setMax("5000");
        pages.setMandatory(true);
        collection.getCustomFields().put(pages.getId(), pages);
        collection.getTags().put("sci fi", new Label(null, "sci fi", 0xffffffff, 0xff78909c));
        // The record goes to collections/<uid>, and the flag in user-collections/<user>/<uid>
        // lists it on My Collections.
        CollectionManager.getDatabaseReference().child("collections/" + cuid).setValue(collection.toMap());
        CollectionManager.getDatabaseReference().child("user-collections/" + uid + "/" + cuid).setValue(true);
        TestSupport.idle();
        return collection;
    }

    /** An item "Dune" (quantity 2, 412 pages, tagged) at the top of the collection, saved as the app saves items. */
    private Item givenItem(Collection collection) {
        String cuid = collection.getUid();
        String itemUid = CollectionManager.getDatabaseReference().child("items/" + cuid).push().getKey();
        // The parent uid is the collection uid, so the item sits at the top level, under
        // items/<c>/<c>/<item>. Its quantity is 2 and its timestamp is 5, which the copy test
        // checks later.
        Item item = new Item(itemUid, cuid, uid, cuid, uid, "Dune", 0L, "classic", 2, 5L, false, true);
        item.getTags().add("sci fi");
        item.getCustomValues().put("pages", "412");
        // An empty old-word set, because the item has never been indexed.
        CollectionManager.saveItem(item, SearchIndexer.emptySet);
        TestSupport.idle();
        return item;
    }

    private CollectionFragment mainFragment() {
        // The collection page's fragment is found by the literal tag "Main Fragment".
        return (CollectionFragment) activity.getSupportFragmentManager().findFragmentByTag("Main Fragment");
    }

    /** Taps the first row of a list, as a user does. */
    private static void tapFirstRow(RecyclerView list) {
        // Measuring and laying the list out at a fixed 1080 by 1920 makes the RecyclerView create
        // and bind its rows, so that getChildAt(0) exists to be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        TestSupport.idle();
    }

    /** Taps the collection's card on My Collections, which opens the collection's page. */
    private void openCollectionPage() {
        tapFirstRow(pageView(activity, MyCollectionsFragment.class).findViewById(R.id.items_list));
    }

    /** Opens the collection's page from its card, then the add-item dialog from the add button. */
    private View openAddItemDialog() {
        openCollectionPage();
        // The first add button opens the menu that shows the add-item button.
        click(activity.getWindow().getDecorView(), R.id.fab_add);
        click(activity.getWindow().getDecorView(), R.id.fab_add_item);
        DialogFragment add = dialog(R.string.heading_new_item);
        assertTrue(add instanceof AddItemDialogFragment);
        return add.getView();
    }

    /**
     * Asserts that the parent has exactly one child and returns that child.
     */
    private DataSnapshot only(DataSnapshot parent) {
        assertEquals(1, parent.getChildrenCount());
        return parent.getChildren().iterator().next();
    }

    private void saveTag(String name) {
        // The tag dialog is registered as "fragment_add_tag", and so is the custom-field dialog
        // below.
        View tagView = dialog("fragment_add_tag").getView();
        type(tagView, R.id.input_tag_name, name);
        click(tagView, R.id.button_save);
    }

    @Test
    public void newCollectionIsSavedWithTagFieldAndNotes() {
        openMain();
        click(activity.getWindow().getDecorView(), R.id.fab_add);
        click(activity.getWindow().getDecorView(), R.id.fab_add_collection);
        DialogFragment add = dialog(R.string.heading_new_collection);
        assertTrue(add instanceof AddCollectionFragment);
        View view = add.getView();

        // No name: an error, nothing saved.
        click(view, R.id.button_save);
        assertEquals(activity.getString(R.string.item_name_error), error(view, R.id.field_collection_name));
        assertNull(TestSupport.read("collections").getValue());

        type(view, R.id.input_collection_name, "Books");
        type(view, R.id.input_collection_notes, "old");
        editNotesAsHtml(view, "old", "<b>shelf</b>");
        assertEquals("<b>shelf</b>", text(view, R.id.input_collection_notes));

        // A repeated name is a tag of its own; a tag renamed before saving is kept once.
        for (String name : new String[] {"Sci Fi", "chamomile", "chamomile", "mint"}) {
            click(view, R.id.button_add_tag);
            saveTag(name);
        }
        ViewGroup chips = view.findViewById(R.id.collection_chips_input);
        ((ViewGroup) chips.getChildAt(chips.getChildCount() - 1)).getChildAt(0).performClick();
        TestSupport.idle();
        saveTag("Peppermint");

        click(view, R.id.button_add_custom);
        DialogFragment fieldDialog = dialog("fragment_add_tag");
        assertTrue(fieldDialog instanceof AddCustomFieldDialog);
        View fieldView = fieldDialog.getView();
        type(fieldView, R.id.input_custom_field_name, "Pages");
        ((Spinner) fieldView.findViewById(R.id.field_spinner_type)).setSelection(FieldType.INTEGER.ordinal());
        TestSupport.idle();
        type(fieldView, R.id.input_custom_field_min, "1");
        type(fieldView, R.id.input_custom_field_max, "5000");
        // The mandatory box starts unchecked, so one click sets it.
        fieldView.findViewById(R.id.field_custom_mandatory).performClick();
        click(fieldView, R.id.button_save);

        click(view, R.id.button_save);

        DataSnapshot index = only(TestSupport.read("user-collections/" + uid));
        String cuid = index.getKey();
        assertEquals(Boolean.TRUE, index.getValue());
        DataSnapshot saved = TestSupport.read("collections/" + cuid);
        assertEquals(cuid, saved.child("uid").getValue());
        assertEquals("Books", saved.child("name").getValue());
        assertEquals("<b>shelf</b>", saved.child("notes").getValue());
        assertEquals(uid, saved.child("owner").getValue());
        // The creator is the one and only role entry, with ADMIN.
        assertEquals("ADMIN", only(saved.child("userRoles")).getValue());
        assertEquals(uid, only(saved.child("userRoles")).getKey());
        List<String> tags = new ArrayList<>();
        for (DataSnapshot tag : saved.child("tags").getChildren()) {
            tags.add((String) tag.child("name").getValue());
        }
        Collections.sort(tags);
        assertEquals(Arrays.asList("chamomile", "chamomile", "peppermint", "sci fi"), tags);
        DataSnapshot field = only(saved.child("customFields"));
        assertEquals("Pages", field.child("name").getValue());
        // The field type is stored under the key "type2".
        assertEquals("INTEGER", field.child("type2").getValue());
        assertEquals("1", field.child("min").getValue());
        assertEquals("5000", field.child("max").getValue());
        assertEquals(Boolean.TRUE, field.child("mandatory").getValue());
        // Printing was left unchecked.
        assertFalse(field.getValue(CustomField.class).isPrintable());
        // Every add dialog has closed.
        assertNull(dialog(R.string.heading_new_collection));
    }

    @Test
    public void newItemIsSavedIndexedAndNotified() {
        Collection collection = givenCollection();
        String cuid = collection.getUid();
        // The owner is subscribed, so a change is flagged for the collection's members.
        CollectionManager.getDatabaseReference().child("notifications/subscribed/" + uid + "/app").setValue("Ann Example");
        openMain();
        View view = openAddItemDialog();

        type(view, R.id.input_item_name, "Dune");
        type(view, R.id.input_item_quantity, "3");
        editNotesAsHtml(view, "", "<i>classic</i>");
        assertEquals("<i>classic</i>", text(view, R.id.input_item_notes));
        // A tap on the collection's tag chip selects the tag.
        ViewGroup chip = (ViewGroup) ((ViewGroup) view.findViewById(R.id.item_chips_input)).getChildAt(0);
        chip.getChildAt(0).performClick();
        // The custom field's input lives inside layout_custom, so it is looked up there.
        type(view.findViewById(R.id.layout_custom), R.id.input_custom_item, "412");
        click(view, R.id.button_save);
        idleFor(300);

        DataSnapshot listed = only(TestSupport.read("items-list/" + cuid));
        String itemUid = listed.getKey();
        DataSnapshot saved = TestSupport.read("items/" + cuid + "/" + cuid + "/" + itemUid);
        assertEquals("Dune", saved.child("name").getValue());
        assertEquals("<i>classic</i>", saved.child("notes").getValue());
        // Firebase returns whole numbers as Long, hence 3L.
        assertEquals(3L, saved.child("quantity").getValue());
        assertEquals(cuid, saved.child("parentUid").getValue());
        assertEquals(uid, saved.child("owner").getValue());
        assertEquals("412", saved.child("customValues/pages").getValue());
        assertEquals("sci fi", saved.child("tags/0").getValue());
        assertEquals("Dune", listed.child("name").getValue());
        // The indexed words come from the name, the notes text without the HTML tags, the two
        // words of the tag, the Pages value and field name, and the quantity.
        for (String term : new String[] {"dune", "classic", "sci", "fi", "412", "pages", "3"}) {
            assertEquals(term, Boolean.TRUE, TestSupport.read("items-search/" + cuid + "/" + term + "/" + itemUid).getValue());
        }
        assertEquals(saved.child("timestamp").getValue(), TestSupport.read("notifications/changed/" + cuid).getValue());
        assertNull(dialog(R.string.heading_new_item));
    }

    @Test
    public void addItemChecksStopTheSave() {
        Collection collection = givenCollection();
        openMain();
        View view = openAddItemDialog();
        View field = view.findViewById(R.id.layout_custom);
        // Each row gives the name, the Pages value and the error expected. Every row sets both
        // inputs again, so no value carries over from the row before. The max and min messages are
        // formatted with the bound.
        String[][] cases = {
                // name, pages, the error shown and where
                {"", "412", activity.getString(R.string.item_name_error)},
                {"Dune", "", activity.getString(R.string.error_custom_mandatory)},
                {"Dune", "many", activity.getString(R.string.error_custom_number)},
                {"Dune", "6000", activity.getString(R.string.error_custom_max, "5000")},
                {"Dune", "0", activity.getString(R.string.error_custom_min, "1")},
        };
        for (String[] c : cases) {
            type(view, R.id.input_item_name, c[0]);
            type(field, R.id.input_custom_item, c[1]);
            click(view, R.id.button_save);
            idleFor(300);
            // An empty name is reported on the name layout; every other case is reported on the
            // custom field's layout.
            CharSequence shown = c[0].isEmpty() ? error(view, R.id.field_item_name) : error(field, R.id.field_custom_item);
            assertEquals(c[2], String.valueOf(shown));
            // No item was written and the dialog is still open after each failing case.
            assertNull(c[2], TestSupport.read("items/" + collection.getUid()).getValue());
            assertNotNull(dialog(R.string.heading_new_item));
        }
    }

    @Test
    public void editedItemNeedsAWholeNumberQuantity() {
        Collection collection = givenCollection();
        Item item = givenItem(collection);
        openMain();
        openCollectionPage();
        // Tapping the item row opens its detail page, and that page's edit button opens the edit
        // dialog.
        tapFirstRow(pageView(activity, ItemListFragment.class).findViewById(R.id.items_list));
        TestSupport.tap(activity, pageView(activity, ItemDetailFragment.class).findViewById(R.id.fab_edit));
        DialogFragment edit = dialog(R.string.heading_edit_item);
        assertTrue(edit instanceof AddItemDialogFragment);
        View view = edit.getView();
        assertEquals("Dune", text(view, R.id.input_item_name));

        type(view, R.id.input_item_name, "Dune Messiah");
        type(view, R.id.input_item_quantity, "lots");
        click(view, R.id.button_save);
        idleFor(300);

        // The quantity error is read from the texts shown in the dialog's window, not from a
        // TextInputLayout error.
        assertTrue(TestSupport.texts(edit.getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.quantity_not_valid)));
        String path = "items/" + item.getCollectionUid() + "/" + item.getParentUid() + "/" + item.getUid();
        assertEquals("Dune", TestSupport.read(path + "/name").getValue());
        // The stored record still holds givenItem's values: name "Dune", quantity 2.
        assertEquals(2L, TestSupport.read(path + "/quantity").getValue());
        assertNotNull(dialog(R.string.heading_edit_item));

        // A whole number saves the edit: the search words and the page's tab follow the new name.
        type(view, R.id.input_item_quantity, "4");
        click(view, R.id.button_save);
        idleFor(300);
        assertEquals("Dune Messiah", TestSupport.read(path + "/name").getValue());
        String words = "items-search/" + item.getCollectionUid() + "/";
        // The new quantity 4 is indexed and the old quantity 2 entry is gone, because the save is
        // given the item's earlier words.
        assertEquals(Boolean.TRUE, TestSupport.read(words + "messiah/" + item.getUid()).getValue());
        assertEquals(Boolean.TRUE, TestSupport.read(words + "4/" + item.getUid()).getValue());
        assertNull(TestSupport.read(words + "2/" + item.getUid()).getValue());
        // Tab 2 is the item page, opened after My Collections and the collection page.
        assertEquals("Dune Messiah", ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).getText().toString());
    }

    @Test
    public void copiedItemIsSavedAsANewItem() {
        Collection collection = givenCollection();
        Item item = givenItem(collection);
        openMain();
        openCollectionPage();
        // What the selection mode's copy action does with the selected items.
        mainFragment().copyItems(Collections.singletonList(item));
        TestSupport.idle();
        View view = dialog(R.string.heading_copy_item).getView();
        assertEquals("Dune", text(view, R.id.input_item_name));
        assertEquals("412", text(view.findViewById(R.id.layout_custom), R.id.input_custom_item));
        click(view, R.id.button_save);
        idleFor(300);

        DataSnapshot listed = TestSupport.read("items-list/" + collection.getUid());
        // Two list entries with the same values: the original and the copy.
        assertEquals(2, listed.getChildrenCount());
        for (DataSnapshot copy : listed.getChildren()) {
            assertEquals("Dune", copy.child("name").getValue());
            assertEquals("412", copy.child("customValues/pages").getValue());
            assertEquals("sci fi", copy.child("tags/0").getValue());
            assertEquals(2L, copy.child("quantity").getValue());
            assertEquals(Boolean.TRUE, TestSupport.read("items/" + collection.getUid() + "/" + collection.getUid() + "/" + copy.getKey() + "/hasQuantity").getValue());
        }
        // The original still has timestamp 5, so the copy was written under a new key and did not
        // overwrite the original.
        assertEquals(5L, TestSupport.read("items/" + collection.getUid() + "/" + collection.getUid() + "/" + item.getUid() + "/timestamp").getValue());
        assertNull(dialog(R.string.heading_copy_item));
    }
}
