/*
 * Tests the screen that lists stored push messages. Four messages are pushed, two naming job ids
 * and two with none. The screen marks whether each job is available, opens the job screen or the
 * map, and deletes single rows. A second test checks that an empty list shows a placeholder row.
 */
package de.evrono.appjobber;

import static de.evrono.appjobber.JobAlertsTest.row;
import static de.evrono.appjobber.PushMessagesTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import de.evrono.appjobber.data.AppjobberDbAdapter;

public class PushListTest extends AppTestBase {

    /**
     * Reads the availability label from the row whose title matches.
     */
    private static String state(PushListActivity a, String title) {
        return ((TextView) row(a, title).findViewById(R.id.state_view)).getText().toString();
    }

    @Test
    public void listShowsWhetherJobsAreAvailableOpensThemAndDeletesOneAtATime() {
        storeLogin();
        push("Neuer Job", "Fotos vom Spielplatz", "105");
        push("Neuer Job", "Alter Auftrag", "999");
        push("AppJobber", "Neue Prämien diese Woche", null);
        push("AppJobber", "Frohe Feiertage", null);
        PushListActivity a = launch(new Intent(AppJobberApp.get(), PushListActivity.class));
        // The job states are looked up after the list shows, so the test waits until job 999
        // reports it is no longer available.
        waitFor("the jobs' states", () -> row(a, "Alter Auftrag") != null && state(a, "Alter Auftrag").equals("Nicht mehr verfügbar"));
        assertEquals("Verfügbar", state(a, "Fotos vom Spielplatz"));

        row(a, "Fotos vom Spielplatz").performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(Show.class.getName(), show.getComponent().getClassName());
        assertEquals(105L, show.getLongExtra("de.evrono.show.jobID", 0));
        row(a, "Alter Auftrag").performClick();
        // Tapping a job that is no longer available starts no screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        row(a, "Frohe Feiertage").performClick();
        assertEquals(Overview.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Only the tapped row's message is deleted; the other message without a job stays.
        row(a, "Frohe Feiertage").findViewById(R.id.delete_notification).performClick();
        assertNull(row(a, "Frohe Feiertage"));
        assertNotNull(row(a, "Neue Prämien diese Woche"));
        // Four messages were pushed and one was deleted, leaving three in the database.
        assertEquals(3, AppjobberDbAdapter.get(a).getNotifications().size());
        row(a, "Alter Auftrag").performClick(); // now in the row of the message above it
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void emptyListSaysSo() {
        storeLogin();
        PushListActivity a = launch(new Intent(AppJobberApp.get(), PushListActivity.class));
        // With no messages stored, the list shows a single row holding the empty text.
        assertNotNull(row(a, a.getString(R.string.pushlist_empty)));
    }
}
