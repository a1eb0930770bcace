/*
 * Robolectric tests that start from the home radar, tap tiles and toolbar badges as a user would,
 * and check the theme, shop, category and favourites screens that open. A tap makes the app start
 * an activity; open() takes that intent, launches it and waits until the screen shows either a
 * grid with items or an HTML page. shown() lays the grid out tall so each tile is bound and can be
 * read in order, and holder() scrolls to a tile before tapping it. Effects recorded by Host.user()
 * are polled with Host.await, after the tracker's events are submitted. The last test builds tile
 * lists from JSON and pages them through PaginatedTilesList with no activity.
 */
package com.mirinix.wunderkauf.radars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirinix.radar.CimTileType;
import com.mirinix.radar.CimTilesList;
import com.mirinix.radar.models.CimOfferAdapter;
import com.mirinix.radar.models.CimShopAdapter;
import com.mirinix.radar.models.CimShopSliderAdapter;
import com.mirinix.radar.models.CimTextBannerAdapter;
import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.radar.tiles.CimTileViewHolder;
import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.BaseActivity;
import com.mirinix.wunderkauf.Host;
import com.mirinix.wunderkauf.R;
import com.mirinix.wunderkauf.radars.utils.PaginatedTilesList;
import com.mirinix.wunderkauf.shoppinglist.ShoppingListDb;
import com.mirinix.wunderkauf.web.WebViewFragment;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The theme, shop, category and favourites radars, reached from the home radar as the user
 * reaches them, and the favourites badge.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherRadarsTest {

    @Test
    public void themeTileOpensThemeRadar_firstPageThenNextAfterMoreBanner() {
        ThemesActivity home = Host.home();
        CimThemeAdapter theme = first(home.tilesList.getAdapters(), CimThemeAdapter.class);
        tap(home, theme);
        ThemeRadarActivity radar = open();
        assertEquals(theme.getTitle(), radar.getTitle().toString());

        List<CimTileAdapter> page = shown(radar);
        // all counts offers and coupons in the radar's whole tile list, while page holds only the
        // bound tiles. The range fits the paging of 8 then 20 more: the first page must leave some
        // offers waiting, and one tap on "more" must show them all.
        int all = contentTiles(radar.tilesList.getAdapters());
        assertTrue(all > 8 && all <= 28);
        assertEquals(8, contentTiles(page));
        CimTextBannerAdapter more = first(page, CimTextBannerAdapter.class);
        // The "more" banner sits before the trailing theme tiles, so the last tile shown is a
        // theme, as paginatedTilesListPages also expects.
        assertEquals(CimTileType.Theme, page.get(page.size() - 1).getType());

        // Because all is at most 28, this single tap shows every content tile, and the banner is
        // no longer shown.
        tap(radar, more);
        page = shown(radar);
        assertEquals(all, contentTiles(page));
        assertFalse(page.contains(more));
        // Events are submitted first so that the wait below can see the click.
        radar.tracker.getEventClient().submitEvents();
        Host.await("the click sent", () -> Host.user().tracks(more.getTrackingContext(), "CLICK").size() == 1);
        String extra = Host.user().tracks(more.getTrackingContext(), "CLICK").get(0).get("add2").getAsString();
        // add2 must name the theme that was opened and count one click, since the banner was
        // tapped once.
        assertTrue(extra, extra.contains("theme_id:" + theme.getId()) && extra.contains("clicks:1"));
    }

    @Test
    public void shopTileOpensShopRadar_withOnlyThatShopsOffers() {
        ThemesActivity home = Host.home();
        // The shop slider holds its own RecyclerView of logos inside the tile, and its first child
        // is the first logo laid out.
        CimTileViewHolder slider = holder(home, first(home.tilesList.getAdapters(), CimShopSliderAdapter.class));
        RecyclerView logos = (RecyclerView) slider.itemView.findViewById(com.mirinix.radar.R.id.item_container);
        CimTileViewHolder logo = (CimTileViewHolder) logos.getChildViewHolder(logos.getChildAt(0));
        CimShopAdapter shop = (CimShopAdapter) logo.getAdapter();
        logo.itemView.performClick();
        ShopRadarActivity radar = open();
        assertEquals(shop.getTitle(), radar.getTitle().toString());

        List<CimTileAdapter> tiles = shown(radar);
        assertTrue(contentTiles(tiles) > 0);
        // Only offer tiles carry a shop name, so other tile types are skipped.
        for (CimTileAdapter tile : tiles) {
            if (tile instanceof CimOfferAdapter) {
                assertEquals(shop.getTitle(), ((CimOfferAdapter) tile).getShopName());
            }
        }
        radar.tracker.getEventClient().submitEvents();
        // Waits for at least one SHOW record; every record then present must carry the opened
        // shop's id.
        Host.await("the impressions sent", () -> !Host.user().tracks("WK_SHOP_OFFER", "SHOW").isEmpty());
        for (JsonObject track : Host.user().tracks("WK_SHOP_OFFER", "SHOW")) {
            assertTrue(track.get("add2").getAsString().contains("shop_id:" + shop.getId()));
        }
    }

    /** As an aggregated-offers tile opens it, for a category whose offers are gone. */
    @Test
    public void emptyCategoryShowsCategoryPageWithTheName() {
        // The bundle and extras are those the class javadoc attributes to an aggregated-offers
        // tile, for a category with no offers.
        Bundle context = new Bundle();
        context.putString(CategoryRadarActivity.CONTEXT_CATEGORIES, "lebensmittel/leer");
        Intent intent = new Intent(Host.app(), CategoryRadarActivity.class)
                .putExtra(BaseRadarActivity.EXTRA_CONTEXT_INFO, context)
                .putExtra(BaseActivity.EXTRA_TITLE, "Brot $1 \\ Kuchen")
                .putExtra(BaseActivity.EXTRA_SHOW_BACK_BUTTON, true);
        CategoryRadarActivity radar = Host.launch(intent);

        // The title holds $1 and a backslash, which have a special meaning in Java regex
        // replacement strings; the page must contain them unchanged.
        Host.await("the category page", () -> page(radar).contains("keine Brot $1 \\ Kuchen Angebote"));
    }

    @Test
    public void favouritesBadgeOpensWatchlist_emptyPageThenLikedOffer() {
        ThemesActivity home = Host.home();
        badge(home).performClick();
        FavoriteRadarActivity watchlist = open();
        // With nothing liked, the watchlist shows an HTML page instead of a grid.
        assertTrue(page(watchlist).contains("Merkliste ist leer"));

        CimOfferAdapter offer = like(home);
        badge(home).performClick();
        // The second badge tap starts a fresh watchlist, launched here by open().
        List<CimTileAdapter> tiles = shown(open());
        assertEquals(1, contentTiles(tiles));
        assertEquals(offer.getId(), first(tiles, CimOfferAdapter.class).getId());
    }

    /** The like moves the count at once; the server's settings answer then carries the same. */
    @Test
    public void badgeShowsTheCountAfterALike() {
        ThemesActivity home = Host.home();
        TextView count = (TextView) badge(home).findViewById(R.id.favorite_notifcation_textview);
        // A count of zero shows as empty text, not "0".
        assertEquals("", count.getText().toString());

        like(home);
        Host.await("the badge shows 1", () -> "1".equals(count.getText().toString()));
        // Setting the count to 0 locally clears the badge; reloading settings from the server then
        // brings back 1, because the like was recorded there.
        AppSettings.getInstance().setFavoriteCount(0);
        Host.await("the badge is cleared", () -> "".equals(count.getText().toString()));
        AppSettings.getInstance().reloadSettingsFromServer();
        Host.await("the server's count shown", () -> "1".equals(count.getText().toString()));
    }

    @Test
    public void badgeShowsOneToNinetyNine() {
        ThemesActivity home = Host.home();
        View badge = badge(home);
        TextView count = (TextView) badge.findViewById(R.id.favorite_notifcation_textview);
        ImageView heart = (ImageView) badge.findViewById(R.id.favorite_notifcation_icon);
        // 99 must show its number with the red heart; 100 and 0 must both show empty text with the
        // plain heart.
        int[] counts = {99, 100, 0};
        for (int shown : counts) {
            AppSettings.getInstance().setFavoriteCount(shown);
            Host.idle();
            assertEquals(shown == 99 ? "99" : "", count.getText().toString());
            assertEquals(shown == 99 ? R.drawable.action_bar_icon_heart_with_number_red : R.drawable.action_bar_icon_heart,
                    shadowOf(heart.getDrawable()).getCreatedFromResId());
        }
    }

    /** Each toolbar badge has its word under the icon, whole and apart from the count over the icon. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void badgesSayWhatTheyOpen_theCountStaysReadable() {
        ThemesActivity home = Host.home();
        AppSettings.getInstance().setFavoriteCount(3);
        Host.idle();
        // Each pair is a menu item id and the id of the count TextView inside that item's action
        // view.
        int[][] badges = {{R.id.action_favorite, R.id.favorite_notifcation_textview}, {R.id.action_shopping_list, R.id.actionbar_notifcation_textview}};
        List<String> words = new ArrayList<>();
        for (int[] ids : badges) {
            ViewGroup badge = (ViewGroup) home.optionsMenu.findItem(ids[0]).getActionView();
            TextView count = (TextView) badge.findViewById(ids[1]);
            // The word is taken as the badge group's last child.
            TextView word = (TextView) badge.getChildAt(badge.getChildCount() - 1);
            assertTrue(word.isShown());
            // The word must start below the count's bottom edge and end within the badge's height.
            assertTrue(word.getTop() >= count.getBottom() && word.getBottom() <= badge.getHeight());
            // getEllipsisCount(0) == 0 means the first line of the word is not cut short.
            assertTrue(word.getLeft() >= 0 && word.getRight() <= badge.getWidth() && word.getLayout().getEllipsisCount(0) == 0);
            words.add(word.getText().toString());
        }
        assertEquals("3", ((TextView) home.findViewById(R.id.favorite_notifcation_textview)).getText().toString());
        assertEquals(Arrays.asList("Merkliste", "Liste"), words);
    }

    /** Each badge listens once: one receiver per badge while the screen lives. */
    @Test
    public void badgesRegisterTheirReceiverOnce() {
        Host.home();
        // Exactly one receiver per broadcast action once the home screen is up; a second
        // registration would make the count 2.
        assertEquals(1, shadowOf(Host.app()).getReceiversForIntent(new Intent(AppSettings.BROADCAST_FAVORITE_COUNT_UPDATED)).size());
        assertEquals(1, shadowOf(Host.app()).getReceiversForIntent(new Intent(ShoppingListDb.SHOPPING_LIST_ITEMS_MODIFIED_BROADCAST)).size());
    }

    /** The theme radar's local pages: 8 offers, then 20 more a press; "more" only while some wait. */
    @Test
    public void paginatedTilesListPages() {
        PaginatedTilesList withBanner = new PaginatedTilesList();
        withBanner.setAllTiles(tiles(30, true));
        // 30 offers: 8 at first with the banner, then 8 + 20 = 28, then all 30 with the banner
        // gone because none are waiting.
        assertEquals("header 8 more theme theme", describe(withBanner.getInitialTiles()));
        assertEquals("header 28 more theme theme", describe(withBanner.getNextTiles()));
        assertEquals("header 30 theme theme", describe(withBanner.getNextTiles()));

        PaginatedTilesList withoutBanner = new PaginatedTilesList();
        withoutBanner.setAllTiles(tiles(10, false));
        // With no banner in the input, none is shown even while 2 offers still wait.
        assertEquals("header 8 theme theme", describe(withoutBanner.getInitialTiles()));
        assertEquals("header 10 theme theme", describe(withoutBanner.getNextTiles()));
    }

    ////
    // Helpers
    ////

    /** Launches the activity the app started last and waits until it shows its radar or a page. */
    private static <T extends BaseRadarActivity> T open() {
        // Fails here if the last tap started nothing.
        Intent intent = Host.nextStartedActivity();
        assertNotNull("nothing started", intent);
        T radar = Host.launch(intent);
        Host.await("radar loaded", () -> {
            RecyclerView grid = (RecyclerView) radar.findViewById(com.mirinix.radar.R.id.recyclerview);
            // && binds tighter than ||: either the grid is visible and has items, or a page was
            // loaded for an empty state.
            return grid != null && grid.isShown() && grid.getAdapter().getItemCount() > 0 || !page(radar).isEmpty();
        });
        return radar;
    }

    /** The tiles the radar shows, in order: lays the grid out tall enough to bind each one. */
    private static List<CimTileAdapter> shown(Activity radar) {
        List<CimTileAdapter> tiles = new ArrayList<>();
        RecyclerView grid = (RecyclerView) radar.findViewById(com.mirinix.radar.R.id.recyclerview);
        // An absent or hidden grid, as when a page replaces the radar, yields an empty list.
        if (grid == null || !grid.isShown()) {
            return tiles;
        }
        // At 100000 px the RecyclerView binds every tile as a child, so the child order is the
        // display order.
        layout(grid, 100000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            tiles.add(((CimTileViewHolder) grid.getChildViewHolder(grid.getChildAt(i))).getAdapter());
        }
        return tiles;
    }

    /** The HTML page shown in place of the radar, or "". */
    private static String page(BaseRadarActivity radar) {
        // The view is null unless the current fragment is a WebViewFragment.
        View view = radar.currentFragment instanceof WebViewFragment ? radar.currentFragment.getView() : null;
        // Returns "" when the view is not a WebView or nothing was loaded through loadData.
        if (!(view instanceof WebView) || shadowOf((WebView) view).getLastLoadData() == null) {
            return "";
        }
        return shadowOf((WebView) view).getLastLoadData().data;
    }

    /** The view of a tile, scrolled to as the user would before a tap. */
    private static CimTileViewHolder holder(BaseRadarActivity radar, CimTileAdapter tile) {
        RecyclerView grid = (RecyclerView) radar.findViewById(com.mirinix.radar.R.id.recyclerview);
        // Pass 0 looks among the bound children; if the tile is missing, it scrolls to the tile's
        // index and lays out again, and pass 1 looks once more before the AssertionError.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                CimTileViewHolder holder = (CimTileViewHolder) grid.getChildViewHolder(grid.getChildAt(i));
                // Holders are matched by identity with the adapter instance, not by equality.
                if (holder.getAdapter() == tile) {
                    return holder;
                }
            }
            grid.scrollToPosition(radar.tilesList.indexOf(tile));
            layout(grid, grid.getHeight());
        }
        throw new AssertionError("not shown: " + tile);
    }

    private static void layout(View view, int height) {
        // Measuring with EXACTLY for the current width and the given height, then laying out with
        // the same left, top and right, makes the RecyclerView bind the children that fit in that
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getTop() + height);
    }

    private static void tap(BaseRadarActivity radar, CimTileAdapter tile) {
        holder(radar, tile).itemView.performClick();
        // Idling lets the click's queued work run, such as starting the next activity.
        Host.idle();
    }

    /** Taps the like button of the first offer on the home radar, until the server has it. */
    private static CimOfferAdapter like(ThemesActivity home) {
        CimOfferAdapter offer = first(home.tilesList.getAdapters(), CimOfferAdapter.class);
        holder(home, offer).itemView.findViewById(com.mirinix.radar.R.id.like_button).performClick();
        // Waits until the offer's id is in Host.user().likedOffers.
        Host.await("the like sent", () -> Host.user().likedOffers.contains(offer.getId()));
        return offer;
    }

    /** A header, the offers, a text banner if asked, and two theme tiles, as the server sends them. */
    private static CimTilesList tiles(int offers, boolean banner) {
        try {
            JSONArray json = new JSONArray();
            json.put(new JSONObject().put("template", "header").put("data", new JSONObject().put("title", "Thema")));
            for (int i = 1; i <= offers; i++) {
                // Offer ids run from 1 to offers, so tiles(30, true) gives 1 header, 30 offers, 1
                // banner and 2 themes.
                json.put(new JSONObject().put("template", "offer").put("data", new JSONObject().put("id", i)));
            }
            if (banner) {
                json.put(new JSONObject().put("template", "textBanner").put("data", new JSONObject().put("title", "Mehr")));
            }
            for (int i = 1; i <= 2; i++) {
                json.put(new JSONObject().put("template", "theme").put("data", new JSONObject().put("id", i)));
            }
            return new CimTilesList(json);
        } catch (JSONException e) {
            // JSONObject.put declares a checked JSONException; it is rethrown unchecked so callers
            // need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** "header 8 more theme theme": the offers counted, the other tiles by type (null as null). */
    private static String describe(CimTilesList list) {
        StringBuilder text = new StringBuilder();
        int offers = 0;
        // A run of consecutive offers is printed as its length once the run ends. For header, 8
        // offers, banner, theme, theme this builds " header 8 more theme theme", which trim then
        // cleans.
        for (Object item : list.getAdapters()) {
            CimTileAdapter tile = (CimTileAdapter) item;
            if (tile != null && tile.getType() == CimTileType.Offer) {
                offers++;
                continue;
            }
            if (offers > 0) {
                text.append(' ').append(offers);
                offers = 0;
            }
            // TextBanner is printed as "more", and other types by their lowercased enum name.
            text.append(' ').append(tile == null ? "null" : tile.getType() == CimTileType.TextBanner ? "more" : tile.getType().toString().toLowerCase());
        }
        // Flushes a run of offers that ends the list.
        if (offers > 0) {
            text.append(' ').append(offers);
        }
        return text.toString().trim();
    }

    /** The favourites badge in the toolbar. */
    private static View badge(BaseRadarActivity radar) {
        // The action view of the favourite menu item, which holds the heart icon and the count.
        return radar.optionsMenu.findItem(R.id.action_favorite).getActionView();
    }

    private static <T> T first(List<CimTileAdapter> tiles, Class<T> type) {
        for (CimTileAdapter tile : tiles) {
            // Returns the first tile of the given class in list order; null entries never match
            // isInstance.
            if (type.isInstance(tile)) {
                return type.cast(tile);
            }
        }
        // Fails the test when no tile of that class is present.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static int contentTiles(List<?> tiles) {
        int count = 0;
        for (Object item : tiles) {
            CimTileAdapter tile = (CimTileAdapter) item;
            // Only offers and coupons are counted; headers, banners, themes and null entries are
            // skipped.
            if (tile != null && (tile.getType() == CimTileType.Offer || tile.getType() == CimTileType.Coupon)) {
                count++;
            }
        }
        return count;
    }
}
