/*
 * Shop radar that marks tracking as "shop" and adds the shop id from contextInfo to every action's
 * extra tracking data.
 */
package com.mirinix.wunderkauf.radars;

import android.os.Bundle;

import java.util.HashMap;

public class ShopRadarActivity extends BaseRadarActivity {

    public static final String CONTEXT_SHOPS = "shops";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackingSource = "shop";
    }

    @Override
    protected HashMap<String, Object> getExtraTrackingDataForAction(final String action) {
        HashMap<String, Object> result = super.getExtraTrackingDataForAction(action);

        // A missing key gives "", so shop_id is always put.
        String shopId = contextInfo.getString(CONTEXT_SHOPS, "");
        result.put("shop_id", shopId);

        return result;
    }
}
