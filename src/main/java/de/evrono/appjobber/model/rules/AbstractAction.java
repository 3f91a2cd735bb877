/*
 * Base for rule actions, each carrying an id and an order. parse picks the subclass from the JSON
 * "type" field. A Rule calls init on its actions once, then evaluate or devaluate each time it
 * checks its condition.
 */
package de.evrono.appjobber.model.rules;

import de.evrono.appjobber.model.SubTask;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractAction implements Serializable {
	/**
	 * These keys are package-visible so subclass parsers read id and order under the same names.
	 */
	static final String KEY_ID = "id";
	static final String KEY_ORDER = "order";
	private static final String KEY_TYPE = "type";
	private final int mID;
	private final int mOrder;

	AbstractAction(int id, int order) {
		this.mID = id;
		this.mOrder = order;
	}

	public int getID() {
		return mID;
	}

	public int getOrder() {
		return mOrder;
	}

	public static AbstractAction parse(JSONObject jsonObject) throws JSONException {
		AbstractAction result = null;
		// Only the activate type is recognised; any other type returns null. getString throws
		// JSONException if "type" is absent.
		switch (jsonObject.getString(KEY_TYPE)) {
			case ActivateAction.TYPE_NAME:
				result = ActivateAction.parseJSONSpecific(jsonObject);
				break;
		}

		return result;
	}

	public abstract String getType();

	abstract void init(List<SubTask> employConditions);

	public abstract void evaluate(List<SubTask> toManipulate);

	public abstract void devaluate(List<SubTask> toManipulate);
}
