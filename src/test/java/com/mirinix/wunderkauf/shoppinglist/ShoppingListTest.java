/*
 * Robolectric tests that drive the shopping list the way a user does: open it from a radar's
 * toolbar badge, type items, tap, check and scroll rows, and move the activity through its
 * lifecycle with an ActivityController. Results are read from the views, from the calls Host
 * records per server path, from the user's tracked events and from ShoppingListDb. Every row
 * lookup goes through row, which scans only the ListView's laid-out children, so a title scrolled
 * off screen reads as null. counter dereferences row's result, so a caller must know the row is on
 * screen first. Checks on work that finishes later are handed to Host.await with a label instead
 * of being asserted at once.
 */
package com.mirinix.wunderkauf.shoppinglist;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirinix.radar.models.CimOfferAdapter;
import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.Host;
import com.mirinix.wunderkauf.OfferWebViewActivity;
import com.mirinix.wunderkauf.R;
import com.mirinix.wunderkauf.ShoppingListItem;
import com.mirinix.wunderkauf.radars.BaseRadarActivity;
import com.mirinix.wunderkauf.radars.ThemesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helpers are static and take the activity as an argument, so a test that recreates the
 * activity must fetch the new instance from its controller before it looks up rows again.
 */
@RunWith(RobolectricTestRunner.class)
// A phone of 360 dp has room for both badges in the toolbar (at 320 dp the list goes to the overflow).
@Config(qualifiers = "w360dp-h640dp")
public class ShoppingListTest {

    @Test
    public void addingTwoItemsShowsBothWithTheirOfferCountsFromTheServer() {
        ShoppingListActivity list = openList(Host.home()).get();
        list.findViewById(R.id.floating_button).performClick();
        // Focus is checked only after 300 ms of main-looper time, so any work the click posts with
        // a delay up to that length has run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(list.findViewById(R.id.textInput).hasFocus());

        add(list, "Milch");
        add(list, "Grill");

        // Both counters must be shown before their text is read; 2 and 4 are the offer counts the
        // server answers for these two titles.
        Host.await("both counters", () -> counter(list, "Milch").isShown() && counter(list, "Grill").isShown());
        assertEquals("2", counter(list, "Milch").getText().toString());
        assertEquals("4", counter(list, "Grill").getText().toString());
        // Events are submitted here by hand, and the wait ends once the server holds two ADDITEM
        // events in WK_SHOPPINGLIST, one for each add.
        list.getTracker().getEventClient().submitEvents();
        Host.await("ADDITEM tracked", () -> Host.user().tracks("WK_SHOPPINGLIST", "ADDITEM").size() == 2);
    }

    @Test
    public void tappingAnItemOpensTheDetailRadarWithItsTilesWithoutAFetch() {
        ShoppingListActivity list = openList(Host.home()).get();
        add(list, "Grill");
        Host.await("counter", () -> counter(list, "Grill").isShown());

        row(list, "Grill").findViewById(R.id.itemText).performClick();
        Intent started = Host.nextStartedActivity();
        assertEquals(ShoppingListDetailRadarActivity.class.getName(), started.getComponent().getClassName());
        // Call counts for both server paths are taken just before the detail opens, so equal
        // counts afterwards show that its four tiles came from data the list already held.
        int radarCalls = Host.calls("/wunderkauf/radar").size();
        int searchCalls = Host.calls("/wunderkauf/search_offers").size();
        ShoppingListDetailRadarActivity detail = Host.launch(started);
        Host.settle();

        // The title is the item's text in quotes followed by the word for offers.
        assertEquals("\"Grill\" Angebote", detail.getTitle().toString());
        assertEquals(4, Host.tiles(detail).getNumberOfOffers());
        assertEquals(radarCalls, Host.calls("/wunderkauf/radar").size());
        assertEquals(searchCalls, Host.calls("/wunderkauf/search_offers").size());
    }

