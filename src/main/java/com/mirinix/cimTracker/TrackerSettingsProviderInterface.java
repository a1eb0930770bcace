package com.mirinix.cimTracker;

import android.location.Location;

import java.net.CookieManager;

/**
 * Supplies tracker configuration: endpoint, logging switch, brand, revision, location and its
 * opt-in, identifiers, cookies and analytics ids.
 */
public interface TrackerSettingsProviderInterface {
    /**
     * Gets tracking base URL
     */
    String getTrackingBaseUrl();

    /**
     * Gets true if info logging should be performed
     */
    boolean displayInfoLog();

    /**
     * Gets brand identifier
     */
    String getBrand();

    /**
     * Gets revision
     */
    String getRevision();

    /**
     * Gets location
     */
    Location getLocation();

    /**
     * Check if location should be sent to tracker
     */
    boolean isLocationEnabledForTracking();

    /**
     * Get UUid
     */
    String getUuid();

    CookieManager getCookieManager();

    String awsAnalyticsAppId();

    String awsCognitoId();
}
