package de.evrono.appjobber;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;
import com.squareup.picasso.PicassoProvider;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.data.AppjobberDbAdapter;

/**
 * Runs the app under Robolectric against the backend stand-in (stubs/backend), reset before each test.
 * The app keeps singletons in static fields, which outlive a test in Robolectric's sandbox: they are
 * cleared after each test, as a new app process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "jobber@example.com";
    protected static final String PASSWORD = "secret";

    protected Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start();
        backend.reset();
    }

    /** A phone creates the manifest's content providers at the app's start, Robolectric does not: Picasso's gives
     *  Picasso.get() its context. */
    @Before
    public void createPicassoProvider() {
        Robolectric.setupContentProvider(PicassoProvider.class, "de.evrono.appjobber.com.squareup.picasso");
    }

    /** The next test's app is created before its @Before: its singletons are cleared after this one. */
    @After
    public void clearSingletons() throws Exception {
        clearStatic(AppJobberApi.class, "sInstance", null);
        clearStatic(AppJobberImageCache.class, "instance", null);
        Object db = field(AppjobberDbAdapter.class, "mInstance").get(null);
        for (String name : new String[]{"mCtx", "mDb", "mDbHelper"}) {
            field(AppjobberDbAdapter.class, name).set(db, null);
        }
        AppJobberApp.categoryDownloaded = false;
        AppJobberApp.rewardFilterDownloaded = false;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void clearStatic(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    /** the state after the terms were accepted, as Terms stores it */
    protected static void acceptTerms() {
        AppJobberApp.get().getSharedPreferences("appjobber", Activity.MODE_PRIVATE).edit()
                .putInt("accepted_terms_version", 2).putInt("read_updated_terms", 2).apply();
    }

    /** the permissions PermissionHelper asks for, as the user grants them */
    protected static void grantPermissions() {
        shadowOf(AppJobberApp.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** a GPS fix as the device's location provider reports it */
    protected static Location fix(long time, double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(time);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** the state after a login, as LoginManager stores it */
    protected static void storeLogin() {
        AppJobberApi.get(AppJobberApp.get()).setCredentials(EMAIL, PASSWORD);
    }

    /** Runs the main looper (its clock too) while background work and the stand-in answer, until cond holds. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent waitForStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for a dialog that shows the text, then taps its button (DialogInterface.BUTTON_POSITIVE ...). */
    protected static void answerDialog(String text, int button) {
        waitFor("a dialog with " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null
                    && ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains(text);
        });
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(button)
                : ((android.app.AlertDialog) d).getButton(button);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(c, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
