/*
 * Holds one tracked event: its name, action, two free-form extra values, term, creation time,
 * session and unique id. It also holds the database row id, coordinates, revision and first send
 * attempt, which storage and sending fill in later. The constructor routes most values through the
 * public setters, so a subclass that overrides a setter, as PageImpression does for setTerm,
 * filters constructor input too. The row id starts at -1, which TracksDatabase treats as not
 * stored. Equality and hashing cover every field except the two seconds-based copies of the dates.
 */
package com.mirinix.cimTracker;

import java.util.Date;

public class Track {
    private final String action;
    /**
     * Marked transient, so Java serialization skips it while keeping timestamp, the same instant
     * in seconds.
     */
    private final transient Date timeStampDate;
    /**
     * Creation time in fractional seconds: a Date at 1,234,567 ms gives 1234.567.
     */
    private final double timestamp;
    private String name;
    private String add1;
    private String add2;
    private String term;
    /**
     * Stays -1 until setDatabaseIdentifier assigns a row id; TracksDatabase skips updates and
     * deletes for negative ids.
     */
    private int index = -1;
    private double lat;
    private double lon;
    private String sessionId;
    private final String trackUuid;
    /**
     * Transient like timeStampDate; setFirstSendAttempt sets it together with its seconds copy
     * sentAt.
     */
    private transient Date firstSendAttemptDate;
    private String revision;
    private double sentAt;


    /**
     * timeStamp must be non-null, because getTime is called on it and a null throws
     * NullPointerException.
     */
    public Track(String trackUuid, String eventName, String action, String additional1, String additional2, String term, Date timeStamp, String sessionId) {
        this.action = action;
        this.timeStampDate = timeStamp;
        timestamp = timeStamp.getTime() / 1000d;
        this.setAdditional1(additional1);
        this.setAdditional2(additional2);
        this.setTerm(term);
        this.setEventName(eventName);
        this.setSessionId(sessionId);
        this.trackUuid = trackUuid;
    }

    public String getEventName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public String getAdditional1() {
        return add1;
    }

    public String getAdditional2() {
        return add2;
    }

    public String getTerm() {
        return term;
    }

    public Date getTimeStamp() {
        return timeStampDate;
    }

    public int getDatabaseIdentifier() {
        return index;
    }

    public void setDatabaseIdentifier(int databaseIdentifier) {
        this.index = databaseIdentifier;
    }

    public double getLatitude() {
        return lat;
    }

    public void setLatitude(double latitude) {
        this.lat = latitude;
    }

    public double getLongitude() {
        return lon;
    }

    public void setLongitude(double longitude) {
        this.lon = longitude;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTrackUuid() {
        return trackUuid;
    }

    public void setAdditional1(String additional1) {
        this.add1 = additional1;
    }

    public void setAdditional2(String additional2) {
        this.add2 = additional2;
    }

    public void setEventName(String eventName) {
        this.name = eventName;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public Date getFirstSendAttempt() {
        return firstSendAttemptDate;
    }

    /**
     * Stores the date and its seconds copy, so 2,500 ms gives sentAt 2.5. A null argument throws
     * NullPointerException.
     */
    public void setFirstSendAttempt(Date firstSendAttempt) {
        this.firstSendAttemptDate = firstSendAttempt;
        sentAt = firstSendAttempt.getTime() / 1000d;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }


    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Uses getClass rather than instanceof, so a PageImpression never equals a plain Track,
        // even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        Track track = (Track) o;

        // The derived seconds fields timestamp and sentAt are not compared; only the Date fields
        // they come from are.
        if (index != track.index) return false;
        if (Double.compare(track.lat, lat) != 0) return false;
        if (Double.compare(track.lon, lon) != 0) return false;
        if (name != null ? !name.equals(track.name) : track.name != null) return false;
        if (action != null ? !action.equals(track.action) : track.action != null) return false;
        if (add1 != null ? !add1.equals(track.add1) : track.add1 != null) return false;
        if (add2 != null ? !add2.equals(track.add2) : track.add2 != null) return false;
        if (term != null ? !term.equals(track.term) : track.term != null) return false;
        if (timeStampDate != null ? !timeStampDate.equals(track.timeStampDate) : track.timeStampDate != null)
            return false;
        if (sessionId != null ? !sessionId.equals(track.sessionId) : track.sessionId != null)
            return false;
        if (trackUuid != null ? !trackUuid.equals(track.trackUuid) : track.trackUuid != null)
            return false;
        if (firstSendAttemptDate != null ? !firstSendAttemptDate.equals(track.firstSendAttemptDate) : track.firstSendAttemptDate != null)
            return false;
        return !(revision != null ? !revision.equals(track.revision) : track.revision != null);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Combines exactly the fields that equals compares, each step doing result = 31 * result +
        // fieldHash with null counted as 0, so equal tracks hash alike.
        result = name != null ? name.hashCode() : 0;
        result = 31 * result + (action != null ? action.hashCode() : 0);
        result = 31 * result + (add1 != null ? add1.hashCode() : 0);
        result = 31 * result + (add2 != null ? add2.hashCode() : 0);
        result = 31 * result + (term != null ? term.hashCode() : 0);
        result = 31 * result + (timeStampDate != null ? timeStampDate.hashCode() : 0);
        result = 31 * result + index;
        // Folds each double by XOR-ing the high and low halves of its bit pattern, the same result
        // Double.hashCode gives.
        temp = Double.doubleToLongBits(lat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        result = 31 * result + (trackUuid != null ? trackUuid.hashCode() : 0);
        result = 31 * result + (firstSendAttemptDate != null ? firstSendAttemptDate.hashCode() : 0);
        result = 31 * result + (revision != null ? revision.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Leaves out the first send attempt date and the seconds fields.
        return "EVENT:" + name + ",ACTION:" + action + ",add1:" + add1 + ",add2:" + add2 + ",term:" + term + ",time:"
                + timeStampDate + ",lat:" + lat + ",long:" + lon + ",revision:" + revision + ",session:" + sessionId + ",uuid:" + trackUuid;
    }

    /**
     * Same id as getDatabaseIdentifier, widened to long.
     */
    public long getIndex() {
        // The int is only widened, so an unstored track still reports -1.
        return getDatabaseIdentifier();
    }
}
