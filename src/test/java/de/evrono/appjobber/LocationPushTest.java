package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import de.evrono.appjobber.fcm.MyFirebaseMessagingService;

public class LocationPushTest extends AppTestBase {
    private AppJobberApp app;

    @Before
    public void phoneWithToken() {
        app = AppJobberApp.get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-42");
    }

    /** the phone's position fix, as the location provider reports it */
    private void moveTo(double lat, double lon, float accuracy, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    @Test
    public void afterRebootPositionReachesServerWithToken() {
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
    public void onlyAccurateFixesAreSent() throws Exception {
        app.startLocationService();
        shadowOf(Looper.getMainLooper()).idle();
        moveTo(52.5, 13.4, 200f, System.currentTimeMillis() - 3_600_000);
        shadowOf(Looper.getMainLooper()).idle();
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true)); // after any send the receiver started
        waitFor("the receiver's work", done::get);
        assertNull(backend.lastPushLocation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20)); // the update interval

        moveTo(52.51, 13.41, 199f, System.currentTimeMillis());
        waitFor("the position on the server", () -> backend.lastPushLocation() != null);
        assertEquals("199.0", backend.lastPushLocation().get("accuracy"));
    }
}
