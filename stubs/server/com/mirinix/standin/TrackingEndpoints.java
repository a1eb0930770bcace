package com.mirinix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

/** The tracker's /tracks/submit and the advertising id's /mobile/set_asid. */
class TrackingEndpoints implements StandInServer.Endpoints {

    @Override
    public void register(StandInServer server) {
        server.on("/tracks/submit", exchange -> {
            Map<String, List<String>> form = exchange.form();
            if (!"POST".equals(exchange.http.getRequestMethod()) || exchange.param("sent_at") == null
                    || !form.containsKey("meta") || !form.containsKey("tracks")) {
                exchange.status(400);
                return;
            }
            JsonObject meta = JsonParser.parseString(form.get("meta").get(0)).getAsJsonObject();
            JsonArray tracks = JsonParser.parseString(form.get("tracks").get(0)).getAsJsonArray();
            User user = server.user(User.string(meta, "uuid"));
            for (JsonElement track : tracks) {
                JsonObject kept = track.getAsJsonObject();
                kept.add("meta", meta);
                user.tracks.add(kept);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("received", tracks.size());
            exchange.json(answer);
        });

        server.on("/mobile/set_asid", exchange -> {
            String asid = exchange.param("asid");
            if (asid == null || asid.isEmpty()) {
                exchange.status(400);
                return;
            }
            User user = server.user(exchange.uuid);
            user.advertisingId = asid;
            user.advertisingIdDisabled = Boolean.parseBoolean(exchange.param("disabled"));
            exchange.status(204);
        });
    }
}
