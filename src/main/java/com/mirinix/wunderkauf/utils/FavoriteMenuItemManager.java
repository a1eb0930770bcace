package com.mirinix.wunderkauf.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirinix.cimTracker.CimTrackerManager;
import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.BaseActivity;
import com.mirinix.wunderkauf.R;
import com.mirinix.wunderkauf.radars.FavoriteRadarActivity;

/**
 * This class handles the ActionBar MenuItem that shows the favoritelist with or without number of items in it.
 */
public class FavoriteMenuItemManager implements View.OnClickListener {
    /**
     * The same pairing rule applies: each registerBroadcastReceiver call needs exactly one
     * unregisterBroadcastReceiver call.
     */
    private BroadcastReceiver updateOptionsMenuBroadcastReceiver;
    private ImageView mImageView;
    private TextView mTextView;
    private BaseActivity activity;

    /**
     * Connects to the MenuItem so We can change the icon to be either with or without a favorite number
     * @param activity used for broadcastlistener purposes
     * @param menuItem menu item to attach to
     */

    public FavoriteMenuItemManager(@NonNull BaseActivity activity, @NonNull MenuItem menuItem) {
        this.activity = activity;
        setup(menuItem);
    }

    private void setup(MenuItem menuItem) {
        // A missing action view is tolerated here. The views stay null and the receiver is still
        // created.
        RelativeLayout actionView = (RelativeLayout) menuItem.getActionView();

        //If we have favorites, show that number as a number in red
        if (actionView != null) {
            mImageView = (ImageView) actionView.findViewById(R.id.favorite_notifcation_icon);
            mTextView = (TextView) actionView.findViewById(R.id.favorite_notifcation_textview);
            actionView.setOnClickListener(this);
            updateBadgeCounter();
        }
        setupBroadcastListener();
    }

    /**
     * Init the broadcastlistener that gets notified when the amount of favorites changes
     */

    private void setupBroadcastListener() {
        updateOptionsMenuBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When no views were found, broadcasts are ignored here.
                if (mImageView != null) {
                    mImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            updateBadgeCounter();
                        }
                    });
                }
            }
        };
    }

    /**
     * Unregister the broadcastReceiver
     */

    public void unregisterBroadcastReceiver() {
        activity.unregisterReceiver(updateOptionsMenuBroadcastReceiver);
    }

    /**
     * Register for notification on the broadcastreceiver
     */

    public void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppSettings.BROADCAST_FAVORITE_COUNT_UPDATED);
        // Only favorite-count broadcasts trigger a refresh.
        activity.registerReceiver(updateOptionsMenuBroadcastReceiver, intentFilter);
    }

    /**
     * Fetch the favorite count and display it if necessary
     */

    public void updateBadgeCounter() {
        int favoriteCount = AppSettings.getInstance().getFavoriteCount();
        // A count of 0 and any count of 100 or more both show the plain heart with empty text. A
        // count of 42 shows "42".
        if (favoriteCount > 0 && favoriteCount < 100) { // limit to 2 digit numbers
            mTextView.setText(String.valueOf(favoriteCount));
            mImageView.setImageResource(R.drawable.action_bar_icon_heart_with_number_red);
        } else {
            mTextView.setText("");
            mImageView.setImageResource(R.drawable.action_bar_icon_heart);
        }
    }

    @Override
    public void onClick(View view) {
        CimTrackerManager tracker = activity.getTracker();
        // Without a tracker the click is not tracked, but the favorites screen still opens.
        if (tracker != null) {
            tracker.getEventClient().trackEvent("WK_WATCHLIST_NAVBARICON", "CLICK", null, false);
        }
        startFavoriteActivity();
    }

    private void startFavoriteActivity() {

        Intent i = new Intent(activity, FavoriteRadarActivity.class);

        // tell the started activity that this is a "favorite" context
        Bundle info = new Bundle();
        // The flag travels inside a Bundle under the CONTEXT_INFO extra, not as a top-level extra.
        info.putBoolean("favorite", true);
        i.putExtra("com.mirinix.wunderkauf.radars.CONTEXT_INFO", info);
        i.putExtra("com.mirinix.extra.SHOW_BACK_BUTTON", true);
        activity.startActivity(i);
    }
}
