/*
 * Action that shows the sub task with its target id when the rule's condition holds, and hides and
 * resets it when the condition fails. Every sub task in the list with that id is changed, not only
 * the first. init does nothing.
 */
package de.evrono.appjobber.model.rules;

import de.evrono.appjobber.model.SubTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateAction extends SubTaskAction {
	public static final String TYPE_NAME = "SubTask::Activate";

	private ActivateAction(int id, int order, int subtaskID) {
		super(id, order, subtaskID);
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	@Override
	void init(List<SubTask> employConditions) {
	}

	@Override
	public void evaluate(List<SubTask> toManipulate) {
		for (SubTask oneTask : toManipulate) {
			if (oneTask.getId() == this.getSubtaskID()) {
				oneTask.setVisible(true);
			}
		}
	}

	@Override
	public void devaluate(List<SubTask> toManipulate) {
		for (SubTask oneTask : toManipulate) {
			if (oneTask.getId() == this.getSubtaskID()) {
				oneTask.setVisible(false);
				// Reset runs on every devaluate, so a task is reset each time the rule runs while
				// its condition fails.
				oneTask.reset();
			}
		}
	}

	/**
	 * Each getInt throws JSONException if subtaskid, id or order is absent.
	 */
	static ActivateAction parseJSONSpecific(JSONObject jsonObject) throws JSONException {
		int subTaskID = jsonObject.getInt(KEY_SUBTASKID);
		int id = jsonObject.getInt(KEY_ID);
		int order = jsonObject.getInt(KEY_ORDER);

		return new ActivateAction(id, order, subTaskID);
	}
}
