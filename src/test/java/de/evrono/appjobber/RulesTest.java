/*
 * Builds a job configuration whose questions are shown or hidden by rules, and checks how
 * SenseTaskLong evaluates those rules and what that means for completion. It covers each
 * AnswerContains mode, And and Or, the free-text token, and the way a hidden question loses its
 * answer. job() writes subtasks and rules as lenient JSON (unquoted keys, single quotes, which
 * org.json accepts), parses it and calls initRules. visible() sets the answers, runs checkRules
 * and encodes the visibility of questions 11–16 as a six-character +/- string.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evrono.appjobber.model.QuestionSubTask;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SubTask;

/** The rules of a job's configuration (model/rules) as Show runs them, and the completion check they feed. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The order here is the order of subtasks 11 to 14 and of the first four columns in the
     * expected strings.
     */
    private static final String[] MODES = {"any", "all", "none", "equals"};

    /**
     * answers is spliced in as written, for example "'a','c'", giving a JSON array of option ids.
     */
    private static String contains(int question, String mode, String answers) {
        return "{type:'Question::AnswerContains',questionid:" + question + ",mode:'" + mode + "',answers:[" + answers + "]}";
    }

    /**
     * Each rule's single action activates the subtask with the same id, so that subtask is shown
     * only while the condition holds.
     */
    private static String rule(int subtask, String condition) {
        return "{id:" + subtask + ",order:1,condition:" + condition
                + ",actions:[{type:'SubTask::Activate',id:1,order:1,subtaskid:" + subtask + "}]}";
    }

    /**
     * Question 1 (multiple choice a, b, c, free text) and 2 (x or y); questions 11-14 depend on 1 in the modes any (a, c),
     * all, none and equals (a, b); 15 on "1 any a AND 2 any x", 16 on "1 any a OR 2 any x"; 17 is optional.
     */
    private static SenseTaskLong job() throws Exception {
        StringBuilder subtasks = new StringBuilder("{id:1,type:'question',multiselect:1,allow_free_text:1,"
                + "options:[{id:'a',text:'A'},{id:'b',text:'B'},{id:'c',text:'C'}]},"
                + "{id:2,type:'question',options:[{id:'x',text:'X'},{id:'y',text:'Y'}]},{id:17,type:'question',optional:1}");
        StringBuilder rules = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // i = 0 gives any of a, c (subtask 11); i = 1 all of a, b (12); i = 2 none of a (13);
            // i = 3 equals a, b (14).
            rules.append(rule(11 + i, contains(1, MODES[i], i == 0 ? "'a','c'" : i == 2 ? "'a'" : "'a','b'"))).append(',');
        }
        rules.append(rule(15, "{type:'And',children:[" + contains(1, "any", "'a'") + "," + contains(2, "any", "'x'") + "]}")).append(',');
        rules.append(rule(16, "{type:'Or',children:[" + contains(1, "any", "'a'") + "," + contains(2, "any", "'x'") + "]}"));
        // Questions 11–16 are appended after the rules are built; they have no optional flag, so
        // each must be answered while it is shown.
        for (int id = 11; id <= 16; id++) {
            subtasks.append(",{id:").append(id).append(",type:'question',text:'Q").append(id).append("'}");
        }
        SenseTaskLong task = SenseTaskLong.parseJSONLong(new JSONObject("{id:1,description:'t',jobtypeid:1,created:0,state:'available',"
                + "location:'POINT(13.4 52.5)',geometry:'POINT(13.4 52.5)',help:'',configuration:{subtasks:[" + subtasks
                + "],rules:[" + rules + "]}}"));
        // initRules must run once before checkRules can evaluate the parsed rules.
        task.initRules(null);
        return task;
    }

    private static QuestionSubTask question(SenseTaskLong task, int id) {
        // Linear search by id; a subtask that is not a question fails the cast, and an unknown id
        // fails the test.
        for (SubTask s : task.getSubtasks(null)) if (s.getId() == id) return (QuestionSubTask) s;
        throw new AssertionError(id);
    }

    /** answers question 1 with the options chosen and question 2, runs the rules, and gives the visibility of 11-16 */
    private static String visible(SenseTaskLong task, boolean[] chosen, String answer2) throws Exception {
        // The free-text answer is reset before the choices are set, so a text from an earlier step
        // does not remain part of question 1's answer.
        question(task, 1).setAnswer(null);
        question(task, 1).setAnswers(chosen);
        question(task, 2).setAnswer(answer2);
        task.checkRules(task.getSubtasks(null));
        StringBuilder result = new StringBuilder();
        // '+' marks a visible question, '-' a hidden one, in id order 11 to 16.
        for (int id = 11; id <= 16; id++) result.append(question(task, id).isVisible() ? '+' : '-');
        return result.toString();
    }

    @Test
    public void answerContainsInEachModeAndTheirCombinations() throws Exception {
        SenseTaskLong task = job();
        //                         any all none equals and or
        assertEquals("--+---", visible(task, new boolean[]{false, false, false}, null));
        // a with y: any holds, all lacks b, none fails on a, equals lacks b, And fails on y, Or
        // holds through a.
        assertEquals("+----+", visible(task, new boolean[]{true, false, false}, "y"));
        assertEquals("--+--+", visible(task, new boolean[]{false, true, false}, "x"));
        // a and b with x: every rule holds except none, since a is chosen, so the string is
        // "++-+++".
        assertEquals("++-+++", visible(task, new boolean[]{true, true, false}, "x"));
        // a, b and c with y: equals fails on the extra c, and And fails because question 2 is y,
        // not x.
        assertEquals("++---+", visible(task, new boolean[]{true, true, true}, "y"));
        // c alone with y: any holds through c and none holds because a is missing; Or fails, since
        // neither a nor x is given.
        assertEquals("+-+---", visible(task, new boolean[]{false, false, true}, "y"));

        // a free text answer is the token "freetext"
        question(task, 1).setAnswer("Scheck");
        // A free-text answer is passed to the rules as the single token "freetext" instead of the
        // typed text.
        assertTrue(question(task, 1).getAnswerForRules().contains("freetext"));
    }

    @Test
    public void aHiddenQuestionLosesItsAnswerAndCountsAsDoneUntilShownAgain() throws Exception {
        SenseTaskLong task = job();
        SenseReport report = new SenseReport(task);
        visible(task, new boolean[]{true, true, false}, "x"); // 11-16 shown
        // 11–16 are visible but unanswered, so the job is not complete even though questions 1 and
        // 2 are answered.
        assertFalse(task.isComplete(report));
        for (int id = 11; id <= 16; id++) question(task, id).setAnswer("ok");
        // Question 17 is optional, so leaving it unanswered does not block completion.
        assertTrue(task.isComplete(report)); // 17 is optional

        // c with y shows only 11 and 13, as in the last case of the first test.
        visible(task, new boolean[]{false, false, true}, "y"); // 12, 14, 15, 16 hidden
        // Hiding question 12 removed its "ok" answer, so the rules see no answer for it.
        assertTrue(question(task, 12).getAnswerForRules().isEmpty());
        // Hidden questions count as done, so the job is still complete.
        assertTrue(task.isComplete(report));
        visible(task, new boolean[]{true, true, false}, "x"); // shown again, unanswered
        assertTrue(question(task, 12).isVisible());
        // Shown again, 12 has no answer left and blocks completion once more.
        assertFalse(question(task, 12).isCompleted());
        assertFalse(task.isComplete(report));
        // Question 11 was visible in both runs, so its answer was never cleared.
        assertEquals("ok", question(task, 11).getAnswerDisplay(null)); // 11 stayed visible with its answer
    }
}
