/*
 * Collects a page of short response entries from the "responses" array, along with the status and
 * reason phrase.
 */
package de.evrono.appjobber.api;

import de.evrono.appjobber.model.ResponseShort;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetResponsesResponse implements GenericResponse {

	/**
	 * Null when the reply has no "responses" key; otherwise a list in the server's array order,
	 * which may be empty.
	 */
	public List<ResponseShort> responsesOrdered;

	private int status;
	private String message;





	public static GetResponsesResponse parse(JSONObject json, int status, String msg) throws JSONException {
		GetResponsesResponse r = new GetResponsesResponse();
		r.message = msg;
		r.status = status;

		if (json.has("responses")) {
			r.responsesOrdered = new LinkedList<>();
			JSONArray array = json.getJSONArray("responses");
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws JSONException if an entry is not an object, which aborts
				// the whole parse.
				JSONObject resp = array.getJSONObject(i);
				r.responsesOrdered.add(new ResponseShort(resp));
			}
		}

		return r;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
