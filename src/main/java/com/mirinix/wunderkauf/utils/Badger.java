/*
 * Sets the launcher icon badge by choosing a mechanism from the device manufacturer: a content
 * provider row for Samsung, broadcasts for Sony and HTC, and nothing for any other manufacturer.
 * Each path identifies the app by its package name and by the class of its launch activity, looked
 * up through the package manager. Clearing the badge is the same call with a count of zero.
 */
package com.mirinix.wunderkauf.utils;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public class Badger {

    private Context mContext;
    private boolean mLoggingEnabled;

    private static String TAG = "Badger";

    /**
     * The logging flag only affects the Samsung path: it gates the debug message there and the
     * printed stack trace when that path fails.
     */
    public Badger(Context context, boolean loggingEnabled) {
        mContext = context;
        mLoggingEnabled = loggingEnabled;
    }

    /*
        support for sony, htc and samsung launchers
     */

    /**
     * Update the android launcher icon badge
     *
     * @param badgecount number shown on the badge
     */
    public void updateIconBadge(int badgecount) {
        // Lowercasing with a fixed locale keeps the substring matches below independent of the
        // device's default locale.
        String manufacturerStr = Build.MANUFACTURER.toLowerCase(Locale.US);
        if (manufacturerStr.contains("samsung")) {
            // Only the Samsung call is wrapped; an exception from its content provider is
            // swallowed, so the caller never sees it.
            try {
                updateIconBadgeSamsung(badgecount);
            } catch (Exception e) {
                if (mLoggingEnabled) { e.printStackTrace();}
            }

        } else if (manufacturerStr.contains("sony")) {
            updateIconBadgeSony(badgecount);

        } else if (manufacturerStr.contains("htc")) {
            updateIconBadgeHTC(badgecount);

        }
    }

    /**
     * Convenience method to clear the badge counter
     */
    public void clearIconBadge() {
        updateIconBadge(0);
    }

    /**
     * Update the badge on Samsung devices
     */
    private void updateIconBadgeSamsung(int badgecount) {

        ContentValues cv = new ContentValues();
        cv.put("package", mContext.getPackageName());
        cv.put("class", getLauncherClassName());
        cv.put("badgecount", badgecount);

        Uri localUri = Uri.parse("content://com.sec.badge/apps");

        if (mLoggingEnabled) { CimLogger.d("updating icon badge to: " + badgecount); }

        // The row is matched by package and launch class; when no row matched, an insert creates
        // it, so the first call with a count of 3 yields 0 updated rows and then a new row holding
        // 3.
        int update = mContext.getContentResolver().update(localUri, cv, "package=? AND class=?", new String[] {mContext.getPackageName(), getLauncherClassName()});

        if (update == 0) {
            mContext.getContentResolver().insert(localUri, cv);
        }
    }

    /**
     * Update the badge on Sony devices
     */
    private void updateIconBadgeSony(int badgecount) {
        Intent intent = new Intent();

        intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getLauncherClassName());
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", new Integer(badgecount).toString());
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", mContext.getPackageName());


        // A count of zero or less keeps the message extra at that number but tells the launcher
        // not to show it, which is how clearing works here.
        if (badgecount > 0) {
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
        } else {
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
        }

        mContext.sendBroadcast(intent);
    }

    /**
     * Update the badge on HTC devices
     */
    private void updateIconBadgeHTC(int badgecount) {
        // Two broadcasts are sent: the first names only the package, the second the flattened
        // component of the launch activity, both with the same count.
        Intent intent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
        intent.putExtra("packagename", mContext.getPackageName());
        intent.putExtra("count", badgecount);
        mContext.sendBroadcast(intent);

        Intent notificationIntent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
        notificationIntent.putExtra("com.htc.launcher.extra.COMPONENT", new ComponentName(mContext.getPackageName(), getLauncherClassName()).flattenToShortString());
        notificationIntent.putExtra("com.htc.launcher.extra.COUNT", badgecount);
        mContext.sendBroadcast(notificationIntent);
    }

    /**
     * Return the launcher class name
     */
    private String getLauncherClassName() {

        PackageManager pm = mContext.getPackageManager();

        // The launch intent's component names the activity the launcher shows as the icon, which
        // is the class every vendor path reports.
        Intent intent = pm.getLaunchIntentForPackage(mContext.getPackageName());
        ComponentName componentName = intent.getComponent();
        return componentName.getClassName();
    }


}
