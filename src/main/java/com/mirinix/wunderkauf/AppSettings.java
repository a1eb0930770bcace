/*
 * Keeps the app's settings in the default SharedPreferences behind one lazily made instance, and
 * serves them both to the app and, through TrackerSettingsProviderInterface, to the tracker. Most
 * getters read the preferences on every call, so a value written by a setter is seen at once by
 * every caller. reloadSettingsFromServer fetches a JSON object from the active server on OkHttp's
 * thread; applySettings then writes it on the main thread, refills the shop and theme lists and
 * sends BROADCAST_APP_SETTINGS_UPDATED. The staging switch moves both the app server and the
 * tracking server, and the debug menu switch also turns on info logging.
 */
package com.mirinix.wunderkauf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.google.gson.reflect.TypeToken;
import com.mirinix.cimTracker.TrackerSettingsProviderInterface;
import com.mirinix.wunderkauf.filters.FilterItemsManager;
import com.mirinix.wunderkauf.filters.Shop;
import com.mirinix.wunderkauf.filters.Theme;
import com.mirinix.wunderkauf.utils.CimCookieManager;
import com.mirinix.wunderkauf.utils.CimLogger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The app's settings, kept in the default SharedPreferences. Part of them is set by the user
 * (staging server, debug menu), part of them comes from the server with every
 * reloadSettingsFromServer() (feature switches, favourite count, coupons URL, shops and themes).
 */
public class AppSettings implements TrackerSettingsProviderInterface {

    /** Sent after the server's settings were applied. */
    public static final String BROADCAST_APP_SETTINGS_UPDATED = "com.mirinix.wunderkauf.APP_SETTINGS_UPDATED";
    /** Sent whenever the favourite count changes. */
    public static final String BROADCAST_FAVORITE_COUNT_UPDATED = "com.mirinix.wunderkauf.FAVORITE_COUNT_UPDATED";

    static final String PRODUCTION_BASE_URL = "https://www.shop.example";
    static final String PRODUCTION_TRACKING_URL = "https://tracking.shop.example";
    static final String SETTINGS_PATH = "/wunderkauf/settings";
    static final String BRAND = "wunder";

    static final String KEY_STAGING_URL = "staging_url";
    static final String KEY_STAGING_ENABLED = "staging_enabled";
    private static final String KEY_UUID = "user_uuid";
    private static final String KEY_ADVERTISING_ID_HASH = "advertising_id_hash";
    private static final String KEY_SEEN_WIZARD = "has_seen_wizard";
    private static final String KEY_SEEN_RADAR = "has_seen_radar";
    private static final String KEY_RADAR_DOWNLOAD_TS = "radar_download_ts";
    private static final String KEY_RECEIVED_MIRACLE = "has_received_miracle";
    private static final String KEY_RELOAD_REQUIRED = "radar_reload_required";
    private static final String KEY_DEBUG_MENU = "debug_menu_enabled";
    private static final String KEY_SHOPPING_LIST_ENABLED = "shopping_list_enabled";
    private static final String KEY_FAVORITE_LIST_ENABLED = "favorite_list_enabled";
    private static final String KEY_FAVORITE_COUNT = "favorite_count";
    private static final String KEY_COUPONS_URL = "coupons_url";
    private static final String KEY_APP_RATING = "show_app_rating";
    private static final String KEY_APP_RATING_SHOWN = "app_rating_shown";
    private static final String KEY_SHOPS = "shops";
    private static final String KEY_THEMES = "themes";

    /**
     * Made on the first getInstance() call and kept for the life of the process.
     */
    private static AppSettings sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final OkHttpClient mHttpClient = new OkHttpClient();
    private final FilterItemsManager<Shop> mShopsManager;
    private final FilterItemsManager<Theme> mThemesManager;

    /**
     * Synchronized so that concurrent first calls cannot build two instances with separate
     * FilterItemsManagers over the same preference keys.
     */
    public static synchronized AppSettings getInstance() {
        if (sInstance == null) {
            sInstance = new AppSettings(WunderkaufApplication.getAppContext());
        }
        return sInstance;
    }

