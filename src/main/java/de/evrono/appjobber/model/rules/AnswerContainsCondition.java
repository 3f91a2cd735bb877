/*
 * Condition on the answers of one question sub task, found in the list by its id and the type
 * "question". The configured answer strings are compared with that task's rule answers according
 * to the mode. If no such task is in the list, or the mode is unknown, the condition fails.
 */
package de.evrono.appjobber.model.rules;

import de.evrono.appjobber.model.QuestionSubTask;
import de.evrono.appjobber.model.SubTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerContainsCondition extends QuestionCondition {

	public static final String TYPE_NAME = "Question::AnswerContains";
	private static final String MODE_ANY = "any";
	private static final String MODE_ALL = "all";
	private static final String MODE_NONE = "none";
	private static final String MODE_EQUALS = "equals";
	private static final String KEY_MODE = "mode";
	private static final String KEY_ANSWERS = "answers";
	private final List<String> mAnswers;
	private final String mMode;

	private AnswerContainsCondition(int questionID, String mode, List<String> answers) {
		super(questionID);
		mAnswers = answers;
		mMode = mode;
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	@Override
	public boolean isFulfilled(List<SubTask> toCheck) {
		for (SubTask oneCompare : toCheck) {
			// only the question sub task with the matching ID is evaluated
			if (oneCompare.getId() != getQuestionID() || !oneCompare.getType().equals("question"))
				continue;

			QuestionSubTask oneAnswer = (QuestionSubTask) oneCompare;
			List<String> theAnswers = oneAnswer.getAnswerForRules();

			// Example with configured [a, b] and given answers [b, c]: any gives true, all false,
			// none false, equals false. Given [b, a, a], equals gives true, because it ignores
			// order and duplicates.
			switch (mMode) {
				case MODE_ANY:
					// With no configured answers, any gives false, while all and none give true.
					for (String oneCond : mAnswers) {
						if (theAnswers.contains(oneCond)) {
							return true;
						}
					}
					return false;
				case MODE_ALL:
					return theAnswers.containsAll(mAnswers);
				case MODE_NONE:
					for (String oneCond : mAnswers) {
						if (theAnswers.contains(oneCond)) {
							return false;
						}
					}
					return true;
				case MODE_EQUALS:
					return (mAnswers.containsAll(theAnswers) && theAnswers.containsAll(mAnswers));
				default:
					return false;
			}
		}

		return false;
	}

	/**
	 * The mode string is stored without checking; an unknown mode makes isFulfilled return false.
	 */
	static AbstractCondition parseJSONSpecific(JSONObject jsonObject) throws JSONException {
		int questionID = jsonObject.getInt(KEY_QUESTIONID);
		String mode = jsonObject.getString(KEY_MODE);
		ArrayList<String> answers = new ArrayList<>();

		JSONArray a = jsonObject.getJSONArray(KEY_ANSWERS);
		for (int i = 0; i < a.length(); i++)
			answers.add(a.getString(i));

		return new AnswerContainsCondition(questionID, mode, answers);
	}
}
