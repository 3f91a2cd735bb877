/*
 * Checks, kind by kind, when a subtask's isCompleted turns true and what its getSubReport holds,
 * using jobs read from the app's database by id. Each test loads a subtask through sub, answers it
 * through its own setters, and asserts completion before and after the step that should tip it.
 * One test writes older database layouts and checks that the adapter upgrades them on open. The
 * last passes subreports through SenseReport JSON into newly loaded subtasks and requires
 * identical output.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import de.evrono.appjobber.api.CancelJobRequest;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.model.GpsRecordingSubTask;
import de.evrono.appjobber.model.Hours;
import de.evrono.appjobber.model.HoursSubTask;
import de.evrono.appjobber.model.LinkSubTask;
import de.evrono.appjobber.model.PhotoAttribute;
import de.evrono.appjobber.model.PhotosSubTask;
import de.evrono.appjobber.model.PictureDoc;
import de.evrono.appjobber.model.QuestionSubTask;
import de.evrono.appjobber.model.ScanSubTask;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SubTask;
import de.evrono.appjobber.model.WaypointsSubTask;

/** When each kind of subtask counts as done, and what its subreport keeps, for the stand-in's jobs. */
public class SubTaskRulesTest extends AppTestBase {

    /**
     * Reads the job through fetchJob on every call; the tests call sub again where they want a
     * subtask without the answers given to an earlier one.
     */
    private static SenseTaskLong job(long id) throws Exception {
        return AppjobberDbAdapter.get(AppJobberApp.get()).open().fetchJob(id, null);
    }

