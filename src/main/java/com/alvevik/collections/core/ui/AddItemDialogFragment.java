/*
 * A full-screen dialog for creating, editing or copying an item or container in a collection,
 * driven by the bundle arguments read in onCreateView. Scanning a barcode starts a chain of
 * product lookups on a background thread, and the results are posted back to fill the name, notes,
 * images and any barcode custom fields. Custom fields are built from the collection's definitions
 * into views kept in customFieldViews, then validated and read back into a string map by id.
 * Saving runs saveItem, then validateInputs, then either saveEditedItem or saveNewItem, then
 * uploadImages from the base class, which ends in persistItem. onCreate must run before
 * onCreateView because it creates the lookup objects and the customFieldViews map that the view
 * setup fills.
 */
package com.alvevik.collections.core.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.pchmn.materialchips.ChipView;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.lookup.AmazonProductLookup;
import com.alvevik.collections.core.lookup.OpenFoodFactsLookup;
import com.alvevik.collections.core.lookup.ProductLookup;
import com.alvevik.collections.core.lookup.UpcItemDbLookup;
import com.alvevik.collections.core.maintenance.SearchIndexer;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.FieldType;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.DateUtils;
import com.alvevik.collections.core.utils.LoggingUtils;
import com.alvevik.collections.core.utils.NotificationUtils;
import com.alvevik.collections.core.utils.UserUtils;
import com.alvevik.collections.core.viewholders.CollectionTagsViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("ClickableViewAccessibility")
public class AddItemDialogFragment extends BaseAddDialogFragment {

    private static final String TAG = "AddItemDialogFragment!";

    private View fabBarcode;
    private View contentView;

    /**
     * Shared with the hosting activity; onCreateView reads the collection's tags from it to build
     * the tag chips.
     */
    private CollectionTagsViewModel viewModel;
    private ProductLookup amazonLookup;
    private ProductLookup amazonUsLookup;
    private ProductLookup upcItemDbLookup;
    private ProductLookup openFoodFactsLookup;
    /**
     * Set from the "dbObject" argument. A null uid on it means copy mode rather than edit mode,
     * and saveEditedItem changes this object in place.
     */
    private Item existingItem;
    /**
     * Looked up from the cache in onCreateView. When it is null the dialog shows an error and
     * closes itself, and the methods that need it either return early or return false.
     */
    private Collection collection;
    private TextInputLayout nameLayout;

    private TextInputEditText nameInput;
    private TextInputEditText notesInput;
    private TextInputEditText quantityInput;
    private TextInputEditText expiresInput;

    private Switch hasQuantitySwitch;
    private Switch hasExpirySwitch;
    private FlexboxLayout chipsLayout;

    /**
     * Uids of the tags chosen for the item. It is filled from the existing item, then replaced by
     * any saved instance state, and toggled by the chips.
     */
    private HashSet<String> selectedTags;
    private boolean isCopy; // set when copying, in which case we want to save as a new item, re-using images
    private boolean isEditing;
    /**
     * Comes from the arguments, but populateFromItem overwrites it from the item. It hides
     * quantity, expiry, tags and scanning, and it turns off mandatory checks on custom fields.
     */
    private boolean isContainer;
    private String collectionUid; // where to save the item
    private String collectionOwnerUid;
    private String parentUid;

    /** A map of custom field ids to their field views */
    private Map<String, View> customFieldViews;

    /**
     * Runs when a scanned barcode comes back from the capture activity. It first checks for an
     * existing item with this barcode and copies the raw value into barcode custom fields. The
     * network lookup chain only runs when the "menu_barcode_lookup" preference is false, which is
     * also its default.
     */
    private void lookupBarcode(Barcode barcode) {
        Log.d(TAG, "Barcode read: " + barcode.rawValue);
        checkBarcodeExists(barcode);
        fillBarcodeFields(barcode);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean automaticLookup = sharedPrefs.getBoolean(getString(R.string.menu_barcode_lookup), false);

        if (!automaticLookup) {
            showBarcodeLookupDialog();
            // The lookups run on a plain thread so they don't block the UI thread. Each step runs
            // only if the steps before it found no title, and each one replaces both result and
            // foundBy. For example, if the first lookup finds nothing and amazonUsLookup finds a
            // title, foundBy ends as "Amazon US" and the final lookup is skipped.
            Thread t = new Thread() {
                @Override
                public void run() {
                    Map<String, String> result = openFoodFactsLookup.lookup(barcode.rawValue);
                    boolean hasItem = openFoodFactsLookup.hasTitle();

                    String foundBy = hasItem ? "OpenFoodFacts" : "";

                    // The locale-specific lookup is tried only outside the US locale, because
                    // inside it amazonUsLookup, the next step, covers the same store.
                    if (!hasItem && amazonLookup.isAvailable() && !UserUtils.isUsLocale()) {
                        // try the local amazon first if it's available
                        result = amazonLookup.lookup(barcode.rawValue);
                        hasItem = amazonLookup.hasTitle();
                        foundBy = hasItem ?  "Amazon" : "";
                    }

                    if (!hasItem && amazonUsLookup.isAvailable()) { // if available, try US amazon
                        result = amazonUsLookup.lookup(barcode.rawValue);
                        hasItem = amazonUsLookup.hasTitle();
                        foundBy = hasItem ? "Amazon US" : "";
                    }

                    if (!hasItem) { // try UPCItemDB after amazon has failed
                        result = upcItemDbLookup.lookup(barcode.rawValue);
                        hasItem = upcItemDbLookup.hasTitle();
                        foundBy = hasItem ? "UPCItemDB" : "";
                    }

                    // Copied into final locals so the lambda posted below can capture them.
                    final boolean foundItem = hasItem;
                    final Map<String, String> lookupResult = result;
                    final String foundItemBy = foundBy;

                    // have to post so we can access the UI from the thread
                    nameInput.post(() -> {
                        LoggingUtils.logAnalyticsEventWithParam(getContext(), "barcode_scan", "found", foundItemBy);
                        if (foundItem) { // only replace the item name if the lookup was successful
                            // Image URLs are read from the keys "imageUrl0", "imageUrl1" and so
                            // on, up to the count that remainingSlots(10) allows. Missing keys are
                            // simply skipped.
                            final int n = remainingSlots(10);
                            for(int i = 0 ; i < n ; i ++) {
                                String imageUrl = lookupResult.get("imageUrl" + i);
                                if (imageUrl != null) {
                                    loadImage(imageUrl);
                                    LoggingUtils.logAnalyticsEventWithParam(getContext(), "image", "type", "scan");
                                }
                            }
                            applyLookupResult(lookupResult);

                        } else { // notify the user of the not-found item
                            CollectionUiHelper.showSnackbarRes(getView(), R.string.barcode_lookup_not_found, Snackbar.LENGTH_LONG);
                        }

                        // Runs on both branches, so the progress dialog opened by
                        // showBarcodeLookupDialog closes whether or not the lookup found anything.
                        dismissDialog();
                    });
                }
            };
            t.start();
        }
    }

