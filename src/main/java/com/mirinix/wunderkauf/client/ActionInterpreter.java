/*
 * Reports user actions to the server as GET requests that expect no answer: promise-indicator
 * views, offer and coupon ratings, offer clicks, and shop or theme filter choices. Each public
 * method resolves a server path through a UrlFactory built from the AppSettings singleton, adds
 * query parameters and hands the URL to sendRequestToServer. That method queues the request on the
 * shared OkHttp client under mRequestTag and never reads the body. Only the two filter methods
 * pass completion and failure callbacks. These callbacks run on the thread OkHttp uses for
 * callbacks, not on the caller's thread.
 */
package com.mirinix.wunderkauf.client;

import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.filters.Shop;
import com.mirinix.wunderkauf.filters.Theme;
import com.mirinix.wunderkauf.utils.CimLogger;
import com.mirinix.wunderkauf.utils.UrlFactory;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class ActionInterpreter {
    /**
     * The tag used when none is given; OkHttp can cancel every queued call carrying a given tag at
     * once.
     */
    private static final String DEFAULT_REQUEST_TAG = "com.mirinix.wunderkauf.client.TAG";

    private OkHttpClient mHttpClient;
    private String mRequestTag;
    private UrlFactory mUrlFactory;

    public ActionInterpreter(final OkHttpClient httpClient, final String requestTag) {
        this.mHttpClient = httpClient;
        this.mRequestTag = requestTag;
        // The factory is built once per instance from the AppSettings singleton, so later changes
        // to the settings reach this object only through that shared instance.
        this.mUrlFactory = new UrlFactory(AppSettings.getInstance());
    }

    public ActionInterpreter(final OkHttpClient httpClient){
        this(httpClient, DEFAULT_REQUEST_TAG);
    }

    /**
     * Creates a private OkHttp client, so these requests share no connection pool with other
     * clients.
     */
    public ActionInterpreter() {
        this(new OkHttpClient(), DEFAULT_REQUEST_TAG);
    }

    public void onPromiseIndicatorRate() {
        final URL url = mUrlFactory.getUrlForPath("/wunderkauf/promise_indicator");
        sendRequestToServer(HttpUrl.get(url), null, null);
    }

    /**
     * setQueryParameter replaces any earlier value for the same name, so each URL carries exactly
     * one offer_id, sign and reason.
     */
    public void onOfferRate(final int offerId, final int sign, final String reason) {
        final URL url = mUrlFactory.getUrlForPath("/wunderkauf/offer_rating");
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        urlBuilder.setQueryParameter("offer_id", String.valueOf(offerId));
        urlBuilder.setQueryParameter("sign", String.valueOf(sign));
        urlBuilder.setQueryParameter("reason", reason);
        sendRequestToServer(urlBuilder.build(), null, null);
    }

    public void onCouponRate(final int couponId, final int sign, final String reason) {
        final URL url = mUrlFactory.getUrlForPath("/wunderkauf/coupon_rating");
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        urlBuilder.setQueryParameter("coupon_id", String.valueOf(couponId));
        urlBuilder.setQueryParameter("sign", String.valueOf(sign));
        urlBuilder.setQueryParameter("reason", reason);
        sendRequestToServer(urlBuilder.build(), null, null);
    }

    public void onOfferClick(final int offerId){
        final URL url = mUrlFactory.getUrlForPath("/wunderkauf/offer_click");
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        urlBuilder.setQueryParameter("offer_id", String.valueOf(offerId));
        sendRequestToServer(urlBuilder.build(), null, null);
    }

    /**
     * Sends every shop under either selected[] or unselected[]; addQueryParameter keeps repeated
     * keys, so shop 3 selected and shop 7 not selected give ?selected[]=3&unselected[]=7. A null
     * list still sends the request, with no parameters.
     */
    public void onShopsFilter(final ArrayList<Shop> shops, final Runnable onCompleteCallback, final Runnable onFailCallback) {
        final URL url = mUrlFactory.getUrlForPath("/wunderkauf/shop_filter");
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();

        if (shops != null) {
            for (Shop shop : shops) {
                String parameterKey = shop.selected ? "selected[]" : "unselected[]";
                urlBuilder.addQueryParameter(parameterKey, String.valueOf(shop.shopChainId));
            }
        }

        sendRequestToServer(urlBuilder.build(), onCompleteCallback, onFailCallback);
    }

    /**
     * Works the same way as the shop filter, but keys each theme by themeId; for example, theme 2
     * selected gives ?selected[]=2.
     */
    public void onThemesFilter(final ArrayList<Theme> themes, final Runnable onCompleteCallback, final Runnable onFailCallback) {
        final URL url = mUrlFactory.getUrlForPath("/wunderkauf/theme_filter");
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();

        if (themes != null) {
            for (Theme theme : themes) {
                String parameterKey = theme.selected ? "selected[]" : "unselected[]";
                urlBuilder.addQueryParameter(parameterKey, String.valueOf(theme.themeId));
            }
        }

        sendRequestToServer(urlBuilder.build(), onCompleteCallback, onFailCallback);
    }

    /**
     * Only requests sent after this call use the new client; calls already queued stay on the old
     * one.
     */
    public void setHttpClient(final OkHttpClient httpClient) {
        this.mHttpClient = httpClient;
    }

    /**
     * A new tag applies only to later requests, so calls queued before the change can only be
     * cancelled under the old tag.
     */
    public void setRequestTag(final String tag) {
        this.mRequestTag = tag;
    }

    /**
     * A null URL sends nothing, and neither callback ever runs.
     */
    private void sendRequestToServer(final HttpUrl url, final Runnable onCompleteCallback, final Runnable onFailCallback) {
        if (url != null) {
            final Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .tag(mRequestTag)
                    .build();
            final Call call = mHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Failures of cancelled calls are dropped, so a cancelled filter request runs
                    // neither callback.
                    if (!call.isCanceled()) {
                        if (onFailCallback != null) {
                            onFailCallback.run();
                        }
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The answer is not read; closing it hands the connection back to the pool.
                    response.body().close();
                    // A non-2xx status is routed through onFailure with a null exception, so the
                    // failure callback runs exactly as it does for a network error.
                    if (!response.isSuccessful()) {
                        onFailure(response.request(), null);
                        return;
                    }
                    // Only successful responses are logged, and the completion callback runs after
                    // the log line.
                    CimLogger.d("Success for " + url);
                    if (onCompleteCallback != null) {
                        onCompleteCallback.run();
                    }
                }
            });
        }
    }
}