    /** An item added on an offer page, reached from the list, shows when the user is back on the list. */
    @Test
    public void anItemAddedOnAnOfferPageShowsOnReturn() {
        ActivityController<ShoppingListActivity> controller = openList(Host.home());
        ShoppingListActivity list = controller.get();
        add(list, "Grill");
        Host.await("counter", () -> counter(list, "Grill").isShown());
        row(list, "Grill").findViewById(R.id.itemText).performClick();
        // The list is paused and stopped as it would be under the detail screen; the restart and
        // resume further down are what must bring the new item in.
        controller.pause().stop();
        ShoppingListDetailRadarActivity detail = Host.launch(Host.nextStartedActivity());
        Host.settle();

        CimOfferAdapter offer = null;
        for (Object tile : Host.tiles(detail).getAdapters()) {
            // Keeps the first CimOfferAdapter among the tiles, since offer is replaced only while
            // it is still null.
            offer = offer == null && tile instanceof CimOfferAdapter ? (CimOfferAdapter) tile : offer;
        }
        detail.didPressOfferTile(offer);
        OfferWebViewActivity page = Host.launch(Host.nextStartedActivity());
        WebView webView = (WebView) ((ViewGroup) page.findViewById(R.id.container)).getChildAt(0);
        // The offer page's WebViewClient gets the link the page would follow to add the offer's
        // title, Uri-encoded, with source=offer.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "cim:///addToShoppingList?source=offer&title=" + Uri.encode(offer.getTitle()));

        controller.restart().resume();
        // offer is reassigned in the loop, so it is not effectively final and the lambda cannot
        // capture it; its title is copied to a local that can be.
        String title = offer.getTitle();
        Host.await("the new row", () -> row(list, title) != null);
    }

    @Test
    public void checkingOneAndLeavingDeletesOnlyIt() {
        ActivityController<ShoppingListActivity> controller = openList(Host.home());
        ShoppingListActivity list = controller.get();
        add(list, "Milch");
        add(list, "Kaffee");

        ((CheckBox) row(list, "Milch").findViewById(R.id.checkbox)).performClick();
        // Away on Kaffee's offers, the phone's language changes: the list is made anew on return.
        Host.await("counter", () -> counter(controller.get(), "Kaffee").isShown());
        row(list, "Kaffee").findViewById(R.id.itemText).performClick();
        controller.pause().stop();
        // recreate builds a new activity instance, as a language change does, so the old list
        // reference is stale and is replaced from the controller.
        controller.recreate();
        controller.restart().resume();
        list = controller.get();
        Host.idle();
        // The checked state of Milch must survive the recreation.
        assertTrue(((CheckBox) row(list, "Milch").findViewById(R.id.checkbox)).isChecked());

        // Leaving with Back and then destroying the activity is what removes checked items, so the
        // database afterwards holds only Kaffee.
        list.onBackPressed();
        controller.pause().stop().destroy();

        List<String> left = new ArrayList<>();
        for (ShoppingListItem item : new ShoppingListDb(Host.app()).getShoppingListItems()) {
            left.add(item.getTitle());
        }
        assertEquals(Collections.singletonList("Kaffee"), left);
    }

    /** A search that the server answers with an error is sent again when the list is shown next. */
    @Test
    public void anItemWhoseSearchFailedIsSearchedAgainOnReturn() {
        ActivityController<ShoppingListActivity> controller = openList(Host.home());
        ShoppingListActivity list = controller.get();
        // The URL is saved so it can be put back once the failing add is over.
        String standIn = AppSettings.getInstance().getStagingUrl();
        // The stand-in has no page below this path: it answers 404.
        AppSettings.getInstance().setStagingUrl(standIn + "/missing");
        add(list, "Grill");
        // Calls are finished before the URL is restored, so the add's search has already been
        // answered with the 404.
        Host.finishCalls();
        AppSettings.getInstance().setStagingUrl(standIn);

        // A full stop and restart of the list is what sends the search again; 4 is the count Grill
        // gets in the first test too.
        controller.pause().stop().restart().resume();
        Host.await("counter", () -> counter(list, "Grill").isShown());
        assertEquals("4", counter(list, "Grill").getText().toString());
    }