    /**
     * Picks the subtask whose getId equals id. If none matches, get on the empty Optional throws
     * NoSuchElementException. The cast to T is unchecked, so a wrong type fails with
     * ClassCastException at the assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends SubTask> T sub(long jobId, int id) throws Exception {
        return (T) job(jobId).getSubtasks(null).stream().filter(s -> s.getId() == id).findFirst().get();
    }

    @Test
    public void photosNeedTheMinimumAndEveryWantedPlace() throws Exception {
        PhotosSubTask monument = sub(103, 1); // two places, 40 m around them
        // Both place indexes need a point. A later putPoint for index 1 takes over from the one
        // 110 m away, and only then is the subtask complete.
        monument.putPoint(new Coordinates(52.5162, 13.4003), 0);
        monument.putPoint(new Coordinates(52.5180, 13.4019), 1); // 110 m off the second place
        assertFalse(monument.isCompleted());
        monument.putPoint(new Coordinates(52.5172, 13.4019), 1); // 22 m off
        assertTrue(monument.isCompleted());

        // Job 102's photos have no place check, so positions outside any valid range still count;
        // it completes once indexes 0 and 1 both hold a point.
        PhotosSubTask window = sub(102, 1);
        window.putPoint(new Coordinates(-1000, -1000), 0); // from the gallery
        assertFalse(window.isCompleted());
        window.putPoint(new Coordinates(-1000, -1000), 1);
        assertTrue(window.isCompleted());
        assertTrue(((PhotosSubTask) sub(105, 2)).isCompleted()); // optional

        PhotosSubTask reviewed = sub(102, 1); // as the server's response gives it back
        // time_taken arrives as a timestamp string and must reach the subreport's pictures array
        // as epoch milliseconds. The expected value is parsed with the same pattern in the JVM's
        // default zone, so the two agree in whatever zone the test runs.
        reviewed.parseResponse(new JSONObject("{id:1,photos:[{id:4,time_taken:'2024-05-06T07:08:09',location:'POINT(13.398 52.523)'}]}"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse("2024-05-06T07:08:09").getTime(),
                reviewed.getSubReport().getJSONArray("pictures").getJSONObject(0).getLong("time_taken"));
    }

    @Test
    public void questionsNeedAnAnswerWithinTheFreeTextLimits() throws Exception {
        QuestionSubTask terrace = sub(104, 1);
        assertFalse(terrace.isCompleted());
        terrace.setAnswer("yes");
        assertTrue(terrace.isCompleted());
        assertTrue(((QuestionSubTask) sub(104, 4)).isCompleted()); // optional

        QuestionSubTask payments = sub(104, 3); // several, free text of at most 40
        // With every option false, the free text decides: 41 characters are over the limit of 40,
        // while the 10 of Gutscheine complete it.
        payments.setAnswers(new boolean[3]);
        assertFalse(payments.isCompleted());
        payments.setAnswer(new String(new char[41]).replace('\0', 'x'));
        assertFalse(payments.isCompleted());
        payments.setAnswer("Gutscheine");
        assertTrue(payments.isCompleted());
        assertEquals(Arrays.asList("freetext"), payments.getAnswerForRules());
        // a rule that hides the question undoes the answer, free text included
        payments.reset();
        assertFalse(payments.isCompletedWithoutOptional());
        assertEquals("-", payments.getAnswerDisplay("-"));

        QuestionSubTask fresh = sub(104, 3); // no option chosen yet
        // The selected array starts all false, yet the free text alone is shown as the answer.
        assertFalse(fresh.getExtras().getBooleanArray("selected")[0]);
        fresh.setAnswer("Gutscheine");
        assertEquals("Gutscheine", fresh.getAnswerDisplay("-"));
        QuestionSubTask stored = sub(104, 3);
        stored.parseSubReport(new JSONObject("{id:3,type:'question',free_text:1}")); // free text flagged, none kept
        // The free_text flag without any text must not count as an answer.
        assertFalse(stored.isCompleted());
    }

    @Test
    public void hoursRecordingsScansLinksAndWaypointsNeedTheirMinimum() throws Exception {
        HoursSubTask hours = sub(105, 1);
        // Six of the seven day flags get opening times. The test expects completion only after the
        // second call marks the remaining day closed.
        boolean[] days = {true, true, true, true, true, true, false};
        hours.updateHours(new Hours(new ArrayList<>(Arrays.asList(new Hours.FromToTime("8:00", "18:00"))), null), days);
        assertFalse(hours.isCompleted());
        hours.updateHours(new Hours(new ArrayList<>(), "closed"), new boolean[]{false, false, false, false, false, false, true});
        assertTrue(hours.isCompleted());

        GpsRecordingSubTask damages = sub(106, 1); // at least 2
        // Entries added to the list from getAnswerLocations count directly; the second blank one
        // reaches the minimum of 2.
        damages.getAnswerLocations().add(new GpsRecordingSubTask.AnswerLocation());
        assertFalse(damages.isCompleted());
        damages.getAnswerLocations().add(new GpsRecordingSubTask.AnswerLocation());
        assertTrue(damages.isCompleted());
        Parcel parcel = Parcel.obtain(); // as the recording screen hands a new one on, before its position is known
        damages.getAnswerLocations().get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A new AnswerLocation has no latitude yet, and the Parcel round trip through CREATOR must
        // keep it null.
        assertNull(GpsRecordingSubTask.AnswerLocation.CREATOR.createFromParcel(parcel).latitude);

        ScanSubTask shelf = sub(108, 1); // 2 to 3 of the listed codes
        // 0000 is not listed and is refused. A listed code is accepted once and reported as a
        // duplicate when scanned again, so one distinct code stays below the minimum of 2.
        assertEquals(ScanSubTask.CODE_UNWANTED, shelf.checkCode("0000"));
        assertEquals(ScanSubTask.CODE_ACCEPTED, shelf.checkCode("4006381333931"));
        assertEquals(ScanSubTask.CODE_DUPLICATE, shelf.checkCode("4006381333931"));
        assertFalse(shelf.isCompleted());
        assertEquals(ScanSubTask.CODE_ACCEPTED, shelf.checkCode("4001724819806"));
        assertTrue(shelf.isCompleted());
        // After a third scan, checkCode answers CODE_MAX even for the unlisted 0000.
        shelf.checkCode("5449000000996");
        assertEquals(ScanSubTask.CODE_MAX, shelf.checkCode("0000"));

        LinkSubTask link = sub(101, 1);
        assertFalse(link.isCompleted());
        link.setVisited(System.currentTimeMillis());
        assertTrue(link.isCompleted());

        WaypointsSubTask walk = sub(107, 1); // 2 of 3, 40 m around them
        // A position away from every waypoint gives false. One within 40 m gives true but leaves 1
        // of the 2 needed, until override(2) completes it.
        assertFalse(walk.checkWayPoints(new Coordinates(52.5284, 13.4100)));
        assertTrue(walk.checkWayPoints(new Coordinates(52.5282, 13.4061)));
        assertFalse(walk.isCompleted());
        assertTrue(walk.override(2));
        assertTrue(walk.isCompleted());
    }

    @Test
    public void anOldDatabaseIsUpgradedWhenTheAppOpensIt() throws Exception {
        File file = AppJobberApp.get().getDatabasePath("appjobber_data");
        // Closing the adapter's connection and clearing mDb by reflection makes the file written
        // below what the next open call opens.
        Field db = AppjobberDbAdapter.class.getDeclaredField("mDb");
        db.setAccessible(true);
        for (int version : new int[]{9, 10, 12}) { // as an installed older app left it
            AppjobberDbAdapter adapter = AppjobberDbAdapter.get(AppJobberApp.get()).open();
            ((SQLiteDatabase) db.get(adapter)).close();
            db.set(adapter, null);
            SQLiteDatabase.deleteDatabase(file);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("create table jobs (id integer primary key , body text not null, modified long not null)");
            // Version 9 keys reports by id, holding job id 102 there; 10 and 12 key them by resid
            // 5001 with a separate jobid, and 12 adds fsver. The body always carries reservationid
            // 5001.
            old.execSQL("create table reports (" + (version == 9 ? "id integer primary key" : "resid integer primary key, jobid int not null")
                    + ", body text not null, config text" + (version == 12 ? ", fsver int)" : ")"));
            old.execSQL("insert into reports (" + (version == 9 ? "id" : "resid, jobid") + ", body) values ("
                    + (version == 9 ? "102" : "5001, 102") + ", '{id:102,reward:3.5,reservationid:5001}')");
            if (version == 12) old.execSQL("create table notifications (jobid integer primary key, message text)");
            old.setVersion(version);
            old.close();

            // In every layout, the upgraded database must accept and return a notification, find
            // the report under 5001 with task 102, and give a positive result for a queued
            // request.
            adapter.open().writeNotification(102, "Job", "geprüft");
            assertEquals("geprüft", adapter.getNotifications().get(0).message);
            assertEquals(102, adapter.fetchReport(5001).getTaskId());
            assertTrue(adapter.addRequestToQueue(new CancelJobRequest(5001)) > 0);
        }
    }

    @Test
    public void subreportsSurviveTheReportsJsonRoundTrip() throws Exception {
        List<SubTask> answered = new ArrayList<>();
        PhotosSubTask photos = sub(102, 1);
        Location fix = new Location("gps");
        fix.setLatitude(52.523);
        fix.setLongitude(13.398);
        PictureDoc doc = new PictureDoc(fix, null, 3, 1700000000L, 90, 1, false, true);
        doc.setFile(new File(AppJobberApp.getStorageDir(2), "5001-3.jpg"));
        doc.setManualLocation(new Coordinates(52.5231, 13.3981));
        // Attribute results are set on the subtask's map and copied into the picture with
        // updateAttributes before it is added.
        HashMap<String, PhotoAttribute> attributes = photos.getAttributes();
        attributes.get("side").setResult("left");
        attributes.get("posters").setResult(4);
        doc.updateAttributes(attributes);
        photos.addPicture(doc);
        photos.putPoint(doc.getLocation(), 3);
        answered.add(photos);
        QuestionSubTask payments = sub(104, 3);
        payments.setAnswers(new boolean[]{true, false, true});
        payments.setAnswer("Gutscheine");
        answered.add(payments);
        HoursSubTask hours = sub(105, 1);
        hours.updateHours(new Hours(new ArrayList<>(), "24h"), new boolean[]{true, false, true, false, true, false, true});
        answered.add(hours);
        GpsRecordingSubTask damages = sub(106, 1);
        damages.getAnswerLocations().add(new GpsRecordingSubTask.AnswerLocation());
        damages.getAnswerLocations().get(0).latitude = 52.5125;
        damages.getAnswerLocations().get(0).longitude = 13.4215;
        damages.getAnswerLocations().get(0).answer = "Schlagloch";
        answered.add(damages);

        // jobs holds each answered subtask's job, in the same order. Each subreport goes into a
        // SenseReport, through toJSON, text indented by 4 and parseJSON, then into a newly loaded
        // subtask, whose own subreport must print exactly like the original.
        long[] jobs = {102, 104, 105, 106};
        for (int i = 0; i < jobs.length; i++) {
            SenseReport report = new SenseReport(5);
            report.setSubreports(Arrays.asList(answered.get(i).getSubReport()));
            SenseReport read = SenseReport.parseJSON(new JSONObject(report.toJSON().toString(4)));
            SubTask fresh = sub(jobs[i], answered.get(i).getId());
            fresh.parseSubReport(read.getSubreports().get(0));
            assertEquals(answered.get(i).getSubReport().toString(), fresh.getSubReport().toString());
        }
        // A report built from job 111 must keep isSearch through toJSON and parseJSON.
        assertTrue(SenseReport.parseJSON(new SenseReport(job(111)).toJSON()).isSearch());
    }
}
