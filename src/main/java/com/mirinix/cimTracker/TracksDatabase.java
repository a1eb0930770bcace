/*
 * Keeps tracks in a single SQLite table so they can be queued, read back, marked with a send
 * attempt time and deleted once handled. addTrack inserts a row without a send attempt time.
 * readAllTracks turns rows into new Track objects that carry the row id.
 * setTrackSendAttemptTimestamp and deleteTrack match on that id. By default, reading skips rows
 * whose last send attempt is under a minute old, so a caller can mark rows, try sending them and
 * retry them after the delay. SQLite failures in the read, write and delete methods are caught and
 * logged rather than thrown.
 */
package com.mirinix.cimTracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TracksDatabase extends SQLiteOpenHelper {
    /**
     * Raising this value runs onUpgrade on existing installs; only an upgrade from version 6 keeps
     * the stored rows.
     */
    private static final int DATABASE_VERSION = 7;

    // tracks whose send attempt is younger than this are not read again
    private static final int FLUSH_TRACK_RETRY_DELAY = 60 * 1000;

    private static final String DATABASE_NAME = "db";
    private static final String TABLE_NAME = "tracks";

    private static final String Key_ID = "id";
    private static final String Key_EVENT_NAME = "event_name";
    private static final String Key_ACTION = "action";
    private static final String Key_ADDITIONAL1 = "additional1";
    private static final String Key_ADDITIONAL2 = "additional2";
    private static final String Key_TERM = "term";
    private static final String Key_TS = "timestamp";
    private static final String Key_LATITUDE = "lat";
    private static final String Key_LONGITUDE = "lon";
    private static final String Key_SESSION_ID = "session_id";
    private static final String Key_TRACK_UUID = "track_uuid";
    private static final String Key_SEND_ATTEMPT_TS = "send_attempt_ts";
    private static final String Key_REVISION = "revision";

    /**
     * Column order matters, because the version 6 upgrade copies rows with SELECT *, which relies
     * on the old table having these thirteen columns in this order. Times are stored as epoch
     * milliseconds.
     */
    private static final String CREATE_TRACKS_TABLE = "CREATE TABLE " + TABLE_NAME + "("
            + Key_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Key_EVENT_NAME + " TEXT,"
            + Key_ACTION + " TEXT,"
            + Key_ADDITIONAL1 + " TEXT,"
            + Key_ADDITIONAL2 + " TEXT,"
            + Key_TERM + " TEXT,"
            + Key_TS + " INTEGER,"
            + Key_LATITUDE + " REAL,"
            + Key_LONGITUDE + " REAL,"
            + Key_SESSION_ID + " TEXT,"
            + Key_TRACK_UUID + " TEXT,"
            + Key_SEND_ATTEMPT_TS + " INTEGER,"
            + Key_REVISION + " TEXT" + ")";

    /**
     * Gates only logError and logDebug; readAllTracks and deleteTrack call Log.e directly,
     * regardless of this flag.
     */
    private boolean mDoLog = false;

    public TracksDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TRACKS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Renames the table, recreates it, copies every row across and drops the renamed copy, so
        // queued tracks survive; from any other old version all rows are dropped.
        if (oldVersion == 6) {
            String alterQuery = "ALTER TABLE " + TABLE_NAME + " RENAME TO " + TABLE_NAME + "_OLD";
            db.execSQL(alterQuery);
            onCreate(db);
            alterQuery = "INSERT INTO " + TABLE_NAME + " SELECT * FROM " + TABLE_NAME + "_OLD";
            db.execSQL(alterQuery);
            alterQuery = "DROP TABLE " + TABLE_NAME + "_OLD";
            db.execSQL(alterQuery);
        } else {
            // First - drop the old table and create a new one
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * The generated row id is not written back into track, so the passed object keeps -1 and must
     * be read again before it can be updated or deleted.
     */
    public void addTrack(Track track) {
        try {
            ContentValues values = new ContentValues();
            values.put(Key_EVENT_NAME, track.getEventName());
            values.put(Key_ACTION, track.getAction());
            values.put(Key_ADDITIONAL1, track.getAdditional1());
            values.put(Key_ADDITIONAL2, track.getAdditional2());
            values.put(Key_TERM, track.getTerm());
            // Stored in milliseconds, unlike the seconds held in Track.timestamp. A null timestamp
            // throws NullPointerException, which is not among the caught exceptions.
            values.put(Key_TS, track.getTimeStamp().getTime());
            values.put(Key_LATITUDE, track.getLatitude());
            values.put(Key_LONGITUDE, track.getLongitude());
            values.put(Key_SESSION_ID, track.getSessionId());
            values.put(Key_TRACK_UUID, track.getTrackUuid());
            values.put(Key_REVISION, track.getRevision());

            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(TABLE_NAME, null, values);
        } catch (IllegalStateException | SQLiteException e) {
            logDebug("tracking", "failure while adding track to database");
        }
    }

    /**
     * Set send attempt timestamp for track
     */
    public void setTrackSendAttemptTimestamp(Track track, long timestamp) {
        // A negative id, including the default -1, means no row is known, so nothing is updated.
        if (track.getDatabaseIdentifier() >= 0) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues dataToInsert = new ContentValues();
                // Must be epoch milliseconds to compare correctly with the cutoff computed in
                // readAllTracks.
                dataToInsert.put(Key_SEND_ATTEMPT_TS, timestamp);
                db.update(TABLE_NAME, dataToInsert, Key_ID + " = ?",
                        new String[] { String.valueOf(track.getDatabaseIdentifier()) });
            } catch (SQLiteException e) {
                logError("Tracks", e.getMessage());
            }
        }
    }

    public List<Track> readAllTracks() {
        return readAllTracks(false);
    }

    public List<Track> readAllTracks(boolean includeExpired) {
        List<Track> tracksList = new ArrayList<>();
        String selectQuery = "SELECT " + Key_EVENT_NAME + ", " + Key_ACTION + ", " + Key_ADDITIONAL1 + ", " + Key_ADDITIONAL2 + ", " + Key_TERM + ", " + Key_TS + ", " + Key_ID + ", " + Key_LATITUDE + ", " + Key_LONGITUDE + ", " + Key_SESSION_ID + ", " + Key_TRACK_UUID + ", " + Key_SEND_ATTEMPT_TS + ", " + Key_REVISION + " FROM " + TABLE_NAME;

        if (!includeExpired) {
            // Example: at now = 1,000,000 ms the cutoff is 940,000, so a row attempted at 950,000
            // is skipped, while one attempted at 930,000 or never attempted is returned.
            selectQuery += " WHERE " + Key_SEND_ATTEMPT_TS + " IS NULL OR " + Key_SEND_ATTEMPT_TS + " < " + (new Date().getTime() - FLUSH_TRACK_RETRY_DELAY);
        }

        SQLiteDatabase db = null;
        // If the database cannot be opened, db stays null and an empty list is returned.
        try {
            db = this.getReadableDatabase();
        } catch (SQLiteException e) {
            Log.e("Tracks", e.getMessage());
        }
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, null);
            } catch (SQLiteException e) {
                Log.e("Tracks", e.getMessage());
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Always builds a plain Track, even for rows saved from a PageImpression.
                        // Cursor indexes follow the column order in selectQuery, so for example 6
                        // is the row id and 10 the UUID.
                        Track track = new TrackBuilder()
                                .setTrackUuid(cursor.getString(10))
                                .setEventName(cursor.getString(0))
                                .setAction(cursor.getString(1))
                                .setAdditional1(cursor.getString(2))
                                .setAdditional2(cursor.getString(3))
                                .setTerm(cursor.getString(4))
                                .setTimeStamp(new Date(cursor.getLong(5)))
                                .build();
                        track.setDatabaseIdentifier(cursor.getInt(6));
                        track.setLatitude(cursor.getFloat(7));
                        track.setLongitude(cursor.getFloat(8));
                        track.setSessionId(cursor.getString(9));
                        // A NULL send attempt column reads as 0, so tracks that were never
                        // attempted keep a null first send date.
                        if (cursor.getLong(11) > 0) {
                            track.setFirstSendAttempt(new Date(cursor.getLong(11)));
                        }
                        track.setRevision(cursor.getString(12));
                        tracksList.add(track);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return tracksList;
    }

    public void deleteTrack(Track track) {
        // The same negative-id rule as setTrackSendAttemptTimestamp applies, so unstored tracks
        // are ignored.
        if (track.getDatabaseIdentifier() >= 0) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                db.delete(TABLE_NAME, Key_ID + " = ?",
                        new String[] { String.valueOf(track.getDatabaseIdentifier()) });
            } catch (SQLiteException e) {
                Log.e("Tracks", e.getMessage());
            }
        }
    }

    private void logError(String tag, String message) {
        if (mDoLog) {
            Log.e(tag, message);
        }
    }

    private void logDebug(String tag, String message) {
        if (mDoLog) {
            Log.d(tag, message);
        }
    }

    /**
     * Affects only the messages from addTrack and setTrackSendAttemptTimestamp.
     */
    public void setLoggingEnabled(boolean doLog) {
        this.mDoLog = doLog;
    }
}
