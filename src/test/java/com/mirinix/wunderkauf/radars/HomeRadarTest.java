package com.mirinix.wunderkauf.radars;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirinix.radar.CimTileType;
import com.mirinix.radar.RadarFragment;
import com.mirinix.radar.models.CimCouponAdapter;
import com.mirinix.radar.models.CimOfferAdapter;
import com.mirinix.radar.models.CimOfferSliderAdapter;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.radar.tiles.CimTileViewHolder;
import com.mirinix.standin.StandInServer;
import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.BaseActivity;
import com.mirinix.wunderkauf.CoupiesWebViewActivity;
import com.mirinix.wunderkauf.DebugActivity;
import com.mirinix.wunderkauf.Host;
import com.mirinix.wunderkauf.OfferWebViewActivity;
import com.mirinix.wunderkauf.R;
import com.mirinix.wunderkauf.RouterActivity;
import com.mirinix.wunderkauf.WebViewActivity;
import com.mirinix.wunderkauf.filters.ShopFilterActivity;
import com.mirinix.wunderkauf.filters.ThemeFilterActivity;
import com.mirinix.wunderkauf.shoppinglist.ShoppingListActivity;
import com.mirinix.wunderkauf.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home radar (ThemesActivity), started as the app starts it for a returning user, against the
 * stand-in server; tiles are tapped through their views in the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRadarTest {

    @Test
    public void homeRadarShowsTheStandInsTiles() {
        ThemesActivity home = home();

        List<StandInServer.Call> calls = Host.calls("/wunderkauf/themes");
        // Exactly one themes call and one campaigns call are made while the radar starts.
        assertEquals(1, calls.size());
        assertEquals("wk_sro_slider", calls.get(0).param("locations"));
        assertEquals(1, Host.calls("/wunderkauf/campaigns").size());

        // Every tile binds to its view, and each kind the stand-in sends shows.
        Set<CimTileType> shown = EnumSet.noneOf(CimTileType.class);
        RecyclerView grid = grid(home);
        // Going through every position binds each tile's view; a holder without an adapter counts
        // as Empty.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            CimTileAdapter tile = holderAt(grid, i).getAdapter();
            shown.add(tile == null ? CimTileType.Empty : tile.getType());
        }
        // The expected set is every kind except those shown only inside sliders and Unknown, so a
        // missing kind or a stray one both fail.
        assertEquals(EnumSet.complementOf(EnumSet.of(CimTileType.OfferInSlider, CimTileType.ShopInSlider,
                CimTileType.ButtonCardInSlider, CimTileType.CampaignInSlider, CimTileType.ThemeInSlider,
                CimTileType.ThemeInFilterSlider, CimTileType.Unknown)), shown);
        assertEquals("Deine Wunder der Woche", title(holder(grid, type(CimTileType.Header))));
        // Offer titles keep their words together with no-break spaces.
        assertEquals("Rinderhüftsteak\u00a0400\u00a0g", title(holder(grid, type(CimTileType.Offer))));
        // Scrolled back to, the feedback tile (no savings yet) shows only its disabled panel.
        View feedback = holder(grid, type(CimTileType.Feedback)).itemView;
        assertTrue(feedback.findViewById(R.id.feedback_disabled).isShown());
        assertFalse(feedback.findViewById(R.id.feedback_savings).isShown());
    }

    @Test
    public void likeOnOfferReachesServerAndShowsOnReload() {
        ThemesActivity home = home();
        // The first offer in the grid; its id is read up front so the server's liked set can be
        // checked for it.
        CimTileViewHolder offer = holder(grid(home), type(CimTileType.Offer));
        final int id = ((CimOfferAdapter) offer.getAdapter()).getId();

        offer.itemView.findViewById(R.id.like_button).performClick();
        Host.await("like on the server", () -> Host.user().likedOffers.contains(id));
        // The local favourite count rises to 1, and the toolbar badge is then awaited for the same
        // number.
        assertEquals(1, AppSettings.getInstance().getFavoriteCount());
        Host.await("badge shows 1", () -> "1".equals(((TextView) home.findViewById(R.id.favorite_notifcation_textview)).getText().toString()));

        // Pull to refresh: a new list from the server, in which the offer is liked.
        final CimTileAdapter before = offer.getAdapter();
        home.radarFragment.onRefresh();
        // The reload counts as done once the list is non-empty and no longer holds the old
        // adapter, since a new list brings new adapter objects.
        Host.await("reloaded", () -> home.tilesList.size() > 0 && home.tilesList.indexOf(before) < 0);
        CimTileViewHolder reloaded = holder(grid(home), offerWithId(id));
        // The tile is a fresh adapter, so its selected like button must come from the server's
        // data, not from the old tile.
        assertNotSame(before, reloaded.getAdapter());
        assertTrue(reloaded.itemView.findViewById(R.id.like_button).isSelected());
    }

    @Test
    public void dislikeReasonReachesServerAndDropsTheOffer() {
        ThemesActivity home = home();
        CimTileViewHolder offer = holder(grid(home), type(CimTileType.Offer));
        final int id = ((CimOfferAdapter) offer.getAdapter()).getId();

        offer.itemView.findViewById(R.id.dislike_button).performClick();
        offer.itemView.findViewById(R.id.dislike_reason_2).performClick();
        Host.await("dislike reason on the server", () -> "brand".equals(Host.user().offerDislikeReasons.get(id)));
        assertTrue(Host.user().dislikedOffers.contains(id));
        // The dislike leaves the favourite count at 0.
        assertEquals(0, AppSettings.getInstance().getFavoriteCount());

        home.radarFragment.onRefresh();
        Host.await("reloaded", () -> home.tilesList.size() > 0 && home.tilesList.indexOf(offer.getAdapter()) < 0);
        // Every tile of the reloaded list is checked, not just the grid's views, so the offer must
        // be gone from the list itself.
        for (Object tile : home.tilesList.getAdapters()) {
            assertFalse(offerWithId(id).test((CimTileAdapter) tile));
        }
    }

    /** "Zurück" after "Nein danke" takes the dislike back, so the offer and the coupon stay. */
    @Test
    public void cancelledDislikeIsTakenBackOnTheServer() {
        ThemesActivity home = home();
        CimTileViewHolder offer = holder(grid(home), type(CimTileType.Offer));
        CimTileViewHolder coupon = holder(grid(home), type(CimTileType.Coupon));
        final int offerId = ((CimOfferAdapter) offer.getAdapter()).getId();
        final int couponId = ((CimCouponAdapter) coupon.getAdapter()).getCouponId();

        // Both tiles are disliked before either is taken back, so both undos run while both
        // dislikes are recorded.
        for (CimTileViewHolder tile : Arrays.asList(offer, coupon)) {
            tile.itemView.findViewById(R.id.dislike_button).performClick();
        }
        Host.await("dislikes on the server", () -> Host.user().dislikedOffers.contains(offerId)
                && !Host.user().dislikedCoupons.isEmpty());
        for (CimTileViewHolder tile : Arrays.asList(offer, coupon)) {
            tile.itemView.findViewById(R.id.dislike_close_button).performClick();
        }
        // The close buttons send the undos, which empty both of the user's sets.
        Host.await("dislikes taken back", () -> Host.user().dislikedOffers.isEmpty() && Host.user().dislikedCoupons.isEmpty());

        home.radarFragment.onRefresh();
        Host.await("reloaded", () -> home.tilesList.size() > 0 && home.tilesList.indexOf(offer.getAdapter()) < 0);
        // holder throws an AssertionError when no tile matches, so these two calls are the check
        // that both tiles came back.
        holder(grid(home), offerWithId(offerId));
        holder(grid(home), tile -> tile instanceof CimCouponAdapter && ((CimCouponAdapter) tile).getCouponId() == couponId);
    }

    /**
     * A finger likes an offer, then dislikes the one beside it and takes that back while the card
     * still turns: the favourite count stays the server's, and the front shows again, alone.
     */
    @Test
    public void dislikeTakenBackWhileTheCardTurns() {
        ThemesActivity home = home();
        CimTileViewHolder offer = holder(grid(home), type(CimTileType.Offer));
        final int id = ((CimOfferAdapter) offer.getAdapter()).getId();
        // A different offer takes the like, so the dislike and its undo act on another card.
        View beside = holder(grid(home), type(CimTileType.Offer).and(offerWithId(id).negate())).itemView;

        beside.findViewById(R.id.like_button).performClick();
        Host.await("like on the server", () -> Host.user().favoriteCount() == 1);
        // Frames move Robolectric's clock on their own unless paused; then only idleFor moves it.
        ShadowChoreographer.setPaused(true);
        // touch goes through the decor view and then idles the looper, so the tap reaches the
        // button as a finger's would, not through performClick.
        touch(home, offer.itemView.findViewById(R.id.dislike_button));
        Host.await("dislike on the server", () -> Host.user().dislikedOffers.contains(id));
        // The local count must still equal the server's, which holds the one like from before.
        assertEquals(Host.user().favoriteCount(), AppSettings.getInstance().getFavoriteCount());
        // Five frames, 80 ms of clock, start the card turning, and the undo lands mid-turn; thirty
        // more, 480 ms, let the turn end.
        drawFrames(home, 5);
        touch(home, offer.itemView.findViewById(R.id.dislike_close_button));
        drawFrames(home, 30);
        Host.await("dislike taken back", () -> Host.user().dislikedOffers.isEmpty());
        ViewGroup flipper = (ViewGroup) offer.itemView.findViewById(R.id.viewflipper);
        // After the turn the flipper holds only the front view, with no back panel left beside it.
        assertEquals(1, flipper.getChildCount());
        assertSame(offer.itemView.findViewById(R.id.tile_front), flipper.getChildAt(0));
    }

    /** The theme pager turns its pages only while on screen: scrolled away it rests, back it goes on. */
    @Test
    public void themePagerRestsWhileScrolledAway() {
        ThemesActivity home = home();
        RecyclerView grid = grid(home);
        CimTileViewHolder slider = holder(grid, type(CimTileType.ThemeSlider));
        // Kept so the test can scroll back to the same slider later.
        int position = slider.getAdapterPosition();
        ViewPager pager = (ViewPager) slider.itemView.findViewById(R.id.item_container);

        // Scrolling to the last tile moves the slider off screen, which detaches the pager.
        holderAt(grid, grid.getAdapter().getItemCount() - 1);
        assertFalse(pager.isAttachedToWindow());
        int page = pager.getCurrentItem();
        // Twelve seconds of looper time pass while the pager is detached, and its page must stay
        // the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(page, pager.getCurrentItem());

        // Scrolling back must bring the same holder; seven more seconds must then turn the page.
        assertSame(slider, holderAt(grid, position));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNotEquals(page, pager.getCurrentItem());
    }

    /** The slider's "mehr" opens a radar of just its offers, their dates kept. */
    @Test
    public void offerSliderMoreShowsTheSlidersOffers() {
        ThemesActivity home = home();
        CimTileViewHolder slider = holder(grid(home), type(CimTileType.OfferSlider));
        // A copy of the slider's tiles with everything but offers removed, in order, to compare
        // with the opened radar.
        List<CimTileAdapter> offers = new ArrayList<>(((CimOfferSliderAdapter) slider.getAdapter()).getTilesList().getAdapters());
        offers.removeIf(tile -> !(tile instanceof CimOfferAdapter));
        slider.itemView.findViewById(R.id.moreButton).performClick();
        CategoryRadarActivity more = Host.launch(started(CategoryRadarActivity.class));
        Host.settle();

        // Still the one call from the start, so opening the category radar made no campaigns call.
        assertEquals(1, Host.calls("/wunderkauf/campaigns").size());
        List<?> shown = Host.tiles(more).getAdapters();
        assertEquals(offers.size(), shown.size());
        boolean upcoming = false;
        for (int i = 0; i < offers.size(); i++) {
            CimOfferAdapter offer = (CimOfferAdapter) offers.get(i);
            CimOfferAdapter copy = (CimOfferAdapter) shown.get(i);
            assertEquals(offer.getId(), copy.getId());
            assertEquals(offer.getValidFrom(), copy.getValidFrom());
            assertEquals(offer.getValidTo(), copy.getValidTo());
            // At least one offer must start in the future, so the test covers upcoming dates
            // carried into the copy.
            upcoming |= offer.getValidFrom().after(new Date());
        }
        assertTrue(upcoming);
    }

    @Test
    public void tapsOnTilesOpenTheirScreens() {
        ThemesActivity home = home();
        RecyclerView grid = grid(home);
        String base = Host.server().url();

        CimTileViewHolder offer = holder(grid, type(CimTileType.Offer));
        final int offerId = ((CimOfferAdapter) offer.getAdapter()).getId();
        offer.itemView.findViewById(R.id.image).performClick();
        Intent intent = started(OfferWebViewActivity.class);
        assertEquals(base + "/offers/" + offerId + ".html", intent.getStringExtra(WebViewActivity.EXTRA_URL));
        Bundle wrapper = intent.getBundleExtra(OfferWebViewActivity.EXTRA_OFFER);
        // The wrapped bundle needs a class loader that knows CimOfferAdapter before the parcelable
        // can be read.
        wrapper.setClassLoader(CimOfferAdapter.class.getClassLoader());
        assertEquals(offerId, (int) ((CimOfferAdapter) wrapper.getParcelable(OfferWebViewActivity.EXTRA_OFFER)).getId());
        Host.await("offer click on the server", () -> Host.user().offerClicks.contains(offerId));

        holder(grid, type(CimTileType.Coupon)).itemView.findViewById(R.id.image).performClick();
        assertEquals(base + "/coupons/501.html", started(CoupiesWebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_URL));

        holder(grid, type(CimTileType.Theme)).itemView.performClick();
        intent = started(ThemeRadarActivity.class);
        // Theme and shop radars get their id as a string in the context-info bundle and the tile's
        // name as their title.
        assertEquals("1", intent.getBundleExtra(BaseRadarActivity.EXTRA_CONTEXT_INFO).getString(ThemeRadarActivity.CONTEXT_THEMES));
        assertEquals("Grillen", intent.getStringExtra(BaseActivity.EXTRA_TITLE));

        RecyclerView shops = (RecyclerView) holder(grid, type(CimTileType.ShopSlider)).itemView.findViewById(R.id.item_container);
        // The shop slider is a RecyclerView of its own; its second child is Rewe, chain 2.
        shops.getChildAt(1).performClick();
        intent = started(ShopRadarActivity.class);
        assertEquals("2", intent.getBundleExtra(BaseRadarActivity.EXTRA_CONTEXT_INFO).getString(ShopRadarActivity.CONTEXT_SHOPS));
        assertEquals("Rewe", intent.getStringExtra(BaseActivity.EXTRA_TITLE));

        holder(grid, type(CimTileType.Banner)).itemView.performClick();
        assertEquals(base + "/mobile/support?m=android&brand=wunder", started(WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_URL));
    }

    @Test
    public void searchShowsMatchingOffers_noResultShowsNoTilesPage_collapseBringsRadarBack() {
        ThemesActivity home = home();
        MenuItem search = home.optionsMenu.findItem(R.id.action_search);
        // Expanding the item creates its SearchView; setQuery with submit true sends the search.
        MenuItemCompat.expandActionView(search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);

        searchView.setQuery("Rostbrat", true);
        // The overlay is hidden after the results are handed on, in a runnable of its own.
        Host.await("results shown", () -> home.currentFragment != home.radarFragment && grid(home) != null
                && grid(home).getAdapter().getItemCount() > 0 && overlayGone(home));
        assertEquals("Rostbrat", Host.calls("/wunderkauf/search_offers").get(0).param("text"));
        List<String> titles = new ArrayList<>();
        // Only offer tiles are collected, so other tiles among the results don't change the
        // expected list.
        for (int i = 0; i < grid(home).getAdapter().getItemCount(); i++) {
            CimTileAdapter tile = holderAt(grid(home), i).getAdapter();
            if (tile instanceof CimOfferAdapter) {
                titles.add(((CimOfferAdapter) tile).getTitle());
            }
        }
        assertEquals(Arrays.asList("Thüringer Rostbratwurst 5 Stück", "Nürnberger Rostbratwürstchen 12 Stück"), titles);

        // A finger pulls the results and the frames turn the spinner: the query is repeated, its
        // answer brings fresh results, and the pulled view is no longer drawn once swapped out.
        RadarFragment pulled = (RadarFragment) home.currentFragment;
        pullDown(home, pulled.getView());
        // New results come in a new fragment, so the wait also checks that the pulled one was
        // replaced.
        Host.await("search repeated", () -> Host.calls("/wunderkauf/search_offers").size() == 2
                && home.currentFragment != pulled);
        assertEquals("Rostbrat", Host.calls("/wunderkauf/search_offers").get(1).param("text"));
        // Twenty frames, 320 ms, let the swap finish, after which the container must keep no
        // removed view still drawing.
        drawFrames(home, 20);
        assertNull(disappearingChildren(home.findViewById(R.id.fragment_container)));

        searchView.setQuery("Quittengelee", true);
        // A query without matches replaces the grid with a WebViewFragment showing the no-result
        // page.
        Host.await("no-tiles page", () -> home.currentFragment instanceof WebViewFragment && overlayGone(home));
        assertTrue(shadowOf((WebView) home.currentFragment.getView()).getLastLoadData().data.contains("Keine Angebote gefunden"));

        MenuItemCompat.collapseActionView(search);
        // Collapsing the search brings back the same radar fragment object, not a new one.
        Host.await("radar back", () -> home.currentFragment == home.radarFragment);
    }

    @Test
    public void noConnectionShowsItsPage_whoseReloadLinkBringsTheRadar() {
        String standIn = AppSettings.getInstance().getStagingUrl();
        AppSettings.getInstance().setStagingUrl("http://127.0.0.1:1");
        // launchHome waits for nothing, whereas home() would wait for campaign tiles that cannot
        // arrive here.
        final ThemesActivity home = launchHome();
        Host.await("no-connection page", () -> home.currentFragment instanceof WebViewFragment
                && overlayGone(home));
        WebView page = (WebView) home.currentFragment.getView();
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Keine Verbindung"));

        AppSettings.getInstance().setStagingUrl(standIn);
        // The page's WebViewClient gets the reload link as a tap on it would deliver it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "cim:///reload");
        Host.await("radar back", () -> home.currentFragment == home.radarFragment && home.tilesList.size() > 0);
    }

    @Test
    public void menuOpensItsScreens() {
        // The coupon entry needs the coupons URL of the settings that the app loads at its start.
        Host.await("settings applied", () -> AppSettings.getInstance().getCouponsUrl().length() > 0);
        ThemesActivity home = home();

        // Favourites and the shopping list use action views, so their clicks go to those views;
        // the other entries go through the menu.
        home.optionsMenu.findItem(R.id.action_favorite).getActionView().performClick();
        started(FavoriteRadarActivity.class);
        home.optionsMenu.findItem(R.id.action_shopping_list).getActionView().performClick();
        started(ShoppingListActivity.class);

        tap(home, home.optionsMenu.findItem(R.id.action_shop_filter));
        started(ShopFilterActivity.class);
        tap(home, home.optionsMenu.findItem(R.id.action_theme_filter));
        started(ThemeFilterActivity.class);
        tap(home, home.optionsMenu.findItem(R.id.action_feedback));
        assertEquals(Host.server().url() + "/mobile/support?m=android&brand=wunder",
                started(WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_URL));
        tap(home, home.optionsMenu.findItem(R.id.action_impressum));
        assertEquals(Host.server().url() + "/impressum.html", started(WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_URL));

        AppSettings.getInstance().setDebugMenuEnabled(true);
        // The debug entry stays hidden until the setting is on and the menu has been prepared
        // again.
        home.onPrepareOptionsMenu(home.optionsMenu);
        assertTrue(home.optionsMenu.findItem(R.id.action_debug).isVisible());
        tap(home, home.optionsMenu.findItem(R.id.action_debug));
        started(DebugActivity.class);

        // The coupon account entry has no id of its own, so it is found by Menu.NONE and checked
        // by its title.
        MenuItem coupons = home.optionsMenu.findItem(Menu.NONE);
        assertEquals("Coupon-Konto", coupons.getTitle().toString());
        tap(home, coupons);
        assertEquals(AppSettings.getInstance().getCouponsUrl(), started(CoupiesWebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_URL));
    }

    ////
    // Helpers
    ////

    /** Starts the app as a returning user: RouterActivity hands over to the home radar. */
    private static ThemesActivity home() {
        final ThemesActivity home = Host.home();
        // Campaigns arrive separately from the theme tiles, so a Campaign tile in the list shows
        // that both have loaded.
        Host.await("campaigns merged in", () -> home.tilesList.getAdapters().stream().anyMatch(type(CimTileType.Campaign)));
        Host.settle();
        return home;
    }

    private static boolean overlayGone(ThemesActivity home) {
        // The overlay covers the radar while it loads, so GONE marks the end of a load.
        return home.findViewById(R.id.radar_loading_overlay).getVisibility() == View.GONE;
    }

    /** A finger's pull down the view and let go, then the frames that the spinner moves in. */
    private static void pullDown(ThemesActivity home, View view) {
        // The finger lands 10 px below the view's top in window coordinates and moves down 30 px
        // every 20 ms, ten times, then lets go 300 px lower.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + 10;
        // Events go to the decor view, so every view on the way down to the target sees them, as
        // with a real finger.
        View decor = home.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 30 * i, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + 300, 0));
        // Forty frames, 640 ms of clock, let the spinner run.
        drawFrames(home, 40);
    }

    /** A finger's tap in the middle of the view, and what the tap posted. */
    private static void touch(ThemesActivity home, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View decor = home.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the tap posted, such as the click, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the window as a phone's frames do, each at its own time, 16 ms apart. */
    private static void drawFrames(ThemesActivity home, int count) {
        View decor = home.getWindow().getDecorView();
        // One bitmap the size of the window serves as the canvas for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        try {
            // Drawing reads the drawing time kept in the view's attach info, so it is set through
            // reflection to the current uptime before each draw.
            Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
            attachInfoField.setAccessible(true);
            Object attachInfo = attachInfoField.get(decor);
            Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            for (int i = 0; i < count; i++) {
                drawingTime.setLong(attachInfo, SystemClock.uptimeMillis());
                decor.draw(canvas);
                // Each frame moves the clock 16 ms, so a count of 30 advances it 480 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The views that a container still draws after their removal, or null. */
    private static List<?> disappearingChildren(View container) {
        try {
            // ViewGroup's private list of removed children still being drawn; an empty list is
            // returned as null so one assertNull covers both cases.
            Field field = ViewGroup.class.getDeclaredField("mDisappearingChildren");
            field.setAccessible(true);
            List<?> children = (List<?>) field.get(container);
            return children == null || children.isEmpty() ? null : children;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tap on a menu entry, as the toolbar's menu passes it on. */
    private static void tap(ThemesActivity home, MenuItem item) {
        ((MenuBuilder) home.optionsMenu).performItemAction(item, 0);
    }

    private static ThemesActivity launchHome() {
        // Both flags mark a returning user, so RouterActivity starts the home radar.
        AppSettings.getInstance().setHasSeenWizardYet(true);
        AppSettings.getInstance().setHasSeenRadarBefore(true);
        Host.launch(new Intent(Intent.ACTION_MAIN).setClass(Host.app(), RouterActivity.class));
        // Unlike home(), nothing is awaited, so a failing load can still be seen.
        return Host.launch(started(ThemesActivity.class));
    }

    private static Intent started(Class<?> activity) {
        // Takes the next started activity, checks its class, and checks that nothing else was
        // started after it.
        Intent intent = Host.nextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertNull(Host.nextStartedActivity());
        return intent;
    }

    private static RecyclerView grid(BaseRadarActivity radar) {
        View view = radar.currentFragment.getView();
        // Null while the current fragment has no view, and also for a web page fragment whose view
        // has no grid, so waits can test it safely.
        return view == null ? null : (RecyclerView) view.findViewById(R.id.recyclerview);
    }

    private static Predicate<CimTileAdapter> type(CimTileType type) {
        // Null tiles never match, so empty grid cells are skipped.
        return tile -> tile != null && tile.getType() == type;
    }

    private static Predicate<CimTileAdapter> offerWithId(int id) {
        return tile -> tile instanceof CimOfferAdapter && ((CimOfferAdapter) tile).getId() == id;
    }

    /** The first tile in the grid that matches, scrolled into view, as its holder. */
    private static CimTileViewHolder holder(RecyclerView grid, Predicate<CimTileAdapter> which) {
        // Each position is scrolled into view and laid out in turn, so the first match is found
        // even off screen; with no match it throws.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            CimTileViewHolder holder = holderAt(grid, i);
            if (which.test(holder.getAdapter())) {
                return holder;
            }
        }
        throw new AssertionError("No such tile in the grid");
    }

    private static CimTileViewHolder holderAt(RecyclerView grid, int position) {
        // An off-screen position has no holder, and scrolling alone only asks for a layout, so the
        // grid is measured and laid out at its current size to bind the holder at once.
        if (grid.findViewHolderForAdapterPosition(position) == null) {
            grid.scrollToPosition(position);
            grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
            grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        }
        return (CimTileViewHolder) grid.findViewHolderForAdapterPosition(position);
    }

    private static String title(CimTileViewHolder holder) {
        TextView title = (TextView) holder.itemView.findViewById(R.id.title);
        // The title must be visible, not only set.
        assertTrue(title.isShown());
        return title.getText().toString();
    }
}
