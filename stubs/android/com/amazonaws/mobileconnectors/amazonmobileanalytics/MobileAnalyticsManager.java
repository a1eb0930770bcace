/*
 * Stand-in for the AWS Mobile Analytics SDK, which the package registry does not serve.
 * It holds only what the tracker library calls and sends nothing anywhere: there is no network
 * code; recorded events are kept in memory and dropped when submitted.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

/**
 * One manager per analytics app id, each with its event client and session client.
 */
public class MobileAnalyticsManager {

    private static final Map<String, MobileAnalyticsManager> sInstances =
            new HashMap<String, MobileAnalyticsManager>();

    private final EventClient mEventClient = new EventClient();
    private final SessionClient mSessionClient = new SessionClient();

    private MobileAnalyticsManager() {
    }

    /**
     * Returns the manager made earlier for appId, or makes one. Later calls for the same app id
     * ignore their other arguments.
     *
     * @throws InitializationException when the context or the app id is missing.
     */
    public static MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
            Regions region, AWSCredentialsProvider credentialsProvider, AnalyticsConfig options)
            throws InitializationException {
        if (context == null) {
            throw new InitializationException("The context must not be null");
        }
        if (appId == null || appId.isEmpty()) {
            throw new InitializationException("The app id must not be empty");
        }
        synchronized (sInstances) {
            MobileAnalyticsManager instance = sInstances.get(appId);
            if (instance == null) {
                instance = new MobileAnalyticsManager();
                sInstances.put(appId, instance);
            }
            return instance;
        }
    }

    public EventClient getEventClient() {
        return mEventClient;
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }
}
