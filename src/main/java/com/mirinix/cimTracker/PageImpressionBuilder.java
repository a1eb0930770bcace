package com.mirinix.cimTracker;

public class PageImpressionBuilder extends TrackBuilder {
    /**
     * Defaults for TrackBuilder's event name and action, until setEventName/setAction change them.
     */
    {
        mEventName = "PI_UNKNOWN";
        mAction = "SHOW";
    }

    @Override
    public PageImpression build() {
        return new PageImpression(mTrackUuid, mEventName, mAction, mAdditional1, mAdditional2, mTerm, mTimeStamp, mSessionId);
    }
}
