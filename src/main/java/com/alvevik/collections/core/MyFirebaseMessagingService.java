/*
 * Turns incoming data messages about collection changes into notifications, skipping any message
 * whose "Instigator" equals the current user's uid. A tapped notification opens MainActivity with
 * the collection uid and a fromUpdateNotification flag. The hashCode of the collection uid serves
 * as both the PendingIntent request code and the notification id, so repeated updates to the same
 * collection replace one notification instead of stacking.
 */
package com.alvevik.collections.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvevik.collections.core.utils.UserUtils;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  /**
   * A public, mutable static that serves as the log tag for every message in this service.
   */
  public static String logTag = "Collections";

  private void showUpdateNotification(Map<String, String> data) {
    CharSequence name = this.getString(R.string.latest_channel_name);
    // Notification channels exist only from Android O; on older versions NotificationCompat
    // ignores the channel id given to the builder.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      String description = this.getString(R.string.latest_channel_description);
      String channelId = "collections_expiry";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
      mChannel.setDescription(description);
      NotificationManager notificationManager = (NotificationManager) getSystemService(
          Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(mChannel);
    }

    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("collectionUid", data.get("collectionUid"));
    intent.putExtra("fromUpdateNotification", true);
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
    // code, and FLAG_IMMUTABLE stops other apps from filling in the intent.
    PendingIntent pIntent = PendingIntent
        .getActivity(this, data.get("collectionUid").hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "collections_expiry");
    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
    mBuilder.setContentTitle("Collection '" + data.get("collectionName") + "'");
    mBuilder.setContentText("Has been updated by '" + data.get("userName") + "'");
    mBuilder.setAutoCancel(true);
    // Posting again under the same id updates the notification silently instead of alerting a
    // second time.
    mBuilder.setOnlyAlertOnce(true);
    mBuilder.setContentIntent(pIntent);

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(data.get("collectionUid").hashCode(), mBuilder.build());
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Log.d(logTag, "From: " + message.getFrom());

    // Check if message contains a data payload.
    if (message.getData().size() > 0) {
      Log.w(logTag, "Message data payload: " + message.getData());
      String instigator = message.getData().get("Instigator");
      // Every data message must carry an "Instigator" key; without one, instigator is null and
      // this call throws.
      if (instigator.equals(UserUtils.getCurrentUid())) {
        Log.w(logTag, "Hey! We sent this");
      } else {
        showUpdateNotification(message.getData());
      }
    }
  }
}