    /**
     * Turns the quantity text into an int and falls back to zero. Null, "" and "abc" all give 0. "
     * 5 " also gives 0: it passes the blank check after trimming, but parseInt gets the untrimmed
     * text and throws.
     */
    private int parseQuantity(String quantity) {
        int integerQuantity = 0;
        if (quantity != null && quantity.trim().length() > 0) {
            try {
                integerQuantity = Integer.parseInt(quantity);
            } catch(NumberFormatException e) {
                // default to zero
            }
        }
        return integerQuantity;
    }

    /**
     * Fills the form from an item, both when opening an existing item and when copying one found
     * by its barcode. It needs collection to be non-null because it reads getShowExpiry. It
     * replaces selectedTags with a new set, so it must run before the tag chips read that set.
     */
    private void populateFromItem(Item item) {
        collectionUid = item.getCollectionUid();
        isContainer = item.isContainer();
        notesInput.setText(item.getNotes());
        nameInput.setText(item.getName());
        int quantity = item.getQuantity();
        // The quantity is formatted through a string resource instead of being set raw.
        // saveEditedItem later parses this text back with Integer.valueOf.
        quantityInput.setText(String.format(getString(R.string.item_quantity), quantity));
        quantityInput.setEnabled(item.getHasQuantity());
        hasQuantitySwitch.setChecked(item.getHasQuantity());

        long expires = item.getExpires();
        // The expiry is shown only when the collection shows expiry and the stored value is
        // positive. Zero is what a save writes when the expiry switch is off.
        if (collection.getShowExpiry() && expires > 0) {
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(expires);
            hasExpirySwitch.setChecked(true);
            expiresInput.setEnabled(true);
            expiresInput.setText(DateUtils.formatDateTime(getContext(), c, false));
        } else {
            hasExpirySwitch.setChecked(false);
            expiresInput.setEnabled(false);
        }

        loadItem(item);

        selectedTags = new HashSet<>(item.getTags());
    }

    /**
     * Writes a lookup result into the form. The notes are built as HTML: the description, then a
     * "<br/>" only if text already exists, then a link to the product website when there is one.
     */
    private void applyLookupResult(Map<String, String> lookupResult) {
        nameInput.setText(lookupResult.get("title"));
        StringBuilder notes = new StringBuilder();
        notes.append(lookupResult.get("description"));
        String productWebsite = lookupResult.get("productWebsite");
        if (productWebsite != null) {
            if (notes.length() > 0) notes.append("<br/>");
            notes.append("<a href=\"").append(productWebsite).append("\">").append(getString(R.string.item_product_website)).append("</a>");
        }
        notesInput.setText(notes);
    }

    /**
     * Entry point for the save button. Validation and the save itself are posted 250 ms later so
     * the save dialog can draw first. A validation failure only closes that dialog and leaves the
     * form open with its errors shown.
     */
    private void saveItem() {
        hideKeyboardInternal();
        showSaveDialog();

        // post it back onto the handler after a short delay to allow the dialog to render
        getView().postDelayed(() -> {
            if (!validateInputs()) {
                dismissDialog();
                return;
            }

            if (isEditing) {
                saveEditedItem();
            } else {
                saveNewItem();
            }
        }, 250);
    }

    /**
     * Copies the scanned raw value into every custom field flagged as a barcode field. Selection
     * fields have no input_custom_item view, so the null check skips them.
     */
    private void fillBarcodeFields(Barcode barcode) {
        if (collection == null) return; // have to have a collection object to do this
        final Map<String, CustomField> customFields = collection.getCustomFields();
        if (customFieldViews != null && customFieldViews.size() > 0) {
            for (String fieldId : customFieldViews.keySet()) {
                if (customFields.get(fieldId).isBarcode()) {
                    TextView customTextField = customFieldViews.get(fieldId).findViewById(R.id.input_custom_item);
                    if (customTextField != null) {
                        customTextField.setText(barcode.rawValue);
                    }
                }
            }
        }
    }

