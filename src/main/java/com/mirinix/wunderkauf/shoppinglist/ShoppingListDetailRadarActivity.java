package com.mirinix.wunderkauf.shoppinglist;

import android.os.Bundle;
import android.view.Menu;

import com.mirinix.wunderkauf.radars.BaseRadarActivity;

/**
 * Radar screen for a single shopping list item, tracked under "shoppinglist".
 */
public class ShoppingListDetailRadarActivity extends BaseRadarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackingSource = "shoppinglist";
    }

    @Override
    protected void fetchCampaigns() {
        // Intentionally empty: no campaigns are fetched on this screen
    }

    @Override
    public void reload(Runnable completionHandler) {
        // There is nothing to reload, so the completion handler runs at once.
        if (completionHandler != null) {
            completionHandler.run();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Don't show menu buttons on this screen
        menu.clear();
        return true;
    }
}