    private AppSettings(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        mContext = context.getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The anonymous TypeToken subclass keeps the full parameterized list type at runtime, so
        // the manager gets more than a bare ArrayList; shops and themes each live under their own
        // preference key.
        mShopsManager = new FilterItemsManager<>(mPreferences, KEY_SHOPS, new TypeToken<ArrayList<Shop>>() {}.getType());
        mThemesManager = new FilterItemsManager<>(mPreferences, KEY_THEMES, new TypeToken<ArrayList<Theme>>() {}.getType());
    }

    // Server

    /** The server the app talks to: the staging server when it is switched on, else production. */
    public String getBaseUrl() {
        // Example: staging enabled but the staging URL empty gives production, since usesStaging()
        // needs both.
        return usesStaging() ? getStagingUrl() : PRODUCTION_BASE_URL;
    }

    private boolean usesStaging() {
        return getStagingEnabled() && getStagingUrl().length() > 0;
    }

    public String getStagingUrl() {
        return mPreferences.getString(KEY_STAGING_URL, "");
    }

    /** Stored without a trailing slash, since every path starts with one. */
    public void setStagingUrl(String stagingUrl) {
        // Null is stored as the empty string, which usesStaging() treats as staging off. Every
        // trailing slash is cut, so "host//" becomes "host" and getBaseUrl() + SETTINGS_PATH never
        // holds a double slash.
        String url = stagingUrl == null ? "" : stagingUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        mPreferences.edit().putString(KEY_STAGING_URL, url).apply();
    }

    public boolean getStagingEnabled() {
        return mPreferences.getBoolean(KEY_STAGING_ENABLED, false);
    }

