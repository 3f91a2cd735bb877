/*
 * Follows a running job's GPS trace from the tracking service to the upload. Two positions 20
 * seconds apart are written to the report's CSV file, the same content is uploaded as the trace
 * part, and a later start command stops the service.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class TrackingTest extends MyJobsTestSupport {

    @Test
    public void traceIsWrittenWhileTheJobRunsSentWithTheReportAndStoppedWithIt() throws Exception {
        Job job = new Job();
        startInShow(101, job);
        // Start id 1 belongs to the first command; the one with id 2 comes after the upload.
        ServiceController<TrackingService> tracking = Robolectric.buildService(TrackingService.class, startedService(TrackingService.class)).create().startCommand(0, 1);
        LocationManager lm = app.getSystemService(LocationManager.class);
        long t = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(t, 52.52, 13.405, 8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        shadowOf(lm).simulateLocation(fix(t + 20_000, 52.521, 13.406, 5));
        shadowOf(Looper.getMainLooper()).idle();
        // Each line is milliseconds, longitude, latitude and accuracy, joined by semicolons, so
        // 52.52, 13.405 at accuracy 8 becomes t;13.405;52.52;8.0.
        List<String> lines = List.of(t + ";13.405;52.52;8.0", (t + 20_000) + ";13.406;52.521;5.0");
        assertEquals(lines, Files.readAllLines(new File(app.getFilesDir(), job.resid() + ".csv").toPath()));

        doSubtasks(job, 0);
        finishAndUpload(job);
        deliverUploadStart();
        waitForUpload(job);
        // The uploaded trace holds the same lines, each followed by a newline.
        assertEquals(String.join("\n", lines) + "\n", new String(backend.uploadedFile(job.resid(), "trace"), StandardCharsets.UTF_8));
        tracking.withIntent(startedService(TrackingService.class)).startCommand(0, 2);
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
    }
}
