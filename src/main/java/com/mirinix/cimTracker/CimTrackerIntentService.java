/*
 * Receives the intents built by CimTrackerEventClient, stores tracks in a TracksDatabase and posts
 * them to the tracking server. onHandleIntent first rebuilds a settings provider from the settings
 * bundle. It then either rebuilds a Track from the track bundle and stores it, or flushes. A flush
 * reads all stored tracks, stamps a first send attempt on those lacking one, and posts them as one
 * gzipped form request. Tracks are deleted only on a successful response and otherwise stay for
 * the next flush, serialized with Gson using snake_case field names.
 */
package com.mirinix.cimTracker;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService class that handles the saving of a Track, if needed location information
 * is obtained, all track data is saved to a TracksDatabase. On flush, tracks are sent to the
 * server.
 */

public class CimTrackerIntentService extends IntentService {

    /**
     * Appended to the tracking base URL from settings, followed by a sent_at query parameter in
     * epoch milliseconds.
     */
    private static final String TRACK_MULTIPLE_URL = "/tracks/submit";
    private final String TAG = "CimTracker";

    /**
     * Opened in onCreate and used by every intent handled afterwards.
     */
    private TracksDatabase mTracksDatabase;

    /**
     * Bundle keys shared with CimTrackerEventClient; a value only arrives if both sides use the
     * same constant.
     */
    public static final String UUID = "uuid";
    public static final String EVENT_NAME = "eventName";
    public static final String ACTION = "action";
    public static final String ADDITIONAL_1 = "additional1";
    public static final String ADDITIONAL_2 = "additional2";
    public static final String TERM = "term";
    public static final String BRAND = "brand";
    public static final String SESSION_ID = "sessionId";
    public static final String TRACK_UUID = "trackUuid";
    public static final String TIMESTAMP = "timestamp";
    public static final String DISPLAY_INFO_LOG = "displayInfoLog";
    public static final String TRACKING_BASE_URL = "trackingBaseUrl";
    public static final String REVISION = "revision";
    public static final String IS_LOCATION_ENABLED_FOR_TRACKING =
            "isLocationEnabledForTracking";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String SEND_TO_SERVER_WITHOUT_WAIT = "SEND_TO_SERVER_WITHOUT_WAIT";
    /**
     * Intent actions choosing between storing one track and flushing all stored tracks.
     */
    public static final String INTENT_ACTION_TRACK_EVENT = "TRACK_EVENT";
    public static final String INTENT_ACTION_FLUSH = "FLUSH_TRACKS";
    /**
     * Extra names for the two bundles an intent carries; a flush intent carries only the settings
     * bundle.
     */
    public static final String EXTRA_TRACK_DATA = "TRACK_DATA";
    public static final String EXTRA_TRACK_SETTINGS = "TRACK_SETTINGS";

    // Converts camelCase field names to lower case with underscores, using the German locale
    static FieldNamingStrategy germanLocaleLowerCaseWithUnderscoresFieldNamingStrategy =
            new FieldNamingStrategy() {
                @Override
                public String translateName(Field f) {
                    // Inserts an underscore before each uppercase letter, then lowercases the
                    // whole name: sessionId becomes session_id, firstSendAttempt becomes
                    // first_send_attempt.
                    String name = f.getName();
                    StringBuilder translation = new StringBuilder();
                    for (int i = 0; i < name.length(); i++) {
                        char character = name.charAt(i);
                        // The length check keeps a leading capital from producing a leading
                        // underscore, so Foo becomes foo rather than _foo.
                        if (Character.isUpperCase(character) && translation.length() != 0) {
                            translation.append("_");
                        }
                        translation.append(character);
                    }
                    return translation.toString().toLowerCase(Locale.GERMAN);
                }
            };

