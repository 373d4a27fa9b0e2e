/*
 * A daily job that warns about expiring items, triggered at about ten in the morning local time
 * through FirebaseJobDispatcher. onStartJob moves the work to a new thread and returns true, so
 * the job stays open until jobFinished is called. The thread gets the uids of collections with
 * expiring items from ExpiryUtils and passes them to BatchLookupTask. It then posts one
 * notification per non-null expiring item plus a group summary. The job is not recurring, so every
 * completion path calls schedule before jobFinished to set up the next day's run.
 */
package com.alvevik.collections.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.alvevik.collections.core.batch.BatchLookupTask;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.ExpiryUtils;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MyJobService extends JobService {
    /**
     * The group key that ties each item notification to the summary notification.
     */
    private static String EXPIRY_ACTION = "com.alvevik.collections.EXPIRY";

    /**
     * Runs on the thread started in onStartJob. A null affectedUids still schedules the next run
     * and finishes the job, as the batch lookup's callback does.
     */
    private void runExpiryCheck(final JobParameters params) {
        Log.i("Collections", "JOB Prep DBUtils ");
        Collection gd = CollectionManager.getCachedCollection("GDMF");
        // The uids arrive asynchronously, and everything after this point runs in the callback.
        ExpiryUtils.getExpiryCollectionUids(affectedUids -> {

            Log.i("Collections", "JOB Got expiry notifications " + affectedUids);
            Log.i("Collections", "JOB Prep DBUtils ");
            if (affectedUids != null) {

                Log.i("Collections", "JOB Got expiry notifications " + affectedUids.size());

                // BatchLookupTask receives the uids, and its callback gets all the matching items
                // as one list.
                new BatchLookupTask(affectedUids, (List<Item> allItems) -> {

                    Log.i("Collections", "JOB Got expiring items " + allItems.size());
                    Log.i("Collections", "JOB Prep DBUtils ");
                    Collection collection = CollectionManager.getCachedCollection("GDMF2");

                    // We have an expiring items list
                    if (allItems.size() > 0) {

                        // Start building the notifications.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            CharSequence name = this.getString(R.string.expiry_channel_name);
                            String description = this.getString(R.string.expiry_channel_description);
                            // The builders below must use this same channel id,
                            // "collections_update", or their notifications will not land in this
                            // channel.
                            String channelId = "collections_update";
                            int importance = NotificationManager.IMPORTANCE_DEFAULT;
                            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                            mChannel.setDescription(description);
                            NotificationManager notificationManager = (NotificationManager) getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                            notificationManager.createNotificationChannel(mChannel);
                        }

                        // Setup the notification
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyJobService.this);

                        NotificationCompat.InboxStyle summaryStyle = new NotificationCompat.InboxStyle();
                        // Each item notification uses the hashCode of its collection uid as its
                        // id. Two expiring items in one collection therefore leave a single item
                        // notification, the later one, while the summary still lists two lines.
                        for (Item expiringItem : allItems) {
                            if (expiringItem != null) {
                                Log.i("Collections", "JOB Need collection for  " + expiringItem.getCollectionUid());
                                final Collection notificationCollection = CollectionManager.getCachedCollection(expiringItem.getCollectionUid());
                                Log.i("Collections", "JOB found collection " + notificationCollection);
                                String title;
                                String message;
                                // With no cached collection, a generic title and a message with
                                // just the item name are used. Otherwise the title names the
                                // collection, and the message adds the expiry date, read as epoch
                                // milliseconds and formatted in the device's date format.
                                if (notificationCollection == null) {
                                    title = getString(R.string.expiring_items_notification_default_title);
                                    message = String.format(getString(R.string.expiring_items_notification_default_summary), expiringItem.getName());
                                } else {
                                    title = String.format(getString(R.string.expiring_items_notification_item_title), notificationCollection.getName());
                                    message = String.format(getString(R.string.expiring_items_notification_item_summary), notificationCollection.getName(), expiringItem.getName(), DateFormat.getDateFormat(this).format(new Date(expiringItem.getExpires())));
                                }
                                Intent intent = new Intent(this, MainActivity.class);
                                intent.putExtra("collectionUid", expiringItem.getCollectionUid());
                                intent.putExtra("fromExpiryNotification", true);
                                // SINGLE_TOP delivers the intent to an existing MainActivity at
                                // the top of the stack instead of stacking a new instance.
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                PendingIntent pIntent = PendingIntent
                                        .getActivity(this, expiringItem.getCollectionUid().hashCode(), intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "collections_update");
                                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                mBuilder.setContentTitle(this.getString(R.string.app_name));
                                mBuilder.setContentText(title);
                                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                                bigStyle.bigText(message);
                                mBuilder.setStyle(bigStyle);
                                mBuilder.setGroup(EXPIRY_ACTION);
                                mBuilder.setPriority(0);
                                mBuilder.setContentIntent(pIntent);
                                summaryStyle.addLine(title);
                                notificationManager.notify(expiringItem.getCollectionUid().hashCode(), mBuilder.build());
                            }
                        }
                        summaryStyle.setBigContentTitle("Expiring Collection Items");
                        summaryStyle.setSummaryText("Items are expiring");

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "collections_update");
                        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                        mBuilder.setContentTitle(this.getString(R.string.app_name));
                        mBuilder.setContentText(this.getString(R.string.expiring_items_summary_title));
                        mBuilder.setStyle(summaryStyle);
                        mBuilder.setGroup(EXPIRY_ACTION);
                        mBuilder.setGroupSummary(true);
                        mBuilder.setPriority(0);
                        // The summary uses the fixed id 0 and setGroupSummary, so it stands for
                        // the grouped item notifications.
                        notificationManager.notify(0, mBuilder.build());
                    }

                    // The next run is scheduled whether or not any items were found.
                    schedule(this);
                    this.jobFinished(params, false);
                });

            } else {
                schedule(this);
                this.jobFinished(params, false);
            }
        });
    }

    /**
     * Builds today's 10:00:00.000 in the default time zone and moves it one day ahead if it is
     * already past. At 09:00 this returns 3600; at 11:00 it returns 82800. At exactly
     * 10:00:00.000, before is false and the result is 0.
     */
    private static int secondsUntilTenAm() {

        final GregorianCalendar c = new GregorianCalendar();
        final GregorianCalendar tenAm = new GregorianCalendar();
        tenAm.set(GregorianCalendar.HOUR_OF_DAY, 10);
        tenAm.set(GregorianCalendar.MINUTE, 00);
        tenAm.set(GregorianCalendar.SECOND, 00);
        tenAm.set(GregorianCalendar.MILLISECOND, 00);

        // Is today after 1000 already then set for the next day at 10
        if (tenAm.before(c)) {
            tenAm.add(GregorianCalendar.DAY_OF_MONTH, 1);
        }
        // The cast applies to the millisecond difference before the division; the gap is at most
        // about one day (86,400,000 ms), which fits in an int.
        int remaining = (int)(tenAm.getTimeInMillis() - c.getTimeInMillis()) / 1000;

        return remaining;
    }

    /**
     * Schedules one non-recurring run inside a ten-second window starting at the next 10:00.
     * Because replace-current is set, it displaces any pending job under the same tag.
     */
    public static void schedule(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        int seconds = MyJobService.secondsUntilTenAm();
        Log.i("Collections", "JOB Setting to go off in " + seconds);


        Job.Builder builder = dispatcher
                .newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-unique-tag")
                .setRecurring(false)
                .setLifetime(2)
                .setTrigger(Trigger.executionWindow(seconds, seconds + 10))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(1, 8);
        dispatcher.mustSchedule(builder.build());
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        Log.i("Collections", "The JOB HAS STARTED!");
        // The thread is not kept anywhere, so onStopJob cannot interrupt it.
        new Thread() {
            @Override
            public void run() {
                runExpiryCheck(job);
            }
        }.start();

        // Answers the question: "Is there still work going on?"
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Log.i("Collections", "The JOB HAS FINISHED!");
        return false;
    }

}
