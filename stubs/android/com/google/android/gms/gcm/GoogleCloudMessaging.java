/*
 * STAND-IN for com.google.android.gms.gcm.GoogleCloudMessaging from play-services-gcm, which the
 * package registry here does not serve. Only the member the app's code uses is present: the scope
 * under which InstanceID hands out GCM tokens.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
