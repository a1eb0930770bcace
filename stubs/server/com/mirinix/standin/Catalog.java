package com.mirinix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * The shops, themes, offers, coupons and campaigns of stubs/data as one user sees them in one
 * request, and the radar tiles made from them (see reading-radar.txt §2 for the tile JSON).
 */
class Catalog {

    /** The radar library parses "yyyy-MM-dd'T'HH:mm:ss.SSS+0100"; "Z" or "+01:00" would not do. */
    private static final ZoneOffset ZONE = ZoneOffset.ofHours(1);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx");

    final String base;
    final String uuid;
    final User user;
    final JsonObject texts;
    final List<JsonObject> shops;
    final List<JsonObject> themes;
    final List<JsonObject> offers;
    final List<JsonObject> coupons;
    final List<JsonObject> campaigns;
    /** Goes into the tracking contexts, e.g. "HOME" gives WK_HOME_OFFER. */
    String source = "RADAR";

    Catalog(StandInServer server, StandInServer.Exchange exchange) {
        base = exchange.baseUrl();
        uuid = exchange.uuid == null ? "" : exchange.uuid;
        user = server.user(exchange.uuid);
        texts = server.data("radar.json").getAsJsonObject();
        shops = objects(server.data("shops.json"));
        themes = objects(server.data("themes.json"));
        offers = objects(server.data("offers.json"));
        coupons = objects(server.data("coupons.json"));
        campaigns = objects(server.data("campaigns.json"));
    }

