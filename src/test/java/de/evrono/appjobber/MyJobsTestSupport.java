package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.CompleteReportRequest;
import de.evrono.appjobber.api.UploadFileRequest;
import de.evrono.appjobber.api.GetPermissionRequest;
import de.evrono.appjobber.api.GetPermissionResponse;
import de.evrono.appjobber.api.GetTaskDetailsRequest;
import de.evrono.appjobber.api.GetTaskDetailsResponse;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.fragments.MyJobsFinishedFragment;
import de.evrono.appjobber.fragments.MyJobsRunningFragment;
import de.evrono.appjobber.fragments.MyJobsWaitingFragment;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.model.GpsRecordingSubTask;
import de.evrono.appjobber.model.PhotosSubTask;
import de.evrono.appjobber.model.PictureDoc;
import de.evrono.appjobber.model.QuestionSubTask;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SubTask;

/**
 * Helpers of the upload and My jobs tests: a job started, done and handed to the upload as the job
 * screen and the subtask screens do it, the upload service as the system runs it, the reviewer's request.
 */
public abstract class MyJobsTestSupport extends AppTestBase {
    protected static final Coordinates BERLIN = new Coordinates(52.52, 13.405);
    protected AppJobberApp app;
    protected UploadBoundService service;

    @Before
    public void loggedIn() {
        app = AppJobberApp.get();
        acceptTerms();
        storeLogin();
        service = Robolectric.buildService(UploadBoundService.class).create().get();
    }

