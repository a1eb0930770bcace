/*
 * The shop variant of the filter screen: it tells the fragment to show shops and sets the screen
 * title. On save it returns the current shop items to the caller under EXTRA_SHOPS with RESULT_OK,
 * logs a submit event and finishes.
 */
package com.mirinix.wunderkauf.filters;

import android.content.Intent;

import com.mirinix.wunderkauf.R;

/**
 * An activity to manage shop filters.
 */
public class ShopFilterActivity extends FilterActivity {

    public static final String EXTRA_SHOPS = "com.mirinix.wunderkauf.extras.SHOPS";

    @Override
    protected String getFragmentTag() {
        return "SHOP_FILTER_TAG";
    }

    @Override
    protected int getFilterFragmentType() {
        return FilterFragment.FILTER_TYPE_SHOPS;
    }

    @Override
    protected void saveFilterChanges() {
        Intent intent = new Intent();
        // Passing the fragment's list as a Parcelable extra requires FilterItem to implement
        // Parcelable.
        intent.putParcelableArrayListExtra(EXTRA_SHOPS, fragment.getItems());
        setResult(RESULT_OK, intent);

        // The tracker comes from BaseActivity, and the event is logged before the activity
        // finishes.
        tracker.getEventClient().trackEvent("WK_SHOPFILTER_SUBMIT", null, null, false);
        finish();
    }

    @Override
    protected int getTitleResource() {
        return R.string.action_shop_filter;
    }
    
}
