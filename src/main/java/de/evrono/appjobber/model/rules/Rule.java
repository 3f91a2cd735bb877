/*
 * Rule built from JSON with an id, an order, one root condition and a list of actions. init must
 * run before checkAndRun: it marks the rule initialised and hands the sub task list to each
 * action's init. checkAndRun then tests the condition once and, for every action, calls evaluate
 * if it holds and devaluate otherwise, so one rule both applies its effects and undoes them.
 */
package de.evrono.appjobber.model.rules;

import de.evrono.appjobber.model.SubTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rule implements Serializable {
	private static final String KEY_CONDITION = "condition";
	private static final String KEY_ACTIONS = "actions";
	private static final String KEY_ORDER = "order";
	private static final String KEY_ID = "id";
	private final int mID;
	private final int mOrder;
	private final AbstractCondition mConditions;
	private final List<AbstractAction> mActions;
	private boolean mInitialised = false;

	private Rule(int id, int order, AbstractCondition condition, List<AbstractAction> actions) {
		mID = id;
		mOrder = order;

		mConditions = condition;
		mActions = actions;
	}

	@SuppressWarnings("unused")
	public boolean isInitialised() {
		return mInitialised;
	}

	@SuppressWarnings("unused")
	public int getID() {
		return mID;
	}

	@SuppressWarnings("unused")
	public int getOrder() {
		return mOrder;
	}

	public void checkAndRun(List<SubTask> toManipulate) throws IllegalAccessException {
		if (!mInitialised)
			throw new IllegalAccessException("Rule is not initialised!!!");

		// The condition is tested once before any action runs, so changes the actions make do not
		// change the outcome within one call.
		boolean isFulfilled = mConditions.isFulfilled(toManipulate);
		for (AbstractAction oneAction : mActions) {
			if (isFulfilled)
				oneAction.evaluate(toManipulate);
			else
				oneAction.devaluate(toManipulate);
		}
	}

	/**
	 * The flag is set before the actions are initialised, and calling init again repeats each
	 * action's init.
	 */
	public void init(List<SubTask> toManipulate) {
		mInitialised = true;

		for (AbstractAction oneAction : mActions)
			oneAction.init(toManipulate);
	}

	public static Rule parse(JSONObject jsonObject) throws JSONException {
		int id = jsonObject.getInt(KEY_ID);
		int order = jsonObject.getInt(KEY_ORDER);

		JSONObject condition = jsonObject.getJSONObject(KEY_CONDITION);
		JSONArray actions = jsonObject.getJSONArray(KEY_ACTIONS);

		AbstractCondition rootCondition = AbstractCondition.parse(condition);

		ArrayList<AbstractAction> allActions = new ArrayList<>();
		// Actions are kept in the JSON array's order; their order fields are not used here.
		for (int i = 0; i < actions.length(); i++)
			allActions.add(AbstractAction.parse(actions.getJSONObject(i)));

		return new Rule(id, order, rootCondition, allActions);
	}
}
