/*
 * Defines each kind of radar tile together with the template string used in the tile JSON, an
 * integer view type and the layout resource for it. Two static lookups are filled once, when the
 * enum class loads. One maps a template to its type and the other maps a view type back to its
 * type. Both fall back to Unknown for anything they cannot map.
 */
package com.mirinix.radar;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

public enum CimTileType {

    /**
     * View types must run 0, 1, 2 and onward without gaps, in declaration order. The static block
     * appends each type at index getViewType(), so a gap or a reordering would make ArrayList.add
     * throw during class loading.
     */
    Aggregated("aggregatedOffers", 0, R.layout.item_aggregated_offers),
    Banner("reminderBanner", 1, R.layout.item_banner_tile),
    ButtonCardInSlider("buttonCardInSlider", 2, R.layout.item_banner_in_slider),
    Campaign("campaign", 3, R.layout.item_campaign),
    /**
     * Coupon and Offer share the same layout and differ only in template and view type.
     */
    Coupon("coupon", 4, R.layout.item_rateable_tile),
    Feedback("feedback", 5, R.layout.item_feedback),
    Offer("offer", 6, R.layout.item_rateable_tile),
    OfferSlider("offerSlider", 7, R.layout.item_offer_slider),
    OfferInSlider("offerInSlider", 8, R.layout.item_offer_tilewrapper),
    Empty("emptyOffer", 9, R.layout.item_empty_offer_tile),
    Section("sectionHeader", 10, R.layout.item_section_header),
    ShopSlider("shops", 11, R.layout.item_shop_slider_tile),
    ShopInSlider("shopInSlider", 12, R.layout.item_shop_tile_view),
    CampaignSlider("campaignSlider", 13, R.layout.item_campaign_slider),
    CampaignInSlider("campaignInSlider", 14, R.layout.item_campaign_tilewrapper),
    Theme("theme", 15, R.layout.item_theme_tile_view),
    ThemeSlider("themeSlider", 16, R.layout.item_theme_slider),
    ThemeInSlider("themeInSlider", 17, R.layout.item_theme_in_slider_tile_view),
    Card("card", 18, R.layout.item_card),
    ButtonCard("buttonCard", 19, R.layout.item_button_card),
    Header("header", 20, R.layout.item_header_tile),
    ThemeFilterSlider("themeFilter", 21, R.layout.item_theme_filter_slider_tile),
    ThemeInFilterSlider("themeInFilterSlider", 22, R.layout.item_theme_in_filter_slider_tile_view),
    TextBanner("textBanner", 23, R.layout.item_text_banner_tile),
    /**
     * Unknown has no template, so it never enters the template map, and it has -1 as its layout.
     */
    Unknown(null, 24, -1);

    private static ArrayList<CimTileType> kViewTypeToTileType = new ArrayList<>();
    /**
     * Template keys must be distinct; a later type with the same template would replace the
     * earlier one in this map.
     */
    private static HashMap<String, CimTileType> kTemplateToTileType = new HashMap<>();

    static {
        CimTileType[] tileTypes = CimTileType.values();
        for (CimTileType type : tileTypes) {
            kViewTypeToTileType.add(type.getViewType(), type);
            String template = type.getTemplate();
            if (template != null) {
                kTemplateToTileType.put(template, type);
            }
        }
    }

    private String template;
    private int viewType;
    private int layout;

    CimTileType(@Nullable String template, int viewType, int layout) {
        setViewType(viewType);
        setTemplate(template);
        setLayout(layout);
    }

    private void setTemplate(String template) {
        this.template = template;
    }

    private void setViewType(int viewType) {
        this.viewType = viewType;
    }

    private void setLayout(int layout) {
        this.layout = layout;
    }

    public String getTemplate() {
        return template;
    }

    public int getViewType() {
        return viewType;
    }

    public int getLayout() {
        return layout;
    }

    /**
     * A null or unmapped template gives Unknown rather than null.
     */
    public static CimTileType getTypeForTemplate(@Nullable String template) {
        CimTileType tileType = CimTileType.Unknown;
        if (template != null && kTemplateToTileType.containsKey(template)) {
            tileType = kTemplateToTileType.get(template);
        }
        return tileType;
    }

    /**
     * Indexes the list by view type, so getTypeForViewType(7) returns OfferSlider, while -1 or 25
     * fall outside the list and give Unknown.
     */
    public static CimTileType getTypeForViewType(int viewType) {
        CimTileType tileType = CimTileType.Unknown;
        if (viewType >= 0 && viewType < kViewTypeToTileType.size()) {
            tileType = kViewTypeToTileType.get(viewType);
        }
        return tileType;
    }

}
