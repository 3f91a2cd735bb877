package de.evrono.appjobber.subtask;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.AppTestBase;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GetPermissionRequest;
import de.evrono.appjobber.api.GetPermissionResponse;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SubTask;

/** Starts a job of the stand-in as Show does and opens its subtask screens as Show does. */
public abstract class SubtaskTestBase extends AppTestBase {
    protected SenseTaskLong task;
    protected long resId;

    /** reserves the job on the stand-in and creates its local report, as starting a job in Show does */
    protected void startJob(long jobId) throws Exception {
        storeLogin();
        AppJobberApp app = AppJobberApp.get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        task = AppjobberDbAdapter.get(app).open().fetchJob(jobId, null);
        GetPermissionResponse permission = (GetPermissionResponse) AppJobberApi.get(app).execute(new GetPermissionRequest(jobId, false));
        resId = permission.reservationId;
        SenseReport report = new SenseReport(task);
        report.setReservationId(resId);
        report.setState(SenseReport.STATE.INPROGRESS);
        app.createReport(report, task.getId());
    }

    /** the intent Show starts a subtask screen with */
    protected Intent subtaskIntent(Class<? extends Activity> screen, int subtaskId) {
        return new Intent(AppJobberApp.get(), screen).putExtra("de.evrono.show.reservationID", resId)
                .putExtra("task", task).putExtra("id", subtaskId);
    }

    /** the subtask as the local report holds it now */
    @SuppressWarnings("unchecked")
    protected <T extends SubTask> T stored(int subtaskId) throws Exception {
        SenseTaskLong fresh = AppjobberDbAdapter.get(AppJobberApp.get()).open().fetchJob(task.getId(), null);
        SenseReport report = AppJobberApp.get().readReport(resId);
        for (SubTask subTask : fresh.getSubtasks(report.getDbMode())) {
            if (subTask.getId() == subtaskId) {
                for (org.json.JSONObject json : report.getSubreports()) {
                    subTask.parseSubReport(json);
                }
                return (T) subTask;
            }
        }
        throw new AssertionError("no subtask " + subtaskId);
    }

    /** hands the started screen's result back to the screen that started it */
    protected static void returnResult(Activity from, Activity to) {
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the next screen started for a result */
    protected static Intent startedForResult(Activity from) {
        return shadowOf(from).getNextStartedActivityForResult().intent;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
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
