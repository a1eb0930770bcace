/*
 * STAND-IN for com.google.android.gms.iid.InstanceID from play-services-gcm, which the package
 * registry here does not serve. Only the members the app's code calls are present. It talks to no
 * server: the token is made locally (random) on first request and kept in the app's private
 * preferences, so the app gets the same token on every later start.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFS_NAME = "com.google.android.gms.iid.standin";
    private static final int TOKEN_BYTES = 105;

    private static InstanceID sInstance;

    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context);
        }
        return sInstance;
    }

    /**
     * Returns the token for the sender (authorizedEntity) and scope, made once and then kept.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = mPreferences.getString(key, null);
        if (token == null) {
            byte[] bytes = new byte[TOKEN_BYTES];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (!mPreferences.edit().putString(key, token).commit()) {
                throw new IOException("Token could not be stored");
            }
        }
        return token;
    }
}
