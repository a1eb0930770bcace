/*
 * Chooses the first screen on every resume, then finishes so it never stays in the back stack. It
 * opens the start wizard if that was never seen. Otherwise, if the radar was never seen, it opens
 * the swipe screen with themes to follow and no skip button. Otherwise it opens the themes screen.
 * Only that last branch marks the radar as seen and stores the current time in milliseconds as the
 * radar download time.
 */
package com.mirinix.wunderkauf;

import android.app.Activity;
import android.content.Intent;

import com.mirinix.wunderkauf.radars.ThemesActivity;

import java.util.Date;

public class RouterActivity extends Activity {
    @Override
    public void onResume(){
        super.onResume();
        Intent intent;
        if (!AppSettings.getInstance().hasSeenWizardYet()) {
            //Start Wizard
            intent = new Intent(RouterActivity.this, StartProcessActivity.class);
        } else if (!AppSettings.getInstance().hasSeenRadarBefore() ) {
            intent = new Intent(RouterActivity.this, TinderActivity.class);
            intent.putExtra(TinderActivity.EXTRA_SHOULD_START_THEMES, true);
            intent.putExtra(TinderActivity.EXTRA_SHOW_SKIP_BUTTON, false);

        } else {
            AppSettings.getInstance().setHasSeenRadarBefore(true);
            AppSettings.getInstance().setRadarDownloadTS(new Date().getTime());

            intent = new Intent(RouterActivity.this, ThemesActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
