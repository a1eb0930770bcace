package com.mirinix.cimTracker;

public class PageImpressionBuilder extends TrackBuilder {
    /**
     * Defaults that build() passes as event name and action.
     */
    private String mEventName = "PI_UNKNOWN";
    private String mAction = "SHOW";

    @Override
    public PageImpression build() {
        return new PageImpression(mTrackUuid, mEventName, mAction, mAdditional1, mAdditional2, mTerm, mTimeStamp, mSessionId);
    }
}