    /**
     * Applies the form to existingItem in place and hands it to uploadImages. With no existing
     * item it cancels the dialog and shows a save error instead.
     */
    private void saveEditedItem() {
        LoggingUtils.logAnalyticsEventWithParam(getContext(), "item", "action", "save-edit");

        final DatabaseReference rootReference = CollectionManager.getFirebase().getReference();

        if (existingItem == null) {
            if (dialog != null) {
                dialog.cancel(); // if there is a dialog, just close it
            }
            CollectionUiHelper.showSnackbarRes(getView(), R.string.error_item_save, Snackbar.LENGTH_LONG);
            return;
        }

        // The search terms are captured before any field is overwritten, so uploadImages and
        // persistItem receive the item's old terms together with its edited values.
        final Set<String> indexTerms = new HashSet<>(SearchIndexer.getIndexTerms(existingItem)); // index terms of the item before it is edited
        final Item item = existingItem;

        // for containers, don't set the quantity or expiry
        if (!isContainer) {
            try {
                // An empty or non-numeric quantity stops the save here with a message, and the
                // dialog is closed. Nothing is changed before, so a retry starts from the stored item.
                item.setQuantity(Integer.valueOf(quantityInput.getText().toString()));
            } catch(NumberFormatException nfe) {
                CollectionUiHelper.showSnackbarRes(nameInput, R.string.quantity_not_valid, Snackbar.LENGTH_LONG);
                dismissDialog();
                return;
            }
        }

        // Fills in the owner uid from the cached collection only when the stored item lacks one. A
        // uid that is already set is kept.
        if (item.getCollectionOwnerUid() == null && collection != null) {
            item.setCollectionOwnerUid(collection.getCollectionOwnerUid());
        }
        final String name = nameInput.getText().toString();
        item.setName(name);

        final String notes = notesInput.getText().toString();
        item.setNotes(notes);

        item.setTimestamp(System.currentTimeMillis());

        // The tag list is cleared and refilled so tags deselected in the dialog are removed from
        // the item.
        item.getTags().clear();
        item.getTags().addAll(selectedTags);

        item.setCustomValues(collectCustomValues());

        if (!isContainer) {
            final boolean hasQuantity = hasQuantitySwitch.isChecked();
            item.setHasQuantity(hasQuantity);

            // With the switch on, the expiry is parsed from the field's date text without a time
            // part. With the switch off it is stored as 0, which populateFromItem treats as having
            // no expiry.
            final long expireTime = hasExpirySwitch.isChecked() ? DateUtils.parseDateTime(getContext(), expiresInput.getText().toString(), false) : 0L;
            item.setExpires(expireTime);
        } else {
            // Only hasQuantity is reset for containers. Their quantity and expiry keep whatever
            // values the item already had.
            item.setHasQuantity(false); // force quantity off for containers
        }

        uploadImages(rootReference, item, indexTerms);
    }

    /**
     * Builds a new Item from the form, using a fresh key generated under "items/<collectionUid>",
     * and hands it to uploadImages.
     */
    private void saveNewItem() {
        LoggingUtils.logAnalyticsEventWithParam(getContext(), "item", "action", "save-new");

        final DatabaseReference rootReference = CollectionManager.getFirebase().getReference();

        String collectionNodeId = "items/" + this.collectionUid;

        // push() only generates a unique child key on the client; nothing is written to the
        // database at this point.
        String itemUid = rootReference.child(collectionNodeId).push().getKey();

        final String userKey = UserUtils.getCurrentUid();
        final String name = nameInput.getText().toString();
        final String notes = notesInput.getText().toString();
        final boolean containsQuantity = hasQuantitySwitch.isChecked();

        // Uses the lenient parseQuantity, so an unreadable quantity saves as 0 here rather than
        // stopping the save as it does when editing.
        final int quantity = parseQuantity(quantityInput.getText().toString());
        final long timestamp = System.currentTimeMillis();
        final long expireTime = hasExpirySwitch.isChecked() ? DateUtils.parseDateTime(getContext(), expiresInput.getText().toString(), false) : 0L;
        Item item = new Item(itemUid, collectionUid, collectionOwnerUid, parentUid, userKey, name, expireTime, notes, quantity, timestamp, isContainer, containsQuantity);

        item.getTags().addAll(selectedTags);
        item.setCustomValues(collectCustomValues());

        // if copying - i.e. adding an item with an existing image - set the image on the new item
        if (isCopy) {
            item.setImageUrl(existingItem.getImageUrl());
            item.setThumbImageUrl(existingItem.getThumbImageUrl());
        }

        // A new item had no earlier search terms, so the empty set is passed as the previous index
        // terms.
        uploadImages(rootReference, item, SearchIndexer.emptySet);
    }

