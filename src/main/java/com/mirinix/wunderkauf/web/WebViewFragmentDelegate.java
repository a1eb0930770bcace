/*
 * Receives page and loading events forwarded by WebViewClient and the fragment's chrome client.
 * Returning true from shouldOverrideUrlLoading bypasses the client's own link handling, and a null
 * from shouldInterceptRequest falls back to the default response.
 */
package com.mirinix.wunderkauf.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public interface WebViewFragmentDelegate
{
    void onPageFinished(WebView view, String url);
    void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);
    void onPageStarted(WebView view, String url, Bitmap favicon);
    void onReceivedHttpError(WebView view, WebResourceRequest request,
                             WebResourceResponse errorResponse);
    WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request);
    boolean shouldOverrideUrlLoading(WebView view, String url);
    void onReceivedTitle(WebView view, String title);
    void onProgressChanged(WebView view, int newProgress);
}
