/*
 * Stand-in for the AWS Mobile Analytics SDK, which the package registry does not serve.
 * It holds only what the tracker library calls and sends nothing anywhere: there is no network
 * code; recorded events are kept in memory and dropped when submitted.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * An event of one type with named string attributes and named number metrics. Adding a name
 * again replaces its value.
 */
public class AnalyticsEvent {

    private final String mEventType;
    private final Map<String, String> mAttributes = new HashMap<String, String>();
    private final Map<String, Double> mMetrics = new HashMap<String, Double>();

    AnalyticsEvent(String eventType) {
        mEventType = eventType;
    }

    public void addAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public void addMetric(String name, Double value) {
        mMetrics.put(name, value);
    }
}
