package com.mirinix.cimTracker;

/**
 * Signals that a CimTrackerManager could not be set up.
 */
public class CimTrackerInitializationException extends Exception {

    public CimTrackerInitializationException(String message) {
        super(message);
    }
}
