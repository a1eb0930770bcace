/*
 * Hosts a WebViewFragment built from the intent extras and handles its page events as its
 * delegate. The first page load uses the base activity's full loading overlay; once that load has
 * a title or has finished, isInitialLoad is false and later loads use the thin progress bar
 * instead. Back navigation walks the web history before falling back to the base behaviour. The
 * menu may offer opening the current URL in another app and a share button, which is hidden at
 * every page start and shown again only when setupShareIntent gets non-empty text.
 */
package com.mirinix.wunderkauf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.mirinix.wunderkauf.utils.CimLogger;
import com.mirinix.wunderkauf.web.Callback;
import com.mirinix.wunderkauf.web.WebViewFragment;
import com.mirinix.wunderkauf.web.WebViewFragmentDelegate;

import java.util.Map;

public class WebViewActivity extends BaseActivity implements WebViewFragmentDelegate {

    public static final String EXTRA_HTML = "com.mirinix.wunderkauf.extras.HTML";
    public static final String EXTRA_STOP_FORWARD = "com.mirinix.wunderkauf.extras.STOP_FORWARD";
    public static final String EXTRA_SHOW_EXTERNAL_BUTTON = "com.mirinix.wunderkauf.extras.SHOW_EXTERNAL_BUTTON";
    public static final String EXTRA_URL = "com.mirinix.wunderkauf.extras.URL";
    protected WebViewFragment webViewFragment;

    // true until the first page load finishes; that load uses the full loading overlay
    protected boolean isInitialLoad;
    protected ProgressBar progressBar;

    protected MenuItem shareButton;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_webview);

        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        if (progressBar != null) {
            // A maximum of 100 matches the 0 to 100 progress values passed to onProgressChanged.
            progressBar.setMax(100);
            progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.wk_blue), PorterDuff.Mode.SRC_IN);
            progressBar.setBackgroundResource(R.color.dark_background);
        }

        // Display the fragment as the main content.
        webViewFragment = new WebViewFragment();
        // The fragment receives the helper and delegate before it is added, so its first page
        // events already reach this activity.
        webViewFragment.setArguments(getIntent().getExtras());
        webViewFragment.setCallbackHelper(callbackHelper);
        webViewFragment.setWebViewDelegate(this);
        getSupportFragmentManager().beginTransaction().add(R.id.container, webViewFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting the progress bar feature must be done before adding any content
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        // the first page load shows the full loading overlay instead of the progress bar
        isInitialLoad = true;
    }

    @Override
    protected void registerCallbacks() {
        // Page callbacks can ask for a reload; the reload is posted to the UI thread because the
        // call may come from another thread, and returning true marks it as handled.
        super.registerCallbacks();
        // Lets page callbacks reload the fragment, on the UI thread also when JavaScript calls it.
        // Returning true marks the call as handled.
        callbackHelper.register("reload", new Callback() {
            @Override
            public boolean call(Map<String, Object> params) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webViewFragment.reload();
                    }
                });
                return true;
            }
        });
    }

    @Override
    protected boolean onNavigateBack() {
        boolean handled;
        // While the web history has earlier pages, back steps through them; only then does the
        // base behaviour run.
        if (webViewFragment != null && webViewFragment.canGoBack()) {
            webViewFragment.goBack();
            handled = true;
        } else {
            handled = super.onNavigateBack();
        }
        return handled;
    }

    @Override
    protected void showLoadingOverlay() {
        if(isInitialLoad) {
            super.showLoadingOverlay();
        } else {
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void hideLoadingOverlay() {
        // Whichever arrives first, a title or the end of the page, ends initial mode; later calls
        // only hide the thin bar, so repeated calls are harmless.
        if(isInitialLoad) {
            super.hideLoadingOverlay();
            isInitialLoad = false;
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        // Returning false lets the WebView load every URL itself rather than handing it to another
        // app.
        return false;
    }

        @Override
    public void onPageFinished(WebView view, String urlLoaded) {
        // Order matters: hiding first clears isInitialLoad on the first load, so the reset to 0
        // that follows also applies to the bar at that point.
        hideLoadingOverlay();
        setContentProgress();
    }

    protected void setContentProgress() {

            setContentProgress(0);

    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        hideLoadingOverlay();
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        setContentProgress(progress);
    }

    protected void setContentProgress(int progress) {
        // During the first load the full overlay is shown instead, so progress values are dropped.
        if(!isInitialLoad && progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Hiding the overlay on error keeps a failed load from leaving the spinner up.
        hideLoadingOverlay();

        // request.getUrl() is only available from API 21; error may be null when the call comes
        // from onReceivedHttpError.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
            CimLogger.i("Failed to download asset: " + request.getUrl());
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        boolean isLocal = false;
        // A new page clears the old title and hides the share button until setupShareIntent
        // supplies new text.
        setTitle("");
        if (shareButton != null) {
            shareButton.setVisible(false);
        }
        if (url != null) {
            Uri uri = Uri.parse(url);
            // Pages from the file scheme load without any loading indicator.
            isLocal = uri.getScheme().contentEquals("file");
        }
        if (!isLocal) {
            showLoadingOverlay();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP errors take the same path as load errors, with no error object.
        onReceivedError(view, request, null);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
        // Returning null lets the WebView fetch every resource normally.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview, menu);

        // The open-externally item stays hidden unless the intent asks for it.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_EXTERNAL_BUTTON, false)) {
            MenuItem externalButton = menu.findItem(R.id.open_externally);
            externalButton.setVisible(true);
        }

        // The share item is kept so page events can hide or show it later.
        shareButton = menu.findItem(R.id.menu_item_share);
        if (shareButton != null) {
            shareButton.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultValue = false;
        if (webViewFragment != null) {
            switch (item.getItemId()) {
                case R.id.open_externally: {
                    String urlString = webViewFragment.getUrl();
                    // With no current URL the click is not handled here and falls through to the
                    // base class.
                    if (urlString != null) {
                        Uri uri = Uri.parse(urlString);
                        openUrlExternally(uri);
                        tracker.getEventClient().trackEvent("OPEN_URL_EXTERNALLY", "CLICK", urlString, false);
                        resultValue = true;
                    }
                }
                break;
            }
        }
        // Items not handled above, or any item when there is no fragment, go to the base
        // implementation.
        return (resultValue || super.onOptionsItemSelected(item));
    }

    private Intent createShareIntent(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");

        return sendIntent;
    }

    protected void setupShareIntent(String shareText) {
        // Empty text or a menu that has not been created yet leaves the share button as it is.
        if (!TextUtils.isEmpty(shareText) && shareButton != null) {
            ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareButton);
            // An existing provider is reused so only its intent and listener are replaced.
            if (shareActionProvider == null) {
                shareActionProvider = new ShareActionProvider(this);
                MenuItemCompat.setActionProvider(shareButton, shareActionProvider);
            }

            shareActionProvider.setShareIntent(createShareIntent(shareText));
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    // A share is tracked only when the chosen target names a component, recording
                    // its class name along with the current page URL.
                    if (intent != null && intent.getComponent() != null && webViewFragment != null && tracker != null) {
                        tracker.getEventClient().trackEvent(
                                "ACTION_BAR_SHARE",
                                "CLICK",
                                webViewFragment.getUrl(),
                                null,
                                "sharetype:" + intent.getComponent().getClassName(),
                                false);
                    }
                    return false;
                }
            });
            shareButton.setVisible(true);
        }
    }


}
