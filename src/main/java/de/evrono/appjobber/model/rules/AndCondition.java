/*
 * Condition that holds only when every child condition holds. Children are parsed in order from
 * the JSON "children" array, each through AbstractCondition.parse.
 */
package de.evrono.appjobber.model.rules;

import de.evrono.appjobber.model.SubTask;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndCondition extends MultipleConditions {
	public static final String TYPE_NAME = "And";

	private AndCondition(List<AbstractCondition> children) {
		super(children);
	}

	@Override
	public boolean isFulfilled(List<SubTask> toCheck) {
		// Stops at the first failing child: with children true, false, true, the third is never
		// evaluated. With no children the loop is skipped and the result is true.
		for (AbstractCondition oneCondition : children)
			if (!oneCondition.isFulfilled(toCheck))
				return false;

		return true;
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	static AbstractCondition parseJSONSpecific(JSONObject jsonObject) throws JSONException {
		Vector<AbstractCondition> allChildren = new Vector<>();
		JSONArray children = jsonObject.getJSONArray(KEY_CHILDREN);

		for (int i = 0; i < children.length(); i++)
			allChildren.add(AbstractCondition.parse(children.getJSONObject(i)));

		return new AndCondition(allChildren);
	}
}
