/*
 * Full-screen dialog fragment that creates a new collection or edits an existing one: a name,
 * notes, tags shown as chips, custom fields in a swipe/drag list, expiry and quantity flags, and
 * one image. onCreateView wires every view and, when the arguments carry a "dbObject" Collection,
 * fills the form from it and sets isEditing. The tags and customFields maps are the working state;
 * the chip layout and the adapter mirror them and must be kept in step by every add, edit and
 * delete. Saving validates the name, shows the save dialog, stamps each field's order from its
 * list position, then either builds a fresh Collection or re-reads the stored one. Both paths end
 * in the base class's uploadImages; this class's persistItem override writes the collection node
 * and, for new ones, the owner's index entry.
 */
package com.alvevik.collections.core.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.pchmn.materialchips.ChipView;
import com.alvevik.collections.core.PermissionListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.SwipeDragCallback;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.LoggingUtils;
import com.alvevik.collections.core.utils.UserUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AddCollectionFragment extends BaseAddDialogFragment {


    private TextInputEditText nameInput;
    private TextInputEditText notesInput;
    private FlexboxLayout tagsLayout;
    private TextInputLayout nameLayout;
    /**
     * Working set of tags keyed by Label uid; the key decides whether a saved tag replaces an
     * existing chip or adds a new one.
     */
    private Map<String, Label> tags;
    private CheckBox expiryCheckBox;
    private CheckBox quantityCheckBox;
    private CollectionItemAdapter customFieldAdapter;
    private View contentView;
    /**
     * Working set of custom fields keyed by field id, so saving an edited field with the same id
     * replaces the old entry instead of duplicating it.
     */
    private Map<String, CustomField> customFields;
    private RecyclerView customFieldsRecycler;
    private View placeholderView;
    /**
     * Set only in edit mode; updateCollection reads its uid to find the stored record to
     * overwrite.
     */
    private Collection collection;

    /**
     * Chooses updateCollection over saveNewCollection, and stops persistItem from writing the
     * owner index entry a second time.
     */
    private boolean isEditing;

    @Override
    protected int maxImageCount() {
        // Limits the base dialog's image picker to one image per collection.
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No frame combined with the app theme makes the dialog fill the screen like a normal
        // page.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses are swallowed, so the form closes only through the close button or the save
        // flow.
        Dialog dialog = new AppCompatDialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
            }
        };

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_collection, container, true);
        contentView = rootView;

        rootView.findViewById(R.id.button_close).setOnClickListener(v -> dismiss());

        rootView.findViewById(R.id.button_save).setOnClickListener(v -> saveCollection());

        tagsLayout = rootView.findViewById(R.id.collection_chips_input);
        imageContainer = rootView.findViewById(R.id.item_images_input);
        expiryCheckBox = rootView.findViewById(R.id.checkBox_expiry);
        quantityCheckBox = rootView.findViewById(R.id.checkBox_quantity);

        rootView.findViewById(R.id.button_add_tag).setOnClickListener(v -> showAddTagDialog(null, null));
        rootView.findViewById(R.id.button_add_custom).setOnClickListener(v -> showAddCustomFieldDialog(null));

        nameLayout = rootView.findViewById(R.id.field_collection_name);
        nameInput = rootView.findViewById(R.id.input_collection_name);
        notesInput = rootView.findViewById(R.id.input_collection_notes);

        customFieldsRecycler = rootView.findViewById(R.id.field_custom_fields);
        placeholderView = rootView.findViewById(R.id.placeholder_custom);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        customFieldsRecycler.setLayoutManager(layoutManager);
        bindRootView(rootView);

        // The touch helper lets rows be dragged and swiped; saveCollection later turns each
        // field's position in the adapter into its stored order.
        customFieldAdapter = new CollectionItemAdapter();
        SwipeDragCallback callback = new SwipeDragCallback(customFieldAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(customFieldsRecycler);

        // The adapter reports an edit request through onPermissionGranted and a delete request
        // through onPermissionRevoked.
        customFieldAdapter.setActionListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(CustomField field) {
                showAddCustomFieldDialog(field);
                updateCustomFieldsVisibility();
            }

            @Override
            public void onPermissionRevoked(CustomField item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(R.string.button_delete, (dialog, which) -> {
                    LoggingUtils.logAnalyticsEventWithParam(getContext(), "customField", "delete", "");
                    // Removes the field from both the map and the adapter; visibility is computed
                    // from the map, so leaving either behind would desync the list and its
                    // placeholder.
                    customFields.remove(item.getId());
                    customFieldAdapter.removeItem(item);

                    updateCustomFieldsVisibility();
                });
                builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                    //ignore
                });
                builder.setTitle(R.string.field_delete_title);
                builder.setMessage(getString(R.string.field_delete_message, item.getName()));

                builder.show();
            }
        });
        customFieldsRecycler.setAdapter(customFieldAdapter);

        Bundle args = getArguments();
        if (args != null && args.containsKey("title")) {
            Toolbar toolbar = rootView.findViewById(R.id.toolbar2);
            toolbar.setTitle(args.getString("title"));
        }

        if (args != null && args.containsKey("dbObject")) {
            // Copies tags and custom fields into new maps so adding or deleting entries does not
            // change the passed Collection's maps before saving; the CustomField objects
            // themselves are shared, not copied.
            collection = (Collection) args.getSerializable("dbObject");
            tags = new HashMap<>();
            tags.putAll(collection.getTags());

            customFields = new HashMap<>(collection.getCustomFields());
            customFieldAdapter.replaceItems(customFields.values());


            notesInput.setText(collection.getNotes());
            nameInput.setText(collection.getName());
            expiryCheckBox.setChecked(collection.getShowExpiry());
            quantityCheckBox.setChecked(collection.getShowQuantity());

            loadItem(collection);

            // Each existing tag gets a chip; addTagChip hides the tag placeholder because the map
            // is already filled at this point.
            for (Label tag : tags.values()) {
                addTagChip(tag);
            }

            isEditing = true;
        } else {
            customFields = new HashMap<>();
            tags = new HashMap<>();
        }

        // Runs in both branches so a new or field-less collection shows the placeholder instead of
        // an empty list.
        updateCustomFieldsVisibility();

        View htmlEditorLink = rootView.findViewById(R.id.button_edit_html);
        htmlEditorLink.setOnClickListener(v -> {
            FragmentManager fm = getFragmentManager();
            HtmlEditorFragment textEditor = new HtmlEditorFragment();
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putString("notes", notesInput.getText().toString());
            textEditor.setArguments(fragmentArgs);

            // 9002 is the request code of the HTML notes editor
            textEditor.setTargetFragment(this, 9002);
            textEditor.show(fm, getString(R.string.heading_edit_html));
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 from request 9002 carries edited notes; anything else is passed to
        // the base class, which may handle its own requests such as image picking.
        if (requestCode == 9002 && resultCode == 1) {
            notesInput.setText(data.getStringExtra("notes"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With existing null the dialog creates a tag; otherwise it gets a copy so edits made in the
     * dialog don't alter the stored Label unless saved. On save, a uid already in the map means an
     * edit: the map entry is replaced and the passed chip restyled in place. An unknown uid means
     * a new tag and a new chip. The chip is only touched in the edit branch, which is why callers
     * pass null when adding.
     */
    private void showAddTagDialog(Label existing, ChipView chipView) {
        FragmentManager fm = getFragmentManager();
        AddTagDialog addTagDialog = new AddTagDialog();
        if (existing != null) {
            Bundle args = new Bundle();
            args.putSerializable("tag", new Label(existing));
            addTagDialog.setArguments(args);
        }
        addTagDialog.setSaveListener(tag -> {
            if (tags.containsKey(tag.getUid())) {
                tags.put(tag.getUid(), tag);
                chipView.setLabel(tag.getName());
                chipView.setLabelColor(tag.getForegroundColour());
                chipView.setChipBackgroundColor(tag.getBackgroundColour());
            } else {
                LoggingUtils.logAnalyticsEventWithParam(getContext(), "tag", "add", "");
                tags.put(tag.getUid(), tag);

                addTagChip(tag);
            }
        });
        addTagDialog.show(fm, "fragment_add_tag");
    }

    /**
     * A null input opens an empty dialog for a new field. Because the map is keyed by id and the
     * adapter upserts, saving an edited field replaces its row and entry rather than adding a
     * second one.
     */
    private void showAddCustomFieldDialog(CustomField input) {
        FragmentManager fm = getFragmentManager();
        AddCustomFieldDialog addCustomFieldDialog = new AddCustomFieldDialog();

        addCustomFieldDialog.setCustomField(input);
        addCustomFieldDialog.setSaveListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(CustomField field) {
                LoggingUtils.logAnalyticsEventWithParam(getContext(), "customField", "add", "");
                customFields.put(field.getId(), field);
                addCustomField(field);


            }

            @Override
            public void onPermissionRevoked(CustomField item) {
                //Unused
            }
        });

        addCustomFieldDialog.show(fm, "fragment_add_tag");
    }


    @Override
    protected void persistItem(DatabaseReference databaseRef, Node input, Set<String> indexTerms) {
        // Writes the full map form of the collection under /collections/<uid> and then closes the
        // dialogs. If issuing that write throws, the progress dialog is dismissed, an indefinite
        // snackbar shows the message, and the method returns before the index write. Only new
        // collections also get /user-collections/<owner>/<uid> set to true, linking the collection
        // to its owner.
        Collection item = (Collection) input;

        Map<String, Object> dbObject = item.toMap();

        try {
            databaseRef.child("/collections/" + item.getCollectionUid()).setValue(dbObject);
            finishAllInstances();
        } catch (Exception e) {
            this.dialog.dismiss();
            CollectionUiHelper.showSnackbarText(getView(), String.format(getString(R.string.error_collection_save), e.getMessage()), Snackbar.LENGTH_INDEFINITE);
            return;
        }

        if (!isEditing) {
            databaseRef.child("/user-collections/"
                    + input.getCollectionOwnerUid() + "/"
                    + input.getCollectionUid()).setValue(true);
        }
    }

    private void updateCustomFieldsVisibility() {
        // Driven by the map's size, not the adapter's, so callers must update the map before
        // calling this.
        if (customFields.size() > 0) {
            customFieldsRecycler.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
        } else {
            customFieldsRecycler.setVisibility(View.GONE);
            placeholderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onResume, after each chip is added and after each tag delete, so the placeholder
     * follows the tag map.
     */
    private void updateTagsPlaceholder() {
        if (tags.size() > 0) {
            contentView.findViewById(R.id.placeholder_tags).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.placeholder_tags).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTagsPlaceholder();
    }

    private boolean validateName() {
        nameLayout.setError(null);
        // Trimming means a name of only spaces, such as "   ", fails with length 0 and shows the
        // error; the error is cleared first so a valid retry removes the old message.
        if (nameInput.getText().toString().trim().length() < 1) {
            nameLayout.setError(getString(R.string.item_name_error));
            return false;
        }

        return true;
    }

    private void saveNewCollection() {
        DatabaseReference databaseRef = CollectionManager.getDatabaseReference();
        String ownerUid = UserUtils.getCurrentUid();
        // push().getKey() creates a new unique child key on the client without writing anything;
        // it becomes the new collection's uid.
        String key = databaseRef.child("collections").push().getKey();

        Collection newItem = new Collection(key,
                nameInput.getText().toString(),
                notesInput.getText().toString(),
                ownerUid,
                quantityCheckBox.isChecked(),
                expiryCheckBox.isChecked(),
                System.currentTimeMillis());

        // Tags are copied into the new collection's own map, while the custom-field map is handed
        // over as is, with orders already set by saveCollection.
        newItem.getTags().putAll(tags);
        newItem.setCustomFields(customFields);


        uploadImages(databaseRef, newItem, null);
    }

    private void addTagChip(Label tag) {
        // Runs before the chip is added but after the tag is put into the map, so the placeholder
        // is already hidden by the map count.
        updateTagsPlaceholder();
        ChipView.Builder configBuilder = new ChipView.Builder(getContext());
        configBuilder.backgroundColor(ColorStateList.valueOf(tag.getBackgroundColour()));
        configBuilder.labelColor(ColorStateList.valueOf(tag.getForegroundColour()));
        configBuilder.deleteIconColor(ColorStateList.valueOf(tag.getForegroundColour()));

        configBuilder.label(tag.getName());
        configBuilder.deletable(true);
        configBuilder.deleteIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_cancel_grey_24dp));

        ChipView chip = configBuilder.build();
        // Both listeners capture this Label; delete only needs its uid, which an edit keeps the
        // same.
        chip.setOnDeleteClicked((v) -> showDeleteTagDialog(chip, tag));
        chip.setOnChipClicked(v -> showAddTagDialog(tag, chip));

        // The library's converter turns 4dp into pixels for the current screen density, giving
        // equal spacing around every chip.
        int pad = com.pchmn.materialchips.util.ViewUtil.dpToPx(4);

        chip.setPadding(pad, pad, pad, pad);

        tagsLayout.addView(chip);
    }

    private void showDeleteTagDialog(ChipView chip, Label tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Removes the chip view and the map entry together, then refreshes the placeholder so it
        // reappears after the last tag is deleted.
        builder.setPositiveButton(R.string.button_delete, (dialog, which) -> {
            LoggingUtils.logAnalyticsEventWithParam(getContext(), "tag", "delete", "");
            tagsLayout.removeView(chip);
            tags.remove(tag.getUid());
            updateTagsPlaceholder();
        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            //ignore
        });
        builder.setTitle(R.string.tag_delete_title);
        builder.setMessage(getString(R.string.tag_delete_message, tag.getName()));

        builder.show();
    }

    private void addCustomField(CustomField field) {
        customFieldAdapter.upsertItem(field);
        updateCustomFieldsVisibility();
    }

    private void saveCollection() {
        // The keyboard is hidden and the name checked before anything else, so an invalid name
        // only shows its error and writes nothing.
        hideKeyboardInternal();

        if (!validateName()) {
            return;
        }

        showSaveDialog();
        // The save work is posted to run on a later pass of the UI thread, after showSaveDialog
        // has returned. Each field's order becomes its current adapter position; for example,
        // after dragging rows to A, C, B their orders become 0, 1 and 2.
        contentView.post(() -> {
            for (CustomField field : customFields.values()) {
                field.setOrder(customFieldAdapter.indexOfItem(field));
            }

            if (isEditing) {
                updateCollection();
            } else {
                saveNewCollection();
            }
        });
    }

    /**
     * Does a single read of the stored collection, then overwrites only the fields this form
     * edits, so stored properties the form does not show are kept. Tags are cleared before the
     * working set is added, so tags deleted here disappear from the record. If the read is
     * cancelled, the save dialog is dismissed and an indefinite snackbar reports the failure.
     */
    private void updateCollection() {
        DatabaseReference databaseRef = CollectionManager.getDatabaseReference();

        databaseRef.child("collections").child(collection.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Collection modelCollection = dataSnapshot.getValue(Collection.class);
                modelCollection.setName(nameInput.getText().toString());
                modelCollection.setNotes(notesInput.getText().toString());
                modelCollection.getTags().clear();
                modelCollection.getTags().putAll(tags);
                modelCollection.setCustomFields(customFields);
                modelCollection.setShowExpiry(expiryCheckBox.isChecked());
                modelCollection.setShowQuantity(quantityCheckBox.isChecked());


                uploadImages(databaseRef, modelCollection, null);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                dismissDialog();
                CollectionUiHelper.showSnackbarText(getView(), String.format(getString(R.string.error_collection_save), getString(R.string.error_collection_null)), Snackbar.LENGTH_INDEFINITE);
            }
        });
    }

}
