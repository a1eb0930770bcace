/*
 * Base activity for radar screens. onCreate copies the context bundle and puts a RadarFragment in
 * place, onPostCreate starts the first load, and loadTiles takes tiles from the TILES_JSON extra
 * or fetches dataUrl with the context entries as query parameters. showTiles refills the one
 * shared tilesList, sends a fragment message through the PauseHandler so the radar or no-tiles
 * page is swapped in only while resumed, and then fetches campaigns to merge in. OkHttp callbacks
 * run off the UI thread and post their work with runOnUiThread, and every request carries one tag,
 * so a new load or onDestroy cancels the pending ones. Tile interactions are tracked and turned
 * into ratings, filter screens, other radars or web pages.
 */
package com.mirinix.wunderkauf.radars;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;

import com.mirinix.radar.CimTilesList;
import com.mirinix.radar.RadarFragment;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.RadarPresentationInterface;
import com.mirinix.radar.models.CimAggregatedAdapter;
import com.mirinix.radar.models.CimBannerAdapter;
import com.mirinix.radar.models.CimCampaignAdapter;
import com.mirinix.radar.models.CimCouponAdapter;
import com.mirinix.radar.models.CimOfferAdapter;
import com.mirinix.radar.models.CimRateableAdapter;
import com.mirinix.radar.models.CimShopAdapter;
import com.mirinix.radar.models.CimSliderAdapter;
import com.mirinix.radar.models.CimTextBannerAdapter;
import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.BaseActivity;
import com.mirinix.wunderkauf.CoupiesWebViewActivity;
import com.mirinix.wunderkauf.OfferWebViewActivity;
import com.mirinix.wunderkauf.R;
import com.mirinix.wunderkauf.WebViewActivity;
import com.mirinix.wunderkauf.WunderkaufApplication;
import com.mirinix.wunderkauf.client.ActionInterpreter;
import com.mirinix.wunderkauf.filters.FilterItemsManager;
import com.mirinix.wunderkauf.filters.Shop;
import com.mirinix.wunderkauf.filters.ShopFilterActivity;
import com.mirinix.wunderkauf.filters.Theme;
import com.mirinix.wunderkauf.filters.ThemeFilterActivity;
import com.mirinix.wunderkauf.utils.AssetUtils;
import com.mirinix.wunderkauf.utils.CimLogger;
import com.mirinix.wunderkauf.utils.PauseHandler;
import com.mirinix.wunderkauf.web.Callback;
import com.mirinix.wunderkauf.web.CallbackHelper;
import com.mirinix.wunderkauf.web.WebViewFragment;
import com.mirinix.wunderkauf.web.WebViewFragmentDelegate;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every radar screen: loads the tiles of dataUrl (or of the TILES_JSON extra), shows them
 * in a RadarFragment, swaps in HTML pages when there is nothing to show, and answers the tiles'
 * interactions.
 */
public class BaseRadarActivity extends BaseActivity implements RadarInteractionInterface, RadarPresentationInterface {

    /**
     * The bundle's entries become query parameters of every tile and campaign request through
     * getUrlWithContextInfo.
     */
    public static final String EXTRA_CONTEXT_INFO = "com.mirinix.wunderkauf.radars.CONTEXT_INFO";
    /**
     * A JSON array string of tiles; when it is present, loadTiles sends no request and
     * fetchCampaigns does nothing.
     */
    public static final String EXTRA_TILES_JSON = "com.mirinix.wunderkauf.radars.extras.TILES_JSON";

    /**
     * Tile and campaign requests share this tag, so one cancel drops both.
     */
    private static final String HTTP_REQUEST_TAG_RADAR = "com.mirinix.wunderkauf.radars.http.RADAR";
    private static final String FRAGMENT_TAG_RADAR = "com.mirinix.wunderkauf.radars.fragments.RADAR";
    private static final String FRAGMENT_TAG_HTML = "com.mirinix.wunderkauf.radars.fragments.HTML";
    private static final String CAMPAIGNS_PATH = "/wunderkauf/campaigns";
    private static final String NO_TILES_PAGE = "no_tiles.html";

    // Handler messages: what is always 4346433, arg1 says which fragment to show.
    protected static final int MSG_FRAGMENT_TRANSACTION = 4346433;
    /**
     * Values for arg1 of a MSG_FRAGMENT_TRANSACTION message, read by
     * handleFragmentTransactionMessage.
     */
    protected static final int MSG_SHOW_NO_TILES = 3;
    protected static final int MSG_SHOW_RADAR = 6;

