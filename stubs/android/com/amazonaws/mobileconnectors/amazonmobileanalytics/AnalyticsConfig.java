/*
 * Stand-in for the AWS Mobile Analytics SDK, which the package registry does not serve.
 * It holds only what the tracker library calls and sends nothing anywhere: there is no network
 * code; recorded events are kept in memory and dropped when submitted.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/**
 * Options for MobileAnalyticsManager. Only the WAN delivery switch exists here; as nothing is
 * delivered, it is only kept.
 */
public class AnalyticsConfig {

    private boolean mAllowsWANDelivery = true;

    /**
     * @param allowsWANDelivery whether events may be delivered over a mobile (WAN) connection.
     * @return this config, for chaining.
     */
    public AnalyticsConfig withAllowsWANDelivery(boolean allowsWANDelivery) {
        mAllowsWANDelivery = allowsWANDelivery;
        return this;
    }
}
