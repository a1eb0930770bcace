/*
 * Forwards app tracking events to CimTrackerIntentService and, when an AWS Mobile Analytics
 * manager was supplied, mirrors them as AWS events. Every trackEvent overload funnels into
 * trackEvent(Track, boolean). That method records to AWS first, then starts the service with two
 * bundles: a snapshot of the current settings and the flattened track fields. submitEvents starts
 * the same service with a flush action and asks AWS to submit its queued events. Settings are read
 * from the provider again on each call, so the service receives the values current at that moment,
 * including the latest location.
 */
package com.mirinix.cimTracker;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * CimTrackerIntentService client class calls intent service in order to save the Tracks.
 * In case of Aws is initialized it tracks everything there as well.
 */

public class CimTrackerEventClient {

    private final Context           mContext;
    private final TrackerSettingsProviderInterface mSettingsProvider;
    /**
     * May be null; each AWS step checks it and is skipped then, leaving only the intent service
     * path.
     */
    private final MobileAnalyticsManager     mAnalytics;
    /**
     * Supplies the session id stamped on tracks built from plain strings; a Track passed in
     * directly keeps whatever session id it already carries.
     */
    private final CimTrackerSessionClient mSessionClient;

    public CimTrackerEventClient(Context context,
            TrackerSettingsProviderInterface settingsProvider,
            MobileAnalyticsManager analyticsManager,
            @NonNull CimTrackerSessionClient sessionClient) {
        mContext = context;
        mSettingsProvider = settingsProvider;
        mAnalytics = analyticsManager;
        mSessionClient = sessionClient;
    }

    /**
     * Asks the service to send everything stored in its database. The settings bundle goes along
     * because the service reads the base URL and log flag from intent extras, not from the
     * provider.
     */
    public void submitEvents() {
        final Intent intent = new Intent(mContext, CimTrackerIntentService.class);
        intent.setAction(CimTrackerIntentService.INTENT_ACTION_FLUSH);
        intent.putExtra(CimTrackerIntentService.EXTRA_TRACK_SETTINGS,
                createBundleFromSettingsProvider());

        mContext.startService(intent);

        if (mAnalytics != null) {
            mAnalytics.getEventClient().submitEvents();
        }
    }

    /**
     * Copies the provider's values into a Bundle because the service only sees intent extras.
     * Latitude and longitude are written only when a location exists; when they are absent, the
     * service's Bundle.getDouble calls read 0.0 for both.
     */
    private Bundle createBundleFromSettingsProvider() {
        final Bundle resultValue = new Bundle();
        resultValue.putBoolean(CimTrackerIntentService.DISPLAY_INFO_LOG,
                mSettingsProvider.displayInfoLog());
        resultValue.putString(CimTrackerIntentService.TRACKING_BASE_URL,
                mSettingsProvider.getTrackingBaseUrl());
        resultValue.putString(CimTrackerIntentService.REVISION,
                mSettingsProvider.getRevision());
        resultValue.putBoolean(CimTrackerIntentService.IS_LOCATION_ENABLED_FOR_TRACKING,
                mSettingsProvider.isLocationEnabledForTracking());
        final Location location = mSettingsProvider.getLocation();
        if (location != null) {
            resultValue.putDouble(CimTrackerIntentService.LATITUDE, location.getLatitude());
            resultValue.putDouble(CimTrackerIntentService.LONGITUDE, location.getLongitude());
        }
        resultValue.putString(CimTrackerIntentService.BRAND, mSettingsProvider.getBrand());
        resultValue.putString(CimTrackerIntentService.UUID,  mSettingsProvider.getUuid());
        return resultValue;
    }

    public void trackEvent(String eventName, String action,
            String additional1, boolean sendToServerWithoutWait) {
        // Delegates with no term and no additional2.
        trackEvent(eventName, action, additional1, null, null, sendToServerWithoutWait);
    }

    /**
     * Builds a Track from the strings plus the current session id, then takes the common path;
     * fields not set here are left to TrackBuilder.
     */
    public void trackEvent(String eventName, String action, String additional1,
            String term, String additional2, boolean sendToServerWithoutWait) {
        final Track track = new TrackBuilder()
                .setEventName(eventName)
                .setAction(action)
                .setAdditional1(additional1)
                .setAdditional2(additional2)
                .setTerm(term)
                .setSessionId(mSessionClient.getId())
                .build();
        trackEvent(track, sendToServerWithoutWait);
    }

    public void trackEvent(String eventName, String action,
            String additional1, HashMap<String, Object> additional2) {
        // The map is flattened to key:value text, e.g. {count=3} becomes "count:3", which
        // trackToAws later splits back into an AWS metric; this overload never flushes
        // immediately.
        trackEvent(eventName, action, additional1, null, hashmapToAdditional2(additional2), false);
    }

    /**
     * AWS is recorded first, synchronously, then the service intent is started; the service stores
     * the track and flushes at once when sendToServerWithoutWait is true.
     */
    public void trackEvent(Track track, boolean sendToServerWithoutWait) {
        trackToAws(track, sendToServerWithoutWait);

        final Intent intent = new Intent(mContext, CimTrackerIntentService.class);
        intent.setAction(CimTrackerIntentService.INTENT_ACTION_TRACK_EVENT);
        intent.putExtra(CimTrackerIntentService.EXTRA_TRACK_SETTINGS,
                createBundleFromSettingsProvider());
        intent.putExtra(CimTrackerIntentService.EXTRA_TRACK_DATA,
                createTrackDataFromTrack(track, sendToServerWithoutWait));

        mContext.startService(intent);
    }

