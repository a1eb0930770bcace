/*
 * Fetches batches of swipe cards from a server endpoint and tracks how far the user has swiped
 * through them. Each like or dislike advances mCurrentIndex, warns the delegate if the card now on
 * top is skippable, and requests more cards, sending the verdict and card id as query parameters.
 * Responses are parsed in appendJsonData, appended to mCards and passed to the delegate together
 * with any new miracle count. Ids of liked cards stay in mRequestQueue while their request is in
 * flight, so end-of-cards is reported only once no liked request is pending and the index has
 * passed every loaded card.
 */
package com.mirinix.wunderkauf;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.mirinix.wunderkauf.utils.CimLogger;
import com.mirinix.wunderkauf.utils.UrlFactory;
import com.mirinix.wunderkauf.utils.WKTinderManagerDelegate;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TinderManager {


    private static final String TINDER_DATA_PATH = "/wunderkauf/tinder_json";
    private int mNumberOfMiracles = 0;
    private Integer mCurrentIndex = 0;
    /**
     * Synchronized because OkHttp runs the response callbacks on its own worker threads while
     * swipes arrive from the UI.
     */
    private List<String> mRequestQueue = Collections.synchronizedList(new ArrayList<String>());

    private List<TinderCard> mCards = Collections.synchronizedList(new ArrayList<TinderCard>());

    private WKTinderManagerDelegate mDelegate;

    private UrlFactory mUrlFactory;


    private String mTreeName;

    public TinderManager(WKTinderManagerDelegate delegate, String treeName) {
        this.mDelegate = delegate;
        mUrlFactory = new UrlFactory(AppSettings.getInstance());
        this.mTreeName = treeName;

    }

    /**
     * A null cardId means a plain fetch with no verdict; when cardId is set, isLiked is unboxed
     * and must not be null, and card must not be null if it is true.
     */
    public void fetchProducts(final Integer cardId,
                              final Boolean isLiked,
                              final TinderCard card,
                              final AsyncTask<Void, Void, Void> completionHandler) {

        HttpUrl tinderBaseUrl = mUrlFactory.getHttpUrlForPath(TINDER_DATA_PATH);

        if (tinderBaseUrl == null) {
            throw new IllegalStateException("Unable to obtain tinder URL");
        }

        HttpUrl.Builder urlBuilder = tinderBaseUrl.newBuilder();

        //  Only log request ids with cards that are liked
        final String potentialRequestId;

        if (cardId != null) {
            // The server receives the verdict as "1" for liked and "-1" for disliked.
            urlBuilder.addQueryParameter("ssign", isLiked ? "1" : "-1");
            urlBuilder.addQueryParameter("id", cardId.toString());
            // keep the liked card's ID in the request queue until its request has completed
            if (isLiked) {
                // The queued id comes from card rather than cardId; for both callers in this class
                // they are the same value.
                potentialRequestId = card.getId().toString();
                mRequestQueue.add(potentialRequestId);
            } else {
                potentialRequestId = null;
            }
        } else {
            potentialRequestId = null;
        }

        // The tree parameter is sent only for a non-empty tree name, so null and "" both leave it
        // out.
        if (!TextUtils.isEmpty(mTreeName)) {
            urlBuilder.addQueryParameter("tree", mTreeName);
        }

        fetchTextForCard(urlBuilder.build(), potentialRequestId, completionHandler);

    }

    private void fetchTextForCard(HttpUrl fetchUrl, final String requestId, final AsyncTask<Void, Void, Void> completionHandler) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(fetchUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Removing the id here keeps a failed request from holding back the end-of-cards
                // check forever; no cards are appended and the completion handler does not run.
                if (requestId != null) {
                    mRequestQueue.remove(requestId);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is handed to the parser whatever the status code; text that is not
                // valid JSON is caught inside appendJsonData.
                appendJsonData(response.body().string());
                if (requestId != null) {
                    mRequestQueue.remove(requestId);
                }

                if (completionHandler != null) {
                    // An AsyncTask can be executed only once, so each caller must pass a fresh
                    // handler.
                    completionHandler.execute();
                }

                CimLogger.d("request size queue is: " +
                        mRequestQueue.size()
                        + " current index is: " +
                        String.valueOf(mCurrentIndex)
                        + " card size is: " +
                        mCards.size());

                // Example: with no liked request pending, mCurrentIndex 10 and 10 loaded cards,
                // the delegate is told the stack is exhausted.
                if ((mRequestQueue.size() == 0) && mCurrentIndex >= mCards.size()) {
                    mDelegate.didReachEndOfCards();
                }
            }
        });
    }

    public void onCardDisliked(TinderCard card) {

        // Incrementing first makes the skippable check look at the next card, e.g. after swiping
        // card 0 it inspects mCards.get(1).
        ++mCurrentIndex;
        checkForSkippableCard();
        fetchProducts(card.getId(), false, card, null);
    }

    public void onCardLiked(TinderCard card) {

        ++mCurrentIndex;
        checkForSkippableCard();
        fetchProducts(card.getId(), true, card, null);
    }

    /**
     * Only cards already loaded are checked; if the index is past the end, nothing is reported.
     */
    private void checkForSkippableCard() {
        if (mCurrentIndex < mCards.size()) {
            TinderCard nextCard = mCards.get(mCurrentIndex);
            if (nextCard.isSkippable()) {
                mDelegate.didReachSkippableCard();
            }
        }
    }

    /**
     * A missing or malformed "cards" entry throws JSONException, so no cards are added and the
     * delegate is not notified. Missing card fields fall back to 0, empty text or false.
     */
    void appendJsonData(String json) {
        List<TinderCard> newCards = new ArrayList<TinderCard>();

        final String IDKey = "id";
        final String displayNameKey = "display_name";
        final String imageUrlKey = "image_url";
        final String childrenNumberKey = "children";
        final String cardsKey = "cards";
        final String headerTextKey = "header_text";
        final String firstShopKey = "first_shop";
        final String skippableKey = "skippable";

        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(json);
            JSONArray cards = (JSONArray) jsonObject.get(cardsKey);

            for (int i = 0; i < cards.length(); i++) {
                JSONObject jsonCard = (JSONObject) (cards.get(i));
                TinderCard card = new TinderCard(jsonCard.optInt(IDKey),
                        jsonCard.optString(displayNameKey),
                        jsonCard.optString(imageUrlKey),
                        jsonCard.optInt(childrenNumberKey),
                        jsonCard.optString(headerTextKey),
                        jsonCard.optBoolean(firstShopKey),
                        jsonCard.optBoolean(skippableKey),
                        this);
                newCards.add(card);
            }

            mCards.addAll(newCards);

            // notify the callback that new cards have been fetched and pass along needed information
            mDelegate.didFetchNewCards(newCards);

            // update the count of how many miracles the user has received
            int numOfNewMiracles = jsonObject.optInt("num_of_miracles");

            // Only a positive count is added and reported; an absent "num_of_miracles" reads as 0
            // and changes nothing.
            if (numOfNewMiracles > 0) {
                mNumberOfMiracles += numOfNewMiracles;
                mDelegate.didReceiveNewMiracle(numOfNewMiracles);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Integer numberOfMiracles() {
        return mNumberOfMiracles;
    }
}
