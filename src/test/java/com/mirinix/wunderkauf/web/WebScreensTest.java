/*
 * Tests that reach the web screens through the app's own entry points, a tile tap, a menu item or
 * a deep link, then act as the page would. href fetches the page over HTTP with the user's uuid
 * cookie and returns its first link with a given prefix; that link is handed to the screen's
 * WebViewClient, or a callback name to the JS bridge. Effects are read from the WebView shadow's
 * last loaded URL or last evaluated JavaScript, from Host's server records, AppSettings,
 * ShoppingListDb and the activities started. tap finds the visible tile list by a depth-first
 * search of the view tree and clicks the first tile of a given type. The nested content provider
 * answers only a scan_file call, for the camera flow.
 */
package com.mirinix.wunderkauf.web;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirinix.radar.CimTileType;
import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.CoupiesWebViewActivity;
import com.mirinix.wunderkauf.Host;
import com.mirinix.wunderkauf.OfferWebViewActivity;
import com.mirinix.wunderkauf.R;
import com.mirinix.wunderkauf.ShoppingListItem;
import com.mirinix.wunderkauf.WebViewActivity;
import com.mirinix.wunderkauf.radars.ThemesActivity;
import com.mirinix.wunderkauf.shoppinglist.ShoppingListDb;
import com.squareup.okhttp.ConnectionPool;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web screens, reached as the user reaches them. The WebView runs no page here: the test reads
 * the stand-in's page and hands the app's WebViewClient and JS bridge what the page would send.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @Test
    public void httpLinkOfABannerTileOpensWebViewActivityLoadingIt() throws Exception {
        Intent intent = tap(Host.home(), CimTileType.Banner);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra(WebViewActivity.EXTRA_URL);
        // The URL doubles as the assertion message, so a failure shows what was opened.
        assertTrue(url, url.startsWith(Host.server().url() + "/mobile/support"));

        assertEquals(url, shadowOf(webView(Host.launch(intent))).getLastLoadedUrl());
    }

    @Test
    public void reloadCallbackReloads_fromJavaScriptOnTheUiThread() throws Exception {
        shadowOf(Host.home()).clickMenuItem(R.id.action_impressum);
        WebView webView = webView(Host.launch(Host.nextStartedActivity()));
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(Host.server().url() + "/impressum.html", url);
        // The WebView follows a link by itself, then the page asks for a reload.
        String elsewhere = Host.server().url() + "/mobile/support";
        // Loading another URL directly plays the WebView following a link, so a reload of the
        // first page can be told apart from staying on the current one.
        webView.loadUrl(elsewhere);

        // The reload link must be handled (true) and must load the screen's first URL again, not
        // the current one.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, href(url, "cim:///reload")));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // The JS bridge calls in on its own thread; the WebView may only be touched on the UI thread.
        webView.loadUrl(elsewhere);
        CallbackHelper bridge = (CallbackHelper) shadowOf(webView).getJavascriptInterface("JSInterface");
        Thread javaBridge = new Thread(() -> bridge.handleCallback("reload", null));
        javaBridge.start();
        javaBridge.join();
        // The bridge thread has been joined, yet the URL is still the other page: the reload was
        // posted to the UI thread rather than run on the bridge's thread, and only the wait lets
        // it run.
        assertEquals(elsewhere, shadowOf(webView).getLastLoadedUrl());
        Host.await("reload on the UI thread", () -> url.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void aFailedLoadEndsTheLoadingOverlay_alsoThroughTheOldErrorCallback() throws Exception {
        shadowOf(Host.home()).clickMenuItem(R.id.action_impressum);
        Activity impressum = Host.launch(Host.nextStartedActivity());
        WebView webView = webView(impressum);
        String url = shadowOf(webView).getLastLoadedUrl();
        View overlay = impressum.findViewById(R.id.radar_loading_overlay);
        // A started load shows the loading overlay, which the error below must hide.
        client(webView).onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // WebViews of API 21-22 report a failed load only this way, without the request.
        client(webView).onReceivedError(webView, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void getOfferAnswersWithTheOffersJson() throws Exception {
        WebView webView = offerPage();
        String link = shadowOf(webView).getLastLoadedUrl();

        // Handled getOffer links must answer through JavaScript with the offer whose id is in the
        // page's URL and whose link is that URL.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, href(link, "cim:///getOffer?")));
        JSONObject offer = answeredOffer(webView);
        assertEquals(offerId(link), offer.getInt("id"));
        assertEquals(link, offer.getString("link"));

        // The JS form without arguments asks for the offer shown.
        ((CallbackHelper) shadowOf(webView).getJavascriptInterface("JSInterface")).handleCallback("getOffer", null);
        // The bridge form must answer with the same offer id as the link form.
        assertEquals(offerId(link), answeredOffer(webView).getInt("id"));
    }

    /**
     * Idles so the answer is evaluated, then cuts the JSON from the call: everything between the
     * first '(' and the final ')'. For example window.wkClient.onGetOfferSuccess({"id":7}) yields
     * {"id":7}; the prefix has no earlier '('.
     */
    private static JSONObject answeredOffer(WebView webView) throws Exception {
        Host.idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.wkClient.onGetOfferSuccess({") && js.endsWith(")"));
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    /** The page's like and dislike reach the server and move the favourites count, as the tile's do. */
    @Test
    public void likeAndDislikeOfferReachTheServerAndTheCount() throws Exception {
        WebView webView = offerPage();
        String link = shadowOf(webView).getLastLoadedUrl();
        TextView badge = (TextView) ((Activity) webView.getContext()).findViewById(R.id.favorite_notifcation_textview);
        ConnectionPool pool = ConnectionPool.getDefault();
        Host.settle();
        Host.finishCalls();
        // Connections in use are counted after settling and finishing calls, so only the like and
        // dislike requests could change the count.
        int inUse = pool.getConnectionCount() - pool.getIdleConnectionCount();

        assertTrue(client(webView).shouldOverrideUrlLoading(webView, href(link, "cim:///likeOffer")));
        Host.await("offer liked on the server", () -> Host.user().likedOffers.contains(offerId(link)));
        Host.await("the badge shows 1", () -> "1".equals(badge.getText().toString()));
        // The like must raise the stored favourites count to 1 as well as the badge, and the
        // dislike must bring both back.
        assertEquals(1, AppSettings.getInstance().getFavoriteCount());

        assertTrue(client(webView).shouldOverrideUrlLoading(webView, href(link, "cim:///dislikeOffer")));
        Host.await("offer disliked on the server", () -> Host.user().dislikedOffers.contains(offerId(link)));
        Host.await("the badge is cleared", () -> "".equals(badge.getText().toString()));
        assertEquals(0, AppSettings.getInstance().getFavoriteCount());
        // The answers were read, so their connections went back to the pool.
        Host.finishCalls();
        assertEquals(inUse, pool.getConnectionCount() - pool.getIdleConnectionCount());
    }

    @Test
    public void addToShoppingListAddsTheItem() throws Exception {
        WebView webView = offerPage();
        // The add link is the first one on the offer page with this prefix; its title parameter is
        // the item it must add.
        String callback = href(shadowOf(webView).getLastLoadedUrl(), "cim:///addToShoppingList?");

        assertTrue(client(webView).shouldOverrideUrlLoading(webView, callback));
        // The link is handled inside the app, so no activity may have been started for it.
        assertNull("handled, so not handed to another app", Host.nextStartedActivity());
        List<String> titles = new ArrayList<>();
        for (ShoppingListItem item : new ShoppingListDb(Host.app()).getShoppingListItems()) {
            titles.add(item.getTitle());
        }
        // The list of titles is the assertion message, so a failure shows what the database holds.
        assertTrue(titles.toString(), titles.contains(Uri.parse(callback).getQueryParameter("title")));
    }

    @Test
    public void mailtoLinkGoesToTheMailApp() throws Exception {
        shadowOf(Host.home()).clickMenuItem(R.id.action_feedback);
        WebView webView = webView(Host.launch(Host.nextStartedActivity()));
        String mailto = href(shadowOf(webView).getLastLoadedUrl(), "mailto:");

        assertTrue(client(webView).shouldOverrideUrlLoading(webView, mailto));
        Intent mail = Host.nextStartedActivity();
        // The mailto link must go out as a VIEW intent carrying the link unchanged as its data.
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(mailto, mail.getData().toString());

        // Without a mail app the link does nothing, and the page stays.
        shadowOf(Host.app()).checkActivities(true);
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, mailto));
    }

    @Test
    public void deepLinkRunsItsCallback() {
        ActivityController<ThemesActivity> home = Robolectric.buildActivity(ThemesActivity.class).setup();
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("wunderkauf:///execGeoAction?actionId=edeka_grill&conditionId=card"));
        // The manifest must route the wunderkauf scheme to ThemesActivity.
        assertEquals(ThemesActivity.class.getName(),
                Host.app().getPackageManager().resolveActivity(deepLink, 0).activityInfo.name);

        // newIntent hands the link to the already running home screen; the wait ends when the
        // server has a geo notification call from this device's uuid for actionId edeka_grill.
        home.newIntent(deepLink);
        Host.await("geo action fetched", () -> Host.server().calls("/wunderkauf/get_geo_notification").stream().anyMatch(
                call -> AppSettings.getInstance().getUuid().equals(call.uuid) && "edeka_grill".equals(call.param("actionId"))));
    }

    @Test
    public void uploadMediaAnswersThePageWithABase64Image_reloadThenLoadsThePageAgain() throws Exception {
        CoupiesWebViewActivity coupon = Host.launch(tap(Host.home(), CimTileType.Coupon));
        WebView webView = webView(coupon);
        String url = shadowOf(webView).getLastLoadedUrl();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera activity with an IMAGE_CAPTURE filter in the default category is registered so
        // the capture intent resolves.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(camera, capturing);
        // The provider is created under the media store's authority, so the app's call to the
        // media store reaches it.
        MediaStoreStandIn mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();

        assertTrue(client(webView).shouldOverrideUrlLoading(webView, href(url, "cim:///upload_media?")));
        Intent capture = Host.nextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes its photo where asked (the system made the file a media entry).
        assertEquals(mediaStore.entry, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Writes a 1600 by 1200 JPEG to the file the provider recorded, as a camera would, before
        // the result comes back.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", mediaStore.file);
        shadowOf(coupon).receiveResult(capture, Activity.RESULT_OK, new Intent());

        String js = shadowOf(webView).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:wkReceiptPhoto(\"") && js.endsWith("\");"));
        // The Base64 text sits between the 27 characters of javascript:wkReceiptPhoto(" and the
        // closing three characters ");, and must decode to at least one byte.
        assertTrue(Base64.decode(js.substring(27, js.length() - 3), Base64.NO_WRAP).length > 0);

        // A width written as in CSS is taken as none given.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, href(url, "cim:///upload_media?").replace("maxWidth=800", "maxWidth=800px")));
        capture = Host.nextStartedActivity();
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", mediaStore.file);
        shadowOf(coupon).receiveResult(capture, Activity.RESULT_OK, new Intent());
        js = shadowOf(webView).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:wkReceiptPhoto(\"") && js.endsWith("\");"));

        // After the photo answers, reload must load the coupon page's first URL again.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "cim:///reload"));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    // ---- the phone's part

    /** The system's media store, as far as starting a camera with a file for its photo needs it. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Set from the path passed to call, and null until the app has asked for a capture.
         */
        File file;
        /**
         * The same entry is returned from every call and then expected as the capture's output.
         */
        final Uri entry = Uri.parse("content://media/external/images/media/1");

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            assertEquals("scan_file", method);
            file = new File(arg);
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, entry);
            return answer;
        }

        /**
         * onCreate returns true so the provider is usable; every other operation throws, so any
         * unexpected use fails the test.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { throw new UnsupportedOperationException(); }
        @Override public String getType(Uri uri) { throw new UnsupportedOperationException(); }
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
    }


    /**
     * Opens the first offer tile's page and checks that the WebView loaded the URL the intent
     * carried.
     */
    private static WebView offerPage() throws ReflectiveOperationException {
        Intent intent = tap(Host.home(), CimTileType.Offer);
        OfferWebViewActivity page = Host.launch(intent);
        WebView webView = webView(page);
        assertEquals(intent.getStringExtra(WebViewActivity.EXTRA_URL), shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    /** Taps the first tile of this type (a rateable tile on its image); returns what that started. */
    private static Intent tap(Activity radar, CimTileType type) {
        RecyclerView list = tileList(radar.getWindow().getDecorView());
        int position = 0;
        // Walks positions until the view type matches; the tile type must be present in the
        // adapter.
        while (list.getAdapter().getItemViewType(position) != type.getViewType()) {
            position++;
        }
        list.scrollToPosition(position);
        // findViewHolderForAdapterPosition finds only laid-out holders, so the scroll is followed
        // by a measure and layout at the list's own size.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        View tile = list.findViewHolderForAdapterPosition(position).itemView;
        View image = tile.findViewById(com.mirinix.radar.R.id.image);
        (type == CimTileType.Banner ? tile : image).performClick();
        return Host.nextStartedActivity();
    }

    private static RecyclerView tileList(View view) {
        // Depth-first, returns the first RecyclerView that is shown, skipping hidden ones; null if
        // the tree has none.
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = tileList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static WebView webView(Activity activity) {
        // The screen's WebView is the first child of its container view.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
    }

    private static android.webkit.WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    private static int offerId(String link) {
        // Reads the number from the first /offers/<digits>.html in the link, so a link ending in
        // /offers/123.html gives 123; a link without it fails the test.
        Matcher matcher = Pattern.compile("/offers/(\\d+)\\.html").matcher(link);
        assertTrue(link, matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    /** The first link with this prefix on the stand-in's page, as the WebView would hand it over. */
    private static String href(String pageUrl, String prefix) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        // The uuid cookie asks the server for the page as this device's user would get it.
        connection.setRequestProperty("Cookie", "uuid=" + AppSettings.getInstance().getUuid());
        String html;
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the input's start, so next returns the whole page
            // as one token.
            html = scanner.useDelimiter("\\A").next();
        }
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while (link.find()) {
            // HTML escapes & as &amp; inside attributes; unescaping gives the link as the WebView
            // would pass it on.
            String href = link.group(1).replace("&amp;", "&");
            if (href.startsWith(prefix)) {
                return href;
            }
        }
        // A page without a matching link fails the test and names both the prefix and the page.
        throw new AssertionError("No link " + prefix + " on " + pageUrl);
    }
}
