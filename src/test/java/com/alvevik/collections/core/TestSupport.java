package com.alvevik.collections.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.DefaultDataLoader;
import com.alvevik.collections.core.utils.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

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
    public static void saveCollection(Collection collection) {
        CollectionManager.getDatabaseReference().child("collections").child(collection.getUid()).setValue(collection.toMap());
        CollectionManager.preloadCollection(collection.getUid(), null);
        idle();
    }

    /** Runs the main looper on past delayed posts. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger's tap on the middle of the view, once the screen has settled, given to its window as the screen gives it. */
    public static void tap(Activity activity, View view) {
        animate(activity);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Draws the screen frame by frame for a second, so an animation such as the drawer's slide ends. */
    public static void animate(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            idleFor(16);
            screen.draw(canvas);
        }
    }

    /** The first view under view (itself included) that matches, or null. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view of this type under view, or null. */
    public static <T> T findShown(View view, Class<T> type) {
        return type.cast(find(view, v -> type.isInstance(v) && v.isShown()));
    }

    /** The first list under view whose adapter is of this type, or null. */
    public static RecyclerView findList(View view, Class<?> adapterType) {
        return (RecyclerView) find(view, v -> v instanceof RecyclerView && adapterType.isInstance(((RecyclerView) v).getAdapter()));
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    private static List<Fragment> pages(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("Main Fragment").getChildFragmentManager().getFragments();
    }

    /** The page that the main screen shows (the current tab), which must be of this type. */
    public static <T extends Fragment> T shownPage(FragmentActivity activity, Class<T> type) {
        for (Fragment page : pages(activity)) {
            if (page.isMenuVisible()) {
                assertTrue("shown: " + page, type.isInstance(page));
                return type.cast(page);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The view of the main screen's page of this type. */
    public static View pageView(FragmentActivity activity, Class<?> type) {
        for (Fragment page : pages(activity)) {
            if (type.isInstance(page) && page.getView() != null) {
                return page.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Records the names of the print jobs the app starts. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        public static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            return null;
        }
    }

    /**
     * A main-screen test: Ann is signed in on an empty database before it; the main screen, once
     * opened, is closed after it.
     */
    public abstract static class SignedInScreen {
        protected ActivityController<MainActivity> main;
        protected MainActivity activity;
        protected String uid;

        @Before
        public void signInAnn() {
            FirebaseAuth.getInstance().signOut();
            clearDatabase();
            uid = signIn("ann@example.com", "Ann Example");
        }

        @After
        public void closeMain() {
            if (main != null) {
                main.pause().stop().destroy();
            }
        }

        /** Opens the main screen, as the sign-in screen hands on to it. */
        protected MainActivity openMain() {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            activity = main.get();
            return activity;
        }
    }
}