    /** A row that the finger scrolls away while its item's search is under way shows its new item only. */
    @Test
    public void aRowScrolledAwayDuringASearchShowsOnlyItsNewItem() {
        ActivityController<ShoppingListActivity> controller = openList(Host.home());
        ShoppingListActivity list = controller.get();
        // Eleven titles are more than the screen shows, so the list scrolls and Grill's row, the
        // first, can leave it.
        for (String title : new String[]{"Grill", "Brot", "Eier", "Reis", "Nudeln", "Mehl", "Zucker", "Salz", "Honig", "Bananen", "Zwiebeln"}) {
            add(list, title);
        }
        Host.finishCalls();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView view = (ListView) list.findViewById(R.id.shopping_list_view);
        // A drag from 50 to 550 moves the finger down, scrolling toward the top, so Grill's row is
        // laid out again.
        drag(view, 50, 550);
        Host.await("counter", () -> row(list, "Grill") != null && counter(list, "Grill").isShown());

        // Back from Grill's offers, the list shows its end. The finger brings Grill's row back, which
        // sends its search anew, and pushes it away again before the answer comes.
        row(list, "Grill").findViewById(R.id.itemText).performClick();
        controller.pause().stop().restart().resume();
        Host.idle();
        drag(view, 50, 550);
        // These two asserts pin the setup: Grill's row is on screen after the downward drag and
        // gone after the upward one, while its search is still pending.
        assertTrue(row(list, "Grill") != null);
        drag(view, 350, 50);
        assertTrue(row(list, "Grill") == null);

        Host.finishCalls();
        // After the answers arrive no child row may show a counter: the view that held Grill now
        // holds another item, which must not take Grill's late answer.
        for (int i = 0; i < view.getChildCount(); i++) {
            View counter = view.getChildAt(i).findViewById(R.id.offersCounter);
            assertTrue(counter == null || !counter.isShown());
        }
    }

    @Test
    public void theBadgeShowsTheItemCount() {
        ThemesActivity home = Host.home();
        // The badge is empty before any item exists; after two adds it reads 2.
        assertEquals("", badge(home).getText().toString());
        ShoppingListActivity list = openList(home).get();
        add(list, "Milch");
        add(list, "Kaffee");
        // Idling lets work posted to the main looper update the home screen's badge before it is
        // read.
        Host.idle();
        assertEquals("2", badge(home).getText().toString());
    }

    /**
     * Returns the action view of the shopping list item in the radar's toolbar, which is what the
     * user taps to open the list.
     */
    private static View badgeView(BaseRadarActivity radar) {
        Toolbar toolbar = (Toolbar) radar.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_shopping_list).getActionView();
    }

    /**
     * The count text sits inside that action view.
     */
    private static TextView badge(BaseRadarActivity radar) {
        return (TextView) badgeView(radar).findViewById(R.id.actionbar_notifcation_textview);
    }

    /** Taps the badge in the radar's toolbar and opens the screen it starts. */
    private static ActivityController<ShoppingListActivity> openList(BaseRadarActivity radar) {
        badgeView(radar).performClick();
        Intent started = Host.nextStartedActivity();
        // The badge's click must have started ShoppingListActivity; the started intent is then
        // used to build it, so it sees the same extras as in the app.
        assertEquals(ShoppingListActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ShoppingListActivity> controller = Robolectric.buildActivity(ShoppingListActivity.class, started).setup();
        Host.idle();
        return controller;
    }

    /** Types the title into the add row and presses Done on the keyboard. */
    private static void add(ShoppingListActivity list, String title) {
        EditText input = (EditText) list.findViewById(R.id.textInput);
        input.setText(title);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Returns only once a row with exactly this title is among the list's children, so each
        // call leaves the new row visible.
        Host.await("row " + title, () -> row(list, title) != null);
    }

    /** A finger's drag over the list, held still before it lets go, so the list does not fling. */
    private static void drag(ListView view, int fromY, int toY) {
        // All events use the list's horizontal centre and the given vertical positions in pixels.
        float x = view.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart cover the distance in equal integer tenths: from 50 to 550 the
            // finger passes 100, 150, up to 550 at t+200. The up comes at t+400, 200 ms after the
            // last move, at the same spot, so the finger is at rest when it lifts.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /**
     * Matches the exact text of each laid-out child's itemText and returns that child, or null
     * when no visible row has the title; callers use the null to test visibility.
     */
    private static View row(ShoppingListActivity list, String title) {
        ListView view = (ListView) list.findViewById(R.id.shopping_list_view);
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = (TextView) view.getChildAt(i).findViewById(R.id.itemText);
            // Children without an itemText view are skipped.
            if (text != null && title.equals(text.getText().toString())) {
                return view.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Throws a NullPointerException if the title has no visible row, so callers check row first or
     * wait until it is shown.
     */
    private static TextView counter(ShoppingListActivity list, String title) {
        return (TextView) row(list, title).findViewById(R.id.offersCounter);
    }
}
