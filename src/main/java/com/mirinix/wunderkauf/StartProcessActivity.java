package com.mirinix.wunderkauf;

import android.content.Intent;
import android.view.View;

/**
 * The wizard of the first start: a welcome and one button. The button records that the wizard
 * was seen and goes on through RouterActivity, which picks the next screen.
 */
public class StartProcessActivity extends BaseActivity {

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_start_process);

        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.getInstance().setHasSeenWizardYet(true);
                startActivity(new Intent(StartProcessActivity.this, RouterActivity.class));
                finish();
            }
        });
    }
}
