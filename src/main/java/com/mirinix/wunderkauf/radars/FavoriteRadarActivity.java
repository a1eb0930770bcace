/*
 * Watchlist radar that marks tracking as "watchlist" and sets its own toolbar title after the base
 * setup. It shows "error_favorite.html" when there are no tiles and shows no options menu items.
 */
package com.mirinix.wunderkauf.radars;

import android.os.Bundle;
import android.view.Menu;

import com.mirinix.wunderkauf.R;

public class FavoriteRadarActivity extends BaseRadarActivity {

    public static final String CONTEXT_FAVORITE = "favorite";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackingSource = "watchlist";
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // Runs after super, so this title replaces any title the base setup set.
        setTitle(R.string.action_favorite);
    }

    @Override
    protected void showNoTilesPage() {
        showHtmlErrorPage("error_favorite.html", null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clearing the menu and returning true still shows a menu, but with no items.
        menu.clear();
        return true;
    }
}
