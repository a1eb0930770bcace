/*
 * Turns one tile's JSON object into a typed tile adapter. fromJSON reads the "template" string and
 * maps it to a CimTileType through CimTileType.getTypeForTemplate. It then has getAdapterForType
 * build the matching adapter class and stamps the type on the result. A null JSON object, or a
 * type with no adapter case, gives null.
 */
package com.mirinix.radar;

import android.support.annotation.Nullable;

import com.mirinix.radar.models.CimAggregatedAdapter;
import com.mirinix.radar.models.CimBannerAdapter;
import com.mirinix.radar.models.CimButtonCardAdapter;
import com.mirinix.radar.models.CimCampaignAdapter;
import com.mirinix.radar.models.CimCampaignSliderAdapter;
import com.mirinix.radar.models.CimCouponAdapter;
import com.mirinix.radar.models.CimFeedbackAdapter;
import com.mirinix.radar.models.CimHeaderAdapter;
import com.mirinix.radar.models.CimOfferAdapter;
import com.mirinix.radar.models.CimOfferSliderAdapter;
import com.mirinix.radar.models.CimSectionAdapter;
import com.mirinix.radar.models.CimShopSliderAdapter;
import com.mirinix.radar.models.CimTextBannerAdapter;
import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimThemeFilterSliderAdapter;
import com.mirinix.radar.models.CimThemeSliderAdapter;
import com.mirinix.radar.models.CimTileAdapter;

import org.json.JSONObject;

public abstract class CimTileFactory {

    /**
     * The type is set after construction because several types share one adapter class, and
     * setType is what tells them apart. A template that is not in the table maps to Unknown, which
     * getAdapterForType does not build, so the caller receives null.
     */
    public static CimTileAdapter fromJSON(@Nullable JSONObject json) {
        CimTileAdapter adapter = null;
        if (json != null) {
            String templateID = json.optString("template");
            CimTileType tileType = CimTileType.getTypeForTemplate(templateID);
            adapter = getAdapterForType(tileType, json);
            if (adapter != null) {
                adapter.setType(tileType);
            }
        }
        return adapter;
    }

    @Nullable
    public static CimTileAdapter getAdapterForType(CimTileType tileType, @Nullable JSONObject json) {
        CimTileAdapter adapter = null;
        if (json != null) {
            switch (tileType) {
                case Aggregated:
                    adapter = new CimAggregatedAdapter(json);
                    break;
                case Banner:
                    adapter = new CimBannerAdapter(json);
                    break;
                case ButtonCardInSlider:
                    adapter = new CimButtonCardAdapter(json);
                    break;
                // Card reuses the banner adapter class; its separate type comes only from setType
                // in fromJSON.
                case Card:
                    adapter = new CimBannerAdapter(json);
                    break;
                // Theme tiles in a filter slider share CimThemeAdapter with plain Theme tiles.
                case ThemeInFilterSlider:
                    adapter = new CimThemeAdapter(json);
                    break;
                // ButtonCard and ButtonCardInSlider both use CimButtonCardAdapter.
                case ButtonCard:
                    adapter = new CimButtonCardAdapter(json);
                    break;
                // Empty tiles use the base adapter class itself rather than a subclass.
                case Empty:
                    adapter = new CimTileAdapter(json);
                    break;
                case Campaign:
                    adapter = new CimCampaignAdapter(json);
                    break;
                case CampaignSlider:
                    adapter = new CimCampaignSliderAdapter(json);
                    break;
                case Feedback:
                    adapter = new CimFeedbackAdapter(json);
                    break;
                case Header:
                    adapter = new CimHeaderAdapter(json);
                    break;
                case Offer:
                    adapter = new CimOfferAdapter(json);
                    break;
                case OfferSlider:
                    adapter = new CimOfferSliderAdapter(json);
                    break;
                case Coupon:
                    adapter = new CimCouponAdapter(json);
                    break;
                case Theme:
                    adapter = new CimThemeAdapter(json);
                    break;
                case Section:
                    adapter = new CimSectionAdapter(json);
                    break;
                case ShopSlider:
                    adapter = new CimShopSliderAdapter(json);
                    break;
                case ThemeSlider:
                    adapter = new CimThemeSliderAdapter(json);
                    break;
                case ThemeFilterSlider:
                    adapter = new CimThemeFilterSliderAdapter(json);
                    break;
                case TextBanner:
                    adapter = new CimTextBannerAdapter(json);
                    break;
            }
        }
        return adapter;
    }

}
