/*
 * Robolectric tests that drive the tracker and check what the Host test server received and what
 * stays in the local tracks database. Each test takes the tracker from
 * CimTrackerManager.getOrCreateInstance and uses Host.await to poll until the server's recorded
 * tracks meet a condition before asserting. The tests cover three cases: a tracked event arrives
 * with the current session id and is then gone locally; a failed send keeps the track and holds it
 * back until its attempt timestamp is older than the retry delay; a session id survives
 * overlapping resume and pause calls and is replaced once the stored pause time is older than
 * SESSION_RESTART_DELAY_MS.
 */
package com.mirinix.cimTracker;

import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private final CimTrackerManager tracker;

    public TrackerTest() throws CimTrackerInitializationException {
        // A CimTrackerInitializationException thrown here fails the test before any test method
        // runs.
        tracker = CimTrackerManager.getOrCreateInstance(Host.app(), AppSettings.getInstance());
    }

    @Test
    public void trackedEventReachesServerWithSessionAndIsDeletedLocally() {
        tracker.getSessionClient().resumeSession();
        tracker.getEventClient().trackEvent("WK_TEST", "CLICK", "offer_id:7", true);
        Host.await("WK_TEST reached the server", () -> Host.user().tracks("WK_TEST", "CLICK").size() == 1);

        JsonObject track = Host.user().tracks("WK_TEST", "CLICK").get(0);
        assertEquals(tracker.getSessionClient().getId(), track.get("session_id").getAsString());
        assertEquals("offer_id:7", track.get("add1").getAsString());
        // readAllTracks(true) also returns tracks that were just attempted, so a size of zero
        // shows the sent track was removed, not merely held back.
        assertEquals(0, new TracksDatabase(Host.app()).readAllTracks(true).size());
    }

    @Test
    public void failedSubmitKeepsTracks_andRetriesOnlyAfterTheDelay() throws IOException {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the submit cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // standIn holds the current staging URL so it can be put back before the retry.
        String standIn = AppSettings.getInstance().getStagingUrl();
        AppSettings.getInstance().setStagingUrl("http://127.0.0.1:" + closedPort);
        tracker.getEventClient().trackEvent("WK_KEPT", "CLICK", null, true);
        // Runs the services started so far so the send attempt to the closed port finishes before
        // the database is read.
        Host.runStartedServices();

        TracksDatabase database = new TracksDatabase(Host.app());
        List<Track> kept = database.readAllTracks(true);
        assertTrue(containsEvent(kept, "WK_KEPT"));
        // Just attempted: a flush now leaves it out.
        assertTrue(!containsEvent(database.readAllTracks(), "WK_KEPT"));

        AppSettings.getInstance().setStagingUrl(standIn);
        // Moving each kept track's attempt time 61 seconds into the past puts it beyond the retry
        // delay, so the plain read includes it again, as the next assertion checks.
        for (Track track : kept) {
            database.setTrackSendAttemptTimestamp(track, System.currentTimeMillis() - 61 * 1000);
        }
        assertTrue(containsEvent(database.readAllTracks(), "WK_KEPT"));
        tracker.getEventClient().submitEvents();
        Host.await("WK_KEPT sent on retry", () -> Host.user().tracks("WK_KEPT", "CLICK").size() == 1);
    }

    @Test
    public void sessionLivesOnAcrossScreenChange_newIdAfterTimeout() {
        CimTrackerSessionClient session = tracker.getSessionClient();
        // Resume and pause calls can overlap, and the id stays the same as long as no pause
        // outlasts the restart delay.
        session.resumeSession();
        String first = session.getId();
        // The next screen starts before the previous one stops.
        session.resumeSession();
        session.pauseSession();
        assertEquals(first, session.getId());

        session.pauseSession();
        session.resumeSession();
        assertEquals(first, session.getId());

        session.pauseSession();
        // Writing the pause timestamp directly, one second beyond SESSION_RESTART_DELAY_MS in the
        // past, stands for a long stay in the background without waiting; commit writes
        // synchronously, so the next resume reads the new value.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putLong("cim_tracker_session_pause_ts",
                        System.currentTimeMillis() - CimTrackerSessionClient.SESSION_RESTART_DELAY_MS - 1000)
                .commit();
        session.resumeSession();
        assertNotEquals(first, session.getId());

        tracker.getEventClient().submitEvents();
        // Four resumes must produce only two FOREGROUND tracks, plus exactly one BACKGROUND track,
        // which is checked below to carry the old session's id.
        Host.await("BACKGROUND of the old, FOREGROUND of the new session",
                () -> Host.user().tracks("APP", "BACKGROUND").size() == 1 && Host.user().tracks("APP", "FOREGROUND").size() == 2);
        assertEquals(first, Host.user().tracks("APP", "BACKGROUND").get(0).get("session_id").getAsString());
    }

    /**
     * Linear scan by event name; a track whose name is null simply does not match, because equals
     * is called on the given name.
     */
    private static boolean containsEvent(List<Track> tracks, String name) {
        for (Track track : tracks) {
            if (name.equals(track.getEventName())) {
                return true;
            }
        }
        return false;
    }
}
