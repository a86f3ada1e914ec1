/*
 * Turns incoming Firebase push messages that carry a notification payload into system
 * notifications that open the splash screen when tapped. onMessageReceived checks for a
 * notification payload and hands it to showNotification. showNotification builds the notification,
 * registers the channel on Android O and later, and posts it.
 */
package com.fenvora.finnsys.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FinnSysFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data != null && data.size() > 0) {
        }
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification());
        }
    }

    private void showNotification(RemoteMessage.Notification notification) {
        if (notification == null) {
            return;
        }

        // Casting the current millisecond time to int serves as both the notification ID and the
        // PendingIntent request code. In practice this keeps a new message from replacing an
        // earlier one, but two messages in the same millisecond would share an ID.
        int notificationId = (int) System.currentTimeMillis();

        NotificationCompat.Builder notificationBuilder;
        // The same channel ID string goes to the constructor and to setChannelId. FLAG_ONE_SHOT
        // lets the tap intent fire only once, and FLAG_IMMUTABLE keeps it from being modified by
        // whoever receives it.
        notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setPriority(0)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getBody()))
                .setChannelId(getString(R.string.default_notification_channel_id))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, notificationId, new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Notification channels are required on Android O and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose ID already exists leaves its importance unchanged, so
                // repeating this on every message does not reset the channel.
                NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }
}
