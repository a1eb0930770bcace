/*
 * Collects Track constructor arguments through chained setters and hands them to Track in build.
 * Each builder picks a random UUID and the current time when it is constructed, not when build
 * runs, so repeated build calls on one builder share both values.
 */
package com.mirinix.cimTracker;

import java.util.Date;
import java.util.UUID;

/**
 * TrackBuilder is used to create a Track object.
 */
public class TrackBuilder {
    /**
     * These fields are protected so that subclass initializers, such as PageImpressionBuilder's,
     * can preset defaults that setters later override.
     */
    protected String mTrackUuid = UUID.randomUUID().toString();
    protected String mEventName;
    protected String mAction;
    protected String mAdditional1;
    protected String mAdditional2;
    protected String mTerm;
    protected Date mTimeStamp = new Date();
    protected String mSessionId;

    /**
     * Set TrackId
     *
     * @param trackUuid track UUId
     * @return this TrackBuilder
     */
    public TrackBuilder setTrackUuid(String trackUuid) {
        mTrackUuid = trackUuid;
        return this;
    }

    public TrackBuilder setEventName(String eventName) {
        mEventName = eventName;
        return this;
    }

    public TrackBuilder setAction(String action) {
        mAction = action;
        return this;
    }

    public TrackBuilder setAdditional1(String additional1) {
        mAdditional1 = additional1;
        return this;
    }

    public TrackBuilder setAdditional2(String additional2) {
        mAdditional2 = additional2;
        return this;
    }

    public TrackBuilder setTerm(String term) {
        mTerm = term;
        return this;
    }

    /**
     * Passing null makes build throw, since the Track constructor calls getTime on this value.
     */
    public TrackBuilder setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
        return this;
    }

    public TrackBuilder setSessionId(String sessionId) {
        mSessionId = sessionId;
        return this;
    }

    /**
     * Subclasses override this to return their own type, but the setters still return
     * TrackBuilder.
     */
    public Track build() {
        return new Track(mTrackUuid, mEventName, mAction, mAdditional1, mAdditional2, mTerm, mTimeStamp, mSessionId);
    }
}
