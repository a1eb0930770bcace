/*
 * Bridges calls from page scripts into Java. Each method marked with JavascriptInterface becomes
 * callable from the web view once this object is added to it, and passes its arguments unchanged
 * to the Delegate given at construction. Android runs these calls on a web view background thread,
 * not the UI thread, so a delegate must switch threads before touching views.
 */
package com.mirinix.wunderkauf;

import android.webkit.JavascriptInterface;

class ReceiveJSResponseInterface {
    interface Delegate {
        void dataLoaded();

        void processShopList(String tiles);

        void processTiles(String tiles);

        void updateFavoriteBadge(String msg);

        void handleCallback(String method, String args);
    }

    private final Delegate delegate;
    private WebViewActivity mActivity;

    public ReceiveJSResponseInterface(Delegate delegate) {
        this.delegate = delegate;
    }

    @JavascriptInterface
    public void dataLoaded() {
        delegate.dataLoaded();
    }

    @JavascriptInterface
    public void processShopList(String jsonString) {
        delegate.processShopList(jsonString);
    }

    @JavascriptInterface
    public void processTiles(String json) {
        delegate.processTiles(json);
    }

    @JavascriptInterface
    public void updateFavoriteBadge(String msg) {
        delegate.updateFavoriteBadge(msg);
    }

    @JavascriptInterface
    public void handleCallback(String method, String args) {
        delegate.handleCallback(method, args);
    }
}