    public void setStagingEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_STAGING_ENABLED, enabled).apply();
    }

    /**
     * Loads the settings from the server in the background. The cookies that identify the user
     * are set on the server now in use first. The answer is applied on the main thread and
     * announced with BROADCAST_APP_SETTINGS_UPDATED.
     */
    public void reloadSettingsFromServer() {
        CimCookieManager cookieManager = CimCookieManager.getInstance();
        // The cookies are pointed at whichever server getBaseUrl() picks right now and updated
        // before the request is queued, so switching staging before a reload moves them to the new
        // server.
        cookieManager.setBaseUri(URI.create(getBaseUrl()));
        cookieManager.updateCookie(CimCookieManager.KEY_UUID, getUuid());
        cookieManager.updateCookie(CimCookieManager.KEY_BRAND, getBrand());
        cookieManager.updateCookie(CimCookieManager.KEY_REVISION, getRevision());

        Request request = new Request.Builder().url(getBaseUrl() + SETTINGS_PATH).build();
        // enqueue returns at once; both callbacks run on OkHttp's worker thread, not on the
        // caller's.
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure only logs; the stored settings stay as they were.
                CimLogger.w("Settings could not be loaded: " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read before the status check, so it is consumed and closed on every
                // response, an error status included.
                final String body = response.body().string();
                if (!response.isSuccessful()) {
                    CimLogger.w("Settings could not be loaded: HTTP " + response.code());
                    return;
                }
                // Parsing and applying are posted to the main thread, so the preference writes and
                // the broadcast run there, in order with other main-thread work.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            applySettings(new JSONObject(body));
                        } catch (JSONException e) {
                            // A body that is not a JSON object is logged and changes nothing.
                            CimLogger.w("Settings could not be read: " + e.getMessage());
                        }
                    }
                });
            }
        });
    }

    private void applySettings(JSONObject settings) {
        // Each feature key missing from the answer keeps its stored value, because the current
        // value is the fallback; the app-rating key falls back to false instead. Example: an
        // answer of only {"coupons_url":"x"} changes the coupons URL and switches the rating
        // request off.
        mPreferences.edit()
                .putBoolean(KEY_SHOPPING_LIST_ENABLED, settings.optBoolean(KEY_SHOPPING_LIST_ENABLED, shoppingListEnabled()))
                .putBoolean(KEY_FAVORITE_LIST_ENABLED, settings.optBoolean(KEY_FAVORITE_LIST_ENABLED, favoriteListEnabled()))
                .putString(KEY_COUPONS_URL, settings.optString(KEY_COUPONS_URL, getCouponsUrl()))
                .putBoolean(KEY_APP_RATING, settings.optBoolean(KEY_APP_RATING, false))
                .apply();
        // A missing or non-array entry leaves the stored shops or themes untouched.
        readFilterItems(mShopsManager, settings.optJSONArray(KEY_SHOPS));
        readFilterItems(mThemesManager, settings.optJSONArray(KEY_THEMES));
        // Checked with has() so a missing count keeps the stored one and sends no favourite
        // broadcast; optInt on a value that is not a number gives 0.
        if (settings.has(KEY_FAVORITE_COUNT)) {
            setFavoriteCount(settings.optInt(KEY_FAVORITE_COUNT));
        }
        // Sent after the writes were made with apply(), which updates the in-memory preferences at
        // once, so receivers reading them see the new values.
        mContext.sendBroadcast(new Intent(BROADCAST_APP_SETTINGS_UPDATED));
    }

    private static void readFilterItems(FilterItemsManager<?> manager, JSONArray items) {
        if (items != null) {
            manager.readSerialized(items.toString());
            manager.save();
        }
    }

    // TrackerSettingsProviderInterface

    @Override
    public String getTrackingBaseUrl() {
        // The staging URL serves as the tracking server too; without staging the separate
        // production tracking host is used.
        return usesStaging() ? getStagingUrl() : PRODUCTION_TRACKING_URL;
    }

    /** Info logging, and the strict checks that go with it, are on for those who enabled the debug menu. */
    @Override
    public boolean displayInfoLog() {
        return isDebugMenuEnabled();
    }

    @Override
    public String getBrand() {
        return BRAND;
    }

    /** The app's version code, sent as the API revision. */
    @Override
    public String getRevision() {
        PackageInfo info = getPackageInfo();
        // Falls back to "0" when the package cannot be looked up.
        return info == null ? "0" : String.valueOf(info.versionCode);
    }

    @Override
    public Location getLocation() {
        // Without the permission no location is returned, and the system service is not asked at
        // all.
        if (!isLocationEnabledForTracking()) {
            return null;
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only the cached last network fix is read, which may be null or old; no new fix is
            // requested. A revoked permission or an unknown provider throws, and gives null here.
            return locationManager == null ? null : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The location goes with the tracks only when the user granted it to the app. */
    @Override
    public boolean isLocationEnabledForTracking() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Made once, on first use, and kept for as long as the app's data. */
    @Override
    public synchronized String getUuid() {
        String uuid = mPreferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit() writes synchronously, unlike the apply() used elsewhere, so the id is on
            // disk before it is handed out; together with the synchronized method, concurrent
            // first calls all get the same id.
            mPreferences.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }

    @Override
    public CookieManager getCookieManager() {
        return CimCookieManager.getInstance().getNetCookieManager();
    }

    /** No Amazon Mobile Analytics account is set up: the tracker runs without AWS. */
    @Override
    public String awsAnalyticsAppId() {
        return null;
    }

    @Override
    public String awsCognitoId() {
        return null;
    }

    // User and device

    public String getUserUuid() {
        return getUuid();
    }

    public String deviceInformation() {
        PackageInfo info = getPackageInfo();
        // Gives "<versionName> (<versionCode>) Android <release> <manufacturer> <model>", with
        // "unknown" in place of the version part when the package info is missing.
        String version = info == null ? "unknown" : info.versionName + " (" + info.versionCode + ")";
        return version + " Android " + Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    private PackageInfo getPackageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getAdvertisingIdHash() {
        // Empty string until setAdvertisingIdHash is called.
        return mPreferences.getString(KEY_ADVERTISING_ID_HASH, "");
    }

    public void setAdvertisingIdHash(String hash) {
        mPreferences.edit().putString(KEY_ADVERTISING_ID_HASH, hash).apply();
    }

    // First run

    public boolean hasSeenWizardYet() {
        return mPreferences.getBoolean(KEY_SEEN_WIZARD, false);
    }

    public void setHasSeenWizardYet(boolean seen) {
        mPreferences.edit().putBoolean(KEY_SEEN_WIZARD, seen).apply();
    }

    public boolean hasSeenRadarBefore() {
        return mPreferences.getBoolean(KEY_SEEN_RADAR, false);
    }

    public void setHasSeenRadarBefore(boolean seen) {
        mPreferences.edit().putBoolean(KEY_SEEN_RADAR, seen).apply();
    }

    public void setRadarDownloadTS(long timestamp) {
        mPreferences.edit().putLong(KEY_RADAR_DOWNLOAD_TS, timestamp).apply();
    }

    public boolean hasReceivedMiracleBefore() {
        return mPreferences.getBoolean(KEY_RECEIVED_MIRACLE, false);
    }

    public void setHasReceivedMiracleBefore(boolean received) {
        mPreferences.edit().putBoolean(KEY_RECEIVED_MIRACLE, received).apply();
    }

    // Radar

    /** Asks the home radar to load its tiles again the next time it starts. */
    public void setReloadRequired() {
        mPreferences.edit().putBoolean(KEY_RELOAD_REQUIRED, true).apply();
    }

    /** True once after setReloadRequired(). */
    public boolean shouldForceRadarReload() {
        // Reading clears the flag: the first call after setReloadRequired() returns true, the next
        // one false.
        boolean reload = mPreferences.getBoolean(KEY_RELOAD_REQUIRED, false);
        if (reload) {
            mPreferences.edit().putBoolean(KEY_RELOAD_REQUIRED, false).apply();
        }
        return reload;
    }

    public FilterItemsManager<Shop> getShopsManager() {
        return mShopsManager;
    }

    public FilterItemsManager<Theme> getThemesManager() {
        return mThemesManager;
    }

    // Features the server switches on and off

    public boolean shoppingListEnabled() {
        return mPreferences.getBoolean(KEY_SHOPPING_LIST_ENABLED, true);
    }

    public boolean favoriteListEnabled() {
        return mPreferences.getBoolean(KEY_FAVORITE_LIST_ENABLED, true);
    }

    /** The coupon account's page, or "" when the user has none. */
    public String getCouponsUrl() {
        return mPreferences.getString(KEY_COUPONS_URL, "");
    }

    public int getFavoriteCount() {
        return mPreferences.getInt(KEY_FAVORITE_COUNT, 0);
    }

    public void setFavoriteCount(int count) {
        // Negative counts are stored as 0, so -3 becomes 0. The broadcast goes out on every call,
        // also when the count did not change.
        mPreferences.edit().putInt(KEY_FAVORITE_COUNT, Math.max(0, count)).apply();
        mContext.sendBroadcast(new Intent(BROADCAST_FAVORITE_COUNT_UPDATED));
    }

    /** The server asks for the rating; it is shown once. */
    public boolean shouldShowAppRatingDialog() {
        // Both must hold: the server's switch is on and setAppRatingDialogShown() was never
        // called. Nothing here resets the shown flag, so a later server answer cannot bring the
        // dialog back.
        return mPreferences.getBoolean(KEY_APP_RATING, false) && !mPreferences.getBoolean(KEY_APP_RATING_SHOWN, false);
    }

    public void setAppRatingDialogShown() {
        mPreferences.edit().putBoolean(KEY_APP_RATING_SHOWN, true).apply();
    }

    // Debug

    public boolean isDebugMenuEnabled() {
        return mPreferences.getBoolean(KEY_DEBUG_MENU, false);
    }

    public void setDebugMenuEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_DEBUG_MENU, enabled).apply();
    }
}
