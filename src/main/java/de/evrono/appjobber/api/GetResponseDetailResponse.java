/*
 * Wraps the reply to a single response lookup, keeping the status and reason phrase and building a
 * Response model from the JSON.
 */
package de.evrono.appjobber.api;

import de.evrono.appjobber.model.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetResponseDetailResponse implements GenericResponse {


	private int status;
	private String message;

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public int getStatus() {
		return status;
	}

	/**
	 * only set when status is 200
	 */
	public Response response;

	public static GetResponseDetailResponse parse(JSONObject json, int status, String msg) throws JSONException {
		GetResponseDetailResponse r = new GetResponseDetailResponse();
		r.status = status;
		r.message = msg;
		// Any other status leaves response null and ignores the JSON. A JSONException from the
		// Response constructor propagates to the caller.
		if (status == 200) {
			r.response = new Response(json);
		}
		return r;
	}

}
