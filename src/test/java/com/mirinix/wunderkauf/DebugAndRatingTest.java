/*
 * Robolectric tests that drive the real app against a local server held by Host. They cover the
 * hidden debug menu, the debug screen's staging url, signal reset, A/B test page, test push, and
 * the rating dialog flow from the stars to the feedback or store dialog. State is shared across
 * steps through the AppSettings singleton, the user record on Host's server and Robolectric's
 * main-looper clock. Tracked events are only seen after submitTracks pushes them out, so every
 * check on tracks waits with Host.await.
 */
package com.mirinix.wunderkauf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mirinix.cimTracker.CimTrackerInitializationException;
import com.mirinix.cimTracker.CimTrackerManager;
import com.mirinix.standin.StandInServer;
import com.mirinix.wunderkauf.client.ActionInterpreter;
import com.mirinix.wunderkauf.radars.ThemesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugAndRatingTest {

    @Test
    public void tenSecondPressOnToolbarEnablesDebugMenu_itsItemOpensDebugScreen() {
        ThemesActivity home = launchHome().get();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // A 5000 ms press that is released, followed by 10000 ms idle, shows that releasing stops
        // the countdown.
        touch(toolbar, MotionEvent.ACTION_DOWN);
        idleFor(5000);
        touch(toolbar, MotionEvent.ACTION_UP);
        idleFor(10000);
        assertFalse(AppSettings.getInstance().isDebugMenuEnabled());

        touch(toolbar, MotionEvent.ACTION_DOWN);
        // Holding the press down for the full 10000 ms is what enables the menu.
        idleFor(10000);
        assertTrue(AppSettings.getInstance().isDebugMenuEnabled());
        assertEquals("Debug mode is now enabled", ShadowToast.getTextOfLatestToast());

        // The menu of this screen was prepared before; the screens opened from now on show the item.
        Menu menu = ((Toolbar) launchHome().get().findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_debug).isVisible());
        // performIdentifierAction acts as a tap on the item; Host.nextStartedActivity gives the
        // intent the app started.
        menu.performIdentifierAction(R.id.action_debug, 0);
        assertEquals(DebugActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stagingUrlAndToggle_pointTheNextRequestAtTheStandIn() throws IOException {
        // Waits for the settings fetch of the app's own start, so the second call counted at the
        // end can only come from the url change.
        Host.await("the start's settings", () -> settingsCalls() == 1);
        String deadServer;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadServer = "http://127.0.0.1:" + socket.getLocalPort();
        }
        AppSettings.getInstance().setStagingUrl(deadServer);

        ActivityController<DebugActivity> debug = launchDebug();
        EditText url = (EditText) debug.get().findViewById(R.id.test_server_url);
        ToggleButton toggle = (ToggleButton) debug.get().findViewById(R.id.enable_test_server);
        assertEquals(deadServer, url.getText().toString());
        url.setText(Host.server().url() + "/");
        // The first click turns staging off and locks the url field; the second turns it on with
        // the typed url.
        toggle.performClick();
        assertFalse(AppSettings.getInstance().getStagingEnabled());
        assertFalse(url.isEnabled());
        toggle.performClick();
        assertTrue(AppSettings.getInstance().getStagingEnabled());
        // The "/" typed above is gone, so the stored base url drops a trailing slash.
        assertEquals(Host.server().url(), AppSettings.getInstance().getBaseUrl());

        // Leaving the debug screen makes the app fetch settings again; the count of 2 for this
        // uuid is only reached if that request reached Host's server.
        debug.pause().stop();
        Host.await("settings asked of the stand-in", () -> settingsCalls() == 2);
    }

    @Test
    public void deleteSignalsResetsTheUsersLikesOnTheServer_andToastsSuccess() {
        // Likes offer 101 through the app's normal client path; the wait ends once the server
        // records it.
        new ActionInterpreter().onOfferRate(101, 1, null);
        Host.await("the like", () -> Host.user().likedOffers.contains(101));

        launchDebug().get().findViewById(R.id.delete_signals_button).performClick();
        Host.await("the toast", () -> "Signals deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.user().likedOffers.isEmpty());
    }

    @Test
    public void abTestsButtonOpensItsPage_screenShowsUuidAndVersion() {
        DebugActivity debug = launchDebug().get();
        assertEquals(AppSettings.getInstance().getUuid(), ((TextView) debug.findViewById(R.id.uuid)).getText().toString());
        assertEquals("Wunderkauf v3.2 (63)", ((TextView) debug.findViewById(R.id.version)).getText().toString());

        debug.findViewById(R.id.ab_tests_button).performClick();
        Intent page = Host.nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(Host.server().url() + "/user_management/ab_tests", page.getStringExtra(WebViewActivity.EXTRA_URL));
    }

    /** The sample message's images lie outside this machine: the service is not run on it. */
    @Test
    public void testNotificationButtonStartsPushServiceWithSampleMessage() {
        // Starts no service itself: Robolectric only records the intent, and the loop skips any
        // other services started earlier until the push service's intent.
        launchDebug().get().findViewById(R.id.test_notification).performClick();
        Intent push;
        do {
            push = shadowOf(Host.app()).getNextStartedService();
        } while (!WunderkaufGcmIntentService.class.getName().equals(push.getComponent().getClassName()));
        assertEquals("com.google.android.c2dm.intent.RECEIVE", push.getAction());
        assertEquals("WK test notification", push.getStringExtra("ticker"));
        assertEquals("cim:///iPhoneCommand?cmd=openStartScreen", push.getStringExtra("url"));
    }

    @Test
    public void threeStarsLeadToFeedbackDialog_whichOpensSupportPage_andRatingIsAskedOnlyOnce() {
        Dialog rate = ratingDialogAfterFourthStart();
        // Child 2 of the star row is the third star, so the rating given is 3.
        tap(((ViewGroup) rate.findViewById(R.id.rating_stars)).getChildAt(2));
        tap(rate.findViewById(R.id.positive_button));
        assertFalse(rate.isShowing());
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertEquals("Feedback geben", ((TextView) feedback.findViewById(R.id.positive_button)).getText().toString());
        tap(feedback.findViewById(R.id.positive_button));
        assertFalse(feedback.isShowing());
        Intent page = Host.nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra(WebViewActivity.EXTRA_URL).contains("/mobile/support?m=android&brand=wunder"));
        awaitTracked("WK_RATEWK_RATE", "CLICK", "3");
        awaitTracked("WK_RATEWK_FEEDBACK", "CLICK", "NEXT");

        // A new home screen and 5000 ms idle bring no new dialog, so the rating is asked only
        // once.
        launchHome();
        idleFor(5000);
        assertSame(feedback, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fiveStarsLeadToStoreDialog_whichOpensTheStorePage() {
        Dialog rate = ratingDialogAfterFourthStart();
        // Child 4 is the fifth star, which leads to the store dialog instead of feedback.
        tap(((ViewGroup) rate.findViewById(R.id.rating_stars)).getChildAt(4));
        tap(rate.findViewById(R.id.positive_button));
        Dialog store = ShadowDialog.getLatestDialog();
        assertEquals("Jetzt bewerten", ((TextView) store.findViewById(R.id.positive_button)).getText().toString());
        tap(store.findViewById(R.id.positive_button));
        assertFalse(store.isShowing());
        Intent page = Host.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=com.mirinix.wunderkauf", page.getDataString());
        awaitTracked("WK_RATEWK_APPSTORE", "CLICK", "NEXT");
    }

    @Test
    public void laterClosesTheDialogAndOpensNothing() {
        Dialog rate = ratingDialogAfterFourthStart();
        // One star (child 0) also leads to the feedback dialog, whose negative button is the later
        // choice.
        tap(((ViewGroup) rate.findViewById(R.id.rating_stars)).getChildAt(0));
        tap(rate.findViewById(R.id.positive_button));
        Dialog feedback = ShadowDialog.getLatestDialog();
        tap(feedback.findViewById(R.id.negative_button));
        assertFalse(feedback.isShowing());
        assertNull(Host.nextStartedActivity());
        awaitTracked("WK_RATEWK_FEEDBACK", "CLICK", "LATER");
    }

    /** A user who leaves the home screen within the two seconds gets the dialog on the next visit. */
    @Test
    public void leavingHomeBeforeTheDialogShowsItOnTheNextVisit() {
        ratingAskedAfterFourthStart();
        // With frames paused, only idleFor moves the clock, so the 1000 ms and 2000 ms steps are
        // exact.
        ShadowChoreographer.setPaused(true);
        ActivityController<ThemesActivity> home = launchHome();
        idleFor(1000);
        home.get().onBackPressed();
        // The screen is destroyed before its two seconds pass, so its pending dialog never shows.
        home.pause().stop().destroy();
        idleFor(2000);
        assertNull(ShadowDialog.getLatestDialog());

        launchHome();
        idleFor(2000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The stand-in asks for a rating once it has seen three starts of the app; the fourth start
     * loads that setting, and the home screen shows the dialog two seconds after it is created.
     */
    private static Dialog ratingDialogAfterFourthStart() {
        ratingAskedAfterFourthStart();

        // Frames move Robolectric's clock on their own unless paused; then only idleFor moves it.
        ShadowChoreographer.setPaused(true);
        launchHome();
        idleFor(1900);
        // At 1900 ms no dialog is up; the next 100 ms reach the two seconds at which it appears.
        assertNull(ShadowDialog.getLatestDialog());
        idleFor(100);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        awaitTracked("WK_RATEWK_RATE", "SHOW", null);
        return rate;
    }

    private static void ratingAskedAfterFourthStart() {
        // The test process counts as start 1, so the loop adds starts 2 to 4; at start 4 it waits
        // for at least three APP/START tracks and four settings broadcasts.
        for (int start = 2; start <= 4; start++) {
            Host.app().onCreate();
            submitTracks();
            final int started = start;
            Host.await(started + " starts reported, settings applied", () -> Host.user().tracks("APP", "START").size() >= Math.min(started, 3)
                    && settingsApplied() == started);
        }
        Host.await("rating asked for", () -> AppSettings.getInstance().shouldShowAppRatingDialog());
    }

    private static void awaitTracked(String name, String action, String add1) {
        submitTracks();
        // With add1 null any track of that name and action matches; otherwise the track must carry
        // an equal "add1" value.
        Host.await(name + " " + action + " " + add1, () -> Host.user().tracks(name, action).stream().anyMatch(track ->
                add1 == null || track.has("add1") && add1.equals(track.get("add1").getAsString())));
    }

    private static void submitTracks() {
        try {
            // Sends queued events now instead of on the tracker's own schedule; the checked
            // exception is rethrown unchecked so callers need no throws clause.
            CimTrackerManager.getOrCreateInstance(Host.app(), AppSettings.getInstance()).getEventClient().submitEvents();
        } catch (CimTrackerInitializationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ActivityController<ThemesActivity> launchHome() {
        return Robolectric.buildActivity(ThemesActivity.class, new Intent(Host.app(), ThemesActivity.class)).setup();
    }

    /** As BaseActivity.startDebugActivity starts it. */
    private static ActivityController<DebugActivity> launchDebug() {
        // EXTRA_SHOW_BACK_BUTTON set to true matches the intent BaseActivity.startDebugActivity
        // builds.
        Intent intent = new Intent(Host.app(), DebugActivity.class).putExtra(BaseActivity.EXTRA_SHOW_BACK_BUTTON, true);
        return Robolectric.buildActivity(DebugActivity.class, intent).setup();
    }

    private static int settingsCalls() {
        int count = 0;
        for (StandInServer.Call call : Host.server().calls("/wunderkauf/settings")) {
            // Counts only calls that carry this install's uuid, so calls for any other uuid do not
            // raise the count.
            count += AppSettings.getInstance().getUuid().equals(call.uuid) ? 1 : 0;
        }
        return count;
    }

    private static long settingsApplied() {
        // Counts every settings-updated broadcast Robolectric has recorded, i.e. how many times
        // settings were applied.
        return shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(intent -> AppSettings.BROADCAST_APP_SETTINGS_UPDATED.equals(intent.getAction())).count();
    }

    private static void touch(Toolbar toolbar, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at point (10, 10) with no meta state; one event
        // per call, so press and release are separate calls.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        toolbar.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(android.view.View view) {
        // performClick returns true only when a click listener ran, so this fails on a view with
        // none.
        assertTrue(view.performClick());
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