    public CimTrackerIntentService() {
        // The name given to IntentService names its worker thread.
        super(CimTrackerIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "mirinix " + TAG + " " + VersionInfo.getLibraryVersion());
        // The database is opened once per service instance, before any intent is handled.
        mTracksDatabase = new TracksDatabase(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        final TrackerSettingsProviderInterface settingsProvider =
                createSettingsProviderFromExtraData(
                        intent.getBundleExtra(EXTRA_TRACK_SETTINGS));
        // Database logging follows the flag in each incoming settings bundle, so it can change
        // from one intent to the next.
        mTracksDatabase.setLoggingEnabled(settingsProvider.displayInfoLog());
        // An intent with any other action is ignored after the logging flag is applied.
        if (INTENT_ACTION_TRACK_EVENT.equals(action)) {
            final Bundle trackData = intent.getBundleExtra(EXTRA_TRACK_DATA);
            final Track track = createTrackFromExtraData(trackData);
            trackEvent(track, settingsProvider,
                    trackData.getBoolean(SEND_TO_SERVER_WITHOUT_WAIT));
        } else if (INTENT_ACTION_FLUSH.equals(action)) {
            flushTracks(settingsProvider);
        }
    }

    /**
     * Wraps the settings bundle in the provider interface so trackEvent and flushTracks can use
     * the client-side accessors. Values that never travel in the bundle, the cookie manager and
     * both AWS ids, return null.
     */
    private TrackerSettingsProviderInterface createSettingsProviderFromExtraData(
            final Bundle bundleExtra) {
        return new TrackerSettingsProviderInterface() {
            @Override
            public boolean displayInfoLog() {
                return bundleExtra.getBoolean(DISPLAY_INFO_LOG);
            }

            @Override
            public String getTrackingBaseUrl() {
                return bundleExtra.getString(TRACKING_BASE_URL);
            }

            @Override
            public String getRevision() {
                return bundleExtra.getString(REVISION);
            }

            @Override
            public CookieManager getCookieManager() {
                return null;
            }

            @Override
            public boolean isLocationEnabledForTracking() {
                return bundleExtra.getBoolean(IS_LOCATION_ENABLED_FOR_TRACKING);
            }

            @Override
            public Location getLocation() {
                // Always returns a Location; if the sender had none, Bundle defaults make it 0.0,
                // 0.0.
                final Location resultValue = new Location("DUMMY");
                resultValue.setLatitude(bundleExtra.getDouble(LATITUDE));
                resultValue.setLongitude(bundleExtra.getDouble(LONGITUDE));
                return resultValue;
            }

            @Override
            public String awsCognitoId() {
                return null;
            }

            @Override
            public String awsAnalyticsAppId() {
                return null;
            }

            @Override
            public String getBrand() {
                return bundleExtra.getString(BRAND);
            }

            @Override
            public String getUuid() {
                return bundleExtra.getString(UUID);
            }
        };
    }

    /**
     * Reverses CimTrackerEventClient.createTrackDataFromTrack, restoring the timestamp from epoch
     * milliseconds; location and revision are added later in trackEvent.
     */
    private Track createTrackFromExtraData(Bundle trackData) {
        return new TrackBuilder()
                .setTrackUuid(trackData.getString(TRACK_UUID))
                .setEventName(trackData.getString(EVENT_NAME))
                .setAction(trackData.getString(ACTION))
                .setAdditional1(trackData.getString(ADDITIONAL_1))
                .setAdditional2(trackData.getString(ADDITIONAL_2))
                .setTerm(trackData.getString(TERM))
                .setSessionId(trackData.getString(SESSION_ID))
                .setTimeStamp(new Date(trackData.getLong(TIMESTAMP)))
                .build();
    }

    private void trackEvent(Track track, TrackerSettingsProviderInterface settingsProvider,
            boolean sendToServerWithoutWait) {
        // With info logging on, an event named PI_UNKNOWN throws a RuntimeException on the worker
        // thread instead of being stored; with logging off it is stored like any other event.
        if (settingsProvider.displayInfoLog() && track.getEventName().equals("PI_UNKNOWN")) {
            throw new RuntimeException(
                    "Unknown page impression detected. Please always set it correctly! - "
                            + "add1: " + track.getAdditional1());
        }
        if (settingsProvider.displayInfoLog()) {
            Log.d("TRACK",
                    "track event : " + track.getEventName() +
                            ", action: " + track.getAction() +
                            ", add1: " +
                            track.getAdditional1() +
                            ", term: " + track.getTerm() + ", add2: " + track.getAdditional2());
        }
        final Location location;
        // Coordinates are attached only when location tracking is enabled; because the rebuilt
        // provider always returns a Location, an enabled flag with no location sent stores 0.0,
        // 0.0.
        if (settingsProvider.isLocationEnabledForTracking()) {
            location = settingsProvider.getLocation();
        } else {
            location = null;
        }
        if (location != null) {
            track.setLatitude(location.getLatitude());
            track.setLongitude(location.getLongitude());
        }

        // The revision from settings only fills a missing value.
        if (track.getRevision() == null) {
            track.setRevision(settingsProvider.getRevision());
        }

        // The track is persisted before any network work, so it survives a failed flush.
        mTracksDatabase.addTrack(track);

        if (sendToServerWithoutWait) {
            flushTracks(settingsProvider);
        }
    }

    /**
     * Sends every stored track in one request, not only the one just added.
     */
    private void flushTracks(TrackerSettingsProviderInterface settingsProvider) {
        if (mTracksDatabase != null) {
            final List<Track> tracks = mTracksDatabase.readAllTracks();

            // Let's get the time and save it in milliseconds
            Date now = new Date();
            long timestamp = now.getTime();

            // An empty database skips the request entirely.
            if (tracks.size() > 0) {
                // Record the first send attempt for tracks that don't have one yet
                for (Track track : tracks) {
                    // The first attempt time is written both to the database and to the in-memory
                    // track, so the list serialized below matches the stored state; tracks stamped
                    // earlier keep their original time.
                    if (track.getFirstSendAttempt() == null) {
                        mTracksDatabase.setTrackSendAttemptTimestamp(track, timestamp);
                        track.setFirstSendAttempt(now);
                    }
                }

                final String trackBaseUrl = settingsProvider.getTrackingBaseUrl();
                // This check comes after the stamping, so without a base URL the tracks still
                // receive a first send attempt and remain stored.
                if (trackBaseUrl == null || trackBaseUrl.isEmpty()) {
                    Log.d(TAG, "No track url specified in settings");
                    return;
                }

                if (settingsProvider.displayInfoLog()) {
                    Log.d(TAG, "sending out " + tracks.size() + " multiple tracks");
                }

                // With base URL B this gives B/tracks/submit?sent_at=T, where T is the same
                // millisecond value used for the stamping above.
                final String trackUrl = settingsProvider.getTrackingBaseUrl()
                        + TRACK_MULTIPLE_URL
                        + "?sent_at=" + timestamp;

                final OkHttpClient client = new OkHttpClient();
                // The meta field carries the device JSON from buildMetadataString; the tracks
                // field carries the Gson array from buildPostString.
                RequestBody formBody = new FormEncodingBuilder()
                        .add("meta", buildMetadataString(settingsProvider))
                        .add("tracks", buildPostString(tracks))
                        .build();
                // The Content-Encoding header matches the body wrapped by gzip below.
                Request request = new Request.Builder()
                        .header("Content-Encoding", "gzip")
                        .url(trackUrl)
                        .post(gzip(formBody))
                        .build();
                Response response = null;
                try {
                    // execute blocks until the response arrives; this runs on the service's worker
                    // thread, not the main thread.
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    if (settingsProvider.displayInfoLog()) {
                        Log.d(TAG, "failure to send tracks to server");
                    }
                }
                // Determine if the request was successful and if so remove all tracks
                // otherwise dont do anything as we will try again later
                if (response != null && response.isSuccessful()) {
                    // Only a 2xx response deletes tracks. An IOException leaves response null, and
                    // any other status falls to the else branch, so in both cases the tracks are
                    // retried on a later flush.
                    for (Track track : tracks) {
                        if (settingsProvider.displayInfoLog()) {
                            Log.d(TAG, "track sent:" + track.toString());
                        }
                        mTracksDatabase.deleteTrack(track);
                    }
                    if (settingsProvider.displayInfoLog()) {
                        Log.d(TAG, "Successfully sent all tracks.");
                    }
                } else {
                    if (settingsProvider.displayInfoLog()) {
                        Log.d(TAG, "Unsuccessful response code");
                    }
                }
            } else {
                if (settingsProvider.displayInfoLog()) {
                    Log.d(TAG, "Skipping flushTracks : empty tracks database.");
                }
            }
        } else {
            if (settingsProvider.displayInfoLog()) {
                Log.d(TAG, "failed to acquire tracksDatabase, it's been previously closed");
            }
        }
    }

    /**
     * Wraps a body so its bytes are gzip-compressed as OkHttp writes them.
     */
    private RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // Returning -1 lets OkHttp send the body without a fixed Content-Length.
                return -1; // We don't know the compressed length in advance!
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink writes the gzip trailer; without it the compressed body
                // would be incomplete.
                gzipSink.close();
            }
        };
    }

    /**
     * Builds the meta form field: uuid and brand from settings, a fixed model of android, and the
     * device default locale such as en_US. putOpt skips null values, so a missing uuid or brand is
     * left out of the JSON.
     */
    private String buildMetadataString(TrackerSettingsProviderInterface settingsProvider) {
        JSONObject metadata = new JSONObject();
        try {
            metadata.putOpt("uuid", settingsProvider.getUuid());
            metadata.putOpt("model", "android");
            metadata.putOpt("brand", settingsProvider.getBrand());
            metadata.putOpt("locale", Locale.getDefault().toString());
        } catch (JSONException e) {
            if (settingsProvider.displayInfoLog()) {
                Log.d(this.getClass().getName(), "Error during Json parsing");
            }
            e.printStackTrace();
        }
        return metadata.toString();
    }

    /**
     * Static, so it needs no service instance; it builds a new Gson on each call with the
     * snake_case strategy, so a field named sessionId is written as session_id.
     */
    static String buildPostString(List<Track> tracks) {
        Gson gson = new GsonBuilder()
                .setFieldNamingStrategy(
                        germanLocaleLowerCaseWithUnderscoresFieldNamingStrategy)
                .create();
        return gson.toJson(tracks);
    }

}
