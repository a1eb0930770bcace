package com.mirinix.wunderkauf;

import android.preference.PreferenceManager;

import com.mirinix.standin.StandInServer;

import java.io.IOException;

/**
 * The app as the tests start it: the real WunderkaufApplication, pointed at the stand-in server
 * through its own staging setting before its onCreate runs.
 */
public class StandInApplication extends WunderkaufApplication {

    @Override
    public void onCreate() {
        Host.forgetSingletons();
        try {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(AppSettings.KEY_STAGING_URL, StandInServer.shared().url())
                    .putBoolean(AppSettings.KEY_STAGING_ENABLED, true)
                    .commit();
        } catch (IOException e) {
            throw new IllegalStateException("The stand-in server did not start", e);
        }
        super.onCreate();
    }

    /** Robolectric ends each test with this: the calls the test left under way end first. */
    @Override
    public void onTerminate() {
        Host.finishCalls();
        super.onTerminate();
    }
}
