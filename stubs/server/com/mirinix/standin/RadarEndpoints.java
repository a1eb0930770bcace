package com.mirinix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The radars: /wunderkauf/themes (home), /wunderkauf/radar (one theme, shop, category or the
 * favourites), /wunderkauf/campaigns (campaign tiles to merge by position) and
 * /wunderkauf/search_offers.
 */
class RadarEndpoints implements StandInServer.Endpoints {

    /** How many half tiles stand between two full-width tiles on the home radar. */
    private static final int HOME_BLOCK = 6;

    @Override
    public void register(StandInServer server) {
        server.on("/wunderkauf/themes", exchange -> {
            Catalog catalog = new Catalog(server, exchange);
            catalog.source = "HOME";
            exchange.json(Catalog.answer(home(catalog)));
        });

        server.on("/wunderkauf/radar", exchange -> {
            Catalog catalog = new Catalog(server, exchange);
            String context = context(exchange);
            if (context == null) {
                exchange.status(400);
                return;
            }
            String value = exchange.param(context);
            JsonArray tiles;
            if (context.equals("categories")) {
                tiles = category(catalog, value);
            } else if (context.equals("favorite")) {
                tiles = "true".equals(value) ? favorites(catalog) : new JsonArray();
            } else {
                Long id = number(value);
                if (id == null) {
                    exchange.status(400);
                    return;
                }
                tiles = context.equals("themes") ? theme(catalog, id) : shop(catalog, id);
            }
            exchange.json(Catalog.answer(tiles));
        });

        server.on("/wunderkauf/campaigns", exchange -> {
            Catalog catalog = new Catalog(server, exchange);
            // Home has no context query; the favourites and categories have no campaigns.
            String context = context(exchange);
            String value = context == null ? null : exchange.param(context);
            catalog.source = context == null ? "HOME" : "shops".equals(context) ? "SHOP" : "THEME";
            JsonArray tiles = new JsonArray();
            for (JsonObject campaign : catalog.campaigns) {
                if (!campaign.has("position")) {
                    continue;
                }
                boolean wanted;
                if (context == null) {
                    wanted = catalog.selected(campaign);
                } else if (context.equals("shops")) {
                    wanted = campaign.get("shop").getAsString().equals(value);
                } else if (context.equals("themes")) {
                    Long id = number(value);
                    wanted = id != null && Catalog.themeIds(campaign).contains(id);
                } else {
                    wanted = false;
                }
                if (wanted) {
                    tiles.add(catalog.campaignTile(campaign));
                }
            }
            exchange.json(Catalog.answer(tiles));
        });

        server.on("/wunderkauf/search_offers", exchange -> {
            Catalog catalog = new Catalog(server, exchange);
            catalog.source = "SEARCH";
            String text = exchange.param("text");
            JsonArray tiles = new JsonArray();
            if (text != null && !text.trim().isEmpty()) {
                String query = text.trim().toLowerCase(Locale.GERMAN);
                for (JsonObject offer : catalog.offers) {
                    String shop = Catalog.byId(catalog.shops, offer.get("shop").getAsLong()).get("name").getAsString();
                    if (offer.get("title").getAsString().toLowerCase(Locale.GERMAN).contains(query)
                            || shop.toLowerCase(Locale.GERMAN).contains(query)) {
                        tiles.add(catalog.offerTile(offer));
                    }
                }
            }
            exchange.json(tiles);
        });
    }

    /** The one context query of a radar request (themes, shops, categories or favorite), else null. */
    private static String context(StandInServer.Exchange exchange) {
        String found = null;
        for (String name : new String[]{"themes", "shops", "categories", "favorite"}) {
            if (exchange.param(name) != null) {
                if (found != null) {
                    return null;
                }
                found = name;
            }
        }
        return found;
    }

