package com.mirinix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the app reports (client/ActionInterpreter): ratings, offer clicks, the promise indicator and
 * the shop and theme filters; and the geo notification and the debug reset.
 */
class ActionEndpoints implements StandInServer.Endpoints {

    @Override
    public void register(StandInServer server) {
        server.on("/wunderkauf/offer_rating", exchange -> {
            Integer id = number(exchange.param("offer_id"));
            Integer sign = number(exchange.param("sign"));
            if (id == null || sign == null || Math.abs(sign) > 1) {
                exchange.status(400);
                return;
            }
            if (Catalog.byId(Catalog.objects(server.data("offers.json")), id) == null) {
                exchange.status(404);
                return;
            }
            User user = server.user(exchange.uuid);
            rate(user.likedOffers, user.dislikedOffers, user.offerDislikeReasons, id, sign, exchange.param("reason"));
            exchange.json(rating("offer_id", id, user.likedOffers, user.dislikedOffers, user.offerDislikeReasons, user));
        });

        server.on("/wunderkauf/coupon_rating", exchange -> {
            Integer id = number(exchange.param("coupon_id"));
            Integer sign = number(exchange.param("sign"));
            if (id == null || sign == null || Math.abs(sign) > 1) {
                exchange.status(400);
                return;
            }
            JsonObject coupon = new Catalog(server, exchange).coupon(id);
            if (coupon == null) {
                exchange.status(404);
                return;
            }
            // Kept under the tile id, whichever of id and coupon_id the app sent.
            int tileId = Catalog.id(coupon);
            User user = server.user(exchange.uuid);
            rate(user.likedCoupons, user.dislikedCoupons, user.couponDislikeReasons, tileId, sign, exchange.param("reason"));
            exchange.json(rating("coupon_id", tileId, user.likedCoupons, user.dislikedCoupons, user.couponDislikeReasons, user));
        });

        server.on("/wunderkauf/offer_click", exchange -> {
            Integer id = number(exchange.param("offer_id"));
            if (id == null) {
                exchange.status(400);
                return;
            }
            if (Catalog.byId(Catalog.objects(server.data("offers.json")), id) == null) {
                exchange.status(404);
                return;
            }
            User user = server.user(exchange.uuid);
            user.offerClicks.add(id);
            int clicks = 0;
            synchronized (user.offerClicks) {
                for (Integer clicked : user.offerClicks) {
                    clicks += clicked.equals(id) ? 1 : 0;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("offer_id", id);
            answer.addProperty("clicks", clicks);
            exchange.json(answer);
        });

        server.on("/wunderkauf/promise_indicator", exchange -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("ratings", server.user(exchange.uuid).promiseIndicatorRatings.incrementAndGet());
            exchange.json(answer);
        });

        server.on("/wunderkauf/shop_filter", exchange ->
                filter(exchange, server.data("shops.json"), server.user(exchange.uuid).deselectedShops));
        server.on("/wunderkauf/theme_filter", exchange ->
                filter(exchange, server.data("themes.json"), server.user(exchange.uuid).deselectedThemes));

        server.on("/wunderkauf/get_geo_notification", exchange -> {
            String actionId = exchange.param("actionId");
            if (actionId == null) {
                exchange.status(400);
                return;
            }
            JsonObject actions = server.data("geo_actions.json").getAsJsonObject();
            JsonObject answer = new JsonObject();
            if (actions.has(actionId)) {
                JsonObject action = actions.getAsJsonObject(actionId);
                String url = action.get("action_url").getAsString();
                answer.addProperty("action_url", url.startsWith("/") ? exchange.baseUrl() + url : url);
                answer.addProperty("action_message", action.get("action_message").getAsString());
                answer.addProperty("tracking_action", action.get("tracking_action").getAsString());
                answer.add("trackingExtra", action.get("trackingExtra"));
            }
            exchange.json(answer);
        });

        server.on("/wunderkauf/dev_reset", exchange -> {
            server.reset(exchange.uuid);
            JsonObject answer = new JsonObject();
            answer.addProperty("reset", exchange.uuid == null ? "" : exchange.uuid);
            exchange.json(answer);
        });
    }

    static Integer number(String value) {
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** sign 1 likes, 0 takes back a like or dislike, -1 dislikes (with the reason id, if any). */
    private static void rate(Set<Integer> liked, Set<Integer> disliked, Map<Integer, String> reasons,
                             int id, int sign, String reason) {
        if (sign == 1) {
            liked.add(id);
        } else {
            liked.remove(id);
        }
        if (sign == -1) {
            disliked.add(id);
            if (reason != null && !reason.isEmpty()) {
                reasons.put(id, reason);
            }
        } else {
            disliked.remove(id);
            reasons.remove(id);
        }
    }

    private static JsonObject rating(String key, int id, Set<Integer> liked, Set<Integer> disliked,
                                     Map<Integer, String> reasons, User user) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, id);
        answer.addProperty("liked", liked.contains(id));
        answer.addProperty("disliked", disliked.contains(id));
        if (reasons.containsKey(id)) {
            answer.addProperty("reason", reasons.get(id));
        }
        answer.addProperty("favorite_count", user.favoriteCount());
        return answer;
    }

    /** Applies selected[] and unselected[] (ids of the data file) and answers the whole selection. */
    private static void filter(StandInServer.Exchange exchange, JsonElement items, Set<Long> deselected) throws IOException {
        List<Long> known = new ArrayList<>();
        for (JsonObject item : Catalog.objects(items)) {
            known.add((long) Catalog.id(item));
        }
        List<Long> selected = ids(exchange.params("selected[]"));
        List<Long> unselected = ids(exchange.params("unselected[]"));
        if (selected == null || unselected == null) {
            exchange.status(400);
            return;
        }
        if (!known.containsAll(selected) || !known.containsAll(unselected)) {
            exchange.status(404);
            return;
        }
        deselected.removeAll(selected);
        deselected.addAll(unselected);
        JsonArray selectedNow = new JsonArray();
        JsonArray unselectedNow = new JsonArray();
        for (Long id : known) {
            (deselected.contains(id) ? unselectedNow : selectedNow).add(id);
        }
        JsonObject answer = new JsonObject();
        answer.add("selected", selectedNow);
        answer.add("unselected", unselectedNow);
        exchange.json(answer);
    }

    /** The values as ids, or null if one is not a number. */
    private static List<Long> ids(List<String> values) {
        List<Long> result = new ArrayList<>();
        for (String value : values) {
            Integer id = number(value);
            if (id == null) {
                return null;
            }
            result.add((long) id);
        }
        return result;
    }
}
