/*
 * Asks the server whether the job with the given id may be taken at the user's position, using
 * job/{id}/check. The multipart entity carries the default parameters, latitude and longitude, an
 * optional mode and known id, and the push flag. The reply becomes a GetSearchPermissionResponse,
 * and the request is not queued.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import de.evrono.appjobber.helper.Coordinates;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSearchPermissionRequest implements GenericRequest {
	private final long id;
	private final double lat;
	private final double lon;
	private final String mode;
	private final long knownId;
	private final boolean userViaPush;


	/**
	 * aCoords must not be null; its latitude and longitude are copied when the request is
	 * constructed.
	 */
	public GetSearchPermissionRequest(long aId, Coordinates aCoords, String aMode, long aKnownID, boolean cameViaPush) {
		this.id = aId;
		lat = aCoords.latitude;
		lon = aCoords.longitude;
		mode = aMode;
		knownId = aKnownID;
		userViaPush = cameViaPush;
	}


	public String getMethodName() {
		return "job/" + id + "/check";
	}


	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
		CountingMultipartEntity r = new CountingMultipartEntity(listener);
		try {
			AppJobberApi.addDefaultParams(r);
			// String.valueOf on a double gives Java's decimal form; for example, 52.5 becomes
			// "52.5".
			r.addPart("lat", new UTF8Body(String.valueOf(lat)));
			r.addPart("lon", new UTF8Body(String.valueOf(lon)));
			if (mode != null) {
				r.addPart("mode", new UTF8Body(mode));
			}
			// A knownId of 0 means none and is left out, just as a null mode is.
			if (knownId != 0) {
				r.addPart("knownid", new UTF8Body(String.valueOf(knownId)));
			}
			// Sent as "1" or "0".
			r.addPart("userViaPush", new UTF8Body(String.valueOf(userViaPush ? 1 : 0)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public GetSearchPermissionResponse parseResponse(String response, int status, String message) throws JSONException {
		return GetSearchPermissionResponse.parse(new JSONObject(response), status, message);
	}

	@Override
	public ContentValues buildQueueEntry() {
		return null;
	}
}