    /** A screen binds the upload service: the system hands it the service's binder. */
    protected void serviceBindable() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadBoundService.class),
                service.onBind(new Intent(app, UploadBoundService.class)));
    }

    /** A started job as the job screen keeps it: reserved on the stand-in, local report with the job's details. */
    protected static class Job {
        SenseTaskLong task;
        SenseReport report;

        long resid() {
            return report.getReservationId();
        }
    }

    protected Job startJob(long jobId) throws Exception {
        Job job = new Job();
        GetTaskDetailsResponse details = (GetTaskDetailsResponse) AppJobberApi.get(app).execute(new GetTaskDetailsRequest(jobId, BERLIN));
        GetPermissionResponse permission = (GetPermissionResponse) AppJobberApi.get(app).execute(new GetPermissionRequest(jobId, false));
        assertEquals(200, permission.getStatus());
        job.task = details.mTask;
        job.report = new SenseReport(job.task);
        job.report.setReservationId(permission.reservationId);
        job.report.setExpiry(permission.reservedTime);
        job.report.setState(SenseReport.STATE.INPROGRESS);
        app.createReport(job.report, jobId);
        AppjobberDbAdapter.get(app).setJobDetails(permission.reservationId, details.mTaskJSON.toString());
        return job;
    }

    /** Opens the job in Show and taps its start button: Show reserves it, keeps the report and starts the trace. */
    protected Show startInShow(long jobId, Job job) throws Exception {
        grantPermissions();
        Show show = launch(new Intent(app, Show.class).putExtra("de.evrono.show.jobID", jobId).putExtra("de.evrono.joblits.location", BERLIN));
        waitFor("the job", () -> ((TextView) show.findViewById(R.id.jobid)).getText().length() > 0);
        show.findViewById(R.id.start_button).performClick();
        waitFor("the started job", () -> !app.getReportsForJobId(jobId).isEmpty());
        job.report = app.getReportsForJobId(jobId).get(0);
        job.task = SenseTaskLong.parseJSONLong(new org.json.JSONObject(AppjobberDbAdapter.get(app).fetchJobDetails(job.resid())));
        return show;
    }

    /** A photo job done in Show: the photo screen stores its photos and returns, then Show's finish and upload buttons. */
    protected Show uploadFromShow(Job job) throws Exception {
        Show show = startInShow(102, job);
        ViewGroup rows = show.findViewById(R.id.subtask_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).toString().contains("Fotografiere")) rows.getChildAt(i).performClick();
        }
        Intent photoScreen = shadowOf(show).getNextStartedActivityForResult().intent;
        doSubtasks(job, 2);
        shadowOf(show).receiveResult(photoScreen, android.app.Activity.RESULT_OK, new Intent());
        for (int i = 0; i < 2; i++) { // finish, then upload: the button, or the floating one while the button is out of sight
            View done = show.findViewById(R.id.done_button);
            (done.getVisibility() == View.VISIBLE ? done : show.findViewById(R.id.fab)).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return show;
    }

    /** Does the job's subtasks as their screens store them: photos (files), question answers, GPS recordings. */
    protected static List<File> doSubtasks(Job job, int photos) throws Exception {
        List<File> files = new ArrayList<>();
        List<org.json.JSONObject> subreports = new ArrayList<>();
        for (SubTask sub : job.task.getSubtasks(null)) {
            if (sub instanceof PhotosSubTask) {
                for (int i = 1; i <= photos; i++) {
                    PictureDoc doc = new PictureDoc(null, BERLIN, i, System.currentTimeMillis(), 0, 1, false, false);
                    doc.setFile(photo("IMG_" + job.resid() + "_" + i + ".jpg", 1500 + i));
                    ((PhotosSubTask) sub).addPicture(doc);
                    ((PhotosSubTask) sub).putPoint(BERLIN, i);
                    files.add(doc.getFile());
                }
            } else if (sub instanceof QuestionSubTask) {
                ((QuestionSubTask) sub).setAnswer("seat");
            } else if (sub instanceof GpsRecordingSubTask) {
                for (int i = 1; i <= 2; i++) {
                    GpsRecordingSubTask.AnswerLocation a = new GpsRecordingSubTask.AnswerLocation();
                    a.id = i;
                    a.latitude = i == 1 ? 52.515 : 52.516;
                    a.longitude = i == 1 ? 13.419 : 13.42;
                    a.answer = "Schlagloch " + i;
                    ((GpsRecordingSubTask) sub).getAnswerLocations().add(a);
                }
            }
            subreports.add(sub.getSubReport());
        }
        job.report.setSubreports(subreports);
        AppJobberApp.get().writeReport(job.report, job.task.getId());
        return files;
    }

    protected static File photo(String name, int size) throws IOException {
        File f = new File(AppJobberApp.get().getFilesDir(), name);
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(new byte[size]);
        }
        return f;
    }

    /** The job screen's finish and upload buttons: the report is finished, then uploading, and the service started. */
    protected void finishAndUpload(Job job) {
        job.report.setState(SenseReport.STATE.FINISHED);
        job.report.setState(SenseReport.STATE.UPLOADING);
        app.writeReport(job.report, job.task.getId());
        Intent intent = new Intent(app, UploadBoundService.class);
        intent.putExtra(UploadBoundService.EXTRA_RESID, job.resid());
        androidx.core.content.ContextCompat.startForegroundService(app, intent);
    }

    /** The system delivers the next start of the upload service to the running service. */
    protected void deliverUploadStart() {
        Intent started = startedService(UploadBoundService.class);
        service.onStartCommand(started, 0, 1);
    }

    /** The next started intent of that service (others started meanwhile are passed over). */
    protected Intent startedService(Class<?> c) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) return i;
        }
        fail("no start of " + c.getSimpleName());
        return null;
    }

    protected void waitForUpload(Job job) {
        waitFor("the upload of " + job.resid(), () -> "completed".equals(backend.reservationState(job.resid()))
                && app.readReport(job.resid()) == null && !service.isInQueue(job.resid()));
    }

    /** Waits for background work alone, the main thread not running (what it is told stays queued). */
    protected static void waitInBackground(String what, java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The row's view once the list shows it. */
    protected static View row(RecyclerView list, int row) {
        list.scrollToPosition(row);
        waitFor("row " + row, () -> list.findViewHolderForAdapterPosition(row) != null);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    protected Job uploadedJob(long jobId, int photos) throws Exception {
        Job job = startJob(jobId);
        doSubtasks(job, photos);
        finishAndUpload(job);
        deliverUploadStart();
        waitForUpload(job);
        return job;
    }

    /** A result sent straight through the app's requests (start, the report's data, complete): the server's list grows. */
    protected long submitted(long jobId) throws Exception {
        Job job = startJob(jobId);
        File data = new File(app.getFilesDir(), job.resid() + ".json");
        Files.write(data.toPath(), job.report.toJSON().toString().getBytes(StandardCharsets.UTF_8));
        AppJobberApi api = AppJobberApi.get(app);
        assertEquals(200, api.execute(new UploadFileRequest(data, "data", "json", "x-application/appjobber-response-data", job.resid())).getStatus());
        assertEquals(200, api.execute(new CompleteReportRequest(job.resid())).getStatus());
        app.deleteReport(job.report, false);
        return job.resid();
    }

    protected static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppJobberApp.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    protected static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The reviewer's step on the stand-in. */
    protected static void review(long id, String state, String comment) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.HOST + "/admin/review").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("id=" + id + "&state=" + state + "&comment=" + URLEncoder.encode(comment, "UTF-8")).getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** The list of a My jobs tab (0 running, 1 checking, 2 completed) after tapping it. */
    protected static RecyclerView tab(MyJobsActivity a, int page) {
        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabs)).getTabAt(page).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Class<?> c = new Class<?>[]{MyJobsRunningFragment.class, MyJobsWaitingFragment.class, MyJobsFinishedFragment.class}[page];
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return f.getView().findViewById(R.id.recycler_view);
        }
        throw new AssertionError("no page " + page);
    }

    /** Texts of a row's views by id. */
    protected static String text(RecyclerView list, int row, int id) {
        return ((TextView) row(list, row).findViewById(id)).getText().toString();
    }

    /** Taps a toolbar menu item (its action view if it has one). */
    protected static void tapMenu(Toolbar toolbar, int id) {
        android.view.MenuItem item = toolbar.getMenu().findItem(id);
        if (item.getActionView() != null) item.getActionView().performClick();
        else toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Files a dispute from the review's menu: the reason typed into its dialog, sent, the success confirmed. */
    protected static void dispute(NachbearbeitungActivity review, String reason) {
        Toolbar toolbar = review.findViewById(R.id.toolbar);
        waitFor("the review's menu", () -> toolbar.getMenu().findItem(R.id.dispute_menu_item) != null);
        tapMenu(toolbar, R.id.dispute_menu_item);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) views(d.getWindow().getDecorView(), EditText.class).get(0)).setText(reason);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerDialog(review.getString(R.string.dispute_success), DialogInterface.BUTTON_NEUTRAL);
    }

    /** The views of that type in a view tree, in order. */
    protected static List<View> views(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (View t : views(v, TextView.class)) out.add(((TextView) t).getText().toString());
        return out;
    }
}
