/*
 * Holds the reply to a job check: the status, result code, message, reserved time, an optional
 * reservation id and the list of known hits.
 */
package de.evrono.appjobber.api;

import de.evrono.appjobber.model.KnownEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSearchPermissionResponse implements GenericResponse {
	@Override
	public int getStatus() {
		return status;
	}

	private String message;

	/**
	 * result code sent by the server, 0 if none was sent
	 */
	public int result = 0;
	public long reservedTime = 0;
	/**
	 * null if the server sent no reservation id
	 */
	public Long reservationId = null;
	/**
	 * Null when the reply has no "known_hits" key; otherwise it holds one entry per array element,
	 * in the same order.
	 */
	public KnownEntry[] knownhits;

	private int status;

	/**
	 * The msg argument is not kept; message comes only from the JSON and is null when absent.
	 * Missing keys keep the defaults, while values of the wrong type make the typed getters throw
	 * JSONException.
	 */
	public static GetSearchPermissionResponse parse(JSONObject response, int aStatus, String msg) throws JSONException {
		GetSearchPermissionResponse r = new GetSearchPermissionResponse();
		r.status = aStatus;
		if (response.has("result")) r.result = response.getInt("result");
		if (response.has("message")) r.message = response.getString("message");
		if (response.has("reservedtime")) r.reservedTime = response.getLong("reservedtime");
		// The value is boxed, so callers can tell a missing reservation id (null) from an id of 0.
		if (response.has("reservationid")) r.reservationId = response.getLong("reservationid");

		if (response.has("known_hits")) {
			JSONArray array = response.getJSONArray("known_hits");
			r.knownhits = new KnownEntry[array.length()];
			for (int i = 0; i < array.length(); i++) {
				r.knownhits[i] = KnownEntry.parseJSON(array.getJSONObject(i));
			}
		}

		return r;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
