package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Start jobs: sign-in, the main screen and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signOut();
        TestSupport.clearDatabase();
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** Signs in through SignInActivity with a typed account and opens the main screen it starts. */
    private MainActivity signInAndOpenMain() {
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity shadow = shadowOf(signIn);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());
        Intent typed = new Intent()
                .putExtra(SignInHubActivity.EXTRA_EMAIL, "ann@example.com")
                .putExtra(SignInHubActivity.EXTRA_NAME, "Ann Example");
        shadow.receiveResult(request.intent, Activity.RESULT_OK, typed);
        TestSupport.idle();

        Intent started = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, started).setup();
        TestSupport.idle();
        return main.get();
    }

    @Test
    public void typedAccountReachesMyCollections() {
        MainActivity activity = signInAndOpenMain();
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals("My Collections", tabs.getTabAt(0).getText().toString());
        assertNotNull(TestSupport.read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).getValue());
    }
}
