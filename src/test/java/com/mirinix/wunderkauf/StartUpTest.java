package com.mirinix.wunderkauf;

import com.mirinix.cimTracker.CimTrackerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void firstStartSendsNewUserAndStartAndLoadsSettings_secondStartNoNewUser() throws Exception {
        Host.await("settings applied", () -> AppSettings.getInstance().getCouponsUrl().startsWith(Host.server().url()));
        // Sends the queued events now rather than waiting for the tracker to send them.
        CimTrackerManager.getOrCreateInstance(Host.app(), AppSettings.getInstance()).getEventClient().submitEvents();
        Host.await("NEW_USER and APP/START", () -> Host.user().tracks("NEW_USER", "CREATED").size() == 1
                && Host.user().tracks("APP", "START").size() == 1);
        assertTrue(Host.user().tracks("APP", "START").get(0).get("add2").getAsString().contains("tracking_ver:"));

        // A second start on the same application, whose stored settings remain from the first
        // start.
        Host.app().onCreate();
        CimTrackerManager.getOrCreateInstance(Host.app(), AppSettings.getInstance()).getEventClient().submitEvents();
        Host.await("second APP/START", () -> Host.user().tracks("APP", "START").size() == 2);
        assertEquals(1, Host.user().tracks("NEW_USER", "CREATED").size());
    }
}
