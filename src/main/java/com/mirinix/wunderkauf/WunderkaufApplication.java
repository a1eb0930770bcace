/*
 * Sets up process-wide services when the app starts. It stores a static context, seeds cookies for
 * the server base URL, and creates the tracking manager with itself registered for session open
 * and close. It then records first-run and start events, starts push-token setup and attribution,
 * and reports the advertising id in the background. Activities report start and stop through a
 * shared counter: the first start tracks an Adjust event and the drop back to zero requests a
 * backup. The tracking manager stays null when its initialization fails, so every tracking path
 * checks it first.
 */
package com.mirinix.wunderkauf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.CookieSyncManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;
import com.mirinix.cimTracker.CimTrackerInitializationException;
import com.mirinix.cimTracker.CimTrackerManager;
import com.mirinix.cimTracker.CimTrackerSessionClient;
import com.mirinix.cimTracker.VersionInfo;
import com.mirinix.notifications.BarcooNotificationTrackingInterface;
import com.mirinix.notifications.GcmManager;
import com.mirinix.radar.RadarFragment;
import com.mirinix.wunderkauf.utils.CimCookieManager;
import com.mirinix.wunderkauf.utils.CimLogger;
import com.mirinix.wunderkauf.utils.UrlFactory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class WunderkaufApplication extends Application implements BarcooNotificationTrackingInterface,
        CimTrackerSessionClient.SessionListener {

    private final static String PREF_USER_CREATED = "USER_CREATED";
    /**
     * Hands out request codes 0, 1, 2, … through getAndIncrement, with no repeats across threads
     * within one process.
     */
    private static final AtomicInteger sActivityRequestCodeSeed = new AtomicInteger();
    /**
     * Set in onCreate; getAppContext returns null before then.
     */
    private static Context sContext;
    private DaoSession mDaoSession;
    private CimTrackerManager mTracker;
    private SharedPreferences mSharedPreferences;
    /**
     * Count of started activities, changed only while holding this instance's monitor.
     */
    private int mNumOfActivitiesStarted;
    private GcmManager mGcmManager;
    private UrlFactory mUrlFactory;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CimLogger.w("Low on memory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CimLogger.w("onTrimMemory called, level: " + level);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so getAppContext works for the preferences lookup and every later call in
        // this method.
        sContext = this;
        CimLogger.setLogLevel(CimLogger.PROD);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());

        // Depends on AppSettings already holding a base URL; with none, no cookies are set.
        setupCookieManager();
        mUrlFactory = new UrlFactory(AppSettings.getInstance());

        try {
            // A failed initialization leaves mTracker null, so no session listener is registered,
            // and trackEvent and initUser skip tracking.
            mTracker = CimTrackerManager.getOrCreateInstance(this, AppSettings.getInstance());
            mTracker.getSessionClient().addSessionListener(this);
        } catch(CimTrackerInitializationException ex) {
            CimLogger.e("Failed to initialize CimTracker - " + ex.getMessage());
        }

        // Runs after the tracker is created so the NEW_USER event can be sent on first run.
        initUser();

        // Each part is a comma-prefixed key:value pair, e.g.
        // ",apn_ver:X,tracking_ver:Y,wunderlib_ver:Z", passed as additional2 of the start event.
        String depInfo = ",apn_ver:" + GcmManager.getLibraryVersion()
                + ","
                + "tracking_ver:" + VersionInfo.getLibraryVersion()
                + ","
                + "wunderlib_ver:" + RadarFragment.getLibraryVersion();

        trackEvent("APP", "START", "ver:" + AppSettings.getInstance().deviceInformation(), null, depInfo, false);

        mGcmManager = new GcmManager(getAppContext(), AppSettings.getInstance(), this);
        // Push token setup only proceeds when the Play Services check passes; otherwise the app
        // runs without push.
        if (mGcmManager.checkPlayServices(this)) {
            mGcmManager.initGCMToken();
        } else {
            CimLogger.i("No valid Google Play Services APK found.");
        }

        AdjustConfig config = new AdjustConfig(this,"YOUR_ADJUST_APP_TOKEN", "production");

        // Each non-null attribution change becomes an ADJUST_SENT event, with the six attribution
        // fields packed into one comma-separated key:value string.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                if (attribution != null) {
                    trackEvent("ADJUST_SENT", "", null, null, String.format("ttoken:%s,tname:%s,network:%s,campaign:%s,adgroup:%s,creative:%s",
                            attribution.trackerToken, attribution.trackerName, attribution.network, attribution.campaign, attribution.adgroup, attribution.creative), false);
                }
            }
        });
        Adjust.onCreate(config);

        // The advertising id lookup blocks, so it runs on a background task.
        initAdvertisingId();

        AppSettings.getInstance().reloadSettingsFromServer();
        CimLogger.d("Uuid: " + AppSettings.getInstance().getUserUuid() + " - revision: " + AppSettings.getInstance().getRevision());
    }

    public static Context getAppContext() {
        return sContext;
    }

    /**
     * Only a call made while the count is zero tracks the Adjust event, so it fires again each
     * time the count climbs back from zero.
     */
    public void increaseGlobalActivityCounter() {
        synchronized (this) {
            if (0 == mNumOfActivitiesStarted) {
                AdjustEvent adjustEvent = new AdjustEvent("1rvxw1");
                Adjust.trackEvent(adjustEvent);
            }
            mNumOfActivitiesStarted++;
        }
    }

    /**
     * Reaching zero means no started activity remains, which requests a backup; calls must pair
     * with increaseGlobalActivityCounter to keep the count meaningful.
     */
    public void decreaseGlobalActivityCounter() {
        synchronized (this) {
            mNumOfActivitiesStarted--;
            if (0 == mNumOfActivitiesStarted) {
                WunderkaufBackupAgent.requestBackup();
            }
        }
    }

    /**
     * Defaults to false, so a fresh install or cleared preferences counts as a new user.
     */
    public boolean userHasBeenCreated() {
        return mSharedPreferences.getBoolean(PREF_USER_CREATED, false);
    }

    private void setupCookieManager() {
        // Creates the CookieSyncManager singleton, which must exist before
        // CookieSyncManager.getInstance is used.
        CookieSyncManager.createInstance(this);
        CimCookieManager cookieManager = CimCookieManager.getInstance();
        String baseUrl = AppSettings.getInstance().getBaseUrl();
        if (baseUrl != null) {
            try {
                // A malformed base URL only prints the stack trace and leaves all three cookies
                // unset.
                URI baseUri = new URI(baseUrl);
                cookieManager.setBaseUri(baseUri);
                cookieManager.updateCookie("locale", Locale.getDefault().toString());
                cookieManager.updateCookie("m", "android");
                // Sends the numeric API level, e.g. "23" on Android 6.0.
                cookieManager.updateCookie("os", String.valueOf(Build.VERSION.SDK_INT));
            } catch(URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first call on an install tracks NEW_USER; the flag is written even when the tracker
     * is null, so in that case the event is never sent.
     */
    public void initUser() {
        if (!userHasBeenCreated()) {
            if (null != mTracker) {
                mTracker.getEventClient().trackEvent("NEW_USER", "CREATED", null, false);
            }
            // commit writes synchronously, so the flag is on disk before startup continues.
            mSharedPreferences.edit().putBoolean(PREF_USER_CREATED, true).commit();
        }
    }

    /**
     * Uploads the id only when a hash of id, limit-tracking flag and staging flag differs from the
     * hash stored after the last successful upload; e.g. toggling limit ad tracking changes the
     * hash and triggers a new upload.
     */
    private void initAdvertisingId() {
        // Get advertising id
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Get AdvertisingId info
                AdvertisingIdClient.Info idInfo = null;
                final String androidAdId;
                try {
                    // A failure is tracked at once and leaves idInfo null, so the
                    // ANDROID_AD_ID_NULL event is tracked as well.
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getAppContext());
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ex) {
                    trackEvent("ANDROID_AD_ID_EXCEPTION", "", ex.getMessage(), null, null, true);
                }

                if (null != idInfo) {
                    // Send ad id to server
                    androidAdId = idInfo.getId();
                    boolean limitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
                    final String hash = sha256Hash(androidAdId + String.valueOf(limitAdTrackingEnabled) + String.valueOf(AppSettings.getInstance().getStagingEnabled()));

                    if (!AppSettings.getInstance().getAdvertisingIdHash().equals(hash)) {
                        URL url = mUrlFactory.getUrlForPath("/mobile/set_asid?asid=" + androidAdId + "&disabled=" + String.valueOf(limitAdTrackingEnabled));
                        OkHttpClient client = new OkHttpClient();

                        Request request = new Request.Builder().url(url).build();
                        // A failed call is ignored, which leaves the stored hash unchanged, so the
                        // check above repeats the upload the next time this runs.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Request request, IOException e) {
                            }

                            @Override
                            public void onResponse(Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    // isSuccessful means a 2xx status; only then is the hash
                                    // stored, so other responses cause a retry later.
                                    AppSettings.getInstance().setAdvertisingIdHash(hash);
                                }
                            }
                        });
                    }
                } else {
                    trackEvent("ANDROID_AD_ID_NULL", "", null, null, null, true);
                }
                return null;
            }
        };
        asyncTask.execute();
    }

    /**
     * Returns uppercase hex padded to 64 characters (32 digest bytes times 2), since BigInteger
     * drops leading zeros; if SHA-256 is unavailable the input string itself is returned.
     */
    private static String sha256Hash(String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset.
            byte[] bytes = toHash.getBytes();
            digest.reset();
            bytes = digest.digest(bytes);
            hash = String.format("%0" + (bytes.length * 2) + 'X', new BigInteger(1, bytes));
        } catch (NoSuchAlgorithmException e) {
            hash = toHash;
        }
        return hash;
    }

    @Override
    public void trackEvent(String eventName, String action, String additional1, String term, String additional2, boolean sendToServerWithoutWait) {
        if (null != mTracker) {
            mTracker.getEventClient().trackEvent(eventName, action, additional1, term, additional2, sendToServerWithoutWait);
        }
    }

    /**
     * Opens the database lazily and caches the session; on SQLiteException the error is rethrown
     * only when info logging is on, otherwise null is returned and the next call tries again.
     */
    public DaoSession getDatabase() {
        if (mDaoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "wunderkauf-db", null);
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                DaoMaster daoMaster = new DaoMaster(db);
                mDaoSession = daoMaster.newSession();
            } catch (SQLiteException e) {
                if (AppSettings.getInstance().displayInfoLog()) {
                    throw e;
                }
            }
        }

        return mDaoSession;
    }

    public static int getNextRequestCode() {
        return sActivityRequestCodeSeed.getAndIncrement();
    }


    @Override
    public void onSessionOpen() {
        // This listener is registered only after mTracker was created, so mTracker is non-null
        // here; the tracker session id is mirrored into a cookie.
        CimCookieManager.getInstance().updateCookie("cim_session_id", mTracker.getSessionClient().getId());
    }

    @Override
    public void onSessionClose() {
        // Setting the cookie to null clears the session id once the tracker session ends.
        CimCookieManager.getInstance().updateCookie("cim_session_id", null);
    }
}
