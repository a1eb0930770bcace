/*
 * Each test builds tiles as JSON strings with small helpers and then either parses them into a
 * CimTilesList or shows them in a RadarFragment inside a Robolectric FragmentActivity. Results are
 * read back as a space-joined string of each tile's tracking_additional1 label, with "_" for an
 * empty tile, so the ordering and filtering rules can be compared with one literal. The fragment's
 * interaction interface is a dynamic proxy that records favourite count increments and pressed
 * tiles in this test's lists. RecyclerViews are measured and laid out by hand after every scroll,
 * because view holders can only be found for attached positions.
 */
package com.mirinix.radar;

import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.radar.tiles.CimTileViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar library's rules that the radars rest on: where tiles go, what the theme chips leave
 * in the grid, and how likes and dislikes move the favourite count.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarRulesTest {

    /**
     * Filled by the proxy built in radar() with each incrementFavoriteCount argument in call
     * order; JUnit 4 makes a new instance for each test, so the list starts empty.
     */
    private final List<Integer> favoriteIncrements = new ArrayList<>();
    /**
     * Holds the first argument of every interface call whose name starts with "didPress".
     */
    private final List<Object> pressedTiles = new ArrayList<>();

    @Test
    public void tilesSortByPositionIntoAnEmptyList_andGoBeforeThatContentTileOfAFullOne() throws JSONException {
        CimTilesList first = new CimTilesList();
        // Input order o3 at position 3, a section at -1, and o1 and o2 both at 1; sorting puts the
        // section first and keeps o1 before o2.
        first.addTilesJson(array(offer("o3", 3, 1), section("s"), offer("o1", 1, 1), offer("o2", 1, 1)));
        // Stable by position, a missing one (-1) first; the lone last half tile gets an empty one.
        assertEquals("s o1 o2 o3 _", labels(first));

        // The section header splits the first row, so the old list holds an empty tile.
        CimTilesList radar = new CimTilesList(array(
                offer("a", -1, 1), section("s"), offer("b", -1, 1), offer("c", -1, 1), offer("d", -1, 1)));
        assertEquals("a _ s b c d _", labels(radar));
        // Counting the content tiles a=0, b=1, c=2, d=3, "second" at position 1 goes before b,
        // "late" at 9 (beyond the last) goes after d, and the trailing empty tile stays last.
        radar.addTilesJson(array(campaign("late", 9), campaign("second", 1)));
        assertEquals("a _ s second b c d late _", labels(radar));
    }

    @Test
    public void themeChipsLeaveTheOffersOfTheirThemeWithHeaderAndChips_alleBringsAllBack() throws JSONException {
        RecyclerView grid = radar(header("h"), themeFilter(), offer("grill", -1, 5), offer("breakfast", -1, 6),
                coupon("coupon"), offer("both", -1, 5, 6));
        assertEquals("h filter grill breakfast coupon both", labels(grid));

        // Tile 1 is the themeFilter, and its item_container is the nested chip list in items
        // order: Alle (-1), Grillen (5), Frühstück (6); child 1 is therefore Grillen.
        RecyclerView chips = (RecyclerView) holderAt(grid, 1).itemView.findViewById(R.id.item_container);
        chips.getChildAt(1).performClick();
        // Theme 5 keeps grill and both (themes 5 and 6) next to the header and filter; breakfast
        // and the coupon drop out.
        assertEquals("h filter grill both", labels(grid));
        // The chip list is looked up again after the click and laid out, so chip() finds holders
        // that are bound right now.
        chips = (RecyclerView) holderAt(grid, 1).itemView.findViewById(R.id.item_container);
        layout(chips);
        assertFalse(chip(chips, 0).isActive());
        assertTrue(chip(chips, 1).isActive());
        // The active chip's title is drawn in white.
        assertEquals(grid.getResources().getColor(android.R.color.white),
                ((TextView) chips.getChildAt(1).findViewById(R.id.themeTitle)).getCurrentTextColor());

        // Frühstück (theme 6) keeps breakfast and both, and Alle (id -1) brings back every tile,
        // coupon included.
        chips.getChildAt(2).performClick();
        assertEquals("h filter breakfast both", labels(grid));
        chips.getChildAt(0).performClick();
        assertEquals("h filter grill breakfast coupon both", labels(grid));
    }

    @Test
    public void likeAddsAFavourite_unlikeAndDislikeOfALikedTileTakeItBack_dislikeOfAnUnlikedOneDoesNot() throws JSONException {
        RecyclerView grid = radar(offer("liked", -1, 1), coupon("coupon"));
        View offer = holderAt(grid, 0).itemView;
        View coupon = holderAt(grid, 1).itemView;

        // Like, unlike, like again, then dislike of the liked tile: +1, -1, +1, -1.
        offer.findViewById(R.id.like_button).performClick();
        offer.findViewById(R.id.like_button).performClick();
        offer.findViewById(R.id.like_button).performClick();
        offer.findViewById(R.id.dislike_button).performClick();
        assertEquals(Arrays.asList(1, -1, 1, -1), favoriteIncrements);

        // The close button shows once the card has turned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        offer.findViewById(R.id.dislike_close_button).performClick();
        // Idling again lets the card turn back before the tile that is no longer liked and the
        // coupon are disliked; neither click may add another increment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        offer.findViewById(R.id.dislike_button).performClick();
        coupon.findViewById(R.id.dislike_button).performClick();
        assertEquals(Arrays.asList(1, -1, 1, -1), favoriteIncrements);
    }

    @Test
    public void animatedChangesPutTheKeptTilesInTheNewOrder() throws JSONException {
        RecyclerView grid = radar(offer("a", -1, 1), offer("b", -1, 1), offer("c", -1, 1), offer("d", -1, 1));
        ArrayList<CimTileAdapter> reordered = new ArrayList<>();
        // Reusing the bound adapters at indices 2, 3, 0, 1 gives the same tiles in the order c d a
        // b.
        for (int i : new int[]{2, 3, 0, 1}) {
            reordered.add(holderAt(grid, i).getAdapter());
        }
        // radar() added the fragment under android.R.id.content, so it is found there.
        RadarFragment fragment = (RadarFragment) ((FragmentActivity) grid.getContext())
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.animateTileChanges(new CimTilesList(reordered));
        assertEquals("c d a b", labels(grid));
    }

    @Test
    public void aTappedThemeTileHandsItsCallbackToTheHost() throws JSONException {
        RecyclerView grid = radar(tile("theme", "grill", -1,
                "{\"id\":5,\"display_name\":\"Grillen\",\"callback\":\"http://www.shop.example/grill\"}"));
        holderAt(grid, 0).itemView.performClick();
        // The press callback receives a CimThemeAdapter whose callback comes from the tile's data.
        assertEquals(Uri.parse("http://www.shop.example/grill"), ((CimThemeAdapter) pressedTiles.get(0)).getCallback());
    }

    ////
    // Helpers
    ////

    /** The tiles in a RadarFragment on screen, with an interaction interface that notes the favourite count. */
    private RecyclerView radar(String... tiles) throws JSONException {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup creates the activity's views, so anything inflated there
        // can resolve AppTheme attributes.
        controller.get().setTheme(com.mirinix.wunderkauf.R.style.AppTheme);
        FragmentActivity activity = controller.setup().get();

        RadarFragment fragment = new RadarFragment();
        // Only the interface's methods are handled; for every interface method the proxy returns
        // null.
        fragment.setInteractionInterface((RadarInteractionInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{RadarInteractionInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("incrementFavoriteCount")) {
                        favoriteIncrements.add((Integer) args[0]);
                    }
                    if (method.getName().startsWith("didPress")) {
                        pressedTiles.add(args[0]);
                    }
                    // Object methods such as toString, equals and hashCode are forwarded to the
                    // test instance instead of returning null.
                    return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
                }));
        // The tile list is set before the fragment is added, so the first view creation already
        // has it.
        fragment.setTilesList(new CimTilesList(array(tiles)));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // executePendingTransactions runs the commit right away, and idling the main looper runs
        // the tasks it posted, so the grid is bound before it is returned.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) fragment.getView().findViewById(R.id.recyclerview);
    }

    private static void layout(RecyclerView view) {
        // Measuring EXACTLY at the current size and laying out at the current bounds makes the
        // RecyclerView bind holders for its scroll position without changing its size.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static CimTileViewHolder holderAt(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition only returns attached holders, so the position is
        // scrolled into view and laid out first.
        grid.scrollToPosition(position);
        layout(grid);
        return (CimTileViewHolder) grid.findViewHolderForAdapterPosition(position);
    }

    private static CimThemeAdapter chip(RecyclerView chips, int position) {
        // Relies on the chip list having been laid out so the holder at that position is attached.
        return (CimThemeAdapter) ((CimTileViewHolder) chips.findViewHolderForAdapterPosition(position)).getAdapter();
    }

    /** The labels (tracking_additional1) of the tiles as the grid binds them; "_" for an empty tile. */
    private static String labels(RecyclerView grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            CimTileAdapter tile = holderAt(grid, i).getAdapter();
            // A bound holder with no adapter counts as an empty tile.
            labels.add(tile == null ? "_" : tile.getTrackingAdditional());
        }
        return String.join(" ", labels);
    }

    private static String labels(CimTilesList list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CimTileAdapter tile = list.getAdapterAtIndex(i);
            // In a plain list an empty tile is an adapter of type Empty rather than null.
            labels.add(tile.getType() == CimTileType.Empty ? "_" : tile.getTrackingAdditional());
        }
        return String.join(" ", labels);
    }

    private static JSONArray array(String... tiles) throws JSONException {
        // The tile strings are joined with commas inside brackets to form one JSON array.
        return new JSONArray("[" + String.join(",", tiles) + "]");
    }

    private static String tile(String template, String label, int position, String data) {
        // data is inserted as raw JSON without quotes; tracking_context is always "T".
        return "{\"template\":\"" + template + "\",\"tracking_context\":\"T\",\"tracking_additional1\":\"" + label
                + "\",\"position\":" + position + ",\"data\":" + data + "}";
    }

    private static String offer(String label, int position, int... themes) {
        StringBuilder themeIds = new StringBuilder();
        for (int theme : themes) {
            // A comma goes only before the second and later ids, so offer("both", -1, 5, 6) gives
            // "themes":[5,6] and no themes gives [].
            themeIds.append(themeIds.length() > 0 ? "," : "").append(theme);
        }
        // The remainder is taken before Math.abs, so it lies in -999..999 and the id ends up in
        // 0..999 even for a hash of Integer.MIN_VALUE.
        return tile("offer", label, position, "{\"id\":" + Math.abs(label.hashCode() % 1000) + ",\"title\":\"" + label
                + "\",\"price\":199,\"themes\":[" + themeIds + "]}");
    }

    private static String coupon(String label) {
        return tile("coupon", label, -1, "{\"id\":7,\"coupon_id\":77,\"title\":\"" + label + "\",\"discount\":\"-0,50 €\"}");
    }

    private static String campaign(String label, int position) {
        return tile("campaign", label, position, "{\"action_url\":\"http://www.shop.example/" + label + "\"}");
    }

    private static String section(String label) {
        return tile("sectionHeader", label, -1, "{\"title\":\"" + label + "\"}");
    }

    private static String header(String label) {
        return tile("header", label, -1, "{\"title\":\"" + label + "\"}");
    }

    private static String themeFilter() {
        // Each chip's label is its theme id as text; Alle uses id -1.
        String chips = tile("themeInFilterSlider", "-1", -1, "{\"id\":-1,\"display_name\":\"Alle\"}") + ","
                + tile("themeInFilterSlider", "5", -1, "{\"id\":5,\"display_name\":\"Grillen\"}") + ","
                + tile("themeInFilterSlider", "6", -1, "{\"id\":6,\"display_name\":\"Frühstück\"}");
        // The three chips are nested as the filter tile's items.
        return tile("themeFilter", "filter", -1, "{\"title\":\"Themen\",\"items\":[" + chips + "]}");
    }
}
