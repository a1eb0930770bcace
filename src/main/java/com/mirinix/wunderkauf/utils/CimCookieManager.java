/*
 * Mirrors one set of key/value cookies into both the WebView cookie manager and a java.net cookie
 * manager that becomes the process-wide default handler, so web content and URL connections send
 * the same values. A lazily created singleton keeps every cookie set in a map. setBaseUri has to
 * come before any updateCookie, since each update writes against the base URI and its host.
 */
package com.mirinix.wunderkauf.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class CimCookieManager {

    // A unique session id per app session is needed.
    public static final String KEY_SESSION_ID = "cim_session_id";

    // cookies for tracker, metrics, etc
    public static final String KEY_UUID = "uuid";
    public static final String KEY_BRAND = "brand";
    public static final String KEY_MODEL = "m";

    public static final String KEY_OS_VERSION = "os";


    public static final String KEY_REVISION = "r"; // api revision

    public static final String KEY_LOCALE = "locale";

    private static CimCookieManager sInstance;

    private CookieManager mWebkitCookieManager;

    private Map<String, String> mCookieMap;

    private URI mBaseUri;
    private String mDomainName;

    private java.net.CookieManager mNetCookieManager;

    @NonNull
    public static CimCookieManager getInstance() {
        if (sInstance == null) {
            initialize();
        }
        return sInstance;
    }

    /**
     * Calling this again builds a new instance with an empty map and installs its own java.net
     * manager as the default handler.
     */
    public static void initialize() {
        sInstance = new CimCookieManager();
    }

    private CimCookieManager() {
        mCookieMap = new HashMap<>();
        mWebkitCookieManager = CookieManager.getInstance();
        mWebkitCookieManager.setAcceptCookie(true);

        mNetCookieManager = new java.net.CookieManager();
        CookieHandler.setDefault(mNetCookieManager);
    }

    public java.net.CookieManager getNetCookieManager() {
        return mNetCookieManager;
    }

    public void setBaseUri(URI baseUri) {
        mBaseUri = baseUri;
        mDomainName = mBaseUri.getHost();
        // Replaying the map re-sends every cookie already set, so changing the base URI moves all
        // values to the new host.
        updateCookies(mCookieMap);
    }

    public void updateCookie(@NonNull String key, @Nullable String value) {
        // The map keeps one value per key; setting a key again overwrites it in the map and in
        // both stores.
        mCookieMap.put(key, value);
        mWebkitCookieManager.setCookie(mBaseUri.toString(), key + "=" + value);
        mNetCookieManager.getCookieStore().add(mBaseUri, createHttpCookie(key, value, mDomainName));
    }

    public void updateCookies(@NonNull Map<String, String> cookieMap) {
        for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
            updateCookie(entry.getKey(), entry.getValue());
        }
    }

    @NonNull
    private HttpCookie createHttpCookie(@NonNull String key, @Nullable String value, @Nullable String domain) {
        HttpCookie cookie = new HttpCookie(key, value);
        cookie.setDomain(domain);
        cookie.setPath("/");
        // The cookie is scoped to the base host and path "/", so it applies to every path on that
        // host.
        cookie.setVersion(0);

        return cookie;
    }

}
