package com.mirinix.cimTracker;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the user session that every track carries by id.
 *
 * Each started screen calls resumeSession() and each stopped one pauseSession(). The next screen
 * starts before the previous one stops, so the session is in use while more resumes than pauses
 * have been counted, and paused when the count falls back to 0. A resume after a pause longer than
 * SESSION_RESTART_DELAY_MS closes the session and opens a new one with a new id; a shorter pause
 * continues it. The first resume in a process opens a session for the listeners: it continues the
 * stored one if that was paused no longer than the delay ago, or else starts a new one. The id and
 * the pause time are kept in the PersistentStore, so they outlive the process.
 */
public class CimTrackerSessionClient {

    /**
     * A session paused longer than this is closed at the next resume.
     */
    public static final long SESSION_RESTART_DELAY_MS = 30 * 1000;

    private static final String KEY_SESSION_ID = "cim_tracker_session_id";
    private static final String KEY_SESSION_PAUSE_TS = "cim_tracker_session_pause_ts";

    /**
     * Told when a session opens (the new id is already set) and when it closes (the old id is
     * still set).
     */
    public static interface SessionListener {
        void onSessionOpen();

        void onSessionClose();
    }

    private final MobileAnalyticsManager mAnalytics;
    private final PersistentStore mStore;
    private final List<SessionListener> mListeners = new ArrayList<SessionListener>();

    private String mSessionId;
    // Resumes not yet matched by a pause.
    private int mResumeCount = 0;
    // Whether the listeners were told of an open in this process.
    private boolean mOpenedInProcess = false;

    /**
     * @param analyticsManager AWS analytics whose session follows this one, or null.
     * @param store keeps the session id and pause time.
     */
    public CimTrackerSessionClient(MobileAnalyticsManager analyticsManager, PersistentStore store) {
        mAnalytics = analyticsManager;
        mStore = store;
        mSessionId = mStore.getString(KEY_SESSION_ID);
    }

    public synchronized void addSessionListener(SessionListener listener) {
        mListeners.add(listener);
    }

    /**
     * @return The id of the current session; before the first resume in a process, the stored id
     * of the last session (null if there never was one).
     */
    public synchronized String getId() {
        return mSessionId;
    }

    public synchronized void resumeSession() {
        mResumeCount++;
        if (mResumeCount > 1) {
            // Already in use: the next screen started before the previous one stopped.
            return;
        }
        final Long pausedAt = mStore.getLong(KEY_SESSION_PAUSE_TS);
        final boolean expired = pausedAt == null
                || System.currentTimeMillis() - pausedAt > SESSION_RESTART_DELAY_MS;
        mStore.set(KEY_SESSION_PAUSE_TS, (Long) null);

        if (!mOpenedInProcess) {
            if (mSessionId == null || expired) {
                newSessionId();
            }
            mOpenedInProcess = true;
            notifyOpen();
        } else if (expired) {
            notifyClose();
            newSessionId();
            notifyOpen();
        }

        if (mAnalytics != null) {
            mAnalytics.getSessionClient().resumeSession();
        }
    }

    public synchronized void pauseSession() {
        if (mResumeCount == 0) {
            // No resume to match.
            return;
        }
        mResumeCount--;
        if (mResumeCount > 0) {
            return;
        }
        mStore.set(KEY_SESSION_PAUSE_TS, System.currentTimeMillis());

        if (mAnalytics != null) {
            mAnalytics.getSessionClient().pauseSession();
        }
    }

    private void newSessionId() {
        mSessionId = UUID.randomUUID().toString();
        mStore.set(KEY_SESSION_ID, mSessionId);
    }

    private void notifyOpen() {
        for (SessionListener listener : new ArrayList<SessionListener>(mListeners)) {
            listener.onSessionOpen();
        }
    }

    private void notifyClose() {
        for (SessionListener listener : new ArrayList<SessionListener>(mListeners)) {
            listener.onSessionClose();
        }
    }
}
