/*
 * Checks the push switch of SettingsActivity. Toggling it sends the setting to the server, stores
 * it under "push_key" and stops, or stops and restarts, the location service; without a server the
 * request is kept in the database's request queue. LocationApp records each start and stop call
 * before delegating, so the tests can check the exact sequence.
 */
package de.evrono.appjobber;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import de.evrono.appjobber.api.GenericRequest;
import de.evrono.appjobber.api.PushEnableRequest;
import de.evrono.appjobber.data.AppjobberDbAdapter;

/** The push switch of SettingsActivity; the app records when it starts and stops the location updates. */
@Config(application = SettingsTest.LocationApp.class)
public class SettingsTest extends AppTestBase {

    public static class LocationApp extends AppJobberApp {
        final List<String> calls = new ArrayList<>();

        @Override
        public void startLocationService() {
            calls.add("start");
            super.startLocationService();
        }

        @Override
        public void stopLocationService() {
            calls.add("stop");
            super.stopLocationService();
        }
    }

    /** taps the settings row with this title */
    static void tapPreference(SettingsActivity s, String title) {
        // The preference rows live in a RecyclerView that has no children until it is measured and
        // laid out. Forcing an 800×2000 layout binds the rows that fit, so their titles can be
        // searched.
        RecyclerView list = ((PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.content)).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.title);
            // The title must match exactly; the first matching row is clicked.
            if (t != null && title.equals(t.getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // A title not among the bound rows fails the test.
        throw new AssertionError("no setting " + title);
    }

    private static boolean pushKey() {
        // An unset preference reads as true, the switch's default.
        return PreferenceManager.getDefaultSharedPreferences(AppJobberApp.get()).getBoolean("push_key", true);
    }

    @Test
    public void pushSwitchSendsTheSettingAndTurnsLocationUpdatesOffAndOn() {
        storeLogin();
        SettingsActivity s = DrawerTest.settings();
        List<String> calls = ((LocationApp) AppJobberApp.get()).calls;
        calls.clear();
        tapPreference(s, "Push-Jobs in meiner Nähe");
        // The server update and the location call happen after the tap returns, so both are waited
        // for. Boolean.FALSE.equals is false while the backend has no value yet.
        waitFor("push off", () -> Boolean.FALSE.equals(backend.pushEnabled(EMAIL)) && !calls.isEmpty());
        assertFalse(pushKey());
        // Switching push off only stops the location updates.
        assertEquals(asList("stop"), calls);

        calls.clear();
        tapPreference(s, "Push-Jobs in meiner Nähe");
        // Switching on again records a stop followed by a start, so the condition waits for
        // exactly two calls.
        waitFor("push on", () -> Boolean.TRUE.equals(backend.pushEnabled(EMAIL)) && calls.size() == 2);
        assertTrue(pushKey());
        assertEquals(asList("stop", "start"), calls);
        // A request the server accepted leaves nothing in the queue.
        assertTrue(AppjobberDbAdapter.get(s).getRequests().isEmpty());
    }

    @Test
    public void pushSwitchWithoutServerQueuesTheRequestAndTurnsLocationUpdatesOff() {
        storeLogin();
        SettingsActivity s = DrawerTest.settings();
        List<String> calls = ((LocationApp) AppJobberApp.get()).calls;
        calls.clear();
        // With the backend stopped before the tap, the push request cannot be delivered.
        backend.stop();
        tapPreference(s, "Push-Jobs in meiner Nähe");
        waitFor("the request queued", () -> !AppjobberDbAdapter.get(s).getRequests().isEmpty());
        // The first queued request is taken; it must be the push request carrying the off setting.
        GenericRequest queued = AppjobberDbAdapter.get(s).getRequests().values().iterator().next();
        assertFalse(((PushEnableRequest) queued).isPushEnabled());
        // The location updates are stopped even though the server was not reached.
        assertEquals(asList("stop"), calls);
    }
}
