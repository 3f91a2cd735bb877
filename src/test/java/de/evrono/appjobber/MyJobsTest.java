/*
 * Tests the three tabs of MyJobsActivity (running, checking, completed) against the test backend,
 * with jobs prepared by MyJobsTestSupport. Running jobs come from locally kept reports, and the
 * other two tabs show results submitted and reviewed on the server. The last test follows one
 * photo job from Show through the upload service, the finished notification and the review to a
 * dispute. Screens listing jobs bind the upload service, so serviceBindable must be called before
 * such an activity is built, as open and the upload test do.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.DisputeRequest;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.model.SenseReport;

public class MyJobsTest extends MyJobsTestSupport {

    /**
     * page selects the tab opened first: 0 running, 1 checking, 2 completed.
     */
    private MyJobsActivity open(int page) {
        serviceBindable();
        Intent intent = new Intent(app, MyJobsActivity.class).putExtra("page", page); // as the drawer and notifications start it
        return Robolectric.buildActivity(MyJobsActivity.class, intent).setup().get();
    }

    private static int color(RecyclerView list, int row) {
        return ((TextView) row(list, row).findViewById(R.id.state)).getCurrentTextColor();
    }

    /**
     * Synthesises a left drag on the row: down 10 px inside the right edge, ten moves of w/12
     * each, then up at w/6. For a 1200 px list that is 1190, 1090 … 190, then up at 200, about
     * five sixths of the width. The second of idling lets the swipe settle and its dialog show.
     */
    private static void swipeLeft(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w - 10 - i * w / 12, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w / 6, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void runningListsLocalJobsOpensTheJobAndSwipeDeletesAndCancels() throws Exception {
        // Both jobs are reserved on the server with local reports; 102 is then marked finished so
        // the two rows differ in state.
        Job started = startJob(101);
        Job finished = startJob(102);
        finished.report.setState(SenseReport.STATE.FINISHED);
        app.writeReport(finished.report, 102);
        RecyclerView running = tab(open(0), 0);

        assertEquals("Willkommens-Job: Lerne AppJobber kennen", text(running, 0, R.id.title));
        assertEquals("Job #101", text(running, 0, R.id.jobid));
        assertTrue(text(running, 0, R.id.state).startsWith("Reserviert bis "));
        // A finished local job shows the finished label but keeps the running colour.
        assertEquals(app.getString(R.string.finished), text(running, 1, R.id.state));
        assertEquals(ContextCompat.getColor(app, R.color.jobRunning), color(running, 1));

        // A tap opens Show with the reservation id, the job id and a Coordinates location in its
        // extras.
        row(running, 1).performClick();
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(Show.class.getName(), show.getComponent().getClassName());
        assertEquals(finished.resid(), show.getLongExtra("de.evrono.show.reservationID", 0));
        assertEquals(102L, show.getLongExtra("de.evrono.show.jobID", 0));
        assertTrue(show.getSerializableExtra("de.evrono.joblits.location") instanceof Coordinates);

        // Confirming the swipe cancels the reservation on the server and deletes the local report,
        // leaving one row.
        swipeLeft(running, row(running, 0));
        answerDialog(app.getString(R.string.listreport_dialog_deletemessage), DialogInterface.BUTTON_POSITIVE);
        waitFor("the cancellation", () -> "cancelled".equals(backend.reservationState(started.resid())));
        assertNull(app.readReport(started.resid()));
        assertEquals(1, running.getAdapter().getItemCount());
    }

    @Test
    public void checkingAndCompletedShowTheServersResultsColouredAndLoadMoreOnScroll() throws Exception {
        List<Long> ids = new ArrayList<>();
        // 23 results of job 111 go to checking. The first two are denied, the second also
        // disputed, and seeded result 4002 is disputed and denied again, so 21 stay in checking
        // and four are completed.
        for (int i = 0; i < 23; i++) ids.add(submitted(111));
        review(ids.get(0), "denied", "Unscharf");
        review(ids.get(1), "denied", "Falsche Bank");
        assertEquals(200, AppJobberApi.get(app).execute(new DisputeRequest(ids.get(1), "Die Bank ist richtig.")).getStatus());
        assertEquals(200, AppJobberApi.get(app).execute(new DisputeRequest(4002, "Der Preis ist lesbar.")).getStatus());
        review(4002, "denied", "Weiterhin unlesbar");
        MyJobsActivity myJobs = open(1);

        RecyclerView checking = tab(myJobs, 1);
        // The first page holds 20 results plus a loading row at index 20, hence 21 items.
        // Scrolling to that row loads the last result, leaving 21 real rows and no loading row.
        waitFor("the first page", () -> checking.getAdapter().getItemCount() == 21);
        assertEquals("Defekte Parkbank melden", text(checking, 0, R.id.title));
        assertEquals(app.getString(R.string.result_in_check), text(checking, 0, R.id.state));
        assertEquals(ContextCompat.getColor(app, R.color.lightGray), color(checking, 0));
        assertEquals(1, checking.getAdapter().getItemViewType(20)); // the loading row
        checking.scrollToPosition(20);
        waitFor("the second page", () -> checking.getAdapter().getItemViewType(20) == 0);
        assertEquals(21, checking.getAdapter().getItemCount());
        // a refresh, and the list is scrolled before the first page came again
        MenuItem refresh = ((Toolbar) myJobs.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh_action);
        // After the refresh the count must return to 21, so the early scroll does not add a page
        // twice.
        FragmentManager.findFragment(checking).onOptionsItemSelected(refresh);
        checking.scrollBy(0, -300);
        waitFor("the first page again", () -> checking.getAdapter().getItemCount() == 21);

        RecyclerView completed = tab(myJobs, 2);
        waitFor("the completed results", () -> completed.getAdapter().getItemCount() == 4);
        // Completed rows from top to bottom are the dispute, the plain denial, the denial after a
        // dispute and the accepted one, each with its colour. The plain denial uses Color.RED
        // rather than a colour resource.
        int[][] expected = {
                {R.string.result_dispute, ContextCompat.getColor(app, R.color.jobDisputed)},
                {R.string.result_denied, Color.RED},
                {R.string.result_denied_dispute, ContextCompat.getColor(app, R.color.jobRejected)},
                {R.string.result_accepted, ContextCompat.getColor(app, R.color.jobAccepted)}};
        for (int i = 0; i < 4; i++) {
            assertEquals(app.getString(expected[i][0]), text(completed, i, R.id.state));
            assertEquals(expected[i][1], color(completed, i));
        }
    }

    @Test
    public void doneJobIsUploadedCheckedDeniedAndDisputed() throws Exception {
        Job job = new Job();
        Show show = uploadFromShow(job);
        // The service must be bindable before Show's started intent opens My jobs, where the fresh
        // report shows as uploading with its progress.
        serviceBindable();
        MyJobsActivity myJobs = launch(shadowOf(show).getNextStartedActivity());
        RecyclerView running = tab(myJobs, 0);
        assertEquals(app.getString(R.string.uploading), text(running, 0, R.id.state));
        assertEquals(View.VISIBLE, row(running, 0).findViewById(R.id.progress_holder).getVisibility());

        // Hands the queued foreground start to the service; once uploaded, the report leaves the
        // running list and the empty view shows.
        deliverUploadStart();
        waitForUpload(job);
        waitFor("the empty running list", () -> running.getAdapter().getItemCount() == 0
                && myJobs.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        // The finished upload's notification uses the reservation id as its id, and its content
        // intent opens My jobs, read here on the checking tab.
        Notification done = notifications().getNotification((int) job.resid());
        MyJobsActivity checkingScreen = launch(shadowOf(done.contentIntent).getSavedIntent());
        RecyclerView checking = tab(checkingScreen, 1);
        assertEquals("Schaufenster fotografieren", text(checking, 0, R.id.title));
        assertEquals(app.getString(R.string.result_in_check), text(checking, 0, R.id.state));

        // Denying on the server moves the result to completed, and it appears there only after the
        // toolbar refresh.
        review(job.resid(), "denied", "Das Schaufenster ist nicht zu sehen.");
        RecyclerView completed = tab(checkingScreen, 2);
        tapMenu(checkingScreen.findViewById(R.id.toolbar), R.id.refresh_action);
        // the seeded results 4001 and 4002 (denied too) were listed before: wait for the new one on top
        waitFor("the denied result", () -> completed.getAdapter().getItemCount() == 3
                && app.getString(R.string.result_denied).equals(text(completed, 0, R.id.state)));
        // The denied row opens the review screen; the dispute must appear in its history and set
        // the server's response state to dispute.
        row(completed, 0).performClick();
        NachbearbeitungActivity review = launch(shadowOf(checkingScreen).getNextStartedActivity());
        dispute(review, "Es ist links im Bild.");
        review.findViewById(R.id.history_view).performClick();
        waitFor("the dispute in the history", () -> texts(review.findViewById(R.id.history_layout)).contains("Es ist links im Bild."));
        assertEquals("dispute", backend.responseState(job.resid()));
    }
}