    static List<JsonObject> objects(JsonElement array) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : array.getAsJsonArray()) {
            result.add(element.getAsJsonObject());
        }
        return result;
    }

    static int id(JsonObject item) {
        return item.get("id").getAsInt();
    }

    static JsonObject byId(List<JsonObject> items, long id) {
        for (JsonObject item : items) {
            if (id(item) == id) {
                return item;
            }
        }
        return null;
    }

    /** A coupon by its tile id or by its coupon_id. */
    JsonObject coupon(long id) {
        for (JsonObject coupon : coupons) {
            if (id(coupon) == id || coupon.get("coupon_id").getAsLong() == id) {
                return coupon;
            }
        }
        return null;
    }

    static List<Long> themeIds(JsonObject item) {
        List<Long> result = new ArrayList<>();
        if (item.has("themes")) {
            for (JsonElement theme : item.getAsJsonArray("themes")) {
                result.add(theme.getAsLong());
            }
        }
        return result;
    }

    static int days(JsonObject item, String key, int fallback) {
        return item.has(key) ? item.get(key).getAsInt() : fallback;
    }

    /** Today (in +01:00) plus the given days, at the start or at the end of that day. */
    static String date(int days, boolean endOfDay) {
        LocalDate day = LocalDate.now(ZONE).plusDays(days);
        return day.atTime(endOfDay ? LocalTime.of(23, 59, 59, 999000000) : LocalTime.MIDNIGHT).atOffset(ZONE).format(DATE);
    }

    /** An offer that is valid today. */
    static boolean current(JsonObject offer) {
        return days(offer, "valid_from_days", 0) <= 0 && days(offer, "valid_to_days", 0) >= 0;
    }

    static boolean upcoming(JsonObject offer) {
        return days(offer, "valid_from_days", 0) > 0;
    }

    /** Of a selected shop and, if it has themes, of at least one selected theme. */
    boolean selected(JsonObject item) {
        if (user.deselectedShops.contains(item.get("shop").getAsLong())) {
            return false;
        }
        List<Long> ids = themeIds(item);
        for (Long theme : ids) {
            if (!user.deselectedThemes.contains(theme)) {
                return true;
            }
        }
        return ids.isEmpty();
    }

    boolean disliked(JsonObject item, boolean coupon) {
        return (coupon ? user.dislikedCoupons : user.dislikedOffers).contains(id(item));
    }

    String url(String path) {
        return path.startsWith("/") ? base + path.replace("{uuid}", uuid) : path;
    }

    String text(String key) {
        return texts.get(key).getAsString();
    }

    static JsonObject tile(String template, String context, Object additional, JsonObject data) {
        JsonObject tile = new JsonObject();
        tile.addProperty("template", template);
        if (context != null) {
            tile.addProperty("tracking_context", context);
        }
        if (additional != null) {
            tile.addProperty("tracking_additional1", String.valueOf(additional));
        }
        tile.add("data", data);
        return tile;
    }

    String context(String what) {
        return "WK_" + source + "_" + what;
    }

    JsonObject offerTile(JsonObject offer) {
        int id = id(offer);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("title", offer.get("title").getAsString());
        data.addProperty("description", offer.get("description").getAsString());
        data.addProperty("price", offer.get("price").getAsInt());
        data.addProperty("original_price", offer.get("original_price").getAsInt());
        data.addProperty("link", base + "/offers/" + id + ".html");
        data.addProperty("image", url(offer.get("image").getAsString()));
        if (offer.has("is_ugc_image")) {
            data.addProperty("is_ugc_image", offer.get("is_ugc_image").getAsBoolean());
        }
        JsonObject shop = byId(shops, offer.get("shop").getAsLong());
        JsonObject shopData = new JsonObject();
        shopData.addProperty("name", shop.get("name").getAsString());
        shopData.addProperty("image", url(shop.get("image").getAsString()));
        data.add("shop", shopData);
        JsonArray themeArray = new JsonArray();
        for (Long theme : themeIds(offer)) {
            themeArray.add(theme.intValue());
        }
        data.add("themes", themeArray);
        data.addProperty("valid_from", date(days(offer, "valid_from_days", 0), false));
        data.addProperty("valid_to", date(days(offer, "valid_to_days", 0), true));
        data.addProperty("liked", user.likedOffers.contains(id));
        data.add("dislike_reasons", texts.get("dislike_reasons"));
        return tile("offer", context("OFFER"), id, data);
    }

    JsonObject couponTile(JsonObject coupon) {
        int id = id(coupon);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("coupon_id", coupon.get("coupon_id").getAsInt());
        data.addProperty("title", coupon.get("title").getAsString());
        data.addProperty("discount", coupon.get("discount").getAsString());
        data.addProperty("image", url(coupon.get("image").getAsString()));
        data.addProperty("coupies_url", base + "/coupons/" + id + ".html");
        data.addProperty("liked", user.likedCoupons.contains(id));
        data.add("dislike_reasons", texts.get("dislike_reasons"));
        return tile("coupon", context("COUPON"), id, data);
    }

    /** A campaign's data: its page on this server, or its raw_html when it has one. */
    JsonObject campaignData(JsonObject campaign) {
        JsonObject data = new JsonObject();
        if (campaign.has("raw_html")) {
            data.addProperty("raw_html", campaign.get("raw_html").getAsString().replace("{base}", base));
        } else {
            data.addProperty("action_url", base + "/campaigns/" + id(campaign) + ".html");
        }
        data.addProperty("image", url(campaign.get("image").getAsString()));
        return data;
    }

    JsonObject campaignTile(JsonObject campaign) {
        JsonObject tile = tile("campaign", context("CAMPAIGN"), id(campaign), campaignData(campaign));
        if (campaign.has("position")) {
            tile.addProperty("position", campaign.get("position").getAsInt());
        }
        return tile;
    }

    /** The data of a theme tile, a theme slider page or a theme filter chip. */
    JsonObject themeData(JsonObject theme) {
        JsonObject data = new JsonObject();
        data.addProperty("id", id(theme));
        data.addProperty("display_name", theme.get("name").getAsString());
        data.addProperty("image_url", url(theme.get("image").getAsString()));
        data.addProperty("offers", themeOffers(id(theme)).size());
        return data;
    }

    JsonObject themeTile(JsonObject theme) {
        return tile("theme", context("THEME"), id(theme), themeData(theme));
    }

    /** The offers of a theme that the user did not dislike. */
    List<JsonObject> themeOffers(long theme) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject offer : offers) {
            if (themeIds(offer).contains(theme) && !disliked(offer, false)) {
                result.add(offer);
            }
        }
        return result;
    }

    /** The offers of a category that the user did not dislike. */
    List<JsonObject> categoryOffers(String tree) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject offer : offers) {
            if (offer.get("category_tree").getAsString().equals(tree) && !disliked(offer, false)) {
                result.add(offer);
            }
        }
        return result;
    }

    JsonObject header(String title, String subtitle, String icon) {
        JsonObject header = texts.getAsJsonObject("header");
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("subtitle", subtitle);
        data.addProperty("image", url(header.get("image").getAsString()));
        if (icon != null) {
            data.addProperty("icon", url(icon));
        }
        return tile("header", context("HEADER"), null, data);
    }

    static JsonObject titled(String template, String title) {
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        JsonObject tile = new JsonObject();
        tile.addProperty("template", template);
        tile.add("data", data);
        return tile;
    }

    JsonObject textBanner(JsonObject banner, String context, Object additional) {
        JsonObject data = new JsonObject();
        data.addProperty("title", banner.get("title").getAsString());
        data.addProperty("title_color", banner.get("title_color").getAsString());
        data.addProperty("bg_color", banner.get("bg_color").getAsString());
        return tile("textBanner", context, additional, data);
    }

    /** Half tiles go into the grid two by two: an odd one out gets an emptyOffer beside it. */
    static void addPairs(JsonArray tiles, List<JsonObject> halfTiles) {
        for (JsonObject tile : halfTiles) {
            tiles.add(tile);
        }
        if (halfTiles.size() % 2 == 1) {
            JsonObject empty = new JsonObject();
            empty.addProperty("template", "emptyOffer");
            empty.add("data", new JsonObject());
            tiles.add(empty);
        }
    }

    static JsonObject answer(JsonArray tiles) {
        JsonObject answer = new JsonObject();
        answer.add("tiles", tiles);
        return answer;
    }
}
