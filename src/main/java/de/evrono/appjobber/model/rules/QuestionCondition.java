/*
 * Base for conditions tied to one question sub task by the id read from "questionid".
 */
package de.evrono.appjobber.model.rules;

abstract class QuestionCondition extends SimpleCondition {
	static final String KEY_QUESTIONID = "questionid";
	private final int mQuestionID;

	QuestionCondition(int questionID) {
		mQuestionID = questionID;
	}

	int getQuestionID() {
		return mQuestionID;
	}
}
