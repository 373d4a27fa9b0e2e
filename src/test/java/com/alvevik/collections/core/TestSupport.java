package com.alvevik.collections.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.model.Collection2;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.DefaultDataLoader;
import com.alvevik.collections.core.utils.UserUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/** Shared steps of the tests: accounts, the main looper and database reads. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs everything posted to the main looper so far. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The account that the sign-in screen hands back after the user typed it. */
    public static GoogleSignInAccount account(String email, String name) {
        Intent typed = new Intent()
                .putExtra(SignInHubActivity.EXTRA_EMAIL, email)
                .putExtra(SignInHubActivity.EXTRA_NAME, name);
        return GoogleSignIn.getSignedInAccountFromIntent(typed).getResult();
    }

    /** Signs the account in to Firebase Auth, as SignInActivity does, and returns its uid. */
    public static String signIn(String email, String name) {
        FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(account(email, name).getIdToken(), null));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Empties the database. */
    public static void clearDatabase() {
        CollectionManager.getDatabaseReference().setValue(null);
        idle();
    }

    /** A one-shot read of a database path. */
    public static DataSnapshot read(String path) {
        DataSnapshot[] result = new DataSnapshot[1];
        CollectionManager.getDatabaseReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return result[0];
    }

    /** Imports the freezer demo for the signed-in user, as the demo dialog does; returns the new collection's uid. */
    public static String importFreezerDemo() throws IOException {
        DefaultDataLoader.importFreezerCollection(RuntimeEnvironment.getApplication());
        idle();
        return read("user-collections/" + UserUtils.getCurrentUid()).getChildren().iterator().next().getKey();
    }

    /**
     * A plain activity in the app's theme whose content is a content_frame (as on the main screen),
     * to show one page or dialog of the app in.
     */
    public static ActivityController<AppCompatActivity> hostActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        CoordinatorLayout frame = new CoordinatorLayout(controller.get());
        frame.setId(R.id.content_frame);
        controller.get().setContentView(frame);
        idle();
        return controller;
    }

    /** Writes a collection as AddCollectionFragment does and caches it through CollectionManager.preloadCollection. */
    public static void saveCollection(Collection2 collection) {
        CollectionManager.getDatabaseReference().child("collections").child(collection.getUid()).setValue(collection.toMap());
        CollectionManager.preloadCollection(collection.getUid(), null);
        idle();
    }
}
