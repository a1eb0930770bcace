/*
 * Stand-in for the AWS Mobile Analytics SDK, which the package registry does not serve.
 * It holds only what the tracker library calls and sends nothing anywhere: there is no network
 * code; recorded events are kept in memory and dropped when submitted.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/**
 * Tells the analytics session whether the app is in use. A resume while active and a pause while
 * paused change nothing.
 */
public class SessionClient {

    private boolean mActive;

    SessionClient() {
    }

    public synchronized void resumeSession() {
        mActive = true;
    }

    public synchronized void pauseSession() {
        mActive = false;
    }
}
