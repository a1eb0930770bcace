package com.mirinix.wunderkauf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.mirinix.cimTracker.CimTrackerManager;
import com.mirinix.notifications.GcmManager;
import com.mirinix.wunderkauf.radars.BaseRadarActivity;
import com.mirinix.wunderkauf.radars.ThemesActivity;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static final String SONY_BADGE = "com.sonyericsson.home.action.UPDATE_BADGE";

    @Test
    public void pushShowsNotification_tapBringsBackThemesWhichTracksTheOpenAndOpensTheUrl() throws Exception {
        ActivityController<ThemesActivity> home = launchHome();
        home.pause().stop(); // the user leaves the app

        String url = Host.server().url() + "/campaigns/601.html";
        Bundle message = new Bundle();
        message.putString("ticker", "Grillwoche bei Edeka");
        message.putString("url", url);
        message.putString("term", "grill");
        message.putString("additional1", "campaign_id:601");
        message.putString("large_icon_url", Host.server().url() + "/images/icon.png");
        message.putString("big_picture_url", Host.server().url() + "/images/nothing_here.png");
        push(message);
        Host.await("the notification", () -> notifications().size() == 1);

        Notification notification = notifications().get(0);
        assertEquals("Grillwoche bei Edeka", notification.tickerText.toString());
        assertTrue(notification.extras.containsKey(Notification.EXTRA_LARGE_ICON));
        notification.contentIntent.send();
        Intent tap = Host.nextStartedActivity();
        assertEquals(ThemesActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(url, tap.getStringExtra(ThemesActivity.EXTRA_CALLBACK));
        // ThemesActivity is singleTop at the top of its task: the system hands it the intent.
        home.newIntent(tap).restart().resume();

        Intent page = Host.nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra(WebViewActivity.EXTRA_URL));
        CimTrackerManager.getOrCreateInstance(Host.app(), AppSettings.getInstance()).getEventClient().submitEvents();
        Host.await("shown and opened tracked", () -> Host.user().tracks("NOTIF_APN_SHOW", null).size() == 1
                && Host.user().tracks("NOTIF_APN_CLICK", null).size() == 1);
        JsonObject open = Host.user().tracks("NOTIF_APN_CLICK", null).get(0);
        assertEquals("campaign_id:601", open.get("add1").getAsString());
        assertEquals("grill", open.get("term").getAsString());
    }

    @Test
    public void messagesWithoutUrlOrTickerShowNone_theirBadgeStillReachesTheLauncher() {
        ShadowBuild.setManufacturer("Sony");
        Bundle noUrl = new Bundle();
        noUrl.putString("ticker", "Ohne Ziel");
        noUrl.putString("badge", "2");
        Bundle noTicker = new Bundle();
        noTicker.putString("url", "cim:///iPhoneCommand?cmd=openStartScreen");
        noTicker.putString("badge", "5");
        push(noUrl);
        push(noTicker);
        Host.await("both badges", () -> badges().equals(Arrays.asList("2", "5")));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void openingTheAppClearsTheLauncherBadge() {
        ShadowBuild.setManufacturer("Sony");
        launchHome();
        assertEquals(Arrays.asList("0"), badges());
    }

    @Test
    public void geoActionWithKnownIdShowsLocalNotificationAndTracks_unknownIdShowsNone() throws Exception {
        ActivityController<ThemesActivity> home = launchHome();
        OkHttpClient client = httpClientOf(home.get());

        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wunderkauf:///execGeoAction?actionId=nowhere&conditionId=9")));
        Host.await("unknown action answered", () -> geoCalls("nowhere") == 1 && client.getDispatcher().getRunningCallCount() == 0);
        assertTrue(notifications().isEmpty());

        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wunderkauf:///execGeoAction?actionId=edeka_grill&conditionId=7")));
        Host.await("the local notification", () -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Du bist gleich bei Edeka: Grillfleisch ist diese Woche im Angebot!", notification.tickerText.toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ThemesActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Host.server().url() + "/campaigns/601.html", tap.getStringExtra(ThemesActivity.EXTRA_CALLBACK));
        assertTrue(tap.getBooleanExtra(ThemesActivity.EXTRA_FROM_NOTIF, false));
        assertEquals("GCF_MESSAGE_OPEN", tap.getBundleExtra(ThemesActivity.EXTRA_TRACKING).getString(ThemesActivity.EXTRA_TRACKING_TYPE));

        Host.await("tracking_action tracked", () -> client.getDispatcher().getRunningCallCount() == 0);
        home.get().tracker.getEventClient().submitEvents();
        Host.await("GCF_MESSAGE_SHOW sent", () -> Host.user().tracks("GCF_MESSAGE_SHOW", null).size() == 1);
        String extra = Host.user().tracks("GCF_MESSAGE_SHOW", null).get(0).get("add2").getAsString();
        assertTrue(extra, extra.contains("campaign_id:601") && extra.contains("condition_id:7") && extra.contains("action_id:edeka_grill"));
    }

    /** A notification tapped while the radar is in front opens its page at once, and only once. */
    @Test
    public void notificationTappedOnTheRadarInFrontOpensItsPageOnce() throws Exception {
        ActivityController<ThemesActivity> home = launchHome();
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wunderkauf:///execGeoAction?actionId=edeka_grill&conditionId=7")));
        Host.await("the local notification", () -> notifications().size() == 1);
        notifications().get(0).contentIntent.send();
        // The system pauses the singleTop radar in front, hands it the intent and resumes it.
        home.pause().newIntent(Host.nextStartedActivity()).resume();

        Intent page = Host.nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(Host.server().url() + "/campaigns/601.html", page.getStringExtra(WebViewActivity.EXTRA_URL));
        home.pause().stop().restart().resume();
        assertNull(Host.nextStartedActivity());
        Host.settle();
        home.get().tracker.getEventClient().submitEvents();
        Host.await("the open tracked", () -> Host.user().tracks("GCF_MESSAGE_OPEN", null).size() > 0);
        assertEquals(1, Host.user().tracks("GCF_MESSAGE_OPEN", null).size());
    }

    /** Robolectric's device has no Google Play Services; this one has them installed. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServicesInstalled {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = ShadowPlayServicesInstalled.class)
    public void theStartReportsThePushToken() {
        Host.await("APN/TOKEN sent", () -> Host.user().tracks("APN", "TOKEN").size() == 1);
        JsonObject track = Host.user().tracks("APN", "TOKEN").get(0);
        assertFalse(track.get("add1").getAsString().isEmpty());
        assertEquals("apn_ver:" + GcmManager.getLibraryVersion(), track.get("add2").getAsString());
    }

    /** A GCM message as the phone's Play Services deliver it. */
    private static void push(Bundle message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(Host.app().getPackageName())
                .setPackage(Host.app().getPackageName())
                .putExtras(message);
        Host.app().sendBroadcast(intent);
    }

    private static ActivityController<ThemesActivity> launchHome() {
        return Robolectric.buildActivity(ThemesActivity.class, new Intent(Host.app(), ThemesActivity.class)).setup();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The counts sent to the (Sony) launcher, oldest first. */
    private static List<String> badges() {
        List<String> badges = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(Host.app()).getBroadcastIntents())) {
            if (SONY_BADGE.equals(intent.getAction())) {
                badges.add(intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));
            }
        }
        return badges;
    }

    private static int geoCalls(String actionId) {
        int count = 0;
        for (com.mirinix.standin.StandInServer.Call call : Host.server().calls("/wunderkauf/get_geo_notification")) {
            count += actionId.equals(call.param("actionId")) && AppSettings.getInstance().getUuid().equals(call.uuid) ? 1 : 0;
        }
        return count;
    }

    private static OkHttpClient httpClientOf(ThemesActivity activity) throws ReflectiveOperationException {
        Field field = BaseRadarActivity.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        return (OkHttpClient) field.get(activity);
    }
}
