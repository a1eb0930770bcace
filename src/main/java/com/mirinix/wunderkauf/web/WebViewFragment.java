/*
 * Hosts a WebView that loads either a raw HTML string or a URL, routing page events to a
 * WebViewClient and a delegate and exposing a CallbackHelper to JavaScript. The WebView and its
 * client are built in onAttach from whatever delegate, helper and forward flag were set
 * beforehand. Setters called afterwards push their values into the live objects as well as into
 * the fields. onCreateView configures the view and loads the stored content. Back navigation skips
 * history entries with the file scheme that sit directly behind the current page.
 */
package com.mirinix.wunderkauf.web;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mirinix.wunderkauf.utils.CimLogger;

/**
 * Fragment hosting a WebView. Use setUrl() or setRawHtml() for initialization.
 */
public class WebViewFragment extends Fragment
{
    private WebView webView;
    private WebViewClient webViewClient;
    private CallbackHelper callbackHelper;
    private WebViewFragmentDelegate delegate;
    /**
     * Passed to the client. While true, and with a callback helper set, links that are neither
     * callbacks nor mailto load in this WebView instead of being forwarded to another activity.
     */
    private boolean stopForward = false;

    private String urlString;
    private String rawHtml;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        webView = new WebView(context);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Reads the fields at this moment; values set later reach the client only through the
        // setters below.
        webViewClient = new WebViewClient(context, delegate, callbackHelper, stopForward);

        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        if(callbackHelper != null)
        {
            // A helper set before attach had no WebView to register with, so it is added here.
            setJsInterface(callbackHelper);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        webView = null;
        webViewClient = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupWebView();

        if(rawHtml != null)
        {
            // Raw HTML wins when both are stored; for example, arguments holding both HTML and a
            // URL show the HTML.
            webView.loadData(rawHtml, "text/html; charset=utf-8", "utf-8");
        }
        else if(urlString != null)
        {
            webView.loadUrl(urlString);
        }

        return webView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses and resumes the WebView along with the fragment's started lifetime.
        webView.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        webView.onResume();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        String rawHtml = null;
        String urlString = null;
        boolean stopForward = false;

        if(args != null) {
            // Missing keys leave both strings null and the flag false; before attach the setters
            // only store these values.
            rawHtml = args.getString("com.mirinix.wunderkauf.extras.HTML");
            urlString = args.getString("com.mirinix.wunderkauf.extras.URL");
            stopForward = args.getBoolean("com.mirinix.wunderkauf.extras.STOP_FORWARD", false);
        }

        setUrl(urlString);
        setRawHtml(rawHtml);
        setStopForward(stopForward);
    }

    @Override
    public void onDestroy() {
        if(webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }

        super.onDestroy();
    }

