package com.mirinix.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mirinix.cimTracker.TrackerSettingsProviderInterface;

/**
 * Shows notifications the app makes itself (no push message), e.g. for a geo action.
 */
public class LocalNotificationHelper {

    private static final String TAG = "LocalNotificationHelper";

    /**
     * Local notifications share one id: a new one replaces the one still shown.
     */
    private static final int LOCAL_NOTIFICATION_ID = 2;

    private LocalNotificationHelper() {
    }

    /**
     * Shows the message under the app's name; a tap starts the intent.
     *
     * @param largeIcon picture shown beside the message, or null for none
     */
    public static void showLocalNotification(Context context, String message, Intent intent, Bitmap largeIcon,
                                             TrackerSettingsProviderInterface settings) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, LOCAL_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(LOCAL_NOTIFICATION_ID, builder.build());

        if (settings.displayInfoLog()) {
            Log.i(TAG, "Local notification shown: " + message);
        }
    }
}
