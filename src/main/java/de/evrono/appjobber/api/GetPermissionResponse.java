/*
 * Holds the server's answer to a job start request: the HTTP status plus an optional result,
 * reason, message, reserved time and reservation id, all read from the top-level JSON.
 */
package de.evrono.appjobber.api;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPermissionResponse implements GenericResponse {
	@Override
	public int getStatus() {
		return status;
	}

	private String message;


	/**
	 * result code sent by the server, 0 if none was sent
	 */
	public int result = 0;
	/**
	 * Stays 0 when the server sends no "reservedtime"; reservationId behaves the same way.
	 */
	public long reservedTime = 0;
	public String reason;
	public long reservationId = 0;
	private int status;

	/**
	 * The msg argument is not stored; message comes only from the JSON "message" key and is null
	 * when that key is absent. Each field is read only when its key exists, so missing keys keep
	 * the defaults, and a value of the wrong type makes getInt, getLong or getString throw
	 * JSONException.
	 */
	public static GetPermissionResponse parse(JSONObject response, int status, String msg) throws JSONException {
		GetPermissionResponse r = new GetPermissionResponse();
		r.status = status;
		if (response.has("result")) r.result = response.getInt("result");
		if (response.has("reason")) r.reason = response.getString("reason");
		if (response.has("message")) r.message = response.getString("message");
		if (response.has("reservedtime")) r.reservedTime = response.getLong("reservedtime");
		if (response.has("reservationid")) r.reservationId = response.getLong("reservationid");
		return r;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
