/*
 * Debug screen that edits AppSettings and runs test actions. It switches the staging server on or
 * off and keeps its URL, sends a reset request on a background thread and shows the outcome in a
 * toast, opens the AB test page in WebViewActivity, starts the push service with a sample message,
 * and shows the user UUID. Opening it turns the debug menu on. Pausing saves the URL, back
 * navigation returns result code 2, and stopping reloads settings from the server.
 */
package com.mirinix.wunderkauf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DebugActivity extends BaseActivity {

    private EditText stagingUrlEditText;
    private ToggleButton stagingToggle;
    private Button deleteSignalsButton;
    private Button abTestsButton;
    private Button testNotificationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening this screen turns the debug menu on, whichever way it was reached.
        AppSettings.getInstance().setDebugMenuEnabled(true);
    }

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_debug);

        setTitle("Debug");

        stagingUrlEditText = (EditText) findViewById(R.id.test_server_url);
        stagingUrlEditText.setText(AppSettings.getInstance().getStagingUrl());
        stagingUrlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The URL is saved when the field loses focus, as well as on pause, toggle and
                // reset.
                if (!hasFocus) {
                    updateStagingUrl();
                }
            }
        });

        stagingToggle = (ToggleButton) findViewById(R.id.enable_test_server);
        stagingToggle.setChecked(AppSettings.getInstance().getStagingEnabled());
        // The URL field can be edited only while staging is on.
        stagingUrlEditText.setEnabled(AppSettings.getInstance().getStagingEnabled());
        stagingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The typed URL is stored before the flag changes, so turning staging on uses the
                // current text.
                updateStagingUrl();
                AppSettings.getInstance().setStagingEnabled(isChecked);
                stagingUrlEditText.setEnabled(isChecked);
            }
        });

        deleteSignalsButton = (Button) findViewById(R.id.delete_signals_button);
        deleteSignalsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed URL is stored before the reset request builds its URL from
                // mUrlFactory.
                updateStagingUrl();
                // The network call runs off the main thread, where Android throws
                // NetworkOnMainThreadException.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteUserDataFromServer();
                    }
                }).start();
            }
        });

        abTestsButton = (Button) findViewById(R.id.ab_tests_button);
        abTestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the AB test path in WebViewActivity with a back button.
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("com.mirinix.wunderkauf.extras.URL", mUrlFactory.getUrlForPath("/user_management/ab_tests").toString());
                intent.putExtra("com.mirinix.wunderkauf.extras.STOP_FORWARD", true);
                intent.putExtra(BaseActivity.EXTRA_SHOW_BACK_BUTTON, true);
                startActivity(intent);
            }
        });

        testNotificationButton = (Button) findViewById(R.id.test_notification);
        testNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                // Sends an intent with the push receive action and sample extras straight to the
                // service, so the notification path runs without a server push.
                Intent intent = new Intent(context, WunderkaufGcmIntentService.class);
                intent.setAction("com.google.android.c2dm.intent.RECEIVE");
                intent.putExtra("ticker", "WK test notification");
                intent.putExtra("large_icon_url", "http://static.example/assets/shops/icon_shop@3x.png");
                intent.putExtra("big_picture_url", "http://www.fullnetworth.com/wp-content/uploads/2015/09/Vladimir-Putin.jpg");
                intent.putExtra("url", "cim:///iPhoneCommand?cmd=openStartScreen");
                startService(intent);
            }
        });

        TextView uuid = (TextView) findViewById(R.id.uuid);
        uuid.setText(AppSettings.getInstance().getUserUuid());

        TextView version = (TextView) findViewById(R.id.version);
        version.setText("Wunderkauf v3.2 (63)");
    }

    private void updateStagingUrl() {
        // The value is stored and then read back, so the field shows exactly what AppSettings
        // kept.
        AppSettings.getInstance().setStagingUrl(stagingUrlEditText.getText().toString());
        stagingUrlEditText.setText(AppSettings.getInstance().getStagingUrl());
    }

    private void deleteUserDataFromServer() {
        // The error text is kept unless the server answers 200; any other code or an IOException
        // gives the error toast.
        String message = "There was an error deleting your signals";
        URL url = mUrlFactory.getUrlForPath("/wunderkauf/dev_reset");

        HttpURLConnection urlConnection = null;
        try {
            // getResponseCode sends the request, a GET by default, and waits for the status.
            urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                message = "Signals deleted";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        final String fMessage = message;
        // The toast must be shown on the UI thread, because this method runs on the worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), fMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateStagingUrl();
    }

    @Override
    protected boolean onNavigateBack() {
        // Result code 2 goes back to the caller that used REQUEST_CODE_DEBUG, but only when
        // leaving through back or up.
        setResult(2);
        return super.onNavigateBack();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Settings are reloaded from the server on each stop, so changes made here take effect.
        AppSettings.getInstance().reloadSettingsFromServer();
    }
}
