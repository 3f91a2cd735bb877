package de.evrono.appjobber.subtask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.R;
import de.evrono.appjobber.model.QuestionSubTask;
import de.evrono.appjobber.subtask.question.QuestionSubTaskActivity;

public class QuestionSubTaskTest extends SubtaskTestBase {

    /** opens the question as its row in Show does (extra "task", request code 2) */
    private QuestionSubTaskActivity open(int subtaskId) {
        return launch(new Intent(AppJobberApp.get(), QuestionSubTaskActivity.class).putExtra("task", question(subtaskId)));
    }

    private QuestionSubTask question(int subtaskId) {
        return (QuestionSubTask) task.getSubtasks(null).stream().filter(s -> s.getId() == subtaskId).findFirst().get();
    }

    private static View row(Activity a, String text) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < list.getChildCount(); i++) {
            for (View v : new View[]{list.getChildAt(i).findViewById(R.id.singleOption), list.getChildAt(i).findViewById(R.id.mulitOption)}) {
                if (v != null && v.getVisibility() == View.VISIBLE && ((CompoundButton) v).getText().toString().equals(text)) return v;
            }
        }
        throw new AssertionError("no option " + text);
    }

    private static EditText input(Activity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return a.findViewById(R.id.input);
    }

    private static String error(Activity a) {
        CharSequence e = input(a).getError();
        return e == null ? null : e.toString();
    }

    private static void save(Activity a) {
        a.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void singleChoiceSavesOnTap() throws Exception {
        startJob(104);
        QuestionSubTaskActivity q = open(1);
        row(q, "Ja").performClick();
        assertTrue(q.isFinishing());
        Intent result = shadowOf(q).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        assertEquals(1, result.getIntExtra("id", 0));
        assertEquals("yes", result.getStringExtra("answer"));
    }

    @Test
    public void multiChoiceWithFreeTextSavesOnSave() throws Exception {
        startJob(104);
        QuestionSubTaskActivity q = open(3);
        assertEquals(View.GONE, q.findViewById(R.id.input_layout).getVisibility());
        row(q, "Bargeld").performClick();
        row(q, "Handy").performClick();
        assertFalse(q.isFinishing());
        row(q, "Sonstige").performClick();
        assertEquals(View.VISIBLE, q.findViewById(R.id.input_layout).getVisibility());
        input(q).setText("Gutscheine");
        save(q);
        Intent result = shadowOf(q).getResultIntent();
        assertArrayEquals(new boolean[]{true, false, true}, result.getBooleanArrayExtra("selected"));
        assertEquals("Gutscheine", result.getStringExtra("answer"));
    }

    @Test
    public void freeTextKeepsItsLimits() throws Exception {
        startJob(104);
        QuestionSubTaskActivity count = open(2);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, input(count).getInputType());
        input(count).setText("12345");
        save(count);
        assertEquals("Bitte gib höchstens 4 Zeichen ein.", error(count));
        input(count).setText("1a");
        save(count);
        assertEquals("Bitte gib eine gültige Zahl ein.", error(count));
        input(count).setText("24");
        save(count);
        assertEquals("24", shadowOf(count).getResultIntent().getStringExtra("answer"));

        QuestionSubTaskActivity mail = open(4);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input(mail).getInputType());

        startJob(109);
        QuestionSubTaskActivity wish = open(1);
        input(wish).setText("Bänke");
        save(wish);
        assertEquals("Bitte gib mindestens 10 Zeichen ein.", error(wish));
        assertFalse(wish.isFinishing());

        startJob(112);
        QuestionSubTaskActivity price = open(1);
        KeyboardView pad = price.findViewById(R.id.keyboardView);
        assertEquals(View.VISIBLE, pad.getVisibility());
        for (String label : new String[]{"1", ",", "2", ",", "9", "9", "⌫"}) {
            for (Keyboard.Key key : pad.getKeyboard().getKeys()) {
                if (label.equals(String.valueOf(key.label))) price.onKey(key.codes[0], key.codes);
            }
        }
        assertEquals("1,29", input(price).getText().toString());
        assertNull(error(price));
        save(price);
        assertEquals("1,29", shadowOf(price).getResultIntent().getStringExtra("answer"));
    }
}
