/*
 * Base for rule conditions tested against a list of sub tasks. parse dispatches on the JSON "type"
 * to the Or, And or answer-contains parser. The Or and And parsers call back into parse for each
 * child, so nested JSON becomes a tree of conditions.
 */
package de.evrono.appjobber.model.rules;

import de.evrono.appjobber.model.SubTask;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractCondition implements Serializable {
	private static final String KEY_TYPE = "type";

	public static AbstractCondition parse(JSONObject jsonObject) throws JSONException {
		AbstractCondition result = null;
		// An unknown type falls through and returns null.
		switch (jsonObject.getString(KEY_TYPE)) {
			case OrCondition.TYPE_NAME:
				result = OrCondition.parseJSONSpecific(jsonObject);
				break;
			case AndCondition.TYPE_NAME:
				result = AndCondition.parseJSONSpecific(jsonObject);
				break;
			case AnswerContainsCondition.TYPE_NAME:
				result = AnswerContainsCondition.parseJSONSpecific(jsonObject);
				break;
		}

		return result;
	}

	public abstract String getType();

	public abstract boolean isFulfilled(List<SubTask> toCheck);
}
