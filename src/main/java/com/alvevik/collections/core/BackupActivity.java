/*
 * Tapping the backup button starts Google sign-in with the Drive file scope, and onActivityResult
 * passes a successful account to backup. backup builds a Drive client that adds a bearer token for
 * that account to every request. readBackup reads the user's collection uids, then each collection
 * and its items list from the Firebase database. Only when every one of those reads has answered
 * does it hand the assembled backup on, where a new Drive file is created and the backup is saved
 * into it as JSON. The status text shows running, done with the backup size, or failed.
 */
package com.alvevik.collections.core;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.alvevik.collections.core.model.Callback;
import com.alvevik.collections.core.model.CollectionBackup;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backs up the user's collections with their items to Google Drive: the Drive account is chosen
 * through Google sign-in, then the collections and items lists are read and uploaded as JSON
 * through DriveServiceHelper. The Drive root URL is the preference "driveRootUrl".
 */
public class BackupActivity extends BaseActivity {
    /**
     * Matches the sign-in result in onActivityResult; results with any other request code only
     * reach super.
     */
    private static final int RC_DRIVE_SIGN_IN = 9003;

    private GoogleApiClient googleClient;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        status = findViewById(R.id.backup_status);

        // Sign-in asks for the e-mail and the DRIVE_FILE scope, the same scope the per-request
        // token in backup is fetched for; a connection failure of the auto-managed client shows
        // the failed status.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder().requestEmail().requestScopes(new Scope(DriveScopes.DRIVE_FILE)).build();
        googleClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, connectionResult -> status.setText(R.string.backup_failed))
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        findViewById(R.id.button_backup).setOnClickListener(
                v -> startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleClient), RC_DRIVE_SIGN_IN));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_DRIVE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // A cancelled or failed sign-in gives an unsuccessful task, so no backup starts.
            if (task.isSuccessful()) {
                backup(task.getResult());
            } else {
                status.setText(R.string.backup_failed);
            }
        }
    }

    private void backup(GoogleSignInAccount account) {
        status.setText(R.string.backup_running);
        // Without the preference the client talks to Drive.DEFAULT_ROOT_URL.
        String rootUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("driveRootUrl", Drive.DEFAULT_ROOT_URL);
        // Each request carries an access token for the Drive scope; the helper runs requests off
        // the main thread, where GoogleAuthUtil may be called.
        Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), request -> {
                    // The token is fetched for every request. A GoogleAuthException is rewrapped
                    // as IOException because that is the only checked exception the initializer
                    // may throw, so auth failures reach the task's failure listener like network
                    // errors.
                    try {
                        request.getHeaders().setAuthorization("Bearer "
                                + GoogleAuthUtil.getToken(this, account.getAccount(), "oauth2:" + DriveScopes.DRIVE_FILE));
                    } catch (GoogleAuthException e) {
                        throw new IOException(e);
                    }
                })
                .setRootUrl(rootUrl)
                .setApplicationName(getString(R.string.app_name))
                .build();
        DriveServiceHelper helper = new DriveServiceHelper(drive);

        // createFile yields the file id that saveFile writes into. The listeners are registered
        // with this activity, and the done text shows backup.getSize().
        readBackup(backup -> helper.createFile()
                .onSuccessTask(fileId -> helper.saveFile(this, fileId, "collections-backup.zip",
                        "application/json", new Gson().toJson(backup)))
                .addOnSuccessListener(this, result -> status.setText(getString(R.string.backup_done, backup.getSize())))
                .addOnFailureListener(this, e -> status.setText(R.string.backup_failed)));
    }

    /** Reads every collection of the user with its items list, then hands on the backup. */
    private void readBackup(Callback<CollectionBackup> done) {
        CollectionBackup backup = new CollectionBackup(this);
        DatabaseReference root = CollectionManager.getDatabaseReference();
        readMap(root.child("user-collections").child(UserUtils.getCurrentUid()), userCollections -> {
            List<String> uids = new ArrayList<>(userCollections.keySet());
            // Two reads per collection, so three collections start at 6 and done fires on the
            // sixth answer. The single-element array lets the lambdas decrement a shared counter.
            int[] pending = {uids.size() * 2};
            // With no collections no reads start, so nothing would ever count down; done is called
            // here with the empty backup.
            if (uids.isEmpty()) {
                done.callback(backup);
            }
            for (String uid : uids) {
                // Shared by both reads of this uid, but it decrements the one counter for all
                // uids, so answers may arrive in any order.
                Callback<Void> counted = nothing -> {
                    if (--pending[0] == 0) {
                        done.callback(backup);
                    }
                };
                readMap(root.child("collections").child(uid), collection -> {
                    backup.addCollection(uid, collection);
                    counted.callback(null);
                });
                readMap(root.child("items-list").child(uid), items -> {
                    backup.addCollectionItems(uid, items);
                    counted.callback(null);
                });
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void readMap(DatabaseReference reference, Callback<Map<String, Object>> callback) {
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object value = dataSnapshot.getValue();
                // A missing node or a non-map value gives an empty map, so the count still
                // advances.
                callback.callback(value instanceof Map ? (Map<String, Object>) value : new HashMap<>());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The callback is not called on cancel, so the pending count never reaches zero
                // and no upload starts.
                status.setText(R.string.backup_failed);
            }
        });
    }
}
