/*
 * Turns each incoming Firebase data message into a tray notification. onMessageReceived sets the
 * shared Configuration context first, then reads the "message" data value and drops the message if
 * it is null or empty. The notification gets sound, vibration, the app title, the text as big
 * text, and a tap intent that opens ShowNotificationActivity with the text as an extra. It is then
 * posted through NotificationManager, and any failure while building or posting is only logged.
 */
package com.dravodex.adianteapps.lib.core.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.ShowNotificationActivity;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Must come before buildNotification, which reads the channel id and app title through
        // Configuration.
        Configuration.setContext(getApplicationContext());

        String message = extractStringMessage(remoteMessage);
        if (StringHelper.isNullOrEmpty(message)) {
            return;
        }

        showNotificationOnTaskBar(message);
    }

    /**
     * Returns null when there is no message, no data map, or no "message" key.
     */
    private String extractStringMessage(RemoteMessage remoteMessage) {
        if (remoteMessage == null || remoteMessage.getData() == null) {
            return null;
        }
        return remoteMessage.getData().get("message");
    }

    private void showNotificationOnTaskBar(final String message) {
        // Catching Throwable keeps any build or post failure inside this method, so it never
        // reaches onMessageReceived's caller.
        try {
            Notification notification = buildNotification(message);
            postNotificationToTaskBar(notification);
        } catch (Throwable e) {
            Log.e("AdianteApps", "Error creating notification", e);
        }
    }

    private Notification buildNotification(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Configuration.getString(R.string.default_notification_channel_id))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentTitle(Configuration.getApplicationTitle())
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.notification_icon_status_bar);

        Intent intent = new Intent(this, ShowNotificationActivity.class);
        intent.putExtra("message", message);

        // The intent will be unique for each received notification
        intent.setAction(Long.toString(System.currentTimeMillis()));

        // Every notification uses request code 0, and FLAG_UPDATE_CURRENT rewrites the extras of a
        // matching pending intent. The unique action set above stops them matching, so each
        // notification keeps its own message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    private void postNotificationToTaskBar(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The current time cut to int is the notification id, so notifications posted in different
        // milliseconds stack. Two posted in the same millisecond share an id, and the later one
        // replaces the earlier.
        notificationManager.notify((int) System.currentTimeMillis(), notification);
    }
}
