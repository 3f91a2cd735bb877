/*
 * Exercises the job screen Show against the test backend. A job is opened the way the map callout,
 * a push, the overview map or My jobs opens it, then reserved, worked through subtask screens,
 * finished and uploaded, or cancelled. Other tests cover the not-loaded dialog, the map's markers
 * and route, the location listener lifecycle and the known-entry flow of database jobs. Before
 * each test loggedIn accepts the terms, stores a login and grants permissions. open and start wait
 * for the job and its subtask list, which load after the screen starts. tap captures the screen
 * started for a result and parcels its intent. answer and receiveResult feed results back into
 * Show. In each test the backend's reservation ids begin at 5001 and go up by one per reservation.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.ResourceProxy;
import de.evrono.appjobber.helper.TaskGroup;
import de.evrono.appjobber.model.ScanSubTask;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.subtask.gps.recording.GpsRecordingSubTaskActivity;
import de.evrono.appjobber.subtask.hours.HoursSubTaskActivity;
import de.evrono.appjobber.subtask.photo.PhotoSubTaskActivity;
import de.evrono.appjobber.subtask.question.QuestionSubTaskActivity;
import maps.ShadowGoogleMap;
import maps.ShadowMarker;

public class ShowTest extends AppTestBase {

    @Before
    public void loggedIn() {
        // Each test starts logged in with the terms accepted and permissions granted, so Show
        // never diverts to those screens.
        acceptTerms();
        storeLogin();
        grantPermissions();
    }

    /** Opens the job as the map callout does. */
    static Show open(long jobId, boolean viaPush) {
        // The extras match what the map callout sends: the job id, the user's position and whether
        // a push opened the job. This overload does not wait for the job to load.
        Intent intent = new Intent(AppJobberApp.get(), Show.class);
        intent.putExtra("de.evrono.show.jobID", jobId);
        intent.putExtra("de.evrono.joblits.location", new Coordinates(52.52, 13.405));
        intent.putExtra("de.evrono.show.userViaPush", viaPush);
        return launch(intent);
    }

    static Show open(long jobId) {
        Show show = open(jobId, false);
        // The job id label stays empty until the job's details have arrived.
        waitFor("the job", () -> !text(show, R.id.jobid).isEmpty());
        return show;
    }

    /** Opens the job and taps its start button. */
    static Show start(long jobId) {
        Show show = open(jobId);
        // Tapping start reserves the job on the server; the subtask rows are added only after the
        // reservation succeeds.
        show.findViewById(R.id.start_button).performClick();
        waitFor("the subtask list", () -> list(show).getChildCount() > 0);
        return show;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static LinearLayout list(Show show) {
        return show.findViewById(R.id.subtask_list);
    }

    /** the subtask row whose title contains the text, or null */
    static View row(Show show, String title) {
        for (int i = 0; i < list(show).getChildCount(); i++) {
            TextView t = list(show).getChildAt(i).findViewById(R.id.text1);
            if (t != null && t.getText().toString().contains(title)) return list(show).getChildAt(i);
        }
        return null;
    }

    static String subtitle(Show show, String title) {
        // Used only for rows known to exist; a missing row fails with an exception.
        return ((TextView) row(show, title).findViewById(R.id.text2)).getText().toString();
    }

    /** The screen a tap started; its intent goes through a Parcel, as the system passes it on. */
    static ShadowActivity.IntentForResult tap(Show show, View view) {
        // The click must start a screen for a result; getNextStartedActivityForResult returns it
        // and removes it from Robolectric's record.
        view.performClick();
        ShadowActivity.IntentForResult started = shadowOf(show).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        // Writing the intent to a Parcel fails if an extra cannot be marshalled, as it would when
        // the system passes the intent on. The parcel itself is thrown away.
        Parcel parcel = Parcel.obtain();
        started.intent.writeToParcel(parcel, 0);
        parcel.recycle();
        return started;
    }

    /** the answer QuestionSubTaskActivity hands back */
    static void answer(Show show, ShadowActivity.IntentForResult question, int id, String answer) {
        // Delivers an OK result with the subtask id and answer to Show's onActivityResult, matched
        // to the original request through its intent.
        shadowOf(show).receiveResult(question.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", id).putExtra("answer", answer));
    }

    static SenseReport report(long reservationId) {
        // Reads the locally stored report of a reservation; the cancel test expects null once it
        // is deleted.
        return AppJobberApp.get().readReport(reservationId);
    }

    /** the other seeded account takes the job (or gives it back) on the server */
    static long otherAccount(String method) throws Exception {
        // Posts straight to the local test backend with basic authentication for the second seeded
        // account, bypassing the app. The response's reservationid is returned; optLong gives 0 if
        // the response has none.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1024/api/" + method).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("neu@example.com:secret".getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            // An empty body is written for the POST; reading the input stream then returns the
            // server's JSON answer.
            out.write(new byte[0]);
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new org.json.JSONObject(body).optLong("reservationid");
    }

    @Test
    public void showsTheJobsDetailsAndHints() {
        Show show = open(101);
        assertEquals("Willkommens-Job: Lerne AppJobber kennen", text(show, R.id.jobtitle));
        assertTrue(text(show, R.id.reward).contains("€"));
        // Before the job is reserved, the distance line ends with the "not reserved" marker; the
        // text is passed as the failure message.
        assertTrue(text(show, R.id.distance), text(show, R.id.distance).endsWith("| nicht reserviert"));
        assertEquals("Job #101", text(show, R.id.jobid));
        assertEquals("Lies die Hilfe und sag uns, wie du uns gefunden hast.", text(show, R.id.short_description));
        assertEquals(View.VISIBLE, show.findViewById(R.id.start_button).getVisibility());
        // No subtask rows are listed until the job is started.
        assertEquals(0, list(show).getChildCount());

        // the hint names another job, which it opens
        LinearLayout hints = show.findViewById(R.id.hint_layout);
        assertTrue(((TextView) hints.getChildAt(0).findViewById(R.id.text)).getText().toString().contains("Foto-Job"));
        // The first hint names the photo job, and tapping it opens Show for job 102.
        hints.getChildAt(0).performClick();
        assertEquals(102L, waitForStarted(show).getLongExtra("de.evrono.show.jobID", 0));

        // the map tab shows the job's place
        ((NonSwipeViewPager) show.findViewById(R.id.viewpager)).setCurrentItem(1);
        ShadowGoogleMap map = ShadowGoogleMap.of(show.findViewById(R.id.map));
        waitFor("the job's marker", () -> map.getMarkers().size() == 1);
        assertEquals(52.5215, map.getMarkers().get(0).getPosition().latitude, 1e-6);

        // a job can be reported to the server
        shadowOf(show).clickMenuItem(R.id.report_job_action);
        // The report menu opens a dialog with a reason field. Confirming sends the report, which
        // the backend records as "job id: reason".
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.report_reason)).setText("Gibt es nicht");
        answerDialog("Was stimmt", DialogInterface.BUTTON_POSITIVE);
        waitFor("the report", () -> backend.jobReports().contains("101: Gibt es nicht"));
    }

    @Test
    public void startingReservesTheJobAndListsItsSubtasks() {
        Show show = start(102);
        // The first reservation of the test is 5001. The server marks it reserved, and locally an
        // in-progress report and the job's details are stored.
        assertEquals("reserved", backend.reservationState(5001));
        SenseReport report = report(5001);
        assertEquals(SenseReport.STATE.INPROGRESS, report.getState());
        assertEquals(102, report.getTaskId());
        assertTrue(AppjobberDbAdapter.get(AppJobberApp.get()).open().fetchJobDetails(5001).contains("Schaufenster"));
        // Once the job is reserved, the start button is gone and the "not reserved" marker is
        // removed.
        assertEquals(View.GONE, show.findViewById(R.id.start_button).getVisibility());
        assertFalse(text(show, R.id.distance).contains("nicht reserviert"));
        LinearLayout hints = show.findViewById(R.id.hint_layout); // after the job's hints: the reservation's end
        // The reservation's end date appears as the second-to-last hint, after the job's own
        // hints.
        assertTrue(((TextView) hints.getChildAt(hints.getChildCount() - 2).findViewById(R.id.text)).getText().toString()
                .startsWith("Reserviert bis"));

        // Starting the job also starts TrackingService with the start command, the reservation id
        // and a maximum GPS time of 15.
        Intent tracking = shadowOf(AppJobberApp.get()).getNextStartedService();
        assertEquals(TrackingService.class.getName(), tracking.getComponent().getClassName());
        assertEquals(TrackingService.CMD_START_TRACKING, tracking.getIntExtra(TrackingService.EXTRA_COMMAND, 0));
        assertEquals(5001, tracking.getLongExtra(TrackingService.EXTRA_RESID, 0));
        assertEquals(15, tracking.getIntExtra(TrackingService.EXTRA_MAXGPSTIME, 0));
    }

    @Test
    public void aJobWithAPromptStartsAfterTheUserAgrees() {
        Show show = open(109);
        show.findViewById(R.id.start_button).performClick();
        // Job 109 asks for consent first. Declining reserves nothing and leaves the start button
        // usable.
        answerDialog("fremde Menschen", DialogInterface.BUTTON_NEGATIVE);
        assertNull(backend.reservationState(5001));
        assertTrue(show.findViewById(R.id.start_button).isEnabled());

        show.findViewById(R.id.start_button).performClick();
        // Agreeing goes ahead with the reservation and lists the subtasks.
        answerDialog("fremde Menschen", DialogInterface.BUTTON_POSITIVE);
        waitFor("the subtask list", () -> row(show, "Passanten") != null);
        assertEquals("reserved", backend.reservationState(5001));
        ShadowActivity.IntentForResult question = tap(show, row(show, "Passanten"));
        assertEquals(QuestionSubTaskActivity.class.getName(), question.intent.getComponent().getClassName());
        // the photo, hours and GPS recording screens get the job, prompt included, as an extra
        Parcel parcel = Parcel.obtain();
        // The photo, hours and GPS recording screens receive the task object as an extra.
        // Parceling it here fails if the task, prompt included, cannot be marshalled.
        new Intent().putExtra("task", show.mTask).writeToParcel(parcel, 0);
        parcel.recycle();
    }

    @Test
    public void aRefusalShowsTheServersMessage() throws Exception {
        Show show = open(102);
        // Another account reserves job 102 first, so the server refuses this start. The refusal
        // dialog shows the server's text, and no local report is created.
        otherAccount("job/102/start");
        show.findViewById(R.id.start_button).performClick();
        answerDialog("bereits vergeben", DialogInterface.BUTTON_POSITIVE);
        assertTrue(show.findViewById(R.id.start_button).isEnabled());
        assertEquals(View.VISIBLE, show.findViewById(R.id.start_button).getVisibility());
        assertTrue(AppJobberApp.get().getReportsForJobId(102).isEmpty());

        // without the server the start fails the same way
        backend.stop();
        show.findViewById(R.id.start_button).performClick();
        answerDialog("Netzwerkfehler", DialogInterface.BUTTON_POSITIVE);
        assertTrue(show.findViewById(R.id.start_button).isEnabled());
    }

    @Test
    public void eachSubtaskRowOpensItsScreen() {
        Show show = start(101);
        // The help row opens JobHelp with request code 1, and the link row opens CookieWebActivity
        // with code 0.
        ShadowActivity.IntentForResult help = tap(show, row(show, "Ausführliche Beschreibung"));
        assertEquals(JobHelp.class.getName(), help.intent.getComponent().getClassName());
        assertEquals(1, help.requestCode);
        ShadowActivity.IntentForResult link = tap(show, row(show, "Öffne die Hilfe"));
        assertEquals(CookieWebActivity.class.getName(), link.intent.getComponent().getClassName());
        assertEquals(0, link.requestCode);
        ShadowActivity.IntentForResult question = tap(show, row(show, "Wie hast du"));
        assertEquals(2, question.requestCode);
        // the answer is written back and shown
        answer(show, question, 2, "web");
        assertEquals("Internet", subtitle(show, "Wie hast du"));
        // Coming back from the link marks its row as opened.
        assertEquals("Geöffnet", subtitle(show, "Öffne die Hilfe"));
        assertTrue(report(5001).getSubreports().toString().contains("\"answer\":\"web\""));

        // Each entry lists a job id, the text of the row to tap and the screen that row must open.
        Object[][] screens = {{102L, "Fotografiere", PhotoSubTaskActivity.class}, {105L, "Öffnungszeiten", HoursSubTaskActivity.class},
                {106L, "Schlaglöcher", GpsRecordingSubTaskActivity.class}};
        // Job 101 holds 5001, so the three jobs started below get the reservations 5002, 5003 and
        // 5004 in order.
        long reservation = 5002;
        for (Object[] s : screens) {
            Show job = start((Long) s[0]);
            ShadowActivity.IntentForResult screen = tap(job, row(job, (String) s[1]));
            assertEquals(((Class<?>) s[2]).getName(), screen.intent.getComponent().getClassName());
            assertEquals(reservation++, screen.intent.getLongExtra("de.evrono.show.reservationID", 0));
            // Adding 0L makes the id a long, so it boxes to Long like s[0]. assertEquals(Object,
            // Object) would otherwise compare an Integer with a Long and fail if getId returned an
            // int.
            assertEquals(s[0], ((SenseTaskLong) screen.intent.getSerializableExtra("task")).getId() + 0L);
            assertEquals(1, screen.intent.getIntExtra("id", 0));
        }

        // a scan goes to the scanner app, and the code read is checked against the job's codes
        Show scan = start(108);
        // The first code is not one of the job's codes and the second is, so only one of the two
        // codes counts as scanned.
        for (String code : new String[]{"0000", "4006381333931"}) {
            ShadowActivity.IntentForResult scanner = tap(scan, row(scan, "gesuchten Artikel"));
            // A scan is not handled in the app: it goes out as the scanner app's SCAN action with
            // ScanSubTask's request code, and the code read comes back in SCAN_RESULT.
            assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
            assertEquals(ScanSubTask.REQUEST_SCAN, scanner.requestCode);
            shadowOf(scan).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        }
        assertEquals("1 von 2 Codes gescannt", subtitle(scan, "gesuchten Artikel"));

        // waypoints are on the map
        Show walk = start(107);
        // Tapping the waypoint row switches the pager to the map page.
        row(walk, "Besuche").performClick();
        assertEquals(1, ((NonSwipeViewPager) walk.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void answeringAQuestionShowsAndHidesTheRowARuleDependsOn() {
        // from the app's start: the map's marker of jobs 101 and 104 zooms in, then 104's callout opens it
        Overview overview = OverviewTest.startOverview();
        ShadowGoogleMap map = OverviewTest.mapOf(overview);
        // At the starting zoom the overview map shows 9 markers. Clicking job 104's marker zooms
        // in until there are 10 markers and 104's marker holds that job alone.
        waitFor("the jobs on the map", () -> map.getMarkers().size() == 9);
        map.clickMarker(OverviewTest.markerOf(map, 104));
        waitFor("job 104 alone", () -> map.getMarkers().size() == 10
                && ((TaskGroup) OverviewTest.markerOf(map, 104).getTag()).getTasks().size() == 1);
        // The second click on the now single marker opens its callout, and the bottom toolbar
        // starts Show for job 104.
        map.clickMarker(OverviewTest.markerOf(map, 104));
        overview.findViewById(R.id.bottom_toolbar).performClick();
        Show show = launch(waitForStarted(overview));
        waitFor("the job", () -> !text(show, R.id.jobid).isEmpty());
        assertEquals(" | Umfragen", text(show, R.id.category_name));
        show.findViewById(R.id.start_button).performClick();
        waitFor("the subtask list", () -> row(show, "Terrasse?") != null);

        String seats = "Sitzplätze";
        // The seats question is hidden until the terrace question is answered yes.
        assertNull(row(show, seats));
        ShadowActivity.IntentForResult terrace = tap(show, row(show, "Terrasse?"));
        // Subtask 1 is the terrace question and subtask 2 the seats question.
        answer(show, terrace, 1, "yes");
        assertNotNull(row(show, seats));
        answer(show, tap(show, row(show, seats)), 2, "12");
        assertEquals("12", subtitle(show, seats));
        // Answering no hides the seats row again, and its "12" is removed from the report.
        answer(show, tap(show, row(show, "Terrasse?")), 1, "no");
        assertNull(row(show, seats));
        // the hidden question's answer is gone from the report too
        assertFalse(report(5001).getSubreports().toString().contains("\"12\""));
        // opened again, as My jobs opens it: the rules run over the stored answers
        Intent again = new Intent(AppJobberApp.get(), Show.class).putExtra("de.evrono.show.jobID", 104L)
                .putExtra("de.evrono.show.reservationID", 5001L);
        Show reopened = launch(again);
        waitFor("the subtask list", () -> list(reopened).getChildCount() > 0);
        assertEquals("Nein", subtitle(reopened, "Terrasse?"));
        assertNull(row(reopened, seats));
    }

    @Test
    public void aFinishedJobIsUploaded() {
        Show show = start(101);
        View done = show.findViewById(R.id.done_button);
        // The finish button stays hidden while any required subtask is open. The link counts as
        // opened once its result returns, even without data, but the question still needs an
        // answer.
        assertEquals(View.GONE, done.getVisibility());
        ShadowActivity.IntentForResult link = tap(show, row(show, "Öffne die Hilfe"));
        shadowOf(show).receiveResult(link.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, done.getVisibility());
        answer(show, tap(show, row(show, "Wie hast du")), 2, "friends");
        // The button appears after the last answer has been handled, so the test waits for it.
        waitFor("the finish button", () -> done.getVisibility() == View.VISIBLE);
        assertEquals("Job abschließen", ((TextView) done).getText().toString());
        done.performClick();
        // The first click only finishes the job and turns the button into the upload button.
        assertEquals(SenseReport.STATE.FINISHED, report(5001).getState());
        waitFor("the upload button", () -> ((TextView) done).getText().toString().equals("Job-Upload"));
        // a finished job's rows no longer open their screens
        row(show, "Wie hast du").performClick();
        assertNull(shadowOf(show).getNextStartedActivityForResult());

        done.performClick();
        assertEquals(SenseReport.STATE.UPLOADING, report(5001).getState());
        // Other services, such as tracking, were started earlier, so the recorded starts are
        // skipped until the upload service.
        Intent upload = shadowOf(AppJobberApp.get()).getNextStartedService();
        while (!upload.getComponent().getClassName().equals(UploadBoundService.class.getName())) {
            upload = shadowOf(AppJobberApp.get()).getNextStartedService();
        }
        assertEquals(5001, upload.getLongExtra(UploadBoundService.EXTRA_RESID, 0));
        // After starting the upload, Show opens My jobs and finishes itself.
        assertEquals(MyJobsActivity.class.getName(), waitForStarted(show).getComponent().getClassName());
        assertTrue(show.isFinishing());
    }

    @Test
    public void cancellingDeletesTheReportAndTheReservation() {
        Show show = start(102);
        shadowOf(show).clickMenuItem(R.id.cancel_job_action);
        // Confirming the cancel closes the screen and deletes the local report at once; the
        // server's cancellation is waited for separately.
        answerDialog("Reservierung storniert", DialogInterface.BUTTON_POSITIVE);
        assertTrue(show.isFinishing());
        assertNull(report(5001));
        waitFor("the cancelled reservation", () -> "cancelled".equals(backend.reservationState(5001)));
    }

    @Test
    public void aJobTheServerNoLongerHasShowsTheNotLoadedViewWithRetry() throws Exception {
        // The other account reserves 102 first, so opening it as a push finds a job the server no
        // longer offers.
        long taken = otherAccount("job/102/start");
        Show show = open(102, true); // as a push opens it
        // Retry fails again and shows the dialog again; declining then closes the screen.
        answerDialog("konnte nicht geladen werden", DialogInterface.BUTTON_POSITIVE);
        answerDialog("konnte nicht geladen werden", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(show.isFinishing());

        Show again = open(102, true);
        waitFor("the not loaded view", () -> ShadowDialog.getLatestDialog().isShowing());
        // The other account's reservation is cancelled with the id returned earlier, so the job is
        // free again and the next retry loads it.
        otherAccount("reservation/" + taken + "/cancel/"); // the job is free again
        answerDialog("konnte nicht geladen werden", DialogInterface.BUTTON_POSITIVE);
        waitFor("the job", () -> !text(again, R.id.jobid).isEmpty());
        assertEquals("Schaufenster fotografieren", text(again, R.id.jobtitle));
    }

    @Test
    public void theMapShowsTheRouteAndItsWaypointsWhichCanBeOverridden() {
        Show show = start(107);
        row(show, "Besuche").performClick();
        ShadowGoogleMap map = ShadowGoogleMap.of(show.findViewById(R.id.map));
        // Job 107's route produces three markers and one polyline; marker 1 is compared by its
        // latitude.
        waitFor("the waypoints", () -> map.getMarkers().size() == 3);
        assertEquals(1, map.getPolylines().size());
        assertEquals(52.5300, map.getMarkers().get(1).getPosition().latitude, 1e-6);
        // The unreachable button asks for confirmation, then lists the waypoints. Picking position
        // 1 marks that waypoint overridden.
        show.findViewById(R.id.unreachable_button).performClick();
        answerDialog("nicht erreichen", DialogInterface.BUTTON_POSITIVE);
        AlertDialog waypoints = (AlertDialog) ShadowDialog.getLatestDialog();
        waypoints.getListView().performItemClick(null, 1, 0);
        // Idling the main looper runs the updates the click posted before the row and the map are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 von 2 Wegpunkten besucht", subtitle(show, "Besuche"));
        assertTrue(report(5001).getSubreports().toString().contains("\"overridden\":[1]"));
        assertEquals(3, map.getMarkers().size());
        // The overridden waypoint keeps its marker, and its icon becomes the one ResourceProxy
        // returns for these arguments.
        assertEquals(ResourceProxy.getWaypointMarker(show, 2, true), ((ShadowMarker) Shadow.extract(map.getMarkers().get(1))).getIcon());
    }

    @Test
    public void theMapShowsAPhotoAtItsPlaceBeforeTheOwnPositionCame() throws Exception {
        Show show = start(102);
        ShadowActivity.IntentForResult photos = tap(show, row(show, "Fotografiere"));
        MyJobsTestSupport.Job job = new MyJobsTestSupport.Job();
        job.report = report(5001);
        job.task = SenseTaskLong.parseJSONLong(new JSONObject(AppjobberDbAdapter.get(AppJobberApp.get()).fetchJobDetails(5001)));
        // The photo subtask is completed through the test support with its place in Berlin's
        // centre, then the result is returned to Show.
        MyJobsTestSupport.doSubtasks(job, 1); // taken at Berlin's centre
        shadowOf(show).receiveResult(photos.intent, Activity.RESULT_OK, new Intent());
        ((NonSwipeViewPager) show.findViewById(R.id.viewpager)).setCurrentItem(1);
        ShadowGoogleMap map = ShadowGoogleMap.of(show.findViewById(R.id.map));
        waitFor("the map's markers", () -> !map.getMarkers().isEmpty());
        // Before any own position has arrived, the map shows the job's marker and a second marker
        // at the photo's place.
        assertEquals(2, map.getMarkers().size());
        assertEquals(52.52, map.getMarkers().get(1).getPosition().latitude, 1e-6);
    }

    @Test
    public void theMapsPositionUpdatesStopWhileTheJobScreenIsAway() {
        LocationManager manager = (LocationManager) AppJobberApp.get().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<Show> screen = Robolectric.buildActivity(Show.class, new Intent(AppJobberApp.get(), Show.class)
                .putExtra("de.evrono.show.jobID", 107L).putExtra("de.evrono.joblits.location", new Coordinates(52.52, 13.405))).setup();
        // The count includes the map's listener and the one for job alerts. Stopping the screen
        // must remove exactly one, and restarting it must add it back.
        int listening = shadowOf(manager).getLocationUpdateListeners().size(); // the map's and the job alerts' position
        screen.pause().stop(); // another screen in front
        assertEquals(listening - 1, shadowOf(manager).getLocationUpdateListeners().size());
        screen.start().resume();
        assertEquals(listening, shadowOf(manager).getLocationUpdateListeners().size());
        screen.pause().stop().destroy();
        // Destroying the screen leaves the other listener registered.
        assertEquals(listening - 1, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void aDatabaseJobStartsOnTheKnownEntryChosen() {
        // A last known GPS position is set before the job opens, so a position is already
        // available to the screens that read one.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5232);
        here.setLongitude(13.4115);
        shadowOf((LocationManager) AppJobberApp.get().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Show show = open(113);
        assertEquals("Briefkasten wählen", text(show, R.id.start_button));
        // For a database job the start button does not reserve; it opens AdjustPositionKnownJobs
        // for a result.
        ShadowActivity.IntentForResult choose = tap(show, show.findViewById(R.id.start_button));
        AdjustPositionKnownJobs known = launch(choose.intent);
        ShadowGoogleMap map = ShadowGoogleMap.of(known.findViewById(R.id.map));
        waitFor("the known entries", () -> map.getMarkers().size() == 3);
        Marker entry = null;
        // Each marker's tag is the entry's id; the marker for entry 2 is selected.
        for (Marker m : map.getMarkers()) if ((long) m.getTag() == 2) entry = m;
        map.clickMarker(entry);
        assertTrue(text(known, R.id.toolbar_title).contains("Karl-Liebknecht"));
        View delete = known.findViewById(R.id.delete_button);
        waitFor("the delete button", () -> delete.getVisibility() == View.VISIBLE);
        // Deleting finishes the picker with a result. Robolectric does not pass that result
        // between activities, so the test hands it to Show.
        delete.performClick();
        assertTrue(known.isFinishing());
        shadowOf(show).receiveResult(choose.intent, shadowOf(known).getResultCode(), shadowOf(known).getResultIntent());

        waitFor("the subtask list", () -> list(show).getChildCount() > 0);
        assertEquals("reserved", backend.reservationState(5001));
        // The reservation is made in delete mode, so the delete-reason question is listed and the
        // photo subtask is not.
        assertEquals("delete", report(5001).getDbMode());
        assertNotNull(row(show, "Warum soll der Eintrag weg?"));
        assertNull(row(show, "Fotografiere"));
    }
}
