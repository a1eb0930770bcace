/*
 * Callbacks through which the radar grid reports user actions to its host: reload requests, likes
 * and dislikes with reasons, presses on each tile type, and analytics events. RadarFragment calls
 * reload from its swipe-to-refresh handler and passes the interface into each BaseAdapter it
 * creates. An implementation of reload must eventually run onComplete, since only that callback
 * stops the refresh spinner.
 */
package com.mirinix.radar;

import com.mirinix.radar.models.CimAggregatedAdapter;
import com.mirinix.radar.models.CimBannerAdapter;
import com.mirinix.radar.models.CimCampaignAdapter;
import com.mirinix.radar.models.CimCouponAdapter;
import com.mirinix.radar.models.CimOfferAdapter;
import com.mirinix.radar.models.CimShopAdapter;
import com.mirinix.radar.models.CimTextBannerAdapter;
import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public interface RadarInteractionInterface {

    void incrementFavoriteCount(int amount);


    // To refresh the tiles list; onComplete runs when reloading is done
    void reload(Runnable onComplete);

    void didPressCouponLike(CimCouponAdapter coupon, boolean liked);
    void didPressOfferLike(CimOfferAdapter offer, boolean liked);

    /* Ad */
    void didPressBannerTile(CimBannerAdapter banner);
    void didPressThemeTile(CimThemeAdapter theme);
    /**
     * These two take the generic tile type, so the handler receives whichever tile carried the
     * control and must check its concrete type itself.
     */
    void didPressGoToRadar(CimTileAdapter tile);
    void didPressCustomizeThemes(CimTileAdapter tile);

    /* Coupon */
    void didPressCouponDislikeReason(CimCouponAdapter coupon, int idx);
    void didPressCouponDislike(CimCouponAdapter coupon);
    void didCancelCouponDislike(CimCouponAdapter coupon);
    void didPressCouponTile(CimCouponAdapter coupon);

    /* Offer */
    void didPressOfferDislikeReason(CimOfferAdapter offer, int idx);
    void didPressOfferDislike(CimOfferAdapter offer);
    void didCancelOfferDislike(CimOfferAdapter offer);
    void didPressOfferTile(CimOfferAdapter offer);
    void didPressCampaignTile(CimCampaignAdapter campaign);
    void didPressAggregatedOffersTile(CimAggregatedAdapter aggregated);
    void didPressShopTile(CimShopAdapter tileShop);
    void didPressTextBannerTile(CimTextBannerAdapter tileTextBanner);

    void trackEvent(String category, String action, String label, String value, String type, boolean sendToServerWithoutWait);
}
