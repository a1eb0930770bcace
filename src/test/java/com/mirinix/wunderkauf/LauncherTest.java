package com.mirinix.wunderkauf;

import android.app.backup.BackupManager;
import android.content.Intent;

import com.mirinix.wunderkauf.radars.ThemesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Host.app(), RouterActivity.class);
    }

    private static Intent next(Class<?> expected) {
        Intent next = Host.nextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void firstStartGoesThroughWizardToCards_thenToThemesOnceRadarSeen() {
        Host.launch(launcher());
        StartProcessActivity wizard = Host.launch(next(StartProcessActivity.class));

        wizard.findViewById(R.id.start_button).performClick();
        assertTrue(wizard.isFinishing());
        Host.launch(next(RouterActivity.class));
        Intent cards = next(TinderActivity.class);
        assertTrue(cards.getBooleanExtra(TinderActivity.EXTRA_SHOULD_START_THEMES, false));
        assertFalse(cards.getBooleanExtra(TinderActivity.EXTRA_SHOW_SKIP_BUTTON, true));

        AppSettings.getInstance().setHasSeenRadarBefore(true);
        Host.launch(launcher());
        next(ThemesActivity.class);
    }

    @Test
    public void lastStartedScreenStoppingRequestsBackup() {
        ActivityController<StartProcessActivity> wizard = Robolectric.buildActivity(StartProcessActivity.class).setup();
        BackupManager backupManager = new BackupManager(Host.app());
        assertFalse(shadowOf(backupManager).isDataChanged());

        wizard.pause().stop();
        assertTrue(shadowOf(backupManager).isDataChanged());
    }
}
