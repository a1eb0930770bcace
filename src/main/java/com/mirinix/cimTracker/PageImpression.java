package com.mirinix.cimTracker;

import java.sql.Timestamp;
import java.util.Date;

/**
 * General purpose page impression tracker
 */
public class PageImpression extends Track {

    /**
     * Create PageImpression object
     */
    public PageImpression(String trackUuid, String eventName, String action, String additional1, String additional2, String term, Date timeStamp, String sessionId) {
        super(trackUuid, eventName, action, additional1, additional2, term, timeStamp, sessionId);
    }

    /**
     * call this method to make tracker calculate duration of page impression (from its timestamp till call to this)
     */
    public void stopImpression() {
        Date currentTime = new Date();
        Timestamp stopTs = new Timestamp(currentTime.getTime());
        Timestamp startTs = new Timestamp(this.getTimeStamp().getTime());

        // Milliseconds since the track's timestamp, e.g. started at 1000 and stopped at 4500 gives
        // "3500". Each call overwrites additional2.
        long timeSpent = stopTs.getTime() - startTs.getTime();
        setAdditional2(String.valueOf(timeSpent));
    }

    public void setContext(String aContext) {
        // Null or empty context keeps the previous value.
        if (aContext != null && aContext.length() > 0) {
            setAdditional1(aContext);
        }
    }

    public String getContext() {
        return getAdditional1();
    }

    @Override
    public void setTerm(String term) {
        // The Track constructor calls this override, so a null or empty term given at construction
        // is dropped too and the term stays null.
        if (term != null && term.length() > 0) {
            super.setTerm(term);
        }
    }

    /**
     * Set type identifier for page that shown
     * @param aPageType page identifier
     */
    public void setPageType(String aPageType) {
        if (aPageType != null && aPageType.length() > 0) {
            // Upper-cased and prefixed, e.g. "home" becomes "PI_HOME". Null or empty input leaves
            // the name unchanged.
            setEventName("PI_" + aPageType.toUpperCase());
        }
    }

    /**
     * @return type identifier (i.e whatever was set as aPageType in {@link #setPageType(String)}).
     * Note that "PI_" prefix is cut.
     */
    public String getPageType() {
        String resultValue = "UNKNOWN";
        if (this.getEventName() != null){
            // Every part after the first underscore is joined without separators, so "PI_MY_PAGE"
            // gives "MYPAGE". A name with no underscore gives "UNKNOWN".
            String[] parts = this.getEventName().split("_");
            if (parts.length > 1) {
                resultValue = "";
                for (int i = 1; i < parts.length; i++) {//drop 0-th, where PI_ is
                    resultValue += parts[i];
                }
            }
        }
        return resultValue;
    }
}