    private void setupWebView()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Makes WebViews draw the whole document rather than just the visible part, a setting
            // that applies across the app.
            WebView.enableSlowWholeDocumentDraw();
        }

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                AppCompatActivity activity = (AppCompatActivity)getActivity();

                if(activity != null) {
                    // WebView reports 0 to 100 while the activity progress scale runs to 10000, so
                    // 50 becomes 5000.
                    activity.setProgress(newProgress * 100);
                }

                if(delegate != null) {
                    delegate.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                AppCompatActivity activity = (AppCompatActivity)getActivity();

                if(activity != null) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if(actionBar != null && !TextUtils.isEmpty(title)) {
                        CharSequence existingTitle = actionBar.getTitle();
                        // A title already on the action bar is kept; the page title only fills an
                        // empty one.
                        if(TextUtils.isEmpty(existingTitle)) {
                            actionBar.setTitle(title);
                        }
                    }
                }

                if(delegate != null) {
                    delegate.onReceivedTitle(view, title);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                CimLogger.d("console.log: " + consoleMessage.message());
                // Returning true marks the console message as handled once it is logged.
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // If the WebView implementation leaves this method abstract, the call throws
                // AbstractMethodError, which is logged and ignored.
                webSettings.setOffscreenPreRaster(true);
            } catch(AbstractMethodError e) {
                CimLogger.w("WebSettings.setOffscreenPreRaster is abstract.");
            }
        }
    }

    public void setJsInterface(Object jsInterface) {
        if(webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Page JavaScript reaches the object under the name JSInterface, for example
            // JSInterface.handleCallback(name, json) for a CallbackHelper. Below API 17 nothing is
            // registered.
            webView.addJavascriptInterface(jsInterface, "JSInterface");
        }
    }

    public void setCallbackHelper(CallbackHelper callbackHelper) {
        if(webViewClient != null) {
            webViewClient.setCallbackHelper(callbackHelper);
        }

        setJsInterface(callbackHelper);

        this.callbackHelper = callbackHelper;
    }

    public void setWebViewDelegate(WebViewFragmentDelegate delegate) {
        if(webViewClient != null) {
            webViewClient.setDelegate(delegate);
        }

        this.delegate = delegate;
    }

    public void setUrl(String url) {
        if(webView != null) {
            webView.loadUrl(url);
        }

        this.urlString = url;
    }

    public void setRawHtml(String html) {
        if(webView != null) {
            webView.loadData(html, "text/html; charset=utf-8", "utf-8");
        }

        this.rawHtml = html;
    }

    public void setStopForward(boolean stopForward) {
        if(webViewClient != null) {
            webViewClient.setStopForward(stopForward);
        }

        this.stopForward = stopForward;
    }

    public void reload() {
        if(webView != null) {
            if(urlString != null) {
                // Loads the stored initial URL again, not the page currently shown; pages without
                // a stored URL use the WebView's own reload.
                loadUrl(urlString);
            }
            else {
                webView.reload();
            }
        }
    }

    public String getUrl()
    {
        String url = null;

        if(webView != null) {
            url = webView.getUrl();
        }

        return url;
    }

    public boolean canGoBack() {
        return canGoBackToNonLocalUrl();
    }

    public void goBack() {
        goBackToNonLocalUrl();
    }

    public void loadUrl(String url) {
        if(webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * use to respond to javascript in a webview, optionally with a ValueCallback for API >18.
     * @param script a javascript function invocation.
     * @param callback a function that takes the result of the script invocation.
     */
    public void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        if(webView != null) {
            // Posted to the WebView's message queue so the script runs on the UI thread. Above API
            // 18 the result goes to the callback; otherwise the script runs as a javascript: URL
            // and the callback is never invoked.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        webView.evaluateJavascript(script, callback);
                    } else {
                        webView.loadUrl("javascript:" + script);
                    }
                }
            });
        }
    }


    private int numberOfStepsToPreviousNonLocalUrl() {
        // Starts at -1, one step back, and subtracts one more for each file entry directly behind
        // the current one. Example: history [https a, file b, file c current] gives -1, then index
        // 1 is file so -2, then index 0 breaks, so -2 lands on a.
        int numberOfSteps = -1;

        if(webView != null) {
            WebBackForwardList list = webView.copyBackForwardList();
            int currentIndex = list.getCurrentIndex();

            for(int index = currentIndex - 1; index >= 0; index--) {
                WebHistoryItem item = list.getItemAtIndex(index);

                Uri itemUri = Uri.parse(item.getUrl());

                if(!itemUri.getScheme().contentEquals("file")) {
                    break;
                }

                numberOfSteps--;
            }
        }

        // If every earlier entry is a file URL, the count reaches one step before the first entry,
        // so canGoBackOrForward reports false.
        return numberOfSteps;
    }

    private boolean canGoBackToNonLocalUrl() {
        boolean canGoBack = false;

        if(webView != null) {
            int distanceToPreviousNonLocal = numberOfStepsToPreviousNonLocalUrl();

            // A negative count asks whether the WebView can move that many entries back.
            canGoBack = webView.canGoBackOrForward(distanceToPreviousNonLocal);
        }

        return canGoBack;
    }

    private void goBackToNonLocalUrl() {
        if(webView != null) {
            int distanceToPreviousNonLocal = numberOfStepsToPreviousNonLocalUrl();

            webView.goBackOrForward(distanceToPreviousNonLocal);
        }
    }
}
