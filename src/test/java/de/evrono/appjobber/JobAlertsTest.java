/*
 * Tests the job alerts screen, which lists subscribed places that expand into job groups and jobs,
 * and the place search that adds a subscription. row lays the RecyclerView out at 800 by 5000 and
 * returns the first child holding a TextView with exactly the given text, so tests use it both to
 * find rows and to check that rows are gone. menu idles and reads the toolbar menu for visibility
 * checks, and waitForRequests lets queued background tasks finish before a test asserts that
 * nothing was found. The backend's subscription list is checked after each change.
 */
package de.evrono.appjobber;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicBoolean;

import de.evrono.appjobber.helper.Coordinates;

public class JobAlertsTest extends AppTestBase {

    /** the alerts screen as the drawer opens it, once its places are loaded */
    private JobAlertsActivity alerts() {
        // Stores the login before launching so the list loads the user's places, then waits until
        // Berlin Mitte shows.
        storeLogin();
        JobAlertsActivity a = launch(new Intent(AppJobberApp.get(), JobAlertsActivity.class).putExtra("profile", (java.io.Serializable) null));
        waitFor("the subscribed place", () -> row(a, "Berlin Mitte") != null);
        return a;
    }

    /** the shown row of a list (laid out in full) with the text */
    static View row(Activity a, String text) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 5000);
        // Only attached children are searched, so rows not bound count as absent and give null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /**
     * Depth-first: a TextView matches only on exact text, and a ViewGroup matches when any
     * descendant does.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().equals(text);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static Menu menu(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** lets the app's queued background requests finish */
    static void waitForRequests() {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
        // after every AsyncTask queued before it; draining the looper afterwards delivers their
        // posted results.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("the requests sent", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placeExpandsToItsJobsWhichOpenMapAndJob() {
        JobAlertsActivity a = alerts();
        // The place row sums up 13 jobs: 10 new plus 3 search jobs.
        assertTrue(hasText(row(a, "Berlin Mitte"), "13 Jobs (10 neue, 3 Suchjobs)"));
        assertNull(row(a, "Fotodokumentation"));
        // Clicking the place expands its groups; the click at the end collapses them again.
        row(a, "Berlin Mitte").performClick();
        assertTrue(hasText(row(a, "Fotodokumentation"), "3 neue Jobs"));

        row(a, "Fotodokumentation").performClick();
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Overview.class.getName(), map.getComponent().getClassName());
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The goTo point must lie within a distance of 2500 of 52.52, 13.405.
        assertTrue(((Coordinates) map.getSerializableExtra("goTo")).distance(new Coordinates(52.52, 13.405)) < 2500);

        row(a, "Defekte Parkbank melden").performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(Show.class.getName(), show.getComponent().getClassName());
        // The job row passes its id 111 as a long extra; a default of 0 makes a missing extra
        // fail.
        assertEquals(111L, show.getLongExtra("de.evrono.show.jobID", 0));

        row(a, "Berlin Mitte").performClick();
        assertNull(row(a, "Fotodokumentation"));
    }

    @Test
    public void longPressSelectsAndDeleteCancelsOnServer() {
        JobAlertsActivity a = alerts();
        // With nothing selected the delete action is hidden, and the help item explains deleting
        // in a dialog that is confirmed.
        assertFalse(menu(a).findItem(R.id.delete_action).isVisible());
        menu(a).performIdentifierAction(R.id.delete_help, 0);
        answerDialog(a.getString(R.string.delete_alerts_message), DialogInterface.BUTTON_POSITIVE);

        row(a, "Berlin Mitte").performLongClick();
        assertTrue(menu(a).findItem(R.id.delete_action).isVisible());
        a.onBackPressed(); // back first clears the selection
        assertFalse(a.isFinishing());
        assertTrue(menu(a).findItem(R.id.delete_help).isVisible());

        row(a, "Berlin Mitte").performLongClick();
        menu(a).performIdentifierAction(R.id.delete_action, 0);
        // Deleting finishes asynchronously; once the empty view shows, the backend holds no
        // subscriptions for the user.
        waitFor("the empty list", () -> a.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertTrue(backend.subscriptions(EMAIL).isEmpty());
        // After deleting nothing is selected, so the help item is back.
        assertTrue(menu(a).findItem(R.id.delete_help).isVisible());
    }

    @Test
    public void subscribedPlaceShowsInTheAlertsWithItsJobs() {
        Overview start = OverviewTest.startOverview();
        // Reaches the alerts the way a user does, through the overview's drawer, once the
        // login-only item appears.
        waitFor("the logged-in drawer", () -> DrawerTest.titles(start).contains("Job-Alarme"));
        DrawerTest.tap(start, "Job-Alarme");
        JobAlertsActivity a = launch(waitForStarted(start));
        waitFor("the subscribed place", () -> row(a, "Berlin Mitte") != null);
        a.findViewById(R.id.add_button).performClick();
        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        // The search screen receives the current number of subscriptions, here 1.
        assertEquals(1, search.getIntExtra("currentSubs", 0));
        SubscribeAlertsActivity s = Robolectric.buildActivity(SubscribeAlertsActivity.class, search).setup().get();
        SearchView field = (SearchView) menu(s).findItem(R.id.search).getActionView();
        ListView places = s.findViewById(R.id.list);

        field.setQuery("Be", false); // two letters: no search yet
        // Waiting for queued requests makes sure that a search, had one been sent, would already
        // have filled the list.
        waitForRequests();
        assertEquals(0, places.getCount());
        field.setQuery("Ber", false);
        // Three letters find 4 places; Berlin P narrows them to 1.
        waitFor("the places found", () -> places.getCount() == 4);
        field.setQuery("Berlin P", false);
        waitFor("the place found", () -> places.getCount() == 1);
        shadowOf(places).clickFirstItemContainingText("Prenzlauer Berg");
        // Choosing a place subscribes and finishes with RESULT_OK; the backend then holds
        // subscriptions 1 and 2.
        waitFor("the subscription", s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(asList(1, 2), backend.subscriptions(EMAIL));

        // Handing the result to the alerts screen makes it show the new place, whose jobs expand
        // on click.
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, null);
        waitFor("the new place", () -> row(a, "Berlin Prenzlauer Berg") != null);
        row(a, "Berlin Prenzlauer Berg").performClick();
        assertTrue(row(a, "Milchpreis im Supermarkt prüfen") != null);
    }
}
