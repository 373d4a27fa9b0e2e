/*
 * A full-screen dialog for creating or editing a Label tag, with a name and foreground and
 * background colours previewed live in a chip. onCreateView takes the tag from the "tag" argument,
 * then from saved state, or else builds a new one. Name edits and colour picks then write straight
 * into that one tag object and the chip. Save checks the name, passes the tag to the listener and
 * dismisses.
 */
package com.alvevik.collections.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pchmn.materialchips.ChipView;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.RequestListener;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.utils.CollectionManager;
import com.thebluealliance.spectrum.SpectrumDialog;

public class AddTagDialog extends AppCompatDialogFragment {
    private TextInputLayout nameLayout;
    private TextInputEditText nameInput;
    private ChipView tagChip;

    /**
     * The one object that the name watcher and colour picker edit in place and that save hands to
     * the listener. It is set in onCreateView and is non-null after that.
     */
    private Label tag;

    private RequestListener saveListener;


    private void save() {
        if (!validateInput()) return;
        if (saveListener != null) {
            saveListener.onRequestReceived(tag);
        }
        dismiss();
    }

    /**
     * The flag chooses which of the tag's colours is preselected and which one a pick replaces.
     * The tag and chip change only when the picker reports a positive result.
     */
    private void pickColour(boolean foreground) {
        SpectrumDialog.Builder colorPicker = new SpectrumDialog.Builder(getContext().getApplicationContext());
        colorPicker.setColors(R.array.demo_colors);
        colorPicker.setSelectedColor(foreground?tag.getForegroundColour():tag.getBackgroundColour());
        colorPicker.setDismissOnColorSelected(true);
        colorPicker.setOutlineWidth(2);
        colorPicker.setOnColorSelectedListener((positiveResult, color) -> {
            if (positiveResult) {
                if (foreground) {
                    tag.setForegroundColour(color);
                    tagChip.setLabelColor(color);
                } else {
                    tag.setBackgroundColour(color);
                    tagChip.setChipBackgroundColor(color);
                }
            }
        });
        SpectrumDialog pickerDialog = colorPicker.build();
        pickerDialog.show(getFragmentManager(), getString(R.string.pick_colour));
    }

    private boolean validateInput() {
        boolean isValid = true;

        nameLayout.setError(null);

        // Checks the name stored in the tag, which the watcher keeps equal to the lowercased
        // input. A new tag starts with "", so this fails until something is typed.
        if ("".equals(tag.getName())) {
            nameLayout.setError(getString(R.string.tag_name_error));
            isValid = false;
        }

        return isValid;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_add_tag, container, true);

        v.findViewById(R.id.button_close).setOnClickListener(view -> {
            dismiss();
        });

        v.findViewById(R.id.button_save).setOnClickListener(view -> {
            save();
        });

        v.findViewById(R.id.button_foreground).setOnClickListener(view -> {
            pickColour(true);
        });

        v.findViewById(R.id.button_background).setOnClickListener(view -> {
            pickColour(false);
        });

        tagChip = v.findViewById(R.id.chip);
        nameLayout = v.findViewById(R.id.field_tag_name);
        nameInput = v.findViewById(R.id.input_tag_name);

        Bundle args = getArguments();
        Object storedTag = null;
        if (args != null) storedTag = args.get("tag");
        // Arguments take priority, and saved state is used only when no tag was passed in.
        if (storedTag == null && savedInstanceState != null) storedTag = savedInstanceState.get("tag");
        if (storedTag != null) {
            tag = (Label) storedTag;
            // This runs before the watcher is added, so the stored name is shown as it is and not
            // rewritten here.
            nameInput.setText(tag.getName());
            tagChip.setLabel(tag.getName());
            tagChip.setLabelColor(tag.getForegroundColour());
            tagChip.setChipBackgroundColor(tag.getBackgroundColour());

        } else {
            // A new tag gets a uid that no other tag has and starts with an empty name, so save
            // is refused until a name is typed.
            tag = new Label(CollectionManager.getDatabaseReference().push().getKey(), "", getResources().getColor(R.color.md_white), getResources().getColor(R.color.md_blue_grey_400));
        }

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Names are lowercased as typed. Typing "Books" stores and shows "books" in the
                // tag and chip while the input still reads "Books".
                String name = editable.toString().toLowerCase();
                tagChip.setLabel(name);
                tag.setName(name);
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog that ignores the back key, so the close and save buttons end the dialog
        // instead.
        class MyFullScreenDialog extends AppCompatDialog {
            public MyFullScreenDialog(Context context, int theme) {
                super(context, theme);
            }

            @Override
            public void onBackPressed() {
                // Ignore presses of the back key
            }
        }

        // return the subclass to disable user from back-pressing
        return new MyFullScreenDialog(getActivity(), getTheme());
    }

    /**
     * Optional. When it is unset, save still validates and dismisses but passes the tag nowhere.
     */
    public void setSaveListener(RequestListener listener) {
        this.saveListener = listener;
    }
}
