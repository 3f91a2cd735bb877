/*
 * Runs finished reports through UploadBoundService against the test backend. The tests check the
 * order of uploaded parts, the progress and result notifications, and pausing a report whose files
 * are missing. They also check resuming it from the running tab without resending parts that
 * already arrived, going on with the next queued report after a failure, and which uploads restart
 * when the app is created again.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class UploadTest extends MyJobsTestSupport {

    @Test
    public void finishedReportIsUploadedWithProgressThenDeletedAndNotified() throws Exception {
        Job job = new Job();
        Show show = uploadFromShow(job);
        assertEquals(MyJobsActivity.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
        deliverUploadStart();
        long resid = job.resid();
        File photo = job.report.getPictureDocs().get(0).getFile();
        // until the main thread hears of the end, the progress notification shows how far it got
        waitInBackground("the success notification", () -> notifications().getNotification((int) resid) != null);
        // The progress notification, posted under 81547, is read before waitForUpload while its
        // progress is above 0, and must be gone afterwards.
        Notification progress = notifications().getNotification(81547);
        assertEquals(app.getString(R.string.job_upload), title(progress));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        waitForUpload(job);

        // Both pictures go first, then the trace and the data, each path prefixed with the
        // report's resid.
        assertEquals(List.of(resid + "/picture1", resid + "/picture2", resid + "/trace", resid + "/data"), backend.uploads());
        Notification done = notifications().getNotification((int) resid);
        assertEquals(app.getString(R.string.upload_service_success), title(done));
        // The success notification's intent asks for page 1, while the failure's below asks for
        // page 0.
        assertEquals(1, shadowOf(done.contentIntent).getSavedIntent().getIntExtra("page", -1));
        assertNull(notifications().getNotification(81547));
        assertFalse(photo.exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failedUploadIsPausedAndPlayInRunningResumesWithoutResendingStoredFiles() throws Exception {
        Job job = new Job();
        uploadFromShow(job);
        // Deleting the second picture makes the upload fail after picture1 arrived; its bytes are
        // kept to write the file back later.
        File second = job.report.getPictureDocs().get(1).getFile();
        byte[] bytes = Files.readAllBytes(second.toPath());
        second.delete();
        deliverUploadStart();
        long resid = job.resid();
        // Failure means the service no longer queues the resid and the stored report is marked
        // paused.
        waitFor("the failure", () -> !service.isInQueue(resid) && app.readReport(resid).isUploadPaused());
        assertEquals(app.getString(R.string.upload_service_failed_missing_files), ShadowToast.getTextOfLatestToast());
        Notification failed = notifications().getNotification((int) resid);
        assertEquals(app.getString(R.string.upload_service_failed), title(failed));
        assertEquals(0, shadowOf(failed.contentIntent).getSavedIntent().getIntExtra("page", -1));
        assertEquals(1, app.getReportsForJobId(102).size()); // still found under its job, as the job screen looks it up
        assertEquals(List.of(resid + "/picture1"), backend.uploads());

        Files.write(second.toPath(), bytes);
        serviceBindable();
        MyJobsActivity myJobs = Robolectric.buildActivity(MyJobsActivity.class).setup().get();
        RecyclerView running = tab(myJobs, 0);
        ImageButton play = row(running, 0).findViewById(R.id.stopstart);
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        waitForUpload(job);
        // With the file restored, play resumes the upload, and picture1 appears only once in the
        // list.
        assertEquals(List.of(resid + "/picture1", resid + "/picture2", resid + "/trace", resid + "/data"), backend.uploads());
    }

    @Test
    public void failedUploadGoesOnWithTheNextQueuedReport() throws Exception {
        Job failing = startJob(102);
        // The second returned file of the first job is deleted so its upload fails; the second
        // job, queued behind it, must still finish while the first stays paused.
        doSubtasks(failing, 2).get(1).delete();
        finishAndUpload(failing);
        Job next = startJob(101);
        doSubtasks(next, 0);
        finishAndUpload(next);
        deliverUploadStart();
        deliverUploadStart(); // queued behind the first
        waitForUpload(next);
        assertTrue(app.readReport(failing.resid()).isUploadPaused());
    }

    @Test
    public void uploadsLeftUnpausedResumeAtTheNextStart() throws Exception {
        Job paused = startJob(102);
        doSubtasks(paused, 2);
        finishAndUpload(paused);
        Job unpaused = startJob(101);
        doSubtasks(unpaused, 0);
        finishAndUpload(unpaused);
        paused.report.setUploadPaused(true);
        app.writeReport(paused.report, 102);
        while (shadowOf(app).getNextStartedService() != null) {
            // the app ends before the system ran them: its starts are gone
        }

        // Creating the app again must start UploadBoundService for the unpaused report only: the
        // first start carries its resid and no other start of that service follows.
        app.onCreate();
        Intent start = startedService(UploadBoundService.class);
        assertEquals(unpaused.resid(), start.getLongExtra(UploadBoundService.EXTRA_RESID, 0));
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(String.valueOf(next.getComponent()).contains("UploadBoundService"));
        }
        // The start is delivered by hand. The paused report is never sent, so the backend still
        // holds its reservation as reserved.
        service.onStartCommand(start, 0, 1);
        waitForUpload(unpaused);
        assertEquals("reserved", backend.reservationState(paused.resid()));
    }
}