    private static Long number(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The home radar, with every kind of tile that the radar library knows. */
    private static JsonArray home(Catalog catalog) {
        JsonObject texts = catalog.texts;
        JsonArray tiles = new JsonArray();

        JsonObject header = texts.getAsJsonObject("header");
        String subtitle = catalog.user.tinderMiracles.isEmpty() ? header.get("subtitle").getAsString()
                : String.format(Locale.GERMAN, header.get("subtitle_miracles").getAsString(), catalog.user.tinderMiracles.size());
        tiles.add(catalog.header(header.get("title").getAsString(), subtitle, header.get("icon").getAsString()));

        List<JsonObject> selectedThemes = new ArrayList<>();
        for (JsonObject theme : catalog.themes) {
            if (!catalog.user.deselectedThemes.contains((long) Catalog.id(theme))) {
                selectedThemes.add(theme);
            }
        }
        tiles.add(themeFilter(catalog, selectedThemes));
        tiles.add(feedback(catalog));
        tiles.add(Catalog.titled("sectionHeader", catalog.text("offers_section")));

        // The offers valid today of the selected shops and themes, a coupon after every third.
        List<JsonObject> halfTiles = new ArrayList<>();
        List<JsonObject> couponTiles = new ArrayList<>();
        for (JsonObject coupon : catalog.coupons) {
            if (catalog.selected(coupon) && !catalog.disliked(coupon, true)) {
                couponTiles.add(catalog.couponTile(coupon));
            }
        }
        for (JsonObject offer : catalog.offers) {
            if (Catalog.current(offer) && catalog.selected(offer) && !catalog.disliked(offer, false)) {
                halfTiles.add(catalog.offerTile(offer));
                if (halfTiles.size() % 4 == 3 && !couponTiles.isEmpty()) {
                    halfTiles.add(couponTiles.remove(0));
                }
            }
        }
        halfTiles.addAll(couponTiles);

        List<JsonObject> fullTiles = new ArrayList<>();
        fullTiles.add(shopSlider(catalog));
        fullTiles.add(themeSlider(catalog, selectedThemes));
        fullTiles.add(upcomingSlider(catalog));
        fullTiles.add(campaignSlider(catalog));
        int block = 0;
        for (int start = 0; start < halfTiles.size() || block < fullTiles.size(); start += HOME_BLOCK) {
            Catalog.addPairs(tiles, halfTiles.subList(Math.min(start, halfTiles.size()), Math.min(start + HOME_BLOCK, halfTiles.size())));
            if (block < fullTiles.size()) {
                tiles.add(fullTiles.get(block++));
            }
        }

        tiles.add(Catalog.titled("sectionHeader", catalog.text("categories_section")));
        for (JsonObject category : categories(catalog)) {
            tiles.add(category);
        }
        for (JsonElement element : texts.getAsJsonArray("banners")) {
            JsonObject banner = element.getAsJsonObject();
            JsonObject data = new JsonObject();
            data.addProperty("title", banner.get("title").getAsString());
            data.addProperty("image", catalog.url(banner.get("image").getAsString()));
            data.addProperty("action_url", catalog.url(banner.get("action_url").getAsString()));
            if (banner.has("button_text")) {
                data.addProperty("button_text", banner.get("button_text").getAsString());
            }
            String template = banner.get("template").getAsString();
            tiles.add(Catalog.tile(template, catalog.context(template.toUpperCase(Locale.ROOT)), null, data));
        }
        tiles.add(catalog.textBanner(texts.getAsJsonObject("text_banner"), catalog.context("TEXTBANNER"), null));
        for (JsonObject theme : selectedThemes) {
            tiles.add(catalog.themeTile(theme));
        }
        return tiles;
    }

    /** The chips: "Alle" (-1) first, as the slider takes the first chip as the active one. */
    private static JsonObject themeFilter(Catalog catalog, List<JsonObject> themes) {
        JsonArray items = new JsonArray();
        JsonObject all = new JsonObject();
        all.addProperty("id", -1);
        all.addProperty("display_name", catalog.text("all_themes"));
        items.add(Catalog.tile("themeInFilterSlider", catalog.context("THEMEFILTER"), -1, all));
        for (JsonObject theme : themes) {
            JsonObject data = new JsonObject();
            data.addProperty("id", Catalog.id(theme));
            data.addProperty("display_name", theme.get("name").getAsString());
            items.add(Catalog.tile("themeInFilterSlider", catalog.context("THEMEFILTER"), Catalog.id(theme), data));
        }
        JsonObject data = new JsonObject();
        data.addProperty("title", catalog.text("theme_filter_title"));
        data.add("items", items);
        return Catalog.tile("themeFilter", catalog.context("THEMEFILTER"), null, data);
    }

    /** What the user saves with the offers they liked, and in how many days the first one ends. */
    private static JsonObject feedback(Catalog catalog) {
        int savings = 0;
        int expire = Integer.MAX_VALUE;
        for (JsonObject offer : catalog.offers) {
            int saving = offer.get("original_price").getAsInt() - offer.get("price").getAsInt();
            int daysLeft = Catalog.days(offer, "valid_to_days", 0);
            if (catalog.user.likedOffers.contains(Catalog.id(offer)) && saving > 0 && daysLeft >= 0) {
                savings += saving;
                expire = Math.min(expire, daysLeft);
            }
        }
        JsonObject texts = catalog.texts.getAsJsonObject("feedback");
        JsonObject data = new JsonObject();
        data.addProperty("savings", savings);
        data.addProperty("savings_expire", savings > 0 ? expire : 0);
        data.addProperty("title", texts.get("title").getAsString());
        data.addProperty("subtitle", texts.get("subtitle").getAsString());
        return Catalog.tile("feedback", catalog.context("FEEDBACK"), savings, data);
    }

    /** The selected shops; a logo opens the shop's radar (no callback given). */
    private static JsonObject shopSlider(Catalog catalog) {
        JsonArray items = new JsonArray();
        for (JsonObject shop : catalog.shops) {
            long id = Catalog.id(shop);
            if (!catalog.user.deselectedShops.contains(id)) {
                JsonObject item = new JsonObject();
                item.addProperty("shop", id);
                item.addProperty("title", shop.get("name").getAsString());
                item.addProperty("add1", String.valueOf(id));
                item.addProperty("image_url", catalog.url(shop.get("image").getAsString()));
                items.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("title", catalog.text("shops_title"));
        data.add("items", items);
        return Catalog.tile("shops", catalog.context("SHOPS"), null, data);
    }

    private static JsonObject themeSlider(Catalog catalog, List<JsonObject> themes) {
        JsonArray pages = new JsonArray();
        for (JsonObject theme : themes) {
            pages.add(Catalog.tile("themeInSlider", catalog.context("THEMESLIDER"), Catalog.id(theme), catalog.themeData(theme)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("title", catalog.text("theme_slider_title"));
        data.add("themes", pages);
        return Catalog.tile("themeSlider", catalog.context("THEMESLIDER"), null, data);
    }

    /** The offers that start in the next days, then a card to the week's leaflets. */
    private static JsonObject upcomingSlider(Catalog catalog) {
        JsonArray offers = new JsonArray();
        for (JsonObject offer : catalog.offers) {
            if (Catalog.upcoming(offer) && catalog.selected(offer) && !catalog.disliked(offer, false)) {
                offers.add(catalog.offerTile(offer));
            }
        }
        JsonObject card = catalog.texts.getAsJsonObject("upcoming_card");
        JsonObject cardData = new JsonObject();
        cardData.addProperty("title", card.get("title").getAsString());
        cardData.addProperty("button_text", card.get("button_text").getAsString());
        cardData.addProperty("image", catalog.url(card.get("image").getAsString()));
        cardData.addProperty("action_url", catalog.url(card.get("action_url").getAsString()));
        offers.add(Catalog.tile("buttonCardInSlider", catalog.context("UPCOMING_CARD"), null, cardData));
        JsonObject data = new JsonObject();
        data.addProperty("title", catalog.text("upcoming_title"));
        data.add("offers", offers);
        return Catalog.tile("offerSlider", catalog.context("UPCOMING"), null, data);
    }

    /** The campaigns of the selected shops that have no place of their own in the grid. */
    private static JsonObject campaignSlider(Catalog catalog) {
        JsonArray campaigns = new JsonArray();
        for (JsonObject campaign : catalog.campaigns) {
            if (!campaign.has("position") && catalog.selected(campaign)) {
                campaigns.add(Catalog.tile("campaignInSlider", catalog.context("CAMPAIGNSLIDER"), Catalog.id(campaign),
                        catalog.campaignData(campaign)));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("title", catalog.text("campaigns_title"));
        data.add("campaigns", campaigns);
        return Catalog.tile("campaignSlider", catalog.context("CAMPAIGNSLIDER"), null, data);
    }

    /** One aggregatedOffers tile per category with enough offers, largest first. */
    private static List<JsonObject> categories(Catalog catalog) {
        Map<String, String> names = new LinkedHashMap<>();
        for (JsonObject offer : catalog.offers) {
            names.put(offer.get("category_tree").getAsString(), offer.get("category").getAsString());
        }
        int minimum = catalog.texts.get("category_min_offers").getAsInt();
        List<JsonObject> result = new ArrayList<>();
        for (Map.Entry<String, String> category : names.entrySet()) {
            int counter = catalog.categoryOffers(category.getKey()).size();
            if (counter >= minimum) {
                JsonObject data = new JsonObject();
                data.addProperty("category_name", category.getValue());
                data.addProperty("category_tree", category.getKey());
                data.addProperty("image", catalog.url("/images/category.png"));
                data.addProperty("counter", counter);
                result.add(Catalog.tile("aggregatedOffers", catalog.context("CATEGORY"), category.getKey(), data));
            }
        }
        result.sort((a, b) -> b.getAsJsonObject("data").get("counter").getAsInt() - a.getAsJsonObject("data").get("counter").getAsInt());
        return result;
    }

    /** A theme's offers and coupons, the "more" banner for paging, then the other themes. */
    private static JsonArray theme(Catalog catalog, long id) {
        JsonArray tiles = new JsonArray();
        JsonObject theme = Catalog.byId(catalog.themes, id);
        if (theme == null) {
            return tiles;
        }
        catalog.source = "THEME";
        List<JsonObject> halfTiles = new ArrayList<>();
        for (JsonObject offer : catalog.themeOffers(id)) {
            halfTiles.add(catalog.offerTile(offer));
        }
        for (JsonObject coupon : catalog.coupons) {
            if (Catalog.themeIds(coupon).contains(id) && !catalog.disliked(coupon, true)) {
                halfTiles.add(catalog.couponTile(coupon));
            }
        }
        tiles.add(catalog.header(theme.get("name").getAsString(),
                String.format(Locale.GERMAN, catalog.text("theme_subtitle"), halfTiles.size()), theme.get("image").getAsString()));
        Catalog.addPairs(tiles, halfTiles);
        tiles.add(catalog.textBanner(catalog.texts.getAsJsonObject("more_banner"), catalog.context("MORE"), id));
        for (JsonObject other : catalog.themes) {
            if (Catalog.id(other) != id) {
                tiles.add(catalog.themeTile(other));
            }
        }
        return tiles;
    }

    private static JsonArray shop(Catalog catalog, long id) {
        JsonArray tiles = new JsonArray();
        JsonObject shop = Catalog.byId(catalog.shops, id);
        if (shop == null) {
            return tiles;
        }
        catalog.source = "SHOP";
        List<JsonObject> halfTiles = new ArrayList<>();
        for (JsonObject offer : catalog.offers) {
            if (offer.get("shop").getAsLong() == id && !catalog.disliked(offer, false)) {
                halfTiles.add(catalog.offerTile(offer));
            }
        }
        for (JsonObject coupon : catalog.coupons) {
            if (coupon.get("shop").getAsLong() == id && !catalog.disliked(coupon, true)) {
                halfTiles.add(catalog.couponTile(coupon));
            }
        }
        tiles.add(catalog.header(shop.get("name").getAsString(),
                String.format(Locale.GERMAN, catalog.text("shop_subtitle"), halfTiles.size()), shop.get("image").getAsString()));
        Catalog.addPairs(tiles, halfTiles);
        return tiles;
    }

    private static JsonArray category(Catalog catalog, String tree) {
        JsonArray tiles = new JsonArray();
        List<JsonObject> offers = catalog.categoryOffers(tree);
        if (offers.isEmpty()) {
            return tiles;
        }
        catalog.source = "CATEGORY";
        List<JsonObject> halfTiles = new ArrayList<>();
        for (JsonObject offer : offers) {
            halfTiles.add(catalog.offerTile(offer));
        }
        // The soft hyphen of a category name helps only the narrow aggregated tile.
        tiles.add(catalog.header(offers.get(0).get("category").getAsString().replace("\u00ad", ""),
                String.format(Locale.GERMAN, catalog.text("category_subtitle"), offers.size()), null));
        Catalog.addPairs(tiles, halfTiles);
        return tiles;
    }

    /** The liked offers and coupons; nothing at all when there are none. */
    private static JsonArray favorites(Catalog catalog) {
        JsonArray tiles = new JsonArray();
        catalog.source = "FAVORITE";
        List<JsonObject> halfTiles = new ArrayList<>();
        for (JsonObject offer : catalog.offers) {
            if (catalog.user.likedOffers.contains(Catalog.id(offer))) {
                halfTiles.add(catalog.offerTile(offer));
            }
        }
        for (JsonObject coupon : catalog.coupons) {
            if (catalog.user.likedCoupons.contains(Catalog.id(coupon))) {
                halfTiles.add(catalog.couponTile(coupon));
            }
        }
        if (!halfTiles.isEmpty()) {
            tiles.add(Catalog.titled("sectionHeader", catalog.text("favorites_section")));
            Catalog.addPairs(tiles, halfTiles);
        }
        return tiles;
    }
}
