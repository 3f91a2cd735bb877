/*
 * Base for actions aimed at one sub task, whose id subclass parsers read from "subtaskid".
 */
package de.evrono.appjobber.model.rules;

abstract class SubTaskAction extends AbstractAction {
	static final String KEY_SUBTASKID = "subtaskid";
	private final int mSubtaskID;

	SubTaskAction(int id, int order, int subtaskID) {
		super(id, order);
		mSubtaskID = subtaskID;
	}

	int getSubtaskID() {
		return mSubtaskID;
	}
}