    /**
     * Moves the barcode button up by the keyboard's height when the soft keyboard opens and back
     * down when it closes. It measures against the visible window frame taken when the view is
     * created.
     */
    private void setupKeyboardListener() {
        // move the fab out of the way of the soft keyboard when it is shown
        final View root = contentView;

        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // This snapshot of the frame before any keyboard appears is the baseline for the height
        // offset computed in the listener below.
        final Rect initialRect = rect;

        // Move the fab when the keyboard is shown.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Remembers the last keyboard state so repeated layout passes in the same state don't
            // restart the animation.
            private boolean wasOpened;

            // These are slightly arbitrary, but should work for most applications.
            private final int MARGIN_DP_PRE_LOLLIPOP = 100;
            private final int MARGIN_DP_POST_LOLLIPOP = 48 + 100; // Toolbar height + margin
            // On Lollipop and later the threshold also covers the toolbar height. For example, at
            // density 2.0 it is (48 + 100) × 2 = 296 px.
            private final int VISIBLE_THRESHOLD_DP = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? MARGIN_DP_POST_LOLLIPOP : MARGIN_DP_PRE_LOLLIPOP;

            private final Rect rect = new Rect();

            @Override public void onGlobalLayout() {
                float density = root.getResources().getDisplayMetrics().density;
                int visibleThreshold = (int) (VISIBLE_THRESHOLD_DP * density);

                root.getWindowVisibleDisplayFrame(rect);

                // The keyboard counts as open when the visible frame is shorter than the root view
                // by at least the threshold. For example, a root 1920 px tall with a visible frame
                // 1200 px tall gives 720 ≥ 296, which means open.
                int heightDiffTop = root.getRootView().getHeight() - (rect.bottom - rect.top);
                boolean isOpen = heightDiffTop >= visibleThreshold;
                if (isOpen == wasOpened) {
                    Log.d("Keyboard state", "Ignoring global layout change...");
                    return;
                }

                wasOpened = isOpen;
                if (isOpen) {
                    // The value is negative when the visible frame has shrunk. For example, a
                    // bottom of 1200 against a baseline of 1920 gives −720, which lifts the button
                    // by 720 px.
                    int keyboardHeight = rect.bottom - initialRect.bottom;
                    fabBarcode.animate().translationY(keyboardHeight);
                } else {
                    fabBarcode.animate().translationY(0);
                }
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void showDatePicker(final EditText dateInput, long currentDateTime, final boolean includeTime) {
        final Calendar date = new GregorianCalendar();
        if (currentDateTime != -1) {
            date.setTimeInMillis(currentDateTime);
        }
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setDate(date);
        newFragment.show(getFragmentManager(), "datePicker");

        newFragment.setDateListener((datePicker, year, month, day) -> {
            // The new date keeps the hour and minute of the seed, so picking only a date doesn't
            // reset any existing time of day.
            GregorianCalendar newDate = new GregorianCalendar(year, month, day, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));

            dateInput.setText(DateUtils.formatDateTime(getContext(), newDate, includeTime));
            if (includeTime) {
                showTimePicker(newDate, dateInput);
            }
        });
    }

    /**
     * Second step of the date and time flow. It keeps the year, month and day already picked,
     * replaces the hour and minute, and always formats the result with time.
     */
    private void showTimePicker(final Calendar date, final EditText dateInput) {
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setCalendar(date);
        newFragment.show(getFragmentManager(), "timePicker");
        newFragment.setListener((timePicker, hour, minute) -> {
            GregorianCalendar newDate = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), hour, minute);
            dateInput.setText(DateUtils.formatDateTime(getContext(), newDate, true));
        });
    }

    /**
     * Flips a tag in or out of selectedTags using the uid stored as the chip's view tag. The
     * chip's deletable flag is how the selection shows: the delete icon is the check mark set in
     * addTagChip, so it appears when the tag becomes selected.
     */
    private void toggleTag(ChipView chip) {
        String tagUid = chip.getTag().toString();
        boolean isSelected = selectedTags.contains(tagUid);

        chip.setDeletable(!isSelected);

        if (isSelected) {
            selectedTags.remove(chip.getTag().toString());
        } else {
            selectedTags.add(chip.getTag().toString());
        }
    }

    /**
     * Clears any old name error, then checks the name and the custom fields. Because of the &&
     * short-circuit, custom fields are not checked, and their error messages are not shown, while
     * the name is blank.
     */
    private boolean validateInputs() {
        boolean isValid = true;
        nameLayout.setError(null);
        if (CollectionUiHelper.isTextBlank(nameInput)) {
            nameLayout.setError(getString(R.string.item_name_error));
            isValid = false;
        }

        isValid = isValid && validateCustomFields();

        return isValid;
    }

    /**
     * Sets an error on each failing custom field and returns false if any field fails. It returns
     * false with no collection. Selection fields are skipped because they are spinners with no
     * text input or error layout.
     */
    private boolean validateCustomFields() {
        if (collection == null) return false;
        final Map<String, CustomField> customFields = collection.getCustomFields();
        boolean isValid = true;

        if (customFieldViews != null && customFieldViews.size() > 0) {
            for (String fieldId : customFieldViews.keySet()) {
                CustomField field = customFields.get(fieldId);
                if (field.getType() == FieldType.SELECTION) {
                    continue;
                }
                TextInputLayout rootTextField = customFieldViews.get(fieldId).findViewById(R.id.field_custom_item);
                rootTextField.setError(null);

                TextView textField = rootTextField.findViewById(R.id.input_custom_item);
                String customText = textField.getText().toString();

                // Mandatory fields are enforced only for items. Containers can be saved with
                // mandatory fields left blank.
                if (!isContainer && field.isMandatory() && CollectionUiHelper.isTextBlank(textField)) {
                    rootTextField.setError(getString(R.string.error_custom_mandatory));
                    isValid = false;
                }

                // Number fields are checked only when not blank. The max check comes first, so a
                // value can get at most one of the max and min errors.
                if (field.getType().isNumberType() && !CollectionUiHelper.isTextBlank(textField)) {
                    if (CollectionUiHelper.isNumeric(customText)) {
                        if (CollectionUiHelper.isGreaterThan(customText, field.getMax())) {
                            rootTextField.setError(String.format(getString(R.string.error_custom_max), field.getMax()));
                            isValid = false;
                        } else if (CollectionUiHelper.isLessThan(customText, field.getMin())) {
                            rootTextField.setError(String.format(getString(R.string.error_custom_min), field.getMin()));
                            isValid = false;
                        }
                    } else {
                        rootTextField.setError(getString(R.string.error_custom_number));
                        isValid = false;
                    }
                }

                // A date that cannot be parsed shows an error containing today's date in the
                // device's date format as an example of the expected format.
                if (field.getType() == FieldType.DATE && !CollectionUiHelper.isTextBlank(textField) && !CollectionUiHelper.isValidDate(getContext(), customText)) {
                    rootTextField.setError(String.format(getString(R.string.error_custom_date), DateFormat.getDateFormat(getContext()).format(new Date())));
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Adds one chip per collection tag. The chip's view tag holds the label uid, and its initial
     * selected look comes from selectedTags, so selectedTags must already be set. Tapping either
     * the chip or its check icon toggles the tag.
     */
    private void addTagChip(Label tag) {
        ChipView.Builder builder = new ChipView.Builder(getContext());
        builder.backgroundColor(ColorStateList.valueOf(tag.getBackgroundColour()));
        builder.labelColor(ColorStateList.valueOf(tag.getForegroundColour()));
        builder.deleteIconColor(ColorStateList.valueOf(tag.getForegroundColour()));
        builder.label(tag.getName());
        builder.deletable(false);
        builder.deleteIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_check_white_24));
        final ChipView chipView = builder.build();
        chipView.setTag(tag.getUid());
        chipView.setDeletable(selectedTags.contains(tag.getUid()));
        chipView.setOnChipClicked(v -> toggleTag(chipView));
        chipView.setOnDeleteClicked(v -> toggleTag(chipView));

        int dp4 = com.pchmn.materialchips.util.ViewUtil.dpToPx(4);
        chipView.setPadding(dp4, dp4, dp4, dp4);

        chipsLayout.addView(chipView);
    }

    /**
     * Inflates a text-based custom field with a hint, a clear button and an input type that
     * depends on the field type, and fills it with the value from findCustomValue. For DATE fields
     * the stored value is epoch milliseconds as text, and it is formatted here for display.
     */
    private View createCustomFieldView(final CustomField field, LinearLayout rootView, Map<String, String> initialCustomValues, Map<String, String> savedCustomValues) {
        int inputType = InputType.TYPE_NULL;
        View fieldRootView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.custom_field, rootView, false);

        final TextInputLayout rootLayout = fieldRootView.findViewById(R.id.field_custom_item);
        rootLayout.setHintEnabled(true);
        rootLayout.setHint(field.getName());

        final TextInputEditText valueInput = fieldRootView.findViewById(R.id.input_custom_item);
        final View clearButton = fieldRootView.findViewById(R.id.button_clear);

        // Clearing also removes any validation error left on the field.
        clearButton.setOnClickListener(view -> {
            valueInput.setText("");
            rootLayout.setError(null);
        });

        String customValue = findCustomValue(field.getId(), initialCustomValues, savedCustomValues);

        switch (field.getType()) {
            case CURRENCY:
                // currency input has the classical virtual digits keyboard but with a decimal point and a sign
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case DECIMAL:
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case DATE:
                long initialDateTime = -1L;
                if (customValue != null) {
                    try {
                        initialDateTime = Long.valueOf(customValue);
                    } catch (NumberFormatException nfe) {
                        Log.w(TAG, "Exception converting date to long. " + customValue);
                    }
                }
                // Copied into a final local so the touch listener below can seed the date picker
                // with the stored time, or −1 when there is none.
                final long dateTime = initialDateTime;
                if (customValue != null) {
                    Calendar cal = new GregorianCalendar();
                    try {
                        cal.setTimeInMillis(dateTime);
                        customValue = DateUtils.formatDateTime(getContext(), cal, field.isShowTime());
                    } catch (Exception e) {
                        // do nothing; passing the existing value
                    }
                }

                // Fields that are updated on save get the current time in collectCustomValues, so
                // the input is disabled and the clear button hidden.
                if (field.isUpdateWhenSaved()) {
                    valueInput.setEnabled(false); // auto-set to current time, so we can't let the user change it
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    valueInput.setEnabled(true);
                    // Consuming ACTION_UP opens the picker instead of the keyboard.
                    valueInput.setOnTouchListener((dateView, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            hideKeyboardInternal();
                            showDatePicker(valueInput, dateTime, field.isShowTime());
                            return true;
                        }
                        return false;
                    });
                }

                inputType = InputType.TYPE_DATETIME_VARIATION_NORMAL | InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
                break;
            case STRING:
                // string input has the full keyboard, multi-line with sentence capitalisation
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case INTEGER:
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            default:
                break;
        }
        valueInput.setInputType(inputType);

        if (customValue != null) {
            valueInput.setText(customValue);
        }

        return fieldRootView;
    }

    /**
     * Builds a spinner for a SELECTION field from its comma-separated options, each trimmed. A
     * field that is not mandatory gets an extra blank option at the top, so it can be left unset.
     */
    private View createSelectionFieldView(final CustomField field, LinearLayout root, Map<String, String> initialCustomValues, Map<String, String> savedCustomValues) {
        View fieldRootView = LayoutInflater.from(root.getContext()).inflate(R.layout.custom_field_spinner, root, false);

        Spinner spinner = fieldRootView.findViewById(R.id.field_custom_spinner);

        String[] items = field.getSelections() == null ? new String[0] : field.getSelections().split(",");
        int selectedIndex = -1;
        String selectedValue = findCustomValue(field.getId(), initialCustomValues, savedCustomValues);
        // Finds the index of the stored value among the trimmed options. For example, the options
        // "Red, Green,Blue" with "Green" stored give index 1.
        for (int i = 0 ; i < items.length ; i ++) {
            items[i] = items[i].trim();
            if (items[i].equals(selectedValue)) {
                selectedIndex = i;
            }
        }

        List<String> options = new ArrayList<>(Arrays.asList(items)); // make a copy so we can add the empty item for non-mandatory fields

        if (!field.isMandatory()) {
            options.add(0, "");
            // Continuing the example, the blank option moves "Green" to index 2. With no match, −1
            // becomes 0, which selects the blank option.
            selectedIndex ++; // bump by one because of the empty option at the start
        }

        spinner.setAdapter(new ArrayAdapter<>(contentView.getContext(), android.R.layout.simple_spinner_dropdown_item, options));

        spinner.setSelection(selectedIndex);

        TextView heading = fieldRootView.findViewById(R.id.heading_custom_type);
        heading.setText(field.getName());
        heading.invalidate();
        heading.requestLayout();

        return fieldRootView;
    }

    /**
     * Rebuilds every custom field view in the collection's order and records each one in
     * customFieldViews by field id. Values come from the saved state first and the item second.
     * With no custom fields, the section and its heading are hidden.
     */
    private void populateCustomFields(Item item, Map<String, String> savedCustomValues) {
        final View rootView = contentView;
        final Map<String, CustomField> customFields = collection.getCustomFields();
        final List<CustomField> customFieldList = new ArrayList<>(customFields.values());

        // Sorted by subtracting getOrder values, so smaller order numbers come first.
        Collections.sort(customFieldList, (f1, f2) -> f1.getOrder() - f2.getOrder()); // order them so they display in the right order
        final LinearLayout root = rootView.findViewById(R.id.layout_custom);
        // Clearing first lets this method be called again, as copyExistingItem does, without
        // duplicate views. The put below replaces the map entry for each id.
        root.removeAllViews(); // remove any existing views
        final Map<String, String> currentCustomValues = item != null ? item.getCustomValues() : new HashMap<>();

        if (customFields.size() > 0) {
            for (CustomField field : customFieldList) {
                View fieldView;
                if (field.getType() != FieldType.SELECTION) {
                    fieldView = createCustomFieldView(field, root, currentCustomValues, savedCustomValues);
                } else {
                    fieldView = createSelectionFieldView(field, root, currentCustomValues, savedCustomValues);
                }
                root.addView(fieldView);
                customFieldViews.put(field.getId(), fieldView);
            }
        } else {
            root.setVisibility(View.GONE);
            rootView.findViewById(R.id.heading_custom_fields).setVisibility(View.GONE);
        }
    }

    /**
     * Does a one-time query under "items-search/<collectionUid>" for a key equal to the raw
     * barcode. If one exists, it shows a snackbar that stays until dismissed, with an action to
     * copy the matching item.
     */
    private void checkBarcodeExists(Barcode barcode) {
        CollectionManager.getFirebase().getReference().child("items-search").child(this.collectionUid).orderByKey()
                .equalTo(barcode.rawValue).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null && snapshot.getChildrenCount() > 0) {
                    Snackbar snackbar = Snackbar.make(nameInput, R.string.message_barcode_exists, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.menu_copy_item, view -> {
                        // Each child here is the barcode node, and the keys of its children are
                        // item uids. Only the first uid under each node is copied.
                        for (DataSnapshot child: snapshot.getChildren()) {
                            Iterator<DataSnapshot> children = child.getChildren().iterator();
                            if (children.hasNext()) {
                                final String itemUid = children.next().getKey(); // item UID is the key
                                copyExistingItem(itemUid); // only the first one of each child
                            }
                        }
                    });
                    snackbar.show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads "items-list/<collectionUid>/<itemUid>" once and fills the form and custom fields from
     * it. An empty saved-values map is passed so the copied item's own custom values are used.
     */
    private void copyExistingItem(String itemUid) {
        CollectionManager.getFirebase().getReference().child("items-list").child(collectionUid).child(itemUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null && snapshot.hasChildren()) {
                    Item item = snapshot.getValue(Item.class);
                    if (item != null) {
                        populateFromItem(item); // fill the fields from the existing item
                        populateCustomFields(item, new HashMap<>()); // fill out custom fields
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the current custom field views back into a map from field id to text. Blank fields are
     * left out, selection values are stored as the option text, and dates are stored as epoch
     * milliseconds. It returns an empty map when there is no collection.
     */
    private Map<String, String> collectCustomValues() {
        final Map<String, String> customValues = new HashMap<>();
        if (collection == null) return customValues;

        final Map<String, CustomField> customFields = collection.getCustomFields();

        if (customFieldViews != null && customFieldViews.size() > 0) {
            for (String fieldId : customFieldViews.keySet()) {
                View fieldView = customFieldViews.get(fieldId);
                CustomField customField = customFields.get(fieldId);
                String customText = "";
                if (customField.getType() == FieldType.SELECTION) {
                    Spinner spinner = fieldView.findViewById(R.id.field_custom_spinner);
                    Object selectedItem = spinner.getSelectedItem();
                    customText = selectedItem != null ? selectedItem.toString() : "";
                    if (!CollectionUiHelper.isBlank(customText)) {
                        customValues.put(fieldId, customText);
                    }
                } else {
                    boolean dateAuto = customField.getType() == FieldType.DATE && customField.isUpdateWhenSaved();
                    TextView customTextView = fieldView.findViewById(R.id.input_custom_item);
                    // A date field that is updated on save is stored even when blank, and it gets
                    // the current time, not the field's text.
                    if (dateAuto || !CollectionUiHelper.isTextBlank(customTextView)) {
                        customText = customTextView.getText().toString();
                        if (customField.getType() == FieldType.DATE) {
                            customText = "" + (customField.isUpdateWhenSaved() ? System.currentTimeMillis() : DateUtils.parseDateTime(getContext(), customText, customField.isShowTime()));
                        }
                        customValues.put(fieldId, customText);
                    }
                }
            }
        }
        return customValues;
    }

    /**
     * Returns the value for a field id. Saved instance values come first, then the item's values,
     * and the result is null when neither map has the id or the id is null.
     */
    private String findCustomValue(String id, Map<String, String> initialCustomValues, Map<String, String> savedCustomValues) {
        String customValue = null;
        if (id != null) {
            if (savedCustomValues != null) { // saved custom values from a re-orientation have preference over other values
                customValue = savedCustomValues.get(id);
            }
            if (customValue == null && initialCustomValues != null) { // use existing custom values if needed
                customValue = initialCustomValues.get(id);
            }
        }
        return customValue;
    }

    /**
     * Turns date text into milliseconds without a time part. Empty or null text gives −1, which
     * showDatePicker treats as "now".
     */
    private long parseDateMillis(String theDate, boolean includeTime) {
        return theDate != null && theDate.length() > 0 ? DateUtils.parseDateTime(getContext(), theDate, includeTime) : -1L;
    }

    @Override
    protected void persistItem(DatabaseReference rootRef, Node item, Set<String> indexTerms) {
        CollectionManager.saveItem(item, indexTerms);
        NotificationUtils.notifyCollectionChanged(item, item.getTimestamp());
        finishAllInstances();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The options menu flag is set before the superclass call.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9001 is the request code used for the barcode capture activity started from the scan
        // button.
        if (requestCode == 9001) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The capture activity returns the barcode as a parcelable extra under
                    // "Barcode".
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    lookupBarcode(barcode);
                } else {
                    CollectionUiHelper.showSnackbarRes(getView(), R.string.barcode_not_found, Snackbar.LENGTH_LONG);
                    Log.d(TAG, "No barcode captured, intent data is null");
                }
            } else {
                CollectionUiHelper.showSnackbarRes(getView(), R.string.barcode_error, Snackbar.LENGTH_LONG);
            }
        } else if (requestCode == 9002 && resultCode == 1) { // edit html result
            String notes = data.getStringExtra("notes");
            notesInput.setText(notes);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_FRAME with the app theme draws the dialog with no standard frame.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);

        // The lookups are created once per fragment instance and reused for every scan, in the
        // order lookupBarcode tries them.
        amazonLookup = new AmazonProductLookup(true); // local lookup
        amazonUsLookup = new AmazonProductLookup(); // default to US
        upcItemDbLookup = new UpcItemDbLookup();
        openFoodFactsLookup = new OpenFoodFactsLookup();

        // Created here, before onCreateView, so populateCustomFields and the other readers of the
        // map always find it.
        customFieldViews = new HashMap<>();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses are ignored, so the close button and the save flow are the only ways this
        // dialog is dismissed.
        return new AppCompatDialog(getActivity(), getTheme()) {
            // stop the back button from cancelling the dialog
            @Override
            public void onBackPressed() {}
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(getActivity()).get(CollectionTagsViewModel.class);

        final Bundle arguments = getArguments();
        parentUid = arguments.getString("parentUid");
        collectionUid = arguments.getString("collectionUid");
        collectionOwnerUid = arguments.getString("collectionOwnerUid");
        isContainer = arguments.getBoolean("isContainer");
        if (arguments.containsKey("dbObject")) {
            existingItem = (Item) arguments.getSerializable("dbObject");
        }

        // An item being edited or copied takes its collection id from the item, falling back to
        // the "collectionUid" argument.
        String colId = existingItem != null && existingItem.getCollectionUid() != null ? existingItem.getCollectionUid() : this.collectionUid;
        collection = CollectionManager.getCachedCollection(colId); // if there is an existing item, get the collection id from there

        // The layout is attached straight to the container (attachToRoot is true), and the same
        // view is returned.
        contentView = inflater.inflate(R.layout.fragment_add_item, container, true);

        imageContainer = contentView.findViewById(R.id.item_images_input);

        setupKeyboardListener(); // move the fab up so it doesn't overlap the keyboard

        View closeButton = contentView.findViewById(R.id.button_close);
        closeButton.setOnClickListener(view -> dismiss());

        final View saveButton = contentView.findViewById(R.id.button_save);
        saveButton.setOnClickListener(view -> saveItem());

        nameLayout = contentView.findViewById(R.id.field_item_name);
        nameInput = contentView.findViewById(R.id.input_item_name);
        notesInput = contentView.findViewById(R.id.input_item_notes);
        quantityInput = contentView.findViewById(R.id.input_item_quantity);
        expiresInput = contentView.findViewById(R.id.input_item_expires);
        hasQuantitySwitch = contentView.findViewById(R.id.switch_has_quantity);
        hasExpirySwitch = contentView.findViewById(R.id.switch_has_expiry);
        fabBarcode = contentView.findViewById(R.id.fab_barcode);

        if (collection == null) {
            Log.e(TAG, "The collection is null for some reason, so bail out of add item");
            CollectionUiHelper.showSnackbarRes(contentView, R.string.error_open_dialog, Snackbar.LENGTH_LONG);
            // The error snackbar shows for 4 seconds before the dialog closes. The rest of the
            // setup is skipped.
            contentView.postDelayed(() -> {
                Dialog d = getDialog();
                if (d != null) {
                    d.dismiss();
                }
            }, 4000);
            return contentView;
        }

        if (collection.getShowQuantity()) {
            hasQuantitySwitch.setOnCheckedChangeListener((compoundButton, selected) -> {
                quantityInput.setEnabled(selected);
                if (selected) {
                    hideKeyboard();
                }
            });

            // Setting the switch after its listener is attached also enables the quantity input.
            // New items start with a quantity of 1.
            hasQuantitySwitch.setChecked(true);
            quantityInput.setText("1"); // default quantity
        } else {
            hasQuantitySwitch.setVisibility(View.GONE);
            quantityInput.setVisibility(View.GONE);
        }

        if (collection.getShowExpiry()) {
            // Turning the switch on opens the date picker right away, seeded from the current text
            // or the current date.
            hasExpirySwitch.setOnClickListener(v -> {
                if (hasExpirySwitch.isChecked()) {
                    hideKeyboardInternal();
                    showDatePicker(expiresInput, parseDateMillis(expiresInput.getText().toString(), false), false);
                }
            });
            hasExpirySwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
                expiresInput.setEnabled(checked);
                if (!checked) {
                    expiresInput.setText(""); // when unchecked, always clear the text
                }
            });
            // Touches on the expiry field never reach the text input. On ACTION_UP the field opens
            // the picker and turns the switch on, which in turn enables the field.
            expiresInput.setOnTouchListener((dateView, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideKeyboardInternal();
                    showDatePicker(expiresInput, parseDateMillis(expiresInput.getText().toString(), false), false); // no time for general items
                    hasExpirySwitch.setChecked(true);
                }
                return true; // do not pass on the touch event
            });
            expiresInput.setEnabled(false);
        } else {
            expiresInput.setVisibility(View.GONE);
            hasExpirySwitch.setVisibility(View.GONE);
        }

        if (arguments.containsKey("title")) {
            Toolbar toolbar = contentView.findViewById(R.id.toolbar_add_item);
            toolbar.setTitle(arguments.getString("title"));
        }

        if (existingItem != null) { // if we have an existing object
            populateFromItem(existingItem);
            // Edit mode is set after populateFromItem and depends only on whether the passed item
            // has a uid.
            isEditing = existingItem.getUid() != null; // the UID will be empty if we are in copy mode
            isCopy = !isEditing; // if we have an existing item but is not editing then we must be in copy mode
        } else { // new item, not editing or copying
            selectedTags = new HashSet<>();
        }

        chipsLayout = contentView.findViewById(R.id.item_chips_input);

        if (this.isContainer) {
            // containers can't be scanned
            this.fabBarcode.setVisibility(View.GONE);
            // containers don't have quantities, expiry or tags
            contentView.findViewById(R.id.field_item_quantity).setVisibility(View.GONE);
            contentView.findViewById(R.id.switch_has_quantity).setVisibility(View.GONE);
            contentView.findViewById(R.id.field_item_expires).setVisibility(View.GONE);
            contentView.findViewById(R.id.switch_has_expiry).setVisibility(View.GONE);
            contentView.findViewById(R.id.heading_tags).setVisibility(View.GONE);
        } else {
            this.fabBarcode.setOnClickListener(view -> {
                Intent barcodeCaptureIntent = new Intent(getContext(), BarcodeCaptureActivity.class);
                barcodeCaptureIntent.putExtra("AutoFocus", true);
                barcodeCaptureIntent.putExtra("UseFlash", false);
                startActivityForResult(barcodeCaptureIntent, 9001);
            });
        }

        // Tags saved before a rotation replace those taken from the item. selectedTags is already
        // non-null here on both branches above.
        if (savedInstanceState != null && savedInstanceState.containsKey("selectedTags")) {
            List<String> selectedTags = Arrays.asList(savedInstanceState.getStringArray("selectedTags"));
            this.selectedTags.clear();
            this.selectedTags.addAll(selectedTags);
        }

        // Tags come from the shared view model for the collection id. When there are none, the
        // tags heading is hidden.
        Map<String, Label> customTags = viewModel.getTagsForCollection(collectionUid);
        if (customTags != null && customTags.size() > 0) {
            for (Label tag : customTags.values()) {
                addTagChip(tag);
            }
        } else {
            contentView.findViewById(R.id.heading_tags).setVisibility(View.GONE);
        }

        Map<String, String> savedCustomValues = new HashMap<>();
        // The saved keys and values are parallel arrays written by onSaveInstanceState and paired
        // again here by index.
        if (savedInstanceState != null && savedInstanceState.containsKey("customKeys")) {
            String[] keys = savedInstanceState.getStringArray("customKeys");
            String[] values = savedInstanceState.getStringArray("customValues");
            for(int i = 0 ; i < keys.length ; i ++) {
                savedCustomValues.put(keys[i], values[i]);
            }
        }
        populateCustomFields(existingItem, savedCustomValues);

        bindRootView(contentView);

        // html edit button
        final View editHtmlButton = contentView.findViewById(R.id.button_edit_html);
        // Opens the HTML editor with the current notes, making this fragment its target under
        // request code 9002 so that onActivityResult receives the edited text.
        editHtmlButton.setOnClickListener(v -> {
            FragmentManager fm = getFragmentManager();
            HtmlEditorFragment editHtmlFragment = new HtmlEditorFragment();
            Bundle args = new Bundle();
            args.putString("notes", notesInput.getText().toString());
            editHtmlFragment.setArguments(args);
            editHtmlFragment.setTargetFragment(this, 9002);
            editHtmlFragment.show(fm, getString(R.string.heading_edit_html));
        });

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears focus from the name field each time the dialog resumes.
        nameInput.clearFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        String[] emptyArray = new String[0];
        outState.putStringArray("customKeys", collectCustomValues().keySet().toArray(emptyArray));
        outState.putStringArray("customValues", collectCustomValues().values().toArray(emptyArray));
        outState.putStringArray("selectedTags", selectedTags.toArray(emptyArray));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int maxImageCount() {
        // A container may have 1 image; any other item may have up to 10.
        return this.isContainer ? 1 : 10;
    }
}
