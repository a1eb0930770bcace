package com.mirinix.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mirinix.cimTracker.TrackerSettingsProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handles GCM push messages. The c2dm RECEIVE intent (forwarded by the app's receiver) is handed
 * to onMessageReceived with its extras. sendNotification shows a message with the keys "ticker"
 * (text), "url" (one notification per url), "large_icon_url" and "big_picture_url" (optional
 * images), and "term", "additional1", "additional2" (tracking values for NOTIF_APN_SHOW).
 * Subclasses set mTracker and mSettingsProvider and give the tap target in getDestinationIntent.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EVENT_NOTIFICATION_SHOWN = "NOTIF_APN_SHOW";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final int NOTIFICATION_ID = 1;
    private static final int IMAGE_TIMEOUT_MS = 15000;

    protected BarcooNotificationTrackingInterface mTracker;
    protected TrackerSettingsProviderInterface mSettingsProvider;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        // GCM also delivers "deleted_messages" and "send_error" notices; only messages are shown.
        String messageType = extras != null ? extras.getString(EXTRA_MESSAGE_TYPE) : null;
        if (extras != null && !extras.isEmpty()
                && (messageType == null || MESSAGE_TYPE_MESSAGE.equals(messageType))) {
            if (isLoggingEnabled()) {
                Log.i(TAG, "Push message received: " + extras);
            }
            onMessageReceived(extras);
        }
    }

    /**
     * Called on the service thread for every push message. Shows it as a notification unless a
     * subclass decides otherwise.
     */
    protected void onMessageReceived(Bundle data) {
        sendNotification(data);
    }

    /**
     * The intent a tap on the notification starts. Opens the app's launch activity unless a
     * subclass gives another.
     */
    protected Intent getDestinationIntent(Bundle data) {
        return getPackageManager().getLaunchIntentForPackage(getPackageName());
    }

    /**
     * Builds and shows the notification for a message and tracks that it was shown. The images
     * are loaded here (on the service thread); one that cannot be loaded is left out.
     */
    protected void sendNotification(Bundle data) {
        String ticker = data.getString("ticker");
        String url = data.getString("url");
        Bitmap largeIcon = loadBitmap(data.getString("large_icon_url"));
        Bitmap bigPicture = loadBitmap(data.getString("big_picture_url"));

        int requestCode = url != null ? url.hashCode() : 0;
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, getDestinationIntent(data),
                PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence title = getApplicationInfo().loadLabel(getPackageManager());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(ticker)
                .setTicker(ticker)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (bigPicture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .setSummaryText(ticker));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(ticker));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The url is the tag: a new message with the same url replaces the earlier notification.
        notificationManager.notify(url, NOTIFICATION_ID, builder.build());

        if (mTracker != null) {
            mTracker.trackEvent(EVENT_NOTIFICATION_SHOWN, null, data.getString("additional1"), data.getString("term"),
                    data.getString("additional2"), false);
        }
    }

    private Bitmap loadBitmap(String imageUrl) {
        if (imageUrl == null || imageUrl.length() == 0) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(IMAGE_TIMEOUT_MS);
            connection.setReadTimeout(IMAGE_TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (isLoggingEnabled()) {
                    Log.w(TAG, "Image " + imageUrl + " answered HTTP " + connection.getResponseCode());
                }
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException | ClassCastException e) {
            if (isLoggingEnabled()) {
                Log.w(TAG, "Image " + imageUrl + " could not be loaded", e);
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isLoggingEnabled() {
        return mSettingsProvider != null && mSettingsProvider.displayInfoLog();
    }
}
