package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;
import org.junit.Before;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SubTask;

/** Starts a job in Show and opens its subtask screens from their rows, as a person does. */
public abstract class SubtaskTestBase extends AppTestBase {
    protected Show show;

    @Before
    public void loggedIn() {
        acceptTerms();
        storeLogin();
        grantPermissions();
    }

    /** opens the job in Show and starts it */
    protected Show startJob(long jobId) {
        return show = ShowTest.start(jobId);
    }

    /** starts the job, then empties its report's stored subreports, as a report that has none yet */
    protected void startJobWithoutSubreports(int jobId) {
        startJob(jobId);
        SenseReport report = AppJobberApp.get().getReportsForJobId(jobId).get(0);
        report.setSubreports(new LinkedList<>());
        AppJobberApp.get().writeReport(report, jobId);
    }

    /** taps the subtask row and opens the screen it starts */
    protected <T extends Activity> T openRow(String title) {
        return launch(ShowTest.tap(show, ShowTest.row(show, title)).intent);
    }

    /** the row's subtitle, which must be drawn in the done colour */
    protected String doneRow(String title) {
        TextView subtitle = ShowTest.row(show, title).findViewById(R.id.text2);
        assertEquals(ContextCompat.getColor(show, R.color.subtask_completed), subtitle.getCurrentTextColor());
        return subtitle.getText().toString();
    }

    /** the subtask as the local report of the started job holds it now */
    @SuppressWarnings("unchecked")
    protected <T extends SubTask> T stored(int subtaskId) throws Exception {
        SenseReport report = AppJobberApp.get().getReportsForJobId(show.mTask.getId()).get(0);
        SenseTaskLong task = AppjobberDbAdapter.get(AppJobberApp.get()).open().fetchJob(report.getTaskId(), null);
        for (SubTask subTask : task.getSubtasks(report.getDbMode())) {
            if (subTask.getId() == subtaskId) {
                for (JSONObject json : report.getSubreports()) {
                    subTask.parseSubReport(json);
                }
                return (T) subTask;
            }
        }
        throw new AssertionError("no subtask " + subtaskId);
    }

    /** hands the result of the screen, which finished, back to the screen that started it */
    protected static void returnResult(Activity to, Activity from) {
        assertEquals(true, from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** the next screen started for a result */
    protected static Intent startedForResult(Activity from) {
        return shadowOf(from).getNextStartedActivityForResult().intent;
    }

    /** runs the main looper for a few frames */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** the device's next GPS fix, some seconds after the last */
    protected static void position(double lat, double lon, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        LocationManager manager = (LocationManager) AppJobberApp.get().getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix(System.currentTimeMillis(), lat, lon, accuracy));
    }

    protected static String text(Activity a, int id) {
        return ShowTest.text(a, id);
    }

    /** the texts of the views below root, in order */
    protected static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        if (root instanceof TextView) {
            result.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return result;
    }
}
