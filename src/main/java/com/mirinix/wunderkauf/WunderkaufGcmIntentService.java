/*
 * Handles push messages. It updates the launcher badge, drops messages that lack a ticker or URL,
 * and otherwise posts a notification whose tap opens ThemesActivity with the URL and tracking
 * extras. The base service reads its tracker and settings from setup, which runs both in the
 * constructor and in onCreate.
 */
package com.mirinix.wunderkauf;

import android.content.Intent;
import android.os.Bundle;

import com.mirinix.notifications.GcmIntentService;
import com.mirinix.wunderkauf.radars.ThemesActivity;
import com.mirinix.wunderkauf.utils.Badger;
import com.mirinix.wunderkauf.utils.CimLogger;

public class WunderkaufGcmIntentService extends GcmIntentService {

    private static final String TAG = "WkGcmIntentService";

    /**
     * The Service is not yet attached during construction, so getApplication can return null here;
     * onCreate runs setup again.
     */
    public WunderkaufGcmIntentService(){
        setup();
    }

    @Override
    protected void onMessageReceived(Bundle data) {
        // update icon badge
        String badgeStr = data.getString("badge");
        if (badgeStr != null && badgeStr.length() > 0) {
            // Integer.valueOf throws NumberFormatException on a non-numeric badge such as "3a".
            int badge = Integer.valueOf(badgeStr);
            new Badger(getApplicationContext(), AppSettings.getInstance().displayInfoLog()).updateIconBadge(badge);
        }

        String url = data.getString("url");
        String ticker = data.getString("ticker");

        // An empty ticker passes; only a null ticker or a null or empty url is rejected.
        if (ticker == null || url == null || url.length() == 0) {
            CimLogger.w("Ignoring Push notification with missing parameters");
            return;
        }

        sendNotification(data);
    }

    @Override
    protected Intent getDestinationIntent(Bundle data) {
        String term = data.getString("term");
        String additional1 = data.getString("additional1");
        String additional2 = data.getString("additional2");
        String url = data.getString("url");

        // FLAG_ACTIVITY_CLEAR_TOP reuses a ThemesActivity already on the back stack and finishes
        // the activities above it.
        Intent intent = new Intent(this, ThemesActivity.class);
        Bundle trackingData = new Bundle();
        trackingData.putString("com.mirinix.wunderkauf.extras.tracking.TERM", term);
        trackingData.putString("com.mirinix.wunderkauf.extras.tracking.ADDITIONAL1", additional1);
        trackingData.putString("com.mirinix.wunderkauf.extras.tracking.ADDITIONAL2", additional2);
        // Marks the launch as a notification click; term and the two additional fields come
        // straight from the payload and may be null.
        trackingData.putString("com.mirinix.wunderkauf.extras.tracking.TYPE", "NOTIF_APN_CLICK");

        intent.putExtra("com.mirinix.wunderkauf.extras.CALLBACK", url);
        intent.putExtra("com.mirinix.wunderkauf.extras.FROM_NOTIF", true);
        intent.putExtra("com.mirinix.wunderkauf.extras.TRACKING", trackingData);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        setup();
    }

    private void setup()
    {
        // The cast requires the running Application to be WunderkaufApplication; any other class
        // throws ClassCastException.
        mTracker = (WunderkaufApplication)getApplication();
        mSettingsProvider = AppSettings.getInstance();
    }
}
