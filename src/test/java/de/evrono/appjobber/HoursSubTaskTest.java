/*
 * Walks the opening-hours subtask: the hours screen lists the week, and each change is made in a
 * separate edit screen started for result and answered with returnResult. find idles and searches
 * the edit screen's RecyclerView rows, pickTime drives the latest time picker dialog, and days
 * flattens every row of the hours list into its texts. The test edits two days at once, marks two
 * days closed, survives a recreation and checks the stored subtask.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.ArrayList;
import java.util.List;

import de.evrono.appjobber.model.HoursSubTask;
import de.evrono.appjobber.subtask.hours.EditHoursSubTaskActivity;
import de.evrono.appjobber.subtask.hours.HoursSubTaskActivity;

public class HoursSubTaskTest extends SubtaskTestBase {

    /**
     * Idles first so the RecyclerView has bound its rows, searches only the attached row views,
     * and fails with the id when none holds it.
     */
    private static View find(Activity a, int id) {
        idle();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null) return v;
        }
        throw new AssertionError("no view " + id);
    }

    /**
     * Clicking the field opens a TimePickerDialog; updateTime sets hour and minute, and the
     * positive button hands them to the field.
     */
    private static void pickTime(View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Builds each row through the adapter with no recycled view, so rows off screen are included
     * too; with two texts per row, seven rows give 14 entries, and index 2k+1 is the value of row
     * k.
     */
    private static List<String> days(HoursSubTaskActivity hours) {
        ListView list = hours.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    @Test
    public void sevenDaysWithHoursAndWholeDaysAreSaved() throws Exception {
        startJob(105);
        ActivityController<HoursSubTaskActivity> controller = Robolectric.buildActivity(HoursSubTaskActivity.class,
                ShowTest.tap(show, ShowTest.row(show, "Trage die Öffnungszeiten")).intent).setup();
        HoursSubTaskActivity hours = controller.get();
        assertEquals("Trage die Öffnungszeiten für jeden Tag ein.", text(hours, R.id.text));
        assertEquals(14, days(hours).size());
        assertEquals("Nicht erfasst", days(hours).get(1));

        hours.findViewById(R.id.edit_button).performClick();
        EditHoursSubTaskActivity edit = launch(startedForResult(hours));
        // Two day buttons are selected, so one set of times applies to both days.
        find(edit, R.id.dayButton6).performClick();
        find(edit, R.id.dayButton7).performClick();
        pickTime(find(edit, R.id.openEditText), 9, 0);
        pickTime(find(edit, R.id.closeEditText), 18, 30);
        find(edit, R.id.save_button).performClick();
        returnResult(hours, edit);
        // Index 9 is the value of row 4 and index 11 that of row 5, which stays unrecorded.
        assertEquals("9:00 - 18:30", days(hours).get(9));
        assertEquals("Nicht erfasst", days(hours).get(11));
        // turning the phone keeps the edited hours
        hours = controller.recreate().get();
        assertEquals("9:00 - 18:30", days(hours).get(9));

        // Rows 5 and 6 are opened by item click; the switch hides the time fields, so no "Von"
        // label is left, and the day is saved as closed.
        for (int day = 5; day < 7; day++) {
            ListView list = hours.findViewById(R.id.listView);
            list.performItemClick(null, day, 0);
            edit = launch(startedForResult(hours));
            find(edit, R.id.switchView).performClick();
            assertFalse(texts(edit.findViewById(R.id.recyclerView)).contains("Von"));
            find(edit, R.id.save_button).performClick();
            returnResult(hours, edit);
        }
        // Index 13 is the value of row 6.
        assertEquals("Geschlossen", days(hours).get(13));

        hours.onBackPressed();
        returnResult(show, hours);
        assertEquals("7 von 7 Tagen erfasst", doneRow("Trage die Öffnungszeiten"));
        HoursSubTask stored = stored(1);
        assertTrue(stored.isCompleted());
        assertEquals("closed", stored.getHoursForDay(6).getSpecial());
        assertEquals("18:30", stored.getHoursForDay(0).getHours().get(0).to);
    }

    @Test
    public void opensForAReportWithoutStoredSubreports() throws Exception {
        // A report without stored subreports must still open the screen with unrecorded days.
        startJobWithoutSubreports(105);
        HoursSubTaskActivity hours = openRow("Trage die Öffnungszeiten");
        assertEquals("Nicht erfasst", days(hours).get(1));
    }
}
