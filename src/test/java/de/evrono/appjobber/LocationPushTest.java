/*
 * Checks that the phone's position reaches the server only once location permission is granted and
 * the location push has been started, whether by a boot broadcast, by startLocationService or by
 * the settings switch. Each test first registers the FCM token "token-42", and the posted position
 * is checked for that token along with lat, lon and accuracy as strings. moveTo lets the main
 * looper run past the update interval, feeds one fix through the LocationManager shadow and runs
 * the callbacks. The sending then happens in the background and is awaited by polling.
 */
package de.evrono.appjobber;

import static de.evrono.appjobber.JobAlertsTest.waitForRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Map;

import de.evrono.appjobber.fcm.MyFirebaseMessagingService;

/** Position updates come from the Play services stand-ins (stubs/playservices, stubs/location). */
public class LocationPushTest extends AppTestBase {
    private AppJobberApp app;

    @Before
    public void phoneWithToken() {
        app = AppJobberApp.get();
        // onNewToken is called directly on a created service so the token is stored before any
        // position is sent.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-42");
    }

    /** the permission, given after the app's start */
    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** the phone's position fix, as the location provider reports it, after the update interval */
    private void moveTo(double lat, double lon, float accuracy, long time) {
        // Idling 20 minutes first makes any delayed update request due, and the idle after the fix
        // runs the listener that sends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(time, lat, lon, accuracy));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterRebootPositionReachesServerWithToken() {
        grantLocation(); // the app's start asked before that: no updates yet
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        moveTo(52.5301, 13.4102, 40f, System.currentTimeMillis());
        waitFor("the position on the server", () -> backend.lastPushLocation() != null);
        Map<String, String> sent = backend.lastPushLocation();
        assertEquals("52.5301", sent.get("lat"));
        assertEquals("13.4102", sent.get("lon"));
        assertEquals("token-42", sent.get("token"));
    }

    /** a fix of 200 m or worse isn't sent (unless the GPS has a newer one), a better one is */
    @Test
    public void onlyAccurateFixesAreSent() {
        grantLocation();
        app.startLocationService();
        // A fix at 200 m that is an hour old is not sent; waitForRequests lets pending requests
        // finish so the null check is not made too early.
        moveTo(52.5, 13.4, 200f, System.currentTimeMillis() - 3_600_000);
        waitForRequests();
        assertNull(backend.lastPushLocation());

        // A current fix one metre better is sent, with its accuracy formatted as "199.0".
        moveTo(52.51, 13.41, 199f, System.currentTimeMillis());
        waitFor("the position on the server", () -> backend.lastPushLocation() != null);
        assertEquals("199.0", backend.lastPushLocation().get("accuracy"));
    }

    @Test
    public void settingsSwitchStopsAndRestartsThePositionPush() {
        grantLocation();
        app.startLocationService(); // push is on
        storeLogin();
        SettingsActivity s = DrawerTest.settings();
        // The first tap switches push off: the server is told false and a later fix posts nothing.
        // The second tap turns it on again, and the changed latitude 52.5302 shows that the new
        // fix is the one sent.
        SettingsTest.tapPreference(s, "Push-Jobs in meiner Nähe");
        waitForRequests();
        assertEquals(Boolean.FALSE, backend.pushEnabled(EMAIL));
        moveTo(52.5301, 13.4102, 40f, System.currentTimeMillis());
        waitForRequests();
        assertNull(backend.lastPushLocation());

        SettingsTest.tapPreference(s, "Push-Jobs in meiner Nähe");
        waitForRequests();
        moveTo(52.5302, 13.4103, 40f, System.currentTimeMillis());
        waitFor("the position on the server", () -> backend.lastPushLocation() != null);
        assertEquals("52.5302", backend.lastPushLocation().get("lat"));
    }
}
