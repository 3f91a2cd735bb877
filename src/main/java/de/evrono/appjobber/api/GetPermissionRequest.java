/*
 * Builds a request for the job/{id}/start path. Its multipart entity carries the default
 * parameters plus a userViaPush flag, and the reply is parsed into a GetPermissionResponse. The
 * request is not queued, since buildQueueEntry returns null.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to start a job.
 */
public class GetPermissionRequest implements GenericRequest {
	private final long id;
	/**
	 * Whether the user arrived through a push notification; it is sent to the server as 1 or 0.
	 */
	private final boolean userViaPush;


	public GetPermissionRequest(long aId, boolean aCameViaPush) {
		this.id = aId;
		this.userViaPush = aCameViaPush;
	}


	public String getMethodName() {
		// For example, id 42 gives "job/42/start".
		return "job/" + id + "/start";
	}


	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
		CountingMultipartEntity r = new CountingMultipartEntity(listener);
		try {
			AppJobberApi.addDefaultParams(r);
			// The boolean is encoded as "1" for true and "0" for false. If encoding fails, the
			// stack trace is printed and the entity is returned without the remaining parts.
			r.addPart("userViaPush", new UTF8Body(String.valueOf(userViaPush ? 1 : 0)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public GetPermissionResponse parseResponse(String response, int status, String message) throws JSONException {
		return GetPermissionResponse.parse(new JSONObject(response), status, message);
	}

	@Override
	public ContentValues buildQueueEntry() {
		return null;
	}
}
