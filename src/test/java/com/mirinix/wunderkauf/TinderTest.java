package com.mirinix.wunderkauf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirinix.wunderkauf.andtinder.view.CardContainer;
import com.mirinix.wunderkauf.radars.ThemesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The first run's swipe cards, from the app's start against the stand-in's default tree: roots
 * Grillen (children Steaks, Würstchen, Grillkäse), Frühstück, Drogerie (skippable), Getränke,
 * Edeka (no children).
 */
@RunWith(RobolectricTestRunner.class)
public class TinderTest {

    private static final String PATH = "/wunderkauf/tinder_json";

    /** The first start up to the cards: the wizard's button, then RouterActivity's choice. */
    private static TinderActivity start() {
        Host.launch(new Intent(Host.app(), RouterActivity.class));
        // The wizard is the first activity RouterActivity starts, and its start button leads on to
        // the next started activity.
        Host.launch(Host.nextStartedActivity()).findViewById(R.id.start_button).performClick();
        // The activity launched here must in turn start TinderActivity, as the assertion below
        // checks.
        Host.launch(Host.nextStartedActivity());
        Intent intent = Host.nextStartedActivity();
        assertEquals(TinderActivity.class.getName(), intent.getComponent().getClassName());
        TinderActivity tinder = Host.launch(intent);
        // Cards come from the server after launch, so the test waits until at least one is in the
        // container.
        Host.await("first cards", () -> container(tinder).getChildCount() > 0);
        return tinder;
    }

    private static CardContainer container(TinderActivity tinder) {
        return (CardContainer) tinder.findViewById(R.id.tinderContainerView);
    }

    /** The titles of the shown cards, top card first. */
    private static List<String> shown(TinderActivity tinder) {
        CardContainer container = container(tinder);
        List<String> titles = new ArrayList<>();
        // Walks the children backwards because the last child is the top card, which must come
        // first in the list.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            titles.add(((TextView) container.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void tap(TinderActivity tinder, int buttonId, int times) {
        for (int i = 0; i < times; i++) {
            tinder.findViewById(buttonId).performClick();
        }
    }

    /** Taps and waits until the server has the vote and the app has taken its answer. */
    private static void vote(TinderActivity tinder, int buttonId) {
        // Counts the calls before tapping, so the wait needs exactly one more, whatever earlier
        // votes left on the server.
        int calls = Host.server().calls(PATH).size();
        tap(tinder, buttonId, 1);
        Host.await("vote sent", () -> Host.server().calls(PATH).size() > calls);
        Host.settle();
    }

    private static void drag(CardContainer container, float dx) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at the container's centre and moves only sideways: dx is split into a
        // half-way move and the release point, so dx 400 moves to x+200, then lets go at x+400.
        float x = container.getWidth() / 2f;
        float y = container.getHeight() / 2f;
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private static MenuItem skipItem(TinderActivity tinder) {
        return ((Toolbar) tinder.findViewById(R.id.toolbar)).getMenu().findItem(R.id.skip_initial_tinder);
    }

