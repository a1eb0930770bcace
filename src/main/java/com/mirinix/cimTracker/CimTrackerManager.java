package com.mirinix.cimTracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsConfig;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.core.util.Nullable;
import com.amazonaws.regions.Regions;

import java.util.Date;
import java.util.HashMap;

/**
 * CimTrackerManager handles the connection to Amazon services and it is also able to create a CimTrackerSessionClient
 * and a CimTrackerEventClient. Two instances aren't allowed for the same AwsAppId.
 */

public class CimTrackerManager {

    /**
     * Keyed by the AWS analytics app ID. All managers without AWS share the null key, so they are
     * one instance.
     */
    private static final HashMap<String, CimTrackerManager> instanceMap
            = new HashMap<String, CimTrackerManager>();

    private String mGooglePlayServicesVersion;

    private Long mSessionStartTime;

    /**
     * The Session Client is used to control a user session.
     */
    private final CimTrackerSessionClient mSessionClient;

    /**
     * The Event Client is used to track and submit events.
     */
    private final CimTrackerEventClient mEventClient;

    /**
     * Package-private; callers go through getOrCreateInstance so there is one manager per app ID.
     */
    CimTrackerManager(Context appContext, TrackerSettingsProviderInterface settings)
            throws CimTrackerInitializationException {
        MobileAnalyticsManager analytics = null;

        // AWS is set up only when both IDs are present. If initialization fails, the error is only
        // logged and analytics stays null, so both clients run without AWS.
        if (settings.awsCognitoId() != null && settings.awsAnalyticsAppId() != null) {
            if (settings.displayInfoLog()) {
                Log.d("AWS", "Setting up AWS Analytic: " + settings.awsCognitoId() + "App ID: " + settings.awsAnalyticsAppId());
            }

            // Initialize the Amazon Cognito credentials provider
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    appContext,
                    settings.awsCognitoId(),
                    Regions.US_EAST_1
            );
            try {
                // AWS Mobile Analytics
                AnalyticsConfig options = new AnalyticsConfig();
                options.withAllowsWANDelivery(true);
                analytics = MobileAnalyticsManager.getOrCreateInstance(
                        appContext,
                        settings.awsAnalyticsAppId(),
                        Regions.US_EAST_1,
                        credentialsProvider,
                        options);
                analytics.getEventClient().addGlobalAttribute(
                        "cim_uuid", settings.getUuid());
            } catch (InitializationException ex) {
                if (settings.displayInfoLog()) {
                    Log.e(this.getClass().getName(), "Failed to initialize Amazon Mobile Analytics", ex);
                }
            }

        }
        mSessionClient = new CimTrackerSessionClient(analytics, new SharedPreferencesStore(
                PreferenceManager.getDefaultSharedPreferences(appContext)));
        mEventClient = new CimTrackerEventClient(appContext, settings, analytics, mSessionClient);

        mSessionClient.addSessionListener(new CimTrackerSessionClient.SessionListener() {
            @Override
            public void onSessionOpen() {
                // Start time in milliseconds, needed by onSessionClose.
                mSessionStartTime = (new Date()).getTime();
                // Sent immediately. The Play services version is read when the event fires, not
                // when the listener is added.
                mEventClient.trackEvent("APP", "FOREGROUND", null, null,
                        "gps_ver:" + mGooglePlayServicesVersion, true);
            }

            @Override
            public void onSessionClose() {
                // Requires a preceding open, since the start time is unboxed here. Example: 90,500
                // ms gives "session_length:90.5".
                Float diff = new Float(((new Date()).getTime() - mSessionStartTime) / 1000.0f);
                mEventClient.trackEvent("APP", "BACKGROUND", null, null,
                        "session_length:" + diff.toString(), true);
                mSessionStartTime = null;
            }
        });

        // Set to "unavailable" when Play services is not installed.
        setGooglePlayServicesVersion(appContext);
    }

    private void setGooglePlayServicesVersion(Context context) {
        try {
            int code = context.getPackageManager()
                    .getPackageInfo("com.google.android.gms", 0).versionCode;
            mGooglePlayServicesVersion = String.valueOf(code);
        } catch (PackageManager.NameNotFoundException ex) {
            mGooglePlayServicesVersion = "unavailable";
        }
    }

    /**
     * Gets an instance of the CimTrackerManager. If one was already created in this process
     * for the same App ID, it is returned; otherwise it is created with the given values.
     *
     * @param context Application context.
     * @param settings Tracker Settings.
     * @return Singleton instance of CimTrackerManager for the given App ID.
     * @throws CimTrackerInitializationException
     */
    public static CimTrackerManager getOrCreateInstance(Context context,
            TrackerSettingsProviderInterface settings) throws CimTrackerInitializationException {
        // Later calls with the same app ID get the first instance, and their settings are ignored.
        synchronized (instanceMap) {
            String appId = settings.awsAnalyticsAppId();
            if (!instanceMap.containsKey(appId)) {
                instanceMap.put(appId,
                        new CimTrackerManager(context, settings));
            }
            return instanceMap.get(appId);
        }
    }

    private class SharedPreferencesStore implements PersistentStore {

        private SharedPreferences mSharedPreferences;

        /**
         * Create a new store using the SharedPreferences given.
         *
         * @param sharedPreferences The SharedPreferences to use. Should not be null.
         */
        public SharedPreferencesStore(@NonNull final SharedPreferences sharedPreferences) {
            mSharedPreferences = sharedPreferences;
        }

        @Override
        public String getString(@NonNull String key) {
            return mSharedPreferences.getString(key, null);
        }

        @Override
        public Long getLong(@NonNull String key) {
            // -1 marks an absent key, so a stored -1 also reads back as null.
            Long value = mSharedPreferences.getLong(key, -1);
            if (value == -1) {
                value = null;
            }
            return value;
        }

        @Override
        public void set(@NonNull String key, @Nullable String value) {
            // commit() writes synchronously on the calling thread.
            mSharedPreferences.edit().putString(key, value).commit();
        }

        @Override
        public void set(@NonNull String key, @Nullable Long value) {
            // Null removes the key, which matches getLong returning null for an absent key.
            if (value == null) {
                mSharedPreferences.edit().remove(key).commit();
                return;
            }
            mSharedPreferences.edit().putLong(key, value).commit();
        }

    }

    /**
     * @return The client to control a user session.
     */
    public CimTrackerSessionClient getSessionClient() {
        return mSessionClient;
    }

    /**
     * @return The event client used to record events.
     */
    public CimTrackerEventClient getEventClient() {
        return mEventClient;
    }

}
