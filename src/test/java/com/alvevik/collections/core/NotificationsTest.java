/*
 * Covers the daily expiry job, update messages and the intents their notifications carry.
 * runDailyJob makes one freezer item expire tomorrow and imports a coin collection. It turns on
 * expiry watching for every collection the user holds, schedules MyJobService, moves the main
 * looper a day ahead and polls until something is posted. Notifications are checked by the
 * collection key's hashCode and by id 0, all through one shadow NotificationManager. runDailyJob
 * sets the coins field, so tests that read it must call runDailyJob first.
 */
package com.alvevik.collections.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.messaging.RemoteMessage;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.DefaultDataLoader;
import com.alvevik.collections.core.utils.ExpiryUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The daily expiry job, update messages and notification taps. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Context context;
    private ShadowNotificationManager notifications;
    private ActivityController<MainActivity> main;
    private String ann;
    private String freezer;
    private String coins;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearDatabase();
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        ann = TestSupport.signIn("ann@example.com", "Ann Example");
        freezer = TestSupport.importFreezerDemo();
    }

    @After
    public void tearDown() {
        // Only the test that opens MainActivity sets main, so the other tests skip this.
        if (main != null) {
            main.pause().stop().destroy();
        }
        // The user is signed out so the next test starts without a session.
        FirebaseAuth.getInstance().signOut();
    }

    /** Runs the main looper until the job's thread and its reads have posted a notification. */
    private void awaitNotification() throws InterruptedException {
        // The helper polls up to 500 times with 20 ms sleeps, about ten seconds, and stops once
        // any notification exists. It never fails itself; the callers' assertions do.
        for (int i = 0; i < 500 && notifications.size() == 0; i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }
    }

    /**
     * Ann watches expiry on the freezer, whose peas expire tomorrow, and on the coins, which have
     * no expiry; the job is scheduled and its window passes.
     */
    private void runDailyJob() throws Exception {
        GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The expiry is stored in milliseconds, one calendar day from now, on the flat items-list
        // entry.
        CollectionManager.getDatabaseReference().child("items-list").child(freezer).child("freezer-peas")
                .child("expires").setValue(tomorrow.getTimeInMillis());
        DefaultDataLoader.importCoinCollection(context);
        TestSupport.idle();
        // With two collections held, any key other than the freezer is the coin collection.
        for (DataSnapshot own : TestSupport.read("user-collections/" + ann).getChildren()) {
            if (!own.getKey().equals(freezer)) {
                coins = own.getKey();
            }
            // Expiry watching is turned on from the stored Collection read back for each key.
            ExpiryUtils.setExpiry(TestSupport.read("collections/" + own.getKey()).getValue(Collection.class));
        }
        TestSupport.idle();

        MyJobService.schedule(context);
        // Advancing the main looper clock by a day lets the scheduled window pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        awaitNotification();
    }

    @Test
    public void dailyJobNotifiesExpiringItemsOnlyAndReschedules() throws Exception {
        runDailyJob();
        // The freezer gets a notification and the coins do not, since no coin carries an expiry.
        // Together with id 0 that makes two.
        assertNotNull(notifications.getNotification(freezer.hashCode()));
        assertNull(notifications.getNotification(coins.hashCode()));
        assertNotNull(notifications.getNotification(0));
        assertEquals(2, notifications.size());

        // It scheduled itself again: the next day's run notifies once more.
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        awaitNotification();
        assertNotNull(notifications.getNotification(freezer.hashCode()));
    }

    @Test
    public void updateMessageFromAnotherUserIsNotifiedButOwnIsNot() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The Instigator equals the signed-in uid, so this update is the user's own and nothing is
        // posted.
        service.onMessageReceived(new RemoteMessage.Builder("topic").addData("Instigator", ann)
                .addData("collectionUid", freezer).addData("collectionName", "Freezer")
                .addData("userName", "Ann Example").build());
        assertEquals(0, notifications.size());

        service.onMessageReceived(new RemoteMessage.Builder("topic").addData("Instigator", "bob-uid")
                .addData("collectionUid", freezer).addData("collectionName", "Freezer")
                .addData("userName", "Bob Other").build());
        // A different instigator produces a notification keyed by the collection key's hashCode.
        Notification shown = notifications.getNotification(freezer.hashCode());
        assertEquals("Collection 'Freezer'", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Has been updated by 'Bob Other'", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent carries the collection key and the fromUpdateNotification flag that
        // MainActivity is given on a tap.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(freezer, tap.getStringExtra("collectionUid"));
        assertTrue(tap.getBooleanExtra("fromUpdateNotification", false));
    }

    @Test
    public void tappingExpiryNotificationOpensTheCollection() throws Exception {
        runDailyJob();
        Intent tap = shadowOf(notifications.getNotification(freezer.hashCode()).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // MainActivity is built with the exact saved tap intent, as the system would launch it.
        main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        TestSupport.idle();
        // The clock moves 300 ms so work posted with a delay during start also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.idle();

        TabLayout tabs = main.get().findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Freezer", tabs.getTabAt(1).getText().toString());
        assertEquals(2, ((ViewPager) main.get().findViewById(R.id.view_pager)).getCurrentItem());
    }
}
