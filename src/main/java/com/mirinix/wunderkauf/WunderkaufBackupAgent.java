package com.mirinix.wunderkauf;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the app's default shared preferences (user id, settings, flags) through Android's
 * backup service, so they come back after a reinstall.
 */
public class WunderkaufBackupAgent extends BackupAgentHelper {

    private static final String PREFS_BACKUP_KEY = "prefs";

    @Override
    public void onCreate() {
        // The default shared preferences live in the file "<package>_preferences".
        String defaultPrefsName = getPackageName() + "_preferences";
        addHelper(PREFS_BACKUP_KEY, new SharedPreferencesBackupHelper(this, defaultPrefsName));
    }

    /**
     * Tells the backup service that the preferences changed; it runs the backup later.
     */
    public static void requestBackup() {
        BackupManager backupManager = new BackupManager(WunderkaufApplication.getAppContext());
        backupManager.dataChanged();
    }
}
