/*
 * Shows one offer in a web view and answers named calls from the page. The page can ask for the
 * offer as JSON, share text, like or dislike the offer, open a product by code, or add a title to
 * the shopping list. onCreate reads the offer once from the launching intent. registerCallbacks
 * then wires each call name to a handler, and the offer handlers all read or change that same
 * field. Results go back to the page by evaluating a script that calls window.wkClient.
 */
package com.mirinix.wunderkauf;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.webkit.WebView;

import com.mirinix.radar.models.CimOfferAdapter;
import com.mirinix.wunderkauf.client.ActionInterpreter;
import com.mirinix.wunderkauf.shoppinglist.ShoppingListDb;

import java.util.Map;

import org.json.JSONObject;

public class OfferWebViewActivity extends WebViewActivity {
    public static final String EXTRA_OFFER = "com.mirinix.extras.OFFER";
    /**
     * Null when the intent carried no offer wrapper, so every handler that uses it checks for null
     * first.
     */
    private CimOfferAdapter offer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The class loader is set before the bundle is read so the parcelled offer can be rebuilt
        // as its own type. The offer sits inside a wrapper Bundle stored under EXTRA_OFFER, and
        // again under that same key inside it.
        getIntent().setExtrasClassLoader(CimOfferAdapter.class.getClassLoader());
        Bundle wrapper = getIntent().getBundleExtra(EXTRA_OFFER);
        if (wrapper != null) {
            this.offer = wrapper.getParcelable(EXTRA_OFFER);
        }
    }

    @Override
    protected void registerCallbacks() {
        super.registerCallbacks();

        // Each callback returns true whether or not its handler did anything.
        callbackHelper.register("getOffer", new com.mirinix.wunderkauf.web.Callback() {
            @Override
            public boolean call(Map<String, Object> args) {
                handleGetOffer(args);
                return true;
            }
        });
        callbackHelper.register("triggerShareButton", new com.mirinix.wunderkauf.web.Callback() {
            @Override
            public boolean call(Map<String, Object> args) {
                handleTriggerShareButton(args);
                return true;
            }
        });
        callbackHelper.register("likeOffer", new com.mirinix.wunderkauf.web.Callback() {
            @Override
            public boolean call(Map<String, Object> args) {
                handleLikeOffer();
                return true;
            }
        });
        callbackHelper.register("dislikeOffer", new com.mirinix.wunderkauf.web.Callback() {
            @Override
            public boolean call(Map<String, Object> args) {
                handleDislikeOffer();
                return true;
            }
        });
        callbackHelper.register("product_detail", new com.mirinix.wunderkauf.web.Callback() {
            @Override
            public boolean call(Map<String, Object> args) {
                handleProductDetail(args);
                return true;
            }
        });
        callbackHelper.register("addToShoppingList", new com.mirinix.wunderkauf.web.Callback() {
            @Override
            public boolean call(Map<String, Object> args) {
                // Nothing is stored or tracked without a title. A missing source becomes an empty
                // string, so the title Milk with no source is tracked with the label
                // source:,item:Milk.
                String title = (String) args.get("title");
                if (title != null) {
                    ShoppingListDb slDb = new ShoppingListDb(getApplicationContext());
                    slDb.addShoppingListItem(title);
                    String source = (String) args.get("source");
                    if (source == null) {
                        source = "";
                    }
                    if (tracker != null) {
                        tracker.getEventClient().trackEvent("WK_SHOPPINGLIST", "ADDITEM", null, null, "source:" + source + ",item:" + title, false);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Sends exactly one script call to the page. It sends the failure call unless an offer is
     * loaded, toJSON gives an object, and the page's offerId is absent, not a string, or equal to
     * the offer's id as text. For offer id 42, an offerId of "42" succeeds and "43" fails. The
     * success call passes only the data member, which is written as null if missing.
     */
    private void handleGetOffer(Map<String, Object> args) {
        String jsCall = "window.wkClient.onGetOfferFailure()"; // jsCall if we fail to get the offer.

        if (offer != null) {
            String offerId = null;
            Object requestedOfferId = args.get("offerId");
            if (requestedOfferId != null && requestedOfferId instanceof String) {
                offerId = (String) requestedOfferId;
            }
            if (offerId == null || offerId.contentEquals(String.valueOf(offer.getId()))) {
                JSONObject offerJson = offer.toJSON();
                if (offerJson != null) {
                    JSONObject data = offerJson.optJSONObject("data");
                    jsCall = "window.wkClient.onGetOfferSuccess(" + data + ")"; // jsCall if we can successfully get the offer
                }
            }
        }
        webViewFragment.evaluateJavascript(jsCall, null);
    }

    /**
     * Null or empty share text does nothing. Otherwise the share intent is set up on the UI
     * thread, whatever thread the callback arrives on.
     */
    private void handleTriggerShareButton(Map<String, Object> args) {
        final String shareText = getShareText(args);
        if (!TextUtils.isEmpty(shareText)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupShareIntent(shareText);
                }
            });
        }
    }

    /**
     * Returns null when shareText is missing or not a string.
     */
    @Nullable
    private String getShareText(Map<String, Object> args) {
        String shareText = null;
        Object shareTextObject = args.get("shareText");
        if (shareTextObject != null && shareTextObject instanceof String) {
            shareText = (String) shareTextObject;
        }
        return shareText;
    }

    /**
     * The favorite count only grows when the offer was not already liked, so repeated likes count
     * once. The rating of 1 is still sent on every call.
     */
    private void handleLikeOffer() {
        if (offer != null) {
            if (!offer.getLiked()) {
                incrementFavoriteCount(1);
            }
            offer.setLiked(true);
            new ActionInterpreter().onOfferRate(offer.getId(), 1, null);
        }
    }

    /**
     * As on the tile, a dislike takes a liked offer off the favorite count.
     */
    private void handleDislikeOffer() {
        if (offer != null) {
            if (offer.getLiked()) {
                incrementFavoriteCount(-1);
            }
            offer.setLiked(false);
            // The rating of -1 is sent even when the offer was already disliked.
            new ActionInterpreter().onOfferRate(offer.getId(), -1, null);
        }
    }

    /**
     * Opens the product by its pi value through an app URI. If that attempt throws, the same value
     * is opened as a web address instead. A missing or null pi does nothing.
     */
    private void handleProductDetail(Map<String, Object> args) {
        if (args.containsKey("pi")) {
            Object pi = args.get("pi");
            if (pi != null) {
                try {
                    openUrlExternally(Uri.parse("barcoo:///cim:///iPhoneCommand?cmd=product_detail&source=external&pi="+pi));
                } catch (Exception e) {
                    openUrlExternally(Uri.parse("http://www.barcoo.com/"+pi+"?pins=EAN&c=DE&source=wunderkauf"));
                }
            }
        }
    }

    /**
     * Does nothing, so titles reported by the page are ignored.
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {

    }

    /**
     * Hides the loading overlay once any page finishes loading.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        hideLoadingOverlay();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is kept in shareButton but hidden right away; the favorite and shopping
        // list badges are then set up on the same menu.
        getMenuInflater().inflate(R.menu.menu_only_shopping_and_favorite_list, menu);
        shareButton = menu.findItem(R.id.menu_item_share);
        if (shareButton != null) {
            shareButton.setVisible(false);
        }
        setupFavoriteBadge(menu);
        setupShoppingListBadge(menu);

        return true;
    }
}