    /**
     * Each code is taken once, when the class loads; onActivityResult tells the two filter screens
     * apart by them.
     */
    private static final int REQUEST_CODE_SHOP_FILTER = WunderkaufApplication.getNextRequestCode();
    private static final int REQUEST_CODE_THEME_FILTER = WunderkaufApplication.getNextRequestCode();

    /**
     * Goes into the "source" entry of every tracking map; it stays null unless a subclass sets it.
     */
    protected String trackingSource;
    /**
     * Default path; subclasses may replace it during onCreate, before onPostCreate starts the
     * load.
     */
    protected String dataUrl = "/wunderkauf/radar";
    protected Bundle contextInfo;
    /**
     * The same list instance is handed to the fragment and is cleared and refilled on each load
     * rather than replaced.
     */
    protected CimTilesList tilesList = new CimTilesList();
    protected RadarFragment radarFragment;
    /**
     * Compared by identity with radarFragment so the radar is not swapped in over itself.
     */
    protected Fragment currentFragment;
    protected Menu optionsMenu;
    /**
     * One client for the whole screen, so cancelling by tag reaches all of its requests.
     */
    protected OkHttpClient httpClient = new OkHttpClient();

    /**
     * Fragment swaps go through this handler, which holds them back while the activity is paused.
     */
    protected PauseHandler handler = new PauseHandler() {
        @Override
        protected void processMessage(final Activity activity, final Message msg) {
            // Any other message kind is ignored.
            if (msg.what == MSG_FRAGMENT_TRANSACTION) {
                handleFragmentTransactionMessage(msg);
            }
        }
    };

    // Tiles whose impression was already tracked. Weak, so the tiles of an old list can go.
    private final Set<CimTileAdapter> presentedTiles =
            Collections.newSetFromMap(new WeakHashMap<CimTileAdapter, Boolean>());

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any request, because getUrlWithContextInfo iterates contextInfo and
        // would fail on a null bundle.
        setupContextInfo();

