/*
 * Stand-in for the AWS Mobile Analytics SDK, which the package registry does not serve.
 * It holds only what the tracker library calls and sends nothing anywhere: there is no network
 * code; recorded events are kept in memory and dropped when submitted.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/**
 * Thrown by MobileAnalyticsManager.getOrCreateInstance when the manager cannot be set up.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }
}
