/*
 * A full-screen dialog for editing notes text. The initial text comes from the arguments; save
 * sends the text back through the target fragment's onActivityResult and then dismisses. The
 * caller must set a target fragment before showing it, because save reads it.
 */
package com.alvevik.collections.core.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import com.alvevik.collections.core.R;

/**
 * Editor for the HTML notes of an item or a collection. It reads "notes" from its arguments; save
 * hands the edited text back to the target fragment as result 1 with the extra "notes".
 */
public class HtmlEditorFragment extends AppCompatDialogFragment {

    private EditText notesInput;

    private void save() {
        Intent result = new Intent().putExtra("notes", notesInput.getText().toString());
        // The request code is the one the caller gave with the target.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 1, result);
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and the app theme, so the editor takes the whole screen rather than a small
        // dialog box.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog uses the same app theme as the style set in onCreate.
        return new AppCompatDialog(getActivity(), R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_html_editor, parent, false);
        view.findViewById(R.id.button_close).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.button_save).setOnClickListener(v -> save());
        notesInput = view.findViewById(R.id.input_notes);
        // After a restore the EditText brings back its own text, so the argument is applied only
        // on first creation and does not overwrite the user's edits.
        if (savedInstanceState == null) {
            notesInput.setText(getArguments().getString("notes"));
        }
        return view;
    }
}
