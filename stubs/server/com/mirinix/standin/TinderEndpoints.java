package com.mirinix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * /wunderkauf/tinder_json (TinderManager): the swipe cards from the trees of stubs/data/tinder.json.
 * The first call gives the roots; a like (ssign=1&id=CARD) gives that card's children, or, on a card
 * without children, one miracle; a dislike (ssign=-1) gives no cards. tree=NAME picks a tree.
 */
class TinderEndpoints implements StandInServer.Endpoints {

    @Override
    public void register(StandInServer server) {
        server.on("/wunderkauf/tinder_json", exchange -> {
            JsonObject data = server.data("tinder.json").getAsJsonObject();
            String treeName = exchange.param("tree");
            JsonObject trees = data.getAsJsonObject("trees");
            JsonArray tree = trees.getAsJsonArray(treeName == null || treeName.isEmpty()
                    ? data.get("default_tree").getAsString() : treeName);
            if (tree == null) {
                exchange.status(404);
                return;
            }
            User user = server.user(exchange.uuid);
            JsonArray cards = new JsonArray();
            // TinderManager adds up num_of_miracles over its answers, so each answer carries only
            // the miracles that it brings itself.
            int newMiracles = 0;
            String idParam = exchange.param("id");
            if (idParam == null) {
                for (JsonElement root : tree) {
                    cards.add(card(root.getAsJsonObject(), exchange.baseUrl()));
                }
            } else {
                Integer id = ActionEndpoints.number(idParam);
                String sign = exchange.param("ssign");
                if (id == null || !("1".equals(sign) || "-1".equals(sign))) {
                    exchange.status(400);
                    return;
                }
                JsonObject card = find(tree, id);
                if (card == null) {
                    exchange.status(404);
                    return;
                }
                user.tinderVotes.put(id, Integer.valueOf(sign));
                if ("1".equals(sign)) {
                    JsonArray children = card.getAsJsonArray("children");
                    if (children == null || children.size() == 0) {
                        newMiracles = user.tinderMiracles.add(id) ? 1 : 0;
                    } else {
                        for (JsonElement child : children) {
                            cards.add(card(child.getAsJsonObject(), exchange.baseUrl()));
                        }
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("cards", cards);
            answer.addProperty("num_of_miracles", newMiracles);
            exchange.json(answer);
        });
    }

    private static JsonObject find(JsonArray cards, int id) {
        for (JsonElement element : cards) {
            JsonObject card = element.getAsJsonObject();
            if (Catalog.id(card) == id) {
                return card;
            }
            if (card.has("children")) {
                JsonObject found = find(card.getAsJsonArray("children"), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject card(JsonObject source, String baseUrl) {
        JsonObject card = new JsonObject();
        card.addProperty("id", Catalog.id(source));
        card.addProperty("display_name", source.get("name").getAsString());
        card.addProperty("image_url", baseUrl + source.get("image").getAsString());
        card.addProperty("children", source.has("children") ? source.getAsJsonArray("children").size() : 0);
        card.addProperty("header_text", source.get("header_text").getAsString());
        card.addProperty("first_shop", source.has("first_shop") && source.get("first_shop").getAsBoolean());
        card.addProperty("skippable", source.has("skippable") && source.get("skippable").getAsBoolean());
        return card;
    }
}
