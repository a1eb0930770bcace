package com.mirinix.wunderkauf.shoppinglist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

/*
 * This class handles the ActionBar MenuItem that shows the shoppinglist with or without number of items in it.
 */

public class ShoppingListMenuItemManager implements View.OnClickListener {
    /**
     * Created in setup; the activity registers it. Every registerBroadcastReceiver call must
     * be matched by exactly one unregisterBroadcastReceiver call, since unregistering a receiver
     * that is not registered throws.
     */
    private BroadcastReceiver updateOptionsMenuBroadcastReceiver;
    private ImageView imageView;
    private TextView textView;
    private BaseActivity activity;

    /**
     * Connects to the MenuItem to change the icon and updates the badge
     * @param activity activity that owns the menu
     * @param menuItem menu item to attach to
     */

    public ShoppingListMenuItemManager(@NonNull BaseActivity activity, @NonNull MenuItem menuItem) {
        this.activity = activity;
        setup(menuItem);
    }

    private void setup(MenuItem menuItem) {
        // Assumes the menu item has a RelativeLayout action view holding both notification views.
        // updateBadgeCounter uses them without null checks.
        RelativeLayout actionView = (RelativeLayout) menuItem.getActionView();
        imageView = (ImageView) actionView.findViewById(R.id.actionbar_notifcation_icon);
        textView = (TextView) actionView.findViewById(R.id.actionbar_notifcation_textview);
        actionView.setOnClickListener(this);
        updateBadgeCounter();
        setupBroadcastListener();
    }

    /**
     * Init the broadcastlistener that gets notified when the amount of saved items changes
     */

    private void setupBroadcastListener() {
        updateOptionsMenuBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Posting through the view's message queue runs the refresh on the UI thread,
                // after any pending view work.
                if (imageView != null) {
                    imageView.post(new Runnable() {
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
        intentFilter.addAction(ShoppingListDb.SHOPPING_LIST_ITEMS_MODIFIED_BROADCAST);
        // Settings updates refresh the badge too, not only changes to the list.
        intentFilter.addAction(AppSettings.BROADCAST_APP_SETTINGS_UPDATED);
        activity.registerReceiver(updateOptionsMenuBroadcastReceiver, intentFilter);
    }

    /**
     * Fetch the itemscount of the shoppinglist and display it if necessary
     */

    public void updateBadgeCounter() {
        ShoppingListDb db = new ShoppingListDb(activity);
        long itemsCount = db.getItemsCount();
        // A count of 0 and any count of 100 or more both show the plain icon with empty text. For
        // example, 99 shows "99" and 100 shows no number.
        if (itemsCount > 0 && itemsCount < 100) { // limit to 2 digit numbers
            textView.setText(String.valueOf(itemsCount));
            imageView.setImageResource(R.drawable.action_bar_icon_shopping_list_with_number_red);
        } else {
            textView.setText("");
            imageView.setImageResource(R.drawable.action_bar_icon_shopping_list);
        }
    }


    /**
     * navbar menuItem click event. Shows the shoppinglist
     */

    @Override
    public void onClick(View view) {
        // Without a tracker the click is not tracked, but the list still opens.
        CimTrackerManager tracker = activity.getTracker();
        if (tracker != null) {
            tracker.getEventClient().trackEvent("WK_SHOPPINGLIST_NAVBARICON", "CLICK", null, false);
        }
        startShoppingListActivity();
    }

    private void startShoppingListActivity() {
        Intent intent = new Intent(activity, ShoppingListActivity.class);
        intent.putExtra("com.mirinix.extra.SHOW_BACK_BUTTON", true);
        activity.startActivity(intent);
    }
}
