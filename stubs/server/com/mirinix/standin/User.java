package com.mirinix.standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** What one user (one uuid) has sent to the stand-in server. */
public class User {

    /** The tracks received on /tracks/submit, each with the meta it came with under "meta". */
    public final List<JsonObject> tracks = Collections.synchronizedList(new ArrayList<JsonObject>());

    /** The advertising id sent to /mobile/set_asid, and whether tracking with it is limited. */
    public volatile String advertisingId;
    public volatile boolean advertisingIdDisabled;

    /** The shops and themes that the user took out of the filters. */
    public final Set<Long> deselectedShops = ConcurrentHashMap.newKeySet();
    public final Set<Long> deselectedThemes = ConcurrentHashMap.newKeySet();

    /** The offers and coupons that the user liked (the favourites). */
    public final Set<Integer> likedOffers = ConcurrentHashMap.newKeySet();
    public final Set<Integer> likedCoupons = ConcurrentHashMap.newKeySet();

    /** The offers and coupons that the user disliked, and the reason id sent with a dislike. */
    public final Set<Integer> dislikedOffers = ConcurrentHashMap.newKeySet();
    public final Set<Integer> dislikedCoupons = ConcurrentHashMap.newKeySet();
    public final Map<Integer, String> offerDislikeReasons = new ConcurrentHashMap<>();
    public final Map<Integer, String> couponDislikeReasons = new ConcurrentHashMap<>();

    /** The offers opened (/wunderkauf/offer_click), oldest first. */
    public final List<Integer> offerClicks = Collections.synchronizedList(new ArrayList<Integer>());

    /** How often /wunderkauf/promise_indicator was called. */
    public final AtomicInteger promiseIndicatorRatings = new AtomicInteger();

    /** The tinder votes (card id to 1 like or -1 dislike) and the liked cards without children. */
    public final Map<Integer, Integer> tinderVotes = new ConcurrentHashMap<>();
    public final Set<Integer> tinderMiracles = ConcurrentHashMap.newKeySet();

    public int favoriteCount() {
        return likedOffers.size() + likedCoupons.size();
    }

    /** The tracks with this name and action. */
    public List<JsonObject> tracks(String name, String action) {
        List<JsonObject> result = new ArrayList<>();
        synchronized (tracks) {
            for (JsonObject track : tracks) {
                if (name.equals(string(track, "name")) && (action == null || action.equals(string(track, "action")))) {
                    result.add(track);
                }
            }
        }
        return result;
    }

    static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }
}
