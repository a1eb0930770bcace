/*
 * Registers the app for push messages and reports its token: checkPlayServices tells whether push
 * can work at all, and initGCMToken fetches the token on a background task and sends it at once as
 * an APN/TOKEN event. Both read the settings provider to decide whether to log, and the token path
 * needs the tracker, so neither may be null. The token is fetched again and reported again on
 * every initGCMToken call.
 */
package com.mirinix.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.mirinix.cimTracker.TrackerSettingsProviderInterface;

import java.io.IOException;

/**
 * Registers the app for push messages: checks for Google Play Services, gets the GCM token and
 * reports it to the server as the event APN/TOKEN (additional1 = token).
 */
public class GcmManager {

    private static final String TAG = "GcmManager";

    public static final String EVENT_APN = "APN";
    public static final String ACTION_TOKEN = "TOKEN";

    private final Context mContext;
    private final TrackerSettingsProviderInterface mSettingsProvider;
    private final BarcooNotificationTrackingInterface mTracker;

    public GcmManager(Context context, TrackerSettingsProviderInterface settings, BarcooNotificationTrackingInterface tracker) {
        // The application context is kept because the background task uses it after the caller may
        // be gone.
        mContext = context.getApplicationContext();
        mSettingsProvider = settings;
        mTracker = tracker;
    }

    public static String getLibraryVersion() {
        // Fixed string that initGCMToken sends as additional2, after "apn_ver:".
        return "1.4.2-7-20151118141520";
    }

    /**
     * True when a usable Google Play Services APK is installed. Push messages need it.
     */
    public boolean checkPlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Only SUCCESS counts; every other result, including errors the user could resolve, is
        // only logged and gives false, and no dialog is shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (mSettingsProvider.displayInfoLog()) {
                Log.i(TAG, "Google Play Services not usable: " + apiAvailability.getErrorString(resultCode)
                        + (apiAvailability.isUserResolvableError(resultCode) ? " (user resolvable)" : ""));
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the GCM token off the main thread (InstanceID.getToken blocks) and reports it.
     */
    public void initGCMToken() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(mContext);
                    // The sender id comes from the app's resources; getToken blocks on the network
                    // and throws IOException when it fails.
                    String token = instanceID.getToken(mContext.getString(R.string.gcm_sender_id),
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    if (mSettingsProvider.displayInfoLog()) {
                        Log.i(TAG, "GCM token: " + token);
                    }
                    // Runs on the task's background thread, so the tracker must accept calls from
                    // it; the last argument true asks it to send at once rather than queue.
                    mTracker.trackEvent(EVENT_APN, ACTION_TOKEN, token, null, "apn_ver:" + getLibraryVersion(), true);
                } catch (IOException e) {
                    // A failure is not retried and nothing is tracked; only a later initGCMToken
                    // call tries again.
                    if (mSettingsProvider.displayInfoLog()) {
                        Log.w(TAG, "Getting the GCM token failed", e);
                    }
                }
                return null;
            }
        };
        task.execute();
    }
}
