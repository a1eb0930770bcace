/*
 * Theme radar that fetches no campaigns and shows its tiles in pages. After the server tiles are
 * added, the whole tilesList goes into a PaginatedTilesList, and the radar fragment gets the
 * initial page. Each text-banner press animates in the next page. Tracking data carries theme_id,
 * and banner click events also carry a running click count.
 */
package com.mirinix.wunderkauf.radars;

import android.os.Bundle;

import com.mirinix.radar.models.CimTextBannerAdapter;
import com.mirinix.wunderkauf.radars.utils.PaginatedTilesList;

import java.util.HashMap;

import org.json.JSONObject;

public class ThemeRadarActivity extends BaseRadarActivity {

    public static final String CONTEXT_THEMES = "themes";
    private PaginatedTilesList paginatedTilesList;
    private int numberOfClicks = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackingSource = "theme";
    }

    /**
     * Left empty, so no campaigns are fetched for themes.
     */
    @Override
    protected void fetchCampaigns() {
    }

    @Override
    protected void parseTilesFromServer(final JSONObject radarJson) {
        tilesList.addTilesJson(radarJson.optJSONArray("tiles"));
        // Rebuilt on every parse from the whole tilesList after the new tiles are added.
        paginatedTilesList = new PaginatedTilesList();
        paginatedTilesList.setAllTiles(tilesList);

        if (radarFragment != null) {
            // The fragment update is posted with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    radarFragment.setTilesList(paginatedTilesList.getInitialTiles());
                }
            });
        }
    }

    @Override
    protected HashMap<String, Object> getExtraTrackingDataForAction(final String action) {
        HashMap<String, Object> result = super.getExtraTrackingDataForAction(action);

        String themeId = contextInfo.getString(CONTEXT_THEMES, "");
        result.put("theme_id", themeId);

        return result;
    }

    @Override
    public void didPressTextBannerTile(CimTextBannerAdapter textBannerAdapter) {
        // Counts every press over this activity instance's lifetime, and the count goes into the
        // click event.
        numberOfClicks += 1;
        // Expects that tiles were already parsed, so that paginatedTilesList and radarFragment
        // exist.
        radarFragment.animateTileChanges(paginatedTilesList.getNextTiles());

        // Without a tracking context the next page is still shown, but no event is sent.
        if (textBannerAdapter.getTrackingContext() != null) {
            final HashMap<String, Object> extraData = getExtraTrackingDataForAction("click");
            extraData.put("clicks", numberOfClicks);

            trackEvent(textBannerAdapter.getTrackingContext(), "CLICK",
                    textBannerAdapter.getTrackingAdditional(), extraData);
        }
    }
}