        radarFragment = new RadarFragment();
        radarFragment.setSupportFragmentManager(getSupportFragmentManager());
        radarFragment.setInteractionInterface(this);
        radarFragment.setPresentationInterface(this);
        // The fragment holds the same list object that showTiles later clears and refills.
        radarFragment.setTilesList(tilesList);
        // Committed directly rather than through the handler, since in onCreate no messages are
        // being held back yet.
        swapFragmentWith(radarFragment, FRAGMENT_TAG_RADAR);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Subclasses set trackingSource and dataUrl after super.onCreate, so the first load waits
        // until onCreate has returned.
        reloadRadar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Releases the fragment swaps that were held back while paused.
        handler.resume(this);
    }

    @Override
    protected void onPause() {
        // Pausing before super means swaps arriving from here on are held until onResume.
        handler.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled calls fail or are dropped by the isCanceled checks in loadTiles and
        // fetchCampaigns, so no page is swapped in after the activity is gone.
        cancelNetworkRequests(HTTP_REQUEST_TAG_RADAR);
    }

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_radar);
    }

    /**
     * The context of this radar (categories, shops, themes, favorite ...) comes from the starting
     * intent. Every entry is sent along as a query parameter.
     */
    protected void setupContextInfo() {
        Bundle extra = getIntent().getBundleExtra(EXTRA_CONTEXT_INFO);
        // Copied so that adding entries here does not change the bundle stored in the intent; a
        // missing extra gives an empty bundle, so no parameters are sent.
        contextInfo = extra != null ? new Bundle(extra) : new Bundle();
    }

    @Override
    protected void registerCallbacks() {
        super.registerCallbacks();

        // The error pages link cim:///reload.
        callbackHelper.register("reload", new Callback() {
            @Override
            public boolean call(final Map<String, Object> params) {
                // reloadRadar touches views and fragments, so it is posted to the UI thread
                // whatever thread the callback runs on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadRadar();
                    }
                });
                return true;
            }
        });

        callbackHelper.register("openStartScreen", new Callback() {
            @Override
            public boolean call(final Map<String, Object> params) {
                Intent intent = new Intent(BaseRadarActivity.this, ThemesActivity.class);
                // If a ThemesActivity is already in the back stack, the activities above it are
                // finished instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Kept in a field so the menu stays reachable after creation.
        optionsMenu = menu;

        getMenuInflater().inflate(R.menu.menu_radar, optionsMenu);

        // The badges are set up after inflation, because they need the inflated menu items.
        setupFavoriteBadge(optionsMenu);
        setupShoppingListBadge(optionsMenu);

        return true;
    }

    ////
    // Fragments
    ////

    protected void swapFragmentWith(final Fragment fragment, final String tag) {
        // Error pages may come in while the activity is stopped; their state need not survive.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commitAllowingStateLoss();
        // Set at once even though the commit runs later, so the identity check in
        // handleFragmentTransactionMessage sees the newest fragment.
        currentFragment = fragment;
    }

    protected void handleFragmentTransactionMessage(final Message msg) {
        switch (msg.arg1) {
            case MSG_SHOW_NO_TILES:
                // Replaces whatever is shown, even an earlier no-tiles page, with a fresh one.
                showNoTilesPage();
                break;
            case MSG_SHOW_RADAR:
                // Without this check a reload that finds tiles would recreate the radar's views
                // even when the radar is already shown.
                if (currentFragment != radarFragment) {
                    swapFragmentWith(radarFragment, FRAGMENT_TAG_RADAR);
                }
                break;
            default:
                CimLogger.w("Unknown fragment transaction " + msg.arg1);
                break;
        }
    }

    protected void showNoTilesPage() {
        showHtmlErrorPage(NO_TILES_PAGE, null);
    }

    /**
     * Shows an HTML page from the assets in place of the radar.
     */
    protected void showHtmlErrorPage(final String assetName, final WebViewFragmentDelegate delegate) {
        String htmlContent = AssetUtils.getAssetsContent(getApplicationContext(), assetName);
        // When the asset cannot be read nothing is swapped, so the fragment shown before stays.
        if (htmlContent != null) {
            showHtmlErrorContents(htmlContent, delegate);
        } else {
            CimLogger.e("Could not read the page " + assetName);
        }
    }

    /**
     * Shows the HTML in place of the radar. Its cim: links go to this screen's callbacks; the
     * delegate, when given, follows the page's loading.
     */
    protected void showHtmlErrorContents(final String html, final WebViewFragmentDelegate delegate) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString(WebViewActivity.EXTRA_HTML, html);
        webViewFragment.setArguments(arguments);
        // The page's callback links reach this screen's callbacks, so a "reload" link on an error
        // page calls reloadRadar.
        webViewFragment.setCallbackHelper(callbackHelper);
        webViewFragment.setWebViewDelegate(delegate);
        swapFragmentWith(webViewFragment, FRAGMENT_TAG_HTML);
    }

    ////
    // Loading the tiles
    ////

    protected void enqueueNetworkRequest(final Call call, final com.squareup.okhttp.Callback callback) {
        // Every request goes through here, so a subclass can override how calls are enqueued.
        call.enqueue(callback);
    }

    protected void cancelNetworkRequests(final String tag) {
        httpClient.cancel(tag);
    }

    /**
     * Loads the radar anew behind the loading overlay.
     */
    protected void reloadRadar() {
        // The overlay is hidden by the completion handler; if this request is cancelled, the load
        // that cancelled it brings its own handler.
        showLoadingOverlay();
        loadTiles(new Runnable() {
            @Override
            public void run() {
                hideLoadingOverlay();
            }
        });
    }

    @Override
    public void reload(final Runnable onComplete) {
        // Unlike reloadRadar, this shows no overlay; the caller's onComplete runs once the tiles
        // or the error page are in.
        loadTiles(onComplete);
    }

    /**
     * Runs on the UI thread with a list that was just cleared. Puts the tiles of the "tiles" array
     * into tilesList and hands the list to the radar fragment.
     */
    protected void parseTilesFromServer(final JSONObject radarJson) {
        // optJSONArray returns null when "tiles" is missing or is not an array.
        tilesList.addTilesJson(radarJson.optJSONArray("tiles"));
        // Handing the list over again lets the fragment pick up the refilled contents.
        radarFragment.setTilesList(tilesList);
    }

    /**
     * Fetches the campaign tiles for this radar and merges them into tilesList by their position.
     * Handed-over tiles get none.
     */
    protected void fetchCampaigns() {
        HttpUrl url = getUrlWithContextInfo(CAMPAIGNS_PATH);
        // A radar built from handed-over tiles gets no campaigns.
        if (url == null || getIntent().hasExtra(EXTRA_TILES_JSON)) {
            return;
        }

        final Request request = new Request.Builder().url(url).tag(HTTP_REQUEST_TAG_RADAR).build();
        final Call call = httpClient.newCall(request);
        enqueueNetworkRequest(call, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                CimLogger.w("Campaigns could not be loaded: " + e.getMessage());
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The body is closed on an error status so the connection is released.
                    response.body().close();
                    CimLogger.w("Campaigns could not be loaded: HTTP " + response.code());
                    return;
                }

                try {
                    // The body is read and parsed on the network thread; only the list change is
                    // posted to the UI thread.
                    final JSONArray campaigns = new JSONObject(response.body().string()).optJSONArray("tiles");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reload started meanwhile has cancelled this call and cleared
                            // tilesList, so merging now would add stale campaigns to the new list.
                            if (!call.isCanceled() && campaigns != null && campaigns.length() > 0) {
                                tilesList.addTilesJson(campaigns);
                                radarFragment.setTilesList(tilesList);
                            }
                        }
                    });
                } catch (JSONException e) {
                    CimLogger.w("Campaigns could not be read: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Called from network threads.
     */
    protected void didFailFetchTiles() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown directly rather than through the PauseHandler, so the error page replaces
                // the radar even while the activity is paused.
                showHtmlErrorPage(ERROR_PAGE_URL_NO_CONNECTION, null);
            }
        });
    }

    /**
     * Tiles handed over in the TILES_JSON extra are shown as they are; otherwise GET base +
     * dataUrl with the context info as query parameters. The completion handler runs on the UI
     * thread once the tiles (or the error page) are in, but not for a cancelled request.
     */
    private void loadTiles(final Runnable completionHandler) {
        // Cancelling first keeps a late answer to an earlier request from overwriting this load's
        // result.
        cancelNetworkRequests(HTTP_REQUEST_TAG_RADAR);

        final String tilesJson = getIntent().getStringExtra(EXTRA_TILES_JSON);
        if (tilesJson != null) {
            JSONObject radarJson = new JSONObject();
            try {
                // Wraps the array into the server's shape, for example [{...},{...}] becomes
                // {"tiles": [{...},{...}]}.
                radarJson.put("tiles", new JSONArray(tilesJson));
            } catch (JSONException e) {
                // Unreadable tiles are shown as no tiles.
                CimLogger.e("Could not read the handed over tiles: " + e.getMessage());
            }
            // After a parse error radarJson is empty, so showTiles finds no tiles and brings up
            // the no-tiles page.
            showTiles(radarJson);
            if (completionHandler != null) {
                completionHandler.run();
            }
            return;
        }

        HttpUrl url = getUrlWithContextInfo(dataUrl);
        if (url == null) {
            // Without a URL there is nothing to fetch, so the error page and the completion
            // handler follow at once.
            didFailFetchTiles();
            if (completionHandler != null) {
                completionHandler.run();
            }
            return;
        }

        final Request request = new Request.Builder().url(url).tag(HTTP_REQUEST_TAG_RADAR).build();
        final Call call = httpClient.newCall(request);
        enqueueNetworkRequest(call, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                // A cancelled call or a finishing activity gets neither the error page nor the
                // completion handler.
                if (!call.isCanceled() && !isFinishing()) {
                    didFailFetchTiles();
                    if (completionHandler != null) {
                        // The completion handler is posted after the error page, so it runs after
                        // the page has been swapped in.
                        runOnUiThread(completionHandler);
                    }
                }
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                JSONObject radarJson = null;
                if (response.isSuccessful()) {
                    try {
                        // string() reads the whole body and closes it.
                        radarJson = new JSONObject(response.body().string());
                    } catch (JSONException e) {
                        CimLogger.e("Could not read the radar: " + e.getMessage());
                    }
                } else {
                    // On an error status result stays null, so the UI thread shows the error page.
                    response.body().close();
                    CimLogger.e("Could not load the radar: HTTP " + response.code());
                }

                final JSONObject result = radarJson;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled call means a newer load owns the screen, so neither the
                        // tiles nor the completion handler are applied.
                        if (call.isCanceled()) {
                            return;
                        }
                        if (result != null) {
                            showTiles(result);
                        } else {
                            didFailFetchTiles();
                        }
                        if (completionHandler != null) {
                            completionHandler.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the tiles with those of radarJson. No tiles bring up the no-tiles page; otherwise
     * the radar comes back in front and the campaigns are fetched.
     */
    private void showTiles(final JSONObject radarJson) {
        // parseTilesFromServer expects an emptied list; without the clear, the tiles of every load
        // would pile up.
        tilesList.clear();
        parseTilesFromServer(radarJson);

        // For example a server answer with "tiles": [] leaves size 0 and brings up the no-tiles
        // page, and no campaigns are fetched.
        if (tilesList.size() == 0) {
            // Going through the handler holds the swap back while the activity is paused.
            handler.sendMessage(handler.obtainMessage(MSG_FRAGMENT_TRANSACTION, MSG_SHOW_NO_TILES, 0));
        } else {
            handler.sendMessage(handler.obtainMessage(MSG_FRAGMENT_TRANSACTION, MSG_SHOW_RADAR, 0));
            // Campaigns are fetched only after the list holds tiles, because they are merged into
            // it.
            fetchCampaigns();
        }
    }

    private HttpUrl getUrlWithContextInfo(final String path) {
        // A null URL from the factory is returned as is, and callers treat it as a failure.
        HttpUrl url = mUrlFactory.getHttpUrlForPath(path);
        if (url != null) {
            HttpUrl.Builder builder = url.newBuilder();
            // Each non-null entry becomes one parameter, for example themes = "12" on
            // /wunderkauf/radar gives /wunderkauf/radar?themes=12; String.valueOf turns other
            // types into text, so an int 3 is sent as "3".
            for (String key : contextInfo.keySet()) {
                Object value = contextInfo.get(key);
                if (value != null) {
                    builder.addQueryParameter(key, String.valueOf(value));
                }
            }
            url = builder.build();
        }
        return url;
    }

    ////
    // Tracking
    ////

    /**
     * A new map for each event, so callers may add their own entries.
     */
    protected HashMap<String, Object> getExtraTrackingDataForAction(final String action) {
        HashMap<String, Object> result = new HashMap<>();
        // The source entry is added even when trackingSource is null.
        result.put("source", trackingSource);
        return result;
    }

    protected void trackEvent(final String category, final String action, final String label, final HashMap<String, Object> extraData) {
        // Without a tracker the event is dropped.
        if (tracker != null) {
            tracker.getEventClient().trackEvent(category, action, label, extraData);
        }
    }

    @Override
    public void trackEvent(final String category, final String action, final String label, final String value, final String type, final boolean sendToServerWithoutWait) {
        if (tracker != null) {
            tracker.getEventClient().trackEvent(category, action, label, value, type, sendToServerWithoutWait);
        }
    }

    /**
     * Tiles without a tracking context are not tracked.
     */
    private void trackTileEvent(final CimTileAdapter tile, final String action, final HashMap<String, Object> extraData) {
        // A tile with a null or empty tracking context is never tracked, whatever the action.
        if (!TextUtils.isEmpty(tile.getTrackingContext())) {
            trackEvent(tile.getTrackingContext(), action, tile.getTrackingAdditional(), extraData);
        }
    }

    ////
    // Opening other screens
    ////

    /**
     * cim: and wunderkauf: URLs are callbacks of this screen, http(s) pages open in the app, and
     * anything else is handed to the system.
     */
    protected void openUrl(final Uri uri, final String title) {
        if (uri == null) {
            return;
        }

        String scheme = uri.getScheme();
        if ("wunderkauf".equals(scheme)) {
            // The URL is rewritten to the callback scheme with host, path and query kept, so both
            // schemes reach the same callbacks.
            callbackHelper.process(uri.buildUpon().scheme(CallbackHelper.CALLBACK_SCHEME).build());
        } else if (CallbackHelper.CALLBACK_SCHEME.equals(scheme)) {
            callbackHelper.process(uri);
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_URL, uri.toString());
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_SHOW_BACK_BUTTON, true);
            startActivity(intent);
        } else {
            // Any other scheme, or a URI with no scheme, goes to openUrlExternally.
            openUrlExternally(uri);
        }
    }

    protected void startCoupiesWebViewActivity(final Uri uri) {
        Intent intent = new Intent(this, CoupiesWebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, uri.toString());
        intent.putExtra(EXTRA_SHOW_BACK_BUTTON, true);
        startActivity(intent);
    }

    protected void startShopFilterActivity() {
        startActivityForResult(new Intent(this, ShopFilterActivity.class), REQUEST_CODE_SHOP_FILTER);
    }

    protected void startThemeFilterActivity() {
        startActivityForResult(new Intent(this, ThemeFilterActivity.class), REQUEST_CODE_THEME_FILTER);
    }

    /**
     * A saved filter is stored, sent to the server, and the radar is reloaded once the server has
     * it.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled filter screen or one without data changes nothing.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_SHOP_FILTER) {
                ArrayList<Shop> shops = data.getParcelableArrayListExtra(ShopFilterActivity.EXTRA_SHOPS);
                FilterItemsManager<Shop> shopsManager = AppSettings.getInstance().getShopsManager();
                // The selection is stored before it is sent, so it stays saved even if sending
                // fails.
                shopsManager.setItems(shops);
                shopsManager.save();

                showLoadingOverlay();
                // The overlay is hidden by reloadRadar's completion once the filter was sent, or
                // by filterFailedHandler when sending fails.
                new ActionInterpreter(httpClient).onShopsFilter(shops, filterSentHandler(), filterFailedHandler());
            } else if (requestCode == REQUEST_CODE_THEME_FILTER) {
                ArrayList<Theme> themes = data.getParcelableArrayListExtra(ThemeFilterActivity.EXTRA_THEMES);
                FilterItemsManager<Theme> themesManager = AppSettings.getInstance().getThemesManager();
                themesManager.setItems(themes);
                themesManager.save();

                showLoadingOverlay();
                new ActionInterpreter(httpClient).onThemesFilter(themes, filterSentHandler(), filterFailedHandler());
            }
        }
    }

    private Runnable filterSentHandler() {
        return new Runnable() {
            @Override
            public void run() {
                // The reload is posted to the UI thread, whatever thread ActionInterpreter runs
                // this on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadRadar();
                    }
                });
            }
        };
    }

    private Runnable filterFailedHandler() {
        return new Runnable() {
            @Override
            public void run() {
                CimLogger.e("The filter could not be sent");
                // didFailFetchTiles posts to the UI thread itself, so it can be called from here
                // directly.
                didFailFetchTiles();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingOverlay();
                    }
                });
            }
        };
    }

    ////
    // RadarInteractionInterface
    ////

    @Override
    public void didPressCouponLike(final CimCouponAdapter coupon, final boolean liked) {
        // A like is sent as rating 1 and an unlike as 0.
        like(coupon, liked);
    }

    @Override
    public void didPressOfferLike(final CimOfferAdapter offer, final boolean liked) {
        like(offer, liked);
    }

    @Override
    public void didPressBannerTile(final CimBannerAdapter banner) {
        trackTileEvent(banner, "CLICK", getExtraTrackingDataForAction("click"));
        openUrl(banner.getActionUrl(), banner.getTitle());
    }

    @Override
    public void didPressThemeTile(final CimThemeAdapter theme) {
        trackTileEvent(theme, "CLICK", getExtraTrackingDataForAction("click"));
        // A tile with a callback URL opens that URL instead of a theme radar.
        if (theme.hasCallback()) {
            openUrl(theme.getCallback(), theme.getTitle());
        } else {
            Bundle themeContext = new Bundle();
            // The theme id goes into the new radar's context bundle and from there into its
            // requests as a query parameter.
            themeContext.putString(ThemeRadarActivity.CONTEXT_THEMES, String.valueOf(theme.getId()));
            startRadarActivity(ThemeRadarActivity.class, themeContext, theme.getTitle());
        }
    }

    /**
     * The "more" button of an offer slider opens a radar of the slider's offers, under its title.
     */
    @Override
    public void didPressGoToRadar(final CimTileAdapter tile) {
        // Tiles that are not sliders are ignored.
        if (tile instanceof CimSliderAdapter) {
            CimSliderAdapter slider = (CimSliderAdapter) tile;
            JSONArray offers = new JSONArray();
            CimTilesList sliderTiles = slider.getTilesList();
            if (sliderTiles != null) {
                for (int i = 0; i < sliderTiles.size(); i++) {
                    CimTileAdapter sliderTile = sliderTiles.getAdapterAtIndex(i);
                    if (sliderTile instanceof CimOfferAdapter) {
                        // Only the slider's offer tiles are copied; its other tiles are skipped.
                        offers.put(sliderTile.toJSON());
                    }
                }
            }

            Intent intent = new Intent(this, CategoryRadarActivity.class);
            // The new radar shows these tiles without a request and fetches no campaigns for them.
            intent.putExtra(EXTRA_TILES_JSON, offers.toString());
            intent.putExtra(EXTRA_TITLE, slider.getTitle());
            intent.putExtra(EXTRA_SHOW_BACK_BUTTON, true);
            startActivity(intent);
        }
    }

    @Override
    public void didPressCustomizeThemes(final CimTileAdapter tile) {
        trackTileEvent(tile, "CUSTOMIZE_CLICK", getExtraTrackingDataForAction("click"));
        startThemeFilterActivity();
    }

    @Override
    public void didPressCouponDislikeReason(final CimCouponAdapter coupon, final int idx) {
        dislikeReason(coupon, idx);
    }

    @Override
    public void didPressCouponDislike(final CimCouponAdapter coupon) {
        dislike(coupon);
    }

    @Override
    public void didCancelCouponDislike(final CimCouponAdapter coupon) {
        cancelDislike(coupon);
    }

    @Override
    public void didPressCouponTile(final CimCouponAdapter coupon) {
        trackTileEvent(coupon, "CLICK", getExtraTrackingDataForAction("click"));
        // Without a Coupies URL the click is tracked but nothing opens.
        if (coupon.getCoupiesUrl() != null) {
            startCoupiesWebViewActivity(coupon.getCoupiesUrl());
        }
    }

    @Override
    public void didPressOfferDislikeReason(final CimOfferAdapter offer, final int idx) {
        dislikeReason(offer, idx);
    }

    @Override
    public void didPressOfferDislike(final CimOfferAdapter offer) {
        dislike(offer);
    }

    @Override
    public void didCancelOfferDislike(final CimOfferAdapter offer) {
        cancelDislike(offer);
    }

    @Override
    public void didPressOfferTile(final CimOfferAdapter offer) {
        trackTileEvent(offer, "CLICK", getExtraTrackingDataForAction("click"));
        // The click goes to the server through ActionInterpreter as well as to tracking.
        new ActionInterpreter(httpClient).onOfferClick(offer.getId());

        // OfferWebViewActivity reads the offer from a bundle that holds it under the same key.
        Bundle offerBundle = new Bundle();
        offerBundle.putParcelable(OfferWebViewActivity.EXTRA_OFFER, offer);

        Intent intent = new Intent(this, OfferWebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, offer.getLink());
        intent.putExtra(OfferWebViewActivity.EXTRA_OFFER, offerBundle);
        intent.putExtra(EXTRA_SHOW_BACK_BUTTON, true);
        startActivity(intent);
    }

    @Override
    public void didPressCampaignTile(final CimCampaignAdapter campaign) {
        trackTileEvent(campaign, "CLICK", getExtraTrackingDataForAction("click"));

        Intent intent = new Intent(this, WebViewActivity.class);
        // A landing page URL is preferred over raw HTML; with neither, the click is tracked but
        // nothing opens.
        if (campaign.getLandingPageUrl() != null) {
            intent.putExtra(WebViewActivity.EXTRA_URL, campaign.getLandingPageUrl().toString());
        } else if (!TextUtils.isEmpty(campaign.getRawHtml())) {
            intent.putExtra(WebViewActivity.EXTRA_HTML, campaign.getRawHtml());
        } else {
            return;
        }
        intent.putExtra(EXTRA_SHOW_BACK_BUTTON, true);
        startActivity(intent);
    }

    @Override
    public void didPressAggregatedOffersTile(final CimAggregatedAdapter aggregated) {
        trackTileEvent(aggregated, "CLICK", getExtraTrackingDataForAction("click"));

        Bundle categoryContext = new Bundle();
        // The category tree goes into the new radar's context bundle and from there into its
        // requests.
        categoryContext.putString(CategoryRadarActivity.CONTEXT_CATEGORIES, aggregated.getCategoryTree());
        startRadarActivity(CategoryRadarActivity.class, categoryContext, aggregated.getCategoryName());
    }

    @Override
    public void didPressShopTile(final CimShopAdapter shop) {
        trackTileEvent(shop, "CLICK", getExtraTrackingDataForAction("click"));
        // A tile with a callback URL opens that URL instead of a shop radar.
        if (shop.hasCallback()) {
            openUrl(shop.getCallback(), shop.getTitle());
        } else {
            Bundle shopContext = new Bundle();
            shopContext.putString(ShopRadarActivity.CONTEXT_SHOPS, String.valueOf(shop.getId()));
            startRadarActivity(ShopRadarActivity.class, shopContext, shop.getTitle());
        }
    }

    /**
     * A text banner leads nowhere by itself; radars that use it as a "more" button override this.
     */
    @Override
    public void didPressTextBannerTile(final CimTextBannerAdapter textBanner) {
        trackTileEvent(textBanner, "CLICK", getExtraTrackingDataForAction("click"));
    }

    ////
    // RadarPresentationInterface
    ////

    /**
     * Tracks one impression per tile, however often it is bound or scrolled past.
     */
    @Override
    public void willPresentTileAtIndex(final CimTileAdapter tile, final int index) {
        // Set.add returns false when the tile is already in the set, so only its first
        // presentation is tracked.
        if (tile != null && presentedTiles.add(tile)) {
            HashMap<String, Object> extraData = getExtraTrackingDataForAction("show");
            // The index is the tile's position as reported by the fragment, added to the shared
            // tracking map.
            extraData.put("index", index);
            trackTileEvent(tile, "SHOW", extraData);
        }
    }

    private void like(final CimRateableAdapter tile, final boolean liked) {
        trackTileEvent(tile, liked ? "LIKE" : "UNLIKE", getExtraTrackingDataForAction("like"));
        // liked true sends 1 and false sends 0, the same neutral rating as a cancelled dislike.
        sendRating(tile, liked ? 1 : 0, null);
    }

    private void dislike(final CimRateableAdapter tile) {
        trackTileEvent(tile, "DISLIKE", getExtraTrackingDataForAction("dislike"));
        // A plain dislike is sent as -1 with no reason; a chosen reason sends -1 again with its
        // id.
        sendRating(tile, -1, null);
    }

    /**
     * "Zurück" on the reasons takes the dislike back: the neutral rating, as an unlike sends.
     */
    private void cancelDislike(final CimRateableAdapter tile) {
        trackTileEvent(tile, "DISLIKE_CANCEL", getExtraTrackingDataForAction("dislike_cancel"));
        sendRating(tile, 0, null);
    }

    private void dislikeReason(final CimRateableAdapter tile, final int idx) {
        CimRateableAdapter.DislikeReason reason = tile.getDislikeReasonAt(idx);
        // When no reason is found at idx, a null reason id is tracked and sent.
        String reasonId = reason != null ? reason.getReasonId() : null;
        HashMap<String, Object> extraData = getExtraTrackingDataForAction("dislike_reason");
        extraData.put("reason", reasonId);
        trackTileEvent(tile, "DISLIKE_REASON", extraData);
        sendRating(tile, -1, reasonId);
    }

    /**
     * Sends the rating of an offer (by its id) or a coupon (by its coupon id): 1 like, 0 unlike
     * or cancelled dislike, -1 dislike.
     */
    private void sendRating(final CimRateableAdapter tile, final int sign, final String reasonId) {
        ActionInterpreter actionInterpreter = new ActionInterpreter(httpClient);
        // The callers in this class pass only coupons and offers, so anything that is not a coupon
        // is cast to an offer.
        if (tile instanceof CimCouponAdapter) {
            actionInterpreter.onCouponRate(((CimCouponAdapter) tile).getCouponId(), sign, reasonId);
        } else {
            actionInterpreter.onOfferRate(((CimOfferAdapter) tile).getId(), sign, reasonId);
        }
    }

    private void startRadarActivity(final Class<? extends BaseRadarActivity> radarClass, final Bundle context, final String title) {
        Intent intent = new Intent(this, radarClass);
        // Every radar opened from a tile gets its context, its title and a back button.
        intent.putExtra(EXTRA_CONTEXT_INFO, context);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SHOW_BACK_BUTTON, true);
        startActivity(intent);
    }
}
