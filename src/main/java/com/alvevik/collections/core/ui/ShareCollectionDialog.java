/*
 * A full-screen dialog that shares a collection with someone by email. onCreateView reads
 * collectionUid, collectionName and collectionOwnerName from the arguments; with no uid it shows a
 * snackbar whose action dismisses the dialog. Save checks the address, rejects the user's own
 * email, encodes it, writes an invite message under invites and marks the address under the
 * collection's shared node, then dismisses. When the user is not subscribed to notifications, the
 * collection is read once and the children of userRoles and shared are counted; at two or more the
 * email field is locked and an indefinite snackbar is shown.
 */
package com.alvevik.collections.core.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.model.User;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.UserUtils;

public class ShareCollectionDialog extends AppCompatDialogFragment {

    private String collectionUid;
    private String collectionName;
    private String ownerName;
    /**
     * Set in onCreateView; sendInvites and showSubscribeSuccess both read it.
     */
    private EditText emailField;

    private void showSubscribeSuccess() {
        // The field is disabled, made unfocusable and cleared so no further address can be typed;
        // the indefinite snackbar stays until dismissed.
        emailField.setEnabled(false);
        emailField.setFocusable(false);
        emailField.setText("");
        CollectionUiHelper.showSnackbarRes(emailField, R.string.share_collection_subscribe, Snackbar.LENGTH_INDEFINITE);
    }

    private void sendInvites() {
        String email = emailField.getText().toString().trim();
        // The format check runs first, so an invalid address never reaches the own-email
        // comparison, which ignores case.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getString(R.string.share_message_error));
            return;
        } else if (email.equalsIgnoreCase(UserUtils.getUserEmail())) {
            emailField.setError(getString(R.string.share_message_self_error));
            return;
        }
        // The encoded form is the database key for both writes below.
        email = User.encoded(email);
        DatabaseReference firebaseRoot = CollectionManager.getFirebase().getReference();
        // The share message gets the owner name first and the collection name second.
        String message = String.format(getResources().getString(R.string.share_message), ownerName, collectionName);
        // Both writes are issued without waiting for their results, and the dialog closes at once.
        firebaseRoot.child("invites").child(email).child(collectionUid).setValue(message);
        firebaseRoot.child("collections" + "/" + collectionUid + "/shared/" + email).setValue(true);
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame, with the app theme, so the dialog fills the screen like a page.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AppCompatDialog(getActivity(), R.style.AppTheme) {
            @Override
            public void onBackPressed() {
                // back presses are ignored
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_collection, parent, true);
        view.findViewById(R.id.button_close).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.button_save).setOnClickListener(v -> sendInvites());
        emailField = view.findViewById(R.id.input_share_email);

        Bundle bundle = getArguments();
        // The arguments must carry these three keys; only a missing uid is handled, by the error
        // snackbar.
        collectionUid = bundle.getString("collectionUid");
        collectionName = bundle.getString("collectionName");
        ownerName = bundle.getString("collectionOwnerName");

        if (collectionUid == null) {
            // Posted so the snackbar is built from the view's message queue after onCreateView has
            // returned the view.
            view.post(() -> CollectionUiHelper.showSnackbarResWithCallback(
                    view,
                    R.string.error_collection_null,
                    Snackbar.LENGTH_INDEFINITE,
                    v -> dismiss()
            ));
        } else if (!UserUtils.isNotificationsSubscribed()) {
            // lock the email field when the collection already has two or more members
            DatabaseReference firebase = CollectionManager.getFirebase().getReference();
            // Reads the whole collection node once; no lasting listener is left behind.
            DatabaseReference collection = firebase.child("collections").child(collectionUid);
            collection.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    boolean empty = false;
                    if (dataSnapshot != null) {
                        long entries = 0;
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            String key = child.getKey();
                            // Only the userRoles and shared children count: one role plus one
                            // shared address gives 2 and locks the field, while one role alone
                            // gives 1 and leaves it open.
                            if ("userRoles".equals(key) || "shared".equals(key)) {
                                entries += child.getChildrenCount();
                            }
                        }
                        empty = entries < 2;
                    }
                    // A null snapshot counts as not empty, so it also locks the field.
                    if (!empty) {
                        showSubscribeSuccess();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // ignore
                }
            });
        }
        return view;
    }
}
