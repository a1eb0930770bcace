package com.mirinix.wunderkauf.utils;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mirinix.wunderkauf.AppSettings;
import com.squareup.okhttp.HttpUrl;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlFactory {

    private final AppSettings mAppSettings;

    public UrlFactory(@NonNull AppSettings appSettings) {
        mAppSettings = appSettings;
    }

    /**
     * Get the absolute URL that refers to the specified path.
     * @param path path relative to the base URL
     * @return the URL, or null if the path is incorrect
     */
    @Nullable
    public URL getUrlForPath(final @NonNull String path) {
        URL result = null;
        try {
            // Returns null rather than throwing when the concatenated string is malformed.
            result = new URL(getAbsoluteUrlStringForPath(path));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Nullable
    public Uri getUriForPath(@NonNull String path) {
        return Uri.parse(getAbsoluteUrlStringForPath(path));
    }

    @NonNull
    public String getAbsoluteUrlStringForPath(@NonNull String path) {
        // Plain concatenation with no separator handling. Base and path together must supply
        // exactly one slash, or the result has "//" or none.
        return mAppSettings.getBaseUrl() + path;
    }

    @Nullable
    public HttpUrl getHttpUrlForPath(@NonNull String path) {
        // Null when the result is not a well-formed http or https URL.
        return HttpUrl.parse(getAbsoluteUrlStringForPath(path));
    }
}