    /**
     * Flattens the Track into the keys that the service's createTrackFromExtraData reads back,
     * with the timestamp sent as epoch milliseconds. Latitude, longitude, revision and index are
     * not copied, so the service fills location and revision from the settings bundle.
     */
    private Bundle createTrackDataFromTrack(Track track, boolean sendToServerWithoutWait) {
        final Bundle resultValue = new Bundle();
        resultValue.putString(CimTrackerIntentService.TRACK_UUID, track.getTrackUuid());
        resultValue.putString(CimTrackerIntentService.EVENT_NAME, track.getEventName());
        resultValue.putString(CimTrackerIntentService.ACTION, track.getAction());
        resultValue.putString(CimTrackerIntentService.ADDITIONAL_1, track.getAdditional1());
        resultValue.putString(CimTrackerIntentService.ADDITIONAL_2, track.getAdditional2());
        resultValue.putString(CimTrackerIntentService.TERM, track.getTerm());
        resultValue.putString(CimTrackerIntentService.SESSION_ID, track.getSessionId());
        resultValue.putLong(CimTrackerIntentService.TIMESTAMP, track.getTimeStamp().getTime());
        resultValue.putBoolean(CimTrackerIntentService.SEND_TO_SERVER_WITHOUT_WAIT,
                sendToServerWithoutWait);
        return resultValue;
    }

    /**
     * Maps a Track to one AWS AnalyticsEvent, adding only fields that are non-empty or set, and
     * also drives the AWS session from the APP lifecycle events.
     */
    private void trackToAws(Track track, boolean sendToServerWithoutWait) {
        // In case AWS is not set up do not handle it.
        if (mAnalytics == null) {
            return;
        }
        // APP/FOREGROUND resumes the AWS session and APP/BACKGROUND pauses it; the background case
        // also submits queued AWS events right away.
        if (track.getEventName().equals("APP") && track.getAction().equals("FOREGROUND")) {
            mAnalytics.getSessionClient().resumeSession();
        } else if (track.getEventName().equals("APP") && track.getAction().equals("BACKGROUND")) {
            mAnalytics.getSessionClient().pauseSession();
            mAnalytics.getEventClient().submitEvents();
        }

        // Event name and action are joined by an underscore, e.g. APP and FOREGROUND give
        // APP_FOREGROUND; a null or empty action leaves the name alone.
        String trackName = track.getEventName();
        if (track.getAction() != null && track.getAction().length() > 0) {
            trackName += "_" + track.getAction();
        }
        final AnalyticsEvent event = mAnalytics.getEventClient().createEvent(trackName);

        // A numeric additional1 becomes the add1_num metric, parsed as a float, so "42" gives
        // 42.0; any other text goes in as the add1_str attribute.
        if (track.getAdditional1() != null && track.getAdditional1().length() > 0) {
            try {
                event.addMetric("add1_num", (double) Float.parseFloat(track.getAdditional1()));
            } catch (NumberFormatException ex) {
                event.addAttribute("add1_str", track.getAdditional1());
            }
        }

        if (track.getAdditional2() != null && track.getAdditional2().length() > 0) {
            boolean parsedCorrectly = false;
            // additional2 is read as comma-separated key:value pairs, e.g. "gps_ver:123,mode:dark"
            // yields metric gps_ver=123.0 and attribute mode=dark. Pieces that do not split into
            // exactly two parts, such as "a:b:c" or "x", are dropped.
            final String[] keyValuePairs = track.getAdditional2().split(",");
            for (String s : keyValuePairs) {
                final String[] onePair = s.split(":");
                if (onePair.length == 2) {
                    try {
                        final double number = Float.parseFloat(onePair[1]);
                        event.addMetric(onePair[0], number);
                    } catch (NumberFormatException ex) {
                        event.addAttribute(onePair[0], onePair[1]);
                    }
                    parsedCorrectly = true;
                }
            }
            // If no piece was a valid pair, the raw string is kept as the add2 attribute so the
            // value still reaches AWS.
            if (!parsedCorrectly) {
                event.addAttribute("add2", track.getAdditional2());
            }
        }

        if (track.getTerm() != null && track.getTerm().length() > 0) {
            event.addAttribute("term", track.getTerm());
        }

        // A coordinate of exactly 0.0 counts as unset and is not sent.
        if (track.getLatitude() != 0.0) {
            event.addMetric("lat", track.getLatitude());
        }

        if (track.getLongitude() != 0.0) {
            event.addMetric("lon", track.getLongitude());
        }

        if (track.getTrackUuid() != null) {
            event.addAttribute("track_uuid", track.getTrackUuid());
        }

        // A negative index counts as unset.
        if (track.getIndex() >= 0) {
            event.addAttribute("index", String.valueOf(track.getIndex()));
        }

        mAnalytics.getEventClient().recordEvent(event);

        // Immediate AWS submission follows the same flag that tells the service to flush.
        if (sendToServerWithoutWait) {
            mAnalytics.getEventClient().submitEvents();
        }
    }

    /**
     * Produces the additional2 format parsed in trackToAws: entries as key:value joined by commas,
     * in the HashMap's iteration order. Values go through string concatenation, so a null value
     * becomes "null"; a null or empty map gives an empty string.
     */
    public static String hashmapToAdditional2(HashMap<String, Object> extraData) {
        final ArrayList<String> elements = new ArrayList<String>();
        if (extraData != null) {
            for (String key: extraData.keySet()) {
                elements.add(key + ":" + extraData.get(key));
            }
        }
        return TextUtils.join(",", elements);
    }

}
