package com.mirinix.notifications;

/**
 * Receives the events of the notifications library (token registration, notification shown).
 * The app passes them on to its own tracker.
 */
public interface BarcooNotificationTrackingInterface {
    void trackEvent(String eventName, String action, String additional1, String term, String additional2, boolean sendToServerWithoutWait);
}
