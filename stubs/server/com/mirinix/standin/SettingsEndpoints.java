package com.mirinix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * /wunderkauf/settings: the switches of settings.json, the user's coupon account and favourite
 * count, whether to ask the user for an app rating, and the shops and themes with the user's own
 * selection.
 */
class SettingsEndpoints implements StandInServer.Endpoints {

    @Override
    public void register(StandInServer server) {
        server.on("/wunderkauf/settings", exchange -> {
            User user = server.user(exchange.uuid);
            JsonObject data = server.data("settings.json").getAsJsonObject();
            JsonObject answer = new JsonObject();
            answer.addProperty("shopping_list_enabled", data.get("shopping_list_enabled").getAsBoolean());
            answer.addProperty("favorite_list_enabled", data.get("favorite_list_enabled").getAsBoolean());
            // The rating is asked of a user once the server has seen this many of their app starts.
            answer.addProperty("show_app_rating",
                    user.tracks("APP", "START").size() >= data.get("app_rating_after_starts").getAsInt());
            answer.addProperty("coupons_url", exchange.baseUrl() + data.get("coupons_path").getAsString()
                    + "?uuid=" + exchange.uuid);
            answer.addProperty("favorite_count", user.favoriteCount());
            answer.add("shops", items(server.data("shops.json"), "shopChainId", user.deselectedShops, exchange.baseUrl()));
            answer.add("themes", items(server.data("themes.json"), "themeId", user.deselectedThemes, exchange.baseUrl()));
            exchange.json(answer);
        });
    }

    /** The filter items in the app's own field names. */
    private static JsonArray items(JsonElement data, String idName, Set<Long> deselected, String baseUrl) {
        JsonArray items = new JsonArray();
        for (JsonElement element : data.getAsJsonArray()) {
            JsonObject source = element.getAsJsonObject();
            long id = source.get("id").getAsLong();
            JsonObject item = new JsonObject();
            item.addProperty(idName, id);
            item.addProperty("displayName", source.get("name").getAsString());
            item.addProperty("imageUrl", baseUrl + source.get("image").getAsString());
            item.addProperty("selected", !deselected.contains(id));
            items.add(item);
        }
        return items;
    }
}
