package com.mirinix.wunderkauf.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.mirinix.wunderkauf.WebViewActivity;

import java.util.Locale;

/**
 * The WebViewClient can either be used standalone in regular WebViews or in conjunction with a
 * WebViewFragmentDelegate, with the delegate potentially short-circuiting important functionality.
 */
public class WebViewClient extends android.webkit.WebViewClient
{
    private static final String SCHEME_MAILTO = "mailto";

    private Context context;
    private CallbackHelper callbackHelper;
    private WebViewFragmentDelegate delegate;
    private boolean stopForward;

    public WebViewClient(@NonNull Context context)
    {
        this.context = context;
    }

    public WebViewClient(@NonNull Context context, WebViewFragmentDelegate delegate)
    {
        this(context);
        this.delegate = delegate;
    }

    public WebViewClient(@NonNull Context context, WebViewFragmentDelegate delegate,
                         CallbackHelper callbackHelper)
    {
        this(context, delegate);
        this.callbackHelper = callbackHelper;
    }

    public WebViewClient(@NonNull Context context, WebViewFragmentDelegate delegate,
                         CallbackHelper callbackHelper, boolean stopForward)
    {
        this(context, delegate, callbackHelper);
        this.stopForward = stopForward;
    }

    /**
     * Called for each request the WebView wants to perform. Also used for callbacks handled by
     * the CallbackHelper and for forwarding to other web pages handled by new WebViewActivities.
     * Is short-circuited by the delegate.
     * @param view the WebView.
     * @param raw the URL string being loaded.
     * @return true to stop WebView from loading the URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String raw) {
        boolean override = true;

        if(delegate == null || !delegate.shouldOverrideUrlLoading(view, raw)) {
            if(raw != null) {
                Uri url = Uri.parse(raw);

                if(callbackHelper != null) {
                    boolean processed = callbackHelper.process(url);

                    if(!processed) {
                        if(url.getScheme().contentEquals(SCHEME_MAILTO)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);

                            startActivityIfHandled(intent);
                            return override;
                        } else if(!stopForward) {
                            Intent intent;
                            if(isWhitelistedUri(url)) {
                                intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("com.mirinix.wunderkauf.extras.URL", url.toString());
                                intent.putExtra("com.mirinix.wunderkauf.extras.STOP_FORWARD", true);
                                intent.putExtra("com.mirinix.extra.SHOW_BACK_BUTTON", true);
                            }
                            else {
                                // viva la user choice.
                                intent = new Intent(Intent.ACTION_VIEW, url);
                            }
                            startActivityIfHandled(intent);
                            return override;
                        }
                    } else {
                        // callback handled, yo.
                        return override;
                    }
                }
            }
            override = super.shouldOverrideUrlLoading(view, raw);
        }

        return override;
    }

    /**
     * A link that no app opens does nothing.
     */
    private void startActivityIfHandled(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app opens this link: it does nothing
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if(delegate != null) {
            delegate.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        if(delegate != null) {
            delegate.onReceivedError(view, request, error);
        }
    }

    // Deprecated variant, forwarded to the delegate without request and error
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        if(delegate != null) {
            delegate.onReceivedError(view, null, null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        if(delegate != null) {
            delegate.onReceivedHttpError(view, request, errorResponse);
        } else {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    /**
     * Delegates shouldInterceptRequest to the delegate, falling back to the default
     * implementation when the delegate returns null.
     * @param view the WebView.
     * @param request the request WebView wants to perform.
     * @return a WebResourceResponse to use as the response to the request.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
        WebResourceResponse response = null;

        if(delegate != null) {
            response = delegate.shouldInterceptRequest(view, request);
        }

        if(response == null) {
            response = super.shouldInterceptRequest(view, request);
        }

        return response;
    }

    private boolean isWhitelistedUri(Uri uri)
    {
        boolean whitelisted = false;

        if(uri != null)
        {
            String host = uri.getHost();
            if(host != null)
            {
                whitelisted = host.toLowerCase(Locale.US)
                        .matches("([a-z0-9-]+\\.)*(wunderkauf|barcoo)\\.[a-z]+");
            }
        }

        return whitelisted;
    }

    public void setCallbackHelper(CallbackHelper callbackHelper) {
        this.callbackHelper = callbackHelper;
    }

    public void setStopForward(boolean stopForward) {
        this.stopForward = stopForward;
    }

    public void setDelegate(WebViewFragmentDelegate delegate) {
        this.delegate = delegate;
    }
}
