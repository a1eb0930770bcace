/*
 * The theme variant of the filter screen: it tells the fragment to show themes and sets the screen
 * title. On save it returns the current theme items under EXTRA_THEMES with RESULT_OK, logs a
 * submit event and finishes.
 */
package com.mirinix.wunderkauf.filters;

import android.content.Intent;

import com.mirinix.wunderkauf.R;

/**
 * An activity to manage theme filters.
 */
public class ThemeFilterActivity extends FilterActivity {

    public static final String EXTRA_THEMES = "com.mirinix.wunderkauf.extras.THEMES";

    @Override
    protected String getFragmentTag() {
        return "THEME_FILTER_TAG";
    }

    @Override
    protected int getFilterFragmentType() {
        return FilterFragment.FILTER_TYPE_THEMES;
    }

    @Override
    protected void saveFilterChanges() {
        Intent intent = new Intent();
        // Sends the adapter's live item list, including every in-place checkbox change, back to
        // the caller.
        intent.putParcelableArrayListExtra(EXTRA_THEMES, fragment.getItems());
        setResult(RESULT_OK, intent);

        // Logs the theme submit event through BaseActivity's tracker before finishing.
        tracker.getEventClient().trackEvent("WK_THEMEFILTER_SUBMIT", null, null, false);
        finish();
    }

    @Override
    protected int getTitleResource() {
        return R.string.action_theme_filter;
    }

}