    /** The first run ends: the radar reloads and is marked seen, and ThemesActivity opens. */
    private static void assertFinishedToThemes(TinderActivity tinder) {
        // ThemesActivity is started just before the finish, on the same thread.
        Host.await("TinderActivity finishing", tinder::isFinishing);
        // Both settings flags are set on every path that ends the first run, so each ending test
        // checks all three effects.
        assertEquals(ThemesActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        assertTrue(AppSettings.getInstance().hasSeenRadarBefore());
        assertTrue(AppSettings.getInstance().shouldForceRadarReload());
    }

    @Test
    public void firstStartShowsTheRootCards() {
        TinderActivity tinder = start();
        // Only three cards sit in the container at a time, so Getränke and Edeka are not shown
        // yet; neither skip control is shown at the start.
        assertEquals(Arrays.asList("Grillen", "Frühstück", "Drogerie"), shown(tinder));
        assertEquals(View.GONE, tinder.findViewById(R.id.loading_indicator).getVisibility());
        assertEquals(View.GONE, tinder.findViewById(R.id.skip_button).getVisibility());
        assertFalse(skipItem(tinder).isVisible());
    }

    @Test
    public void swipeRightLikesAndBringsTheChildren() {
        TinderActivity tinder = start();
        CardContainer container = container(tinder);
        // A drag of 40% of the width to the right likes Grillen. The three dislikes then dismiss
        // Frühstück, Drogerie and Getränke, leaving Edeka on top with Grillen's children queued
        // behind it.
        drag(container, container.getWidth() * 0.4f);
        tap(tinder, R.id.dislikeButton, 3);
        Host.await("children beneath Edeka", () -> container.getChildCount() == 3);
        assertEquals(Arrays.asList("Edeka", "Steaks", "Würstchen"), shown(tinder));
        assertEquals(Integer.valueOf(1), Host.user().tinderVotes.get(1));
        Host.settle();
    }

    /** The like button carries its word, and a touch on the word likes the top card. */
    @Test
    public void likeButtonSaysWhatItDoes_aTouchOnItsWordLikes() {
        TinderActivity tinder = start();
        // The button's parent holds the icon and, as its second child, the word, so the touch goes
        // to that parent at the word's centre.
        ViewGroup button = (ViewGroup) tinder.findViewById(R.id.likeButton).getParent();
        TextView word = (TextView) button.getChildAt(1);
        assertTrue(word.isShown());
        assertEquals("Mag ich", word.getText().toString());

        long t = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the parent, so these coordinates are in the parent's
        // space, as the events dispatched to it need.
        float x = word.getLeft() + word.getWidth() / 2f;
        float y = word.getTop() + word.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.await("like sent", () -> Integer.valueOf(1).equals(Host.user().tinderVotes.get(1)));
        Host.settle();
    }

    @Test
    public void dislikeButtonSendsTheVoteAndShowsTheNextCard() {
        TinderActivity tinder = start();
        tap(tinder, R.id.dislikeButton, 1);
        // The next card shows at once, before the server answers, and Getränke comes in from
        // behind to keep three.
        assertEquals(Arrays.asList("Frühstück", "Drogerie", "Getränke"), shown(tinder));
        Host.await("dislike sent", () -> Integer.valueOf(-1).equals(Host.user().tinderVotes.get(1)));
        Host.settle();
    }

    @Test
    public void aMiracleCountsAndShowsTheSkipButton() {
        TinderActivity tinder = start();
        tap(tinder, R.id.likeButton, 1);
        // After the like on Grillen and three dislikes, Edeka is on top with Grillen's children
        // behind it, and the next like sets the counter to 1.
        tap(tinder, R.id.dislikeButton, 3);
        Host.await("children beneath Edeka", () -> container(tinder).getChildCount() == 3);
        tap(tinder, R.id.likeButton, 1);
        TextView counter = (TextView) tinder.findViewById(R.id.counter_label);
        // The label is also set when the cards arrive, just before the miracle is reported.
        Host.await("skip button shown", () -> tinder.findViewById(R.id.skip_button).getVisibility() == View.VISIBLE);
        assertEquals("1", counter.getText().toString());
        tinder.findViewById(R.id.skip_button).performClick();
        assertFinishedToThemes(tinder);
    }

    @Test
    public void menuSkipAtASkippableCardEndsTheFirstRun() {
        TinderActivity tinder = start();
        // The first dislike leaves Frühstück on top, which cannot be skipped; the second brings
        // Drogerie, the skippable card, so the menu entry appears.
        vote(tinder, R.id.dislikeButton);
        assertFalse(skipItem(tinder).isVisible());
        vote(tinder, R.id.dislikeButton);
        assertTrue(skipItem(tinder).isVisible());
        ((Toolbar) tinder.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.skip_initial_tinder, 0);
        assertFinishedToThemes(tinder);
    }

    @Test
    public void theEndOfTheCardsEndsTheFirstRun() {
        TinderActivity tinder = start();
        // Five dislikes dismiss all five root cards; with no like, no children come, so the deck
        // runs out.
        for (int i = 0; i < 5; i++) {
            vote(tinder, R.id.dislikeButton);
        }
        assertFinishedToThemes(tinder);
    }

    @Test
    public void aShortDragKeepsTheCard_aLongOneToTheLeftDislikes() {
        TinderActivity tinder = start();
        CardContainer container = container(tinder);
        // A drag of 20% of the width falls back and keeps index 0, while 30% dismisses Grillen as
        // a dislike, so the dismiss threshold lies between these two fractions.
        drag(container, -container.getWidth() * 0.2f);
        assertEquals("Grillen", shown(tinder).get(0));
        assertEquals(0, container.getCurrentIndex());
        drag(container, -container.getWidth() * 0.3f);
        assertEquals("Frühstück", shown(tinder).get(0));
        Host.await("dislike sent", () -> Integer.valueOf(-1).equals(Host.user().tinderVotes.get(1)));
        Host.settle();
    }

    @Test
    public void cardsDismissedBeforeARefillDoNotShowAgain() {
        TinderActivity tinder = start();
        tap(tinder, R.id.likeButton, 1);
        // One like and four dislikes dismiss all five roots. Grillen's children then refill the
        // empty container, and the index keeps counting, at 5, past the dismissed cards.
        tap(tinder, R.id.dislikeButton, 4);
        Host.await("children of Grillen", () -> container(tinder).getChildCount() == 3);
        assertEquals(Arrays.asList("Steaks", "Würstchen", "Grillkäse"), shown(tinder));
        assertEquals(5, container(tinder).getCurrentIndex());
        assertEquals(View.GONE, tinder.findViewById(R.id.loading_indicator).getVisibility());
        Host.settle();
    }
}
