/*
 * Exercises the GPS recording subtask, which collects answer locations by starting a map screen
 * for each one, plus the link and waypoint subtasks of other jobs. The answer helper builds the
 * map screen from the intent the recording screen started for result, optionally opens the
 * position adjuster and moves its camera, then saves the answer text and passes results back up
 * the chain with returnResult. The tests check the limit of ten entries, editing the first entry
 * through a map screen recreated midway, and the locations stored in the report.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import de.evrono.appjobber.model.GpsRecordingSubTask;
import de.evrono.appjobber.model.LinkSubTask;
import de.evrono.appjobber.subtask.gps.recording.GpsRecordingSubTaskActivity;
import maps.ShadowGoogleMap;

public class GpsRecordingSubTaskTest extends SubtaskTestBase {

    /** answers the question in the map screen the recording screen started, optionally moving the place (turning the phone meanwhile) */
    private void answer(GpsRecordingSubTaskActivity gps, String answer, LatLng movedTo, boolean turned) {
        // startedForResult(gps) supplies the intent the recording screen launched, so the map
        // screen gets its extras, such as answer.list.position when editing.
        ActivityController<MapWithImageActivity> screen = Robolectric.buildActivity(MapWithImageActivity.class, startedForResult(gps)).setup();
        MapWithImageActivity map = screen.get();
        idle();
        if (movedTo != null) {
            map.findViewById(R.id.edit_map_button).performClick();
            AdjustPosition adjust = launch(startedForResult(map));
            idle();
            // The camera is moved where a user would drag the map; the marker check below shows
            // that the camera target comes back as the new position.
            ShadowGoogleMap.of(adjust.findViewById(R.id.map)).googleMap().moveCamera(CameraUpdateFactory.newLatLng(movedTo));
            adjust.findViewById(R.id.continue_button).performClick();
            if (turned) { // the map screen, recreated meanwhile, gets the result before it resumes
                Bundle state = new Bundle();
                // The old instance goes through pause, stop, save and destroy; the new one is
                // built from the original intent and the saved bundle and only started, so
                // returnResult reaches it while it is stopped.
                screen.pause().stop().saveInstanceState(state).destroy();
                screen = Robolectric.buildActivity(MapWithImageActivity.class, map.getIntent()).create(state).start();
                map = screen.get();
            }
            returnResult(map, adjust);
            // Resumes only after the result has arrived, and then the marker is read.
            if (turned) screen.resume().visible();
            LatLng marker = ShadowGoogleMap.of(map.findViewById(R.id.map)).getMarkers().get(0).getPosition();
            // Only the latitude is compared, to within 1e-6 degrees.
            assertEquals(movedTo.latitude, marker.latitude, 1e-6);
        }
        assertEquals("Was ist dort?", text(map, R.id.gps_question_text));
        ((EditText) map.findViewById(R.id.gps_answer_edit_text)).setText(answer);
        map.findViewById(R.id.save_button).performClick();
        // Passes the map screen's result back to the recording screen, which adds the entry or
        // replaces the one being edited.
        returnResult(gps, map);
    }

    @Test
    public void recordingsAreAddedAndEditedUpToTheMaximum() throws Exception {
        startJob(106);
        position(52.5130, 13.4200, 8);
        GpsRecordingSubTaskActivity gps = openRow("Markiere Schlaglöcher");
        assertEquals("Markiere Schlaglöcher und Hindernisse auf der Strecke.", text(gps, R.id.description_text));
        assertEquals("Schaden hinzufügen", text(gps, R.id.add_house_number_button));

        // Adds ten answers; only the first is moved, to 52.5125, 13.4215, while the others keep
        // the position 52.5130, 13.4200 set above.
        for (int i = 1; i <= 10; i++) {
            gps.findViewById(R.id.add_house_number_button).performClick();
            answer(gps, "Schlagloch " + i, i == 1 ? new LatLng(52.5125, 13.4215) : null, false);
        }
        // An eleventh add shows a limit dialog instead of opening the map, so nothing is started
        // for result.
        gps.findViewById(R.id.add_house_number_button).performClick();
        answerDialog("höchste Anzahl", DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(gps).getNextStartedActivityForResult());

        idle();
        RecyclerView list = gps.findViewById(R.id.recycler_view);
        list.getChildAt(0).findViewById(R.id.edit_icon_image).performClick();
        // peek reads the intent without removing it from the queue.
        Intent edit = shadowOf(gps).peekNextStartedActivityForResult().intent;
        assertEquals(0, edit.getIntExtra("answer.list.position", -1));
        // Edits entry 0 to longitude 13.4230, with the map screen recreated between the adjustment
        // and its result.
        answer(gps, "Tiefes Schlagloch", new LatLng(52.5125, 13.4230), true);
        assertEquals("Tiefes Schlagloch", texts(list.getChildAt(0)).get(0));

        gps.onBackPressed();
        returnResult(show, gps);
        // The row counts all 10 entries, even though the job asks for 2 places.
        assertEquals("10 von 2 Orten erfasst", doneRow("Markiere Schlaglöcher"));
        // Entry 0 keeps latitude 52.5125 but has the edited longitude 13.4230, while entry 1 still
        // has the start longitude 13.4200.
        List<GpsRecordingSubTask.AnswerLocation> stored = ((GpsRecordingSubTask) stored(1)).getAnswerLocations();
        assertEquals(10, stored.size());
        assertEquals("Tiefes Schlagloch", stored.get(0).answer);
        assertEquals(52.5125, stored.get(0).latitude, 1e-6);
        assertEquals(13.4230, stored.get(0).longitude, 1e-6);
        assertEquals(13.4200, stored.get(1).longitude, 1e-6);
    }

    @Test
    public void opensForAReportWithoutStoredSubreports() throws Exception {
        // A report without stored subreports must still open the screen and show the description.
        startJobWithoutSubreports(106);
        GpsRecordingSubTaskActivity gps = openRow("Markiere Schlaglöcher");
        assertEquals("Markiere Schlaglöcher und Hindernisse auf der Strecke.", text(gps, R.id.description_text));
    }

    @Test
    public void anOpenedLinkAndWaypointsWithinTheirRadiusAreDone() throws Exception {
        startJob(101);
        ShowTest.tap(show, ShowTest.row(show, "Öffne die Hilfe"));
        // The web screen returning RESULT_CANCELED still counts the link as opened.
        shadowOf(show).receiveResult(new Intent(show, CookieWebActivity.class), android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Geöffnet", doneRow("Öffne die Hilfe"));
        assertEquals(true, ((LinkSubTask) stored(1)).isCompleted());

        startJob(107);
        position(52.5284, 13.4100, 10); // 60 m from the first waypoint: not visited
        idle();
        assertEquals("0 von 2 Wegpunkten besucht", ShowTest.subtitle(show, "Besuche die markierten"));
        // Each fix lies near one waypoint; after both, the row reads 2 of 2 and the stored subtask
        // is completed.
        position(52.5282, 13.4061, 10);
        position(52.5301, 13.4098, 10);
        idle();
        assertEquals("2 von 2 Wegpunkten besucht", doneRow("Besuche die markierten"));
        assertEquals(true, stored(1).isCompleted());
    }
}
