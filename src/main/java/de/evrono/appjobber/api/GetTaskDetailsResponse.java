/*
 * Wraps the full job details reply. For status 200 it keeps both the raw JSON and a SenseTaskLong
 * parsed from it; otherwise it keeps only the status and reason phrase.
 */
package de.evrono.appjobber.api;

import de.evrono.appjobber.model.SenseTaskLong;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTaskDetailsResponse implements GenericResponse {


	private int status;
	private String message;
	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getMessage() {
		return message;
	}


	public SenseTaskLong mTask;
	public JSONObject mTaskJSON;


	/**
	 * mTask and mTaskJSON are only set when the status is 200.
	 */
	public static GetTaskDetailsResponse parse(JSONObject json, int status, String msg) throws JSONException {
		GetTaskDetailsResponse r = new GetTaskDetailsResponse();
		r.status = status;
		r.message = msg;

		if (status == 200) {
			r.mTaskJSON = json;
			// A JSONException from parseJSONLong propagates, and then no response object is
			// returned.
			r.mTask = SenseTaskLong.parseJSONLong(json);
		}
		return r;
	}
}
