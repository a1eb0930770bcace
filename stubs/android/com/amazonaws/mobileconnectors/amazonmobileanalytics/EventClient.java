/*
 * Stand-in for the AWS Mobile Analytics SDK, which the package registry does not serve.
 * It holds only what the tracker library calls and sends nothing anywhere: there is no network
 * code; recorded events are kept in memory and dropped when submitted.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates and records events. Global attributes are added to every event created afterwards.
 * Recorded events wait in memory until submitEvents(), which drops them without sending.
 */
public class EventClient {

    private final Map<String, String> mGlobalAttributes = new HashMap<String, String>();
    private final List<AnalyticsEvent> mRecordedEvents = new ArrayList<AnalyticsEvent>();

    EventClient() {
    }

    public synchronized void addGlobalAttribute(String name, String value) {
        mGlobalAttributes.put(name, value);
    }

    public synchronized AnalyticsEvent createEvent(String eventType) {
        final AnalyticsEvent event = new AnalyticsEvent(eventType);
        for (Map.Entry<String, String> attribute : mGlobalAttributes.entrySet()) {
            event.addAttribute(attribute.getKey(), attribute.getValue());
        }
        return event;
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        mRecordedEvents.add(event);
    }

    /**
     * Stand-in: the recorded events are dropped; nothing leaves the device.
     */
    public synchronized void submitEvents() {
        mRecordedEvents.clear();
    }
}
