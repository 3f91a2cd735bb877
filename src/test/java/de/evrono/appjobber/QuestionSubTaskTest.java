/*
 * Tests the question subtask screen through its answer types. A single choice finishes the screen
 * on tap. Multiple choice, with a free-text option, finishes on save. Typed answers are checked
 * against length and format limits, and numbers can be entered on a custom keypad. The row helper
 * looks for an option by its visible label among the laid-out recycler rows. The input and error
 * helpers read the text field only after idling, so any pending layout or validation is done. One
 * test chains several jobs and shows that a dependent question appears only after the answer it
 * depends on.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;


import de.evrono.appjobber.subtask.question.QuestionSubTaskActivity;

public class QuestionSubTaskTest extends SubtaskTestBase {

    /**
     * Only children already laid out are searched, which is why the helper idles first; if no
     * visible option has the label, it throws.
     */
    private static View row(Activity a, String text) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row holds both a single-choice and a multi-choice button, and the hidden one is
            // skipped.
            for (View v : new View[]{list.getChildAt(i).findViewById(R.id.singleOption), list.getChildAt(i).findViewById(R.id.mulitOption)}) {
                if (v != null && v.getVisibility() == View.VISIBLE && ((CompoundButton) v).getText().toString().equals(text)) return v;
            }
        }
        throw new AssertionError("no option " + text);
    }

    private static EditText input(Activity a) {
        idle();
        return a.findViewById(R.id.input);
    }

    private static String error(Activity a) {
        CharSequence e = input(a).getError();
        // Returns null when the field shows no error.
        return e == null ? null : e.toString();
    }

    private static void save(Activity a) {
        a.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void singleChoiceSavesOnTap() throws Exception {
        startJob(104);
        // The seat-count question stays hidden until the café question has been answered.
        assertNull(ShowTest.row(show, "Wie viele Sitzplätze"));
        QuestionSubTaskActivity q = openRow("Hat das Café");
        row(q, "Ja").performClick();
        // A single choice ends the screen right away and carries its answer value in the result.
        assertEquals("yes", shadowOf(q).getResultIntent().getStringExtra("answer"));
        returnResult(show, q);
        assertEquals("Ja", doneRow("Hat das Café"));
        // The answer is also written into the subreports of report 5001.
        assertTrue(ShowTest.report(5001).getSubreports().toString().contains("\"answer\":\"yes\""));
        // the rule shows the question that depends on this answer
        assertNotNull(ShowTest.row(show, "Wie viele Sitzplätze"));
    }

    @Test
    public void multiChoiceWithFreeTextSavesOnSave() throws Exception {
        startJob(104);
        QuestionSubTaskActivity q = openRow("Welche Zahlungsarten");
        // The free-text field is hidden until the option that needs it is chosen.
        assertEquals(View.GONE, q.findViewById(R.id.input_layout).getVisibility());
        row(q, "Bargeld").performClick();
        row(q, "Handy").performClick();
        // Choosing options in a multiple choice does not end the screen; only save does.
        assertFalse(q.isFinishing());
        row(q, "Sonstige").performClick();
        assertEquals(View.VISIBLE, q.findViewById(R.id.input_layout).getVisibility());
        input(q).setText("Gutscheine");
        save(q);
        Intent result = shadowOf(q).getResultIntent();
        assertArrayEquals(new boolean[]{true, false, true}, result.getBooleanArrayExtra("selected"));
        assertEquals("Gutscheine", result.getStringExtra("answer"));
        returnResult(show, q);
        // In the row summary the free text takes the place of the option that asked for it.
        assertEquals("Bargeld, Handy, Gutscheine", doneRow("Welche Zahlungsarten"));
    }

    @Test
    public void freeTextKeepsItsLimits() throws Exception {
        startJob(104);
        QuestionSubTaskActivity terrace = openRow("Hat das Café");
        // Answering "Ja" first is required for the count question to appear.
        row(terrace, "Ja").performClick();
        returnResult(show, terrace);
        QuestionSubTaskActivity count = openRow("Wie viele Sitzplätze");
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, input(count).getInputType());
        // Five characters go past the limit of 4, so the save is refused.
        input(count).setText("12345");
        save(count);
        assertEquals("Bitte gib höchstens 4 Zeichen ein.", error(count));
        // "1a" is within the length limit but is not a number.
        input(count).setText("1a");
        save(count);
        assertEquals("Bitte gib eine gültige Zahl ein.", error(count));
        input(count).setText("24");
        save(count);
        returnResult(show, count);
        assertEquals("24", doneRow("Wie viele Sitzplätze"));

        QuestionSubTaskActivity mail = openRow("Kontakt-E-Mail");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input(mail).getInputType());

        // Job 109 asks a question in a dialog at start, and its row appears only after the
        // positive answer.
        show = ShowTest.open(109);
        show.findViewById(R.id.start_button).performClick();
        answerDialog("fremde Menschen", DialogInterface.BUTTON_POSITIVE);
        waitFor("the question", () -> ShowTest.row(show, "Passanten") != null);
        QuestionSubTaskActivity wish = openRow("Passanten");
        // "Bänke" has 5 characters, fewer than the minimum of 10, so the screen stays open.
        input(wish).setText("Bänke");
        save(wish);
        assertEquals("Bitte gib mindestens 10 Zeichen ein.", error(wish));
        assertFalse(wish.isFinishing());

        startJob(112);
        QuestionSubTaskActivity price = openRow("Preis für 1 l");
        // Job 112's price question uses the app's keypad in place of the system keyboard.
        KeyboardView pad = price.findViewById(R.id.keyboardView);
        assertEquals(View.VISIBLE, pad.getVisibility());
        for (String label : new String[]{"1", ",", "2", ",", "9", "9", "⌫"}) {
            for (Keyboard.Key key : pad.getKeyboard().getKeys()) {
                // Each key is matched by its label and sent to the activity's onKey, just as a
                // press would be.
                if (label.equals(String.valueOf(key.label))) price.onKey(key.codes[0], key.codes);
            }
        }
        // Tracing the keys: 1, then 1, then 1,2. The second comma is ignored, then 1,29, then
        // 1,299, and backspace removes the last 9, leaving 1,29.
        assertEquals("1,29", input(price).getText().toString());
        assertNull(error(price));
        save(price);
        returnResult(show, price);
        assertEquals("1,29", doneRow("Preis für 1 l"));
    }
}
