/*
 * Forwards each received broadcast to WunderkaufGcmIntentService by retargeting the same intent,
 * extras included, at that service, then reports RESULT_OK.
 */
package com.mirinix.wunderkauf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class WunderkaufBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), WunderkaufGcmIntentService.class.getName());
        context.startService((intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
