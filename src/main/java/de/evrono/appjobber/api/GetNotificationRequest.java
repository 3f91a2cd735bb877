/*
 * Describes a GET call to the v2/notification endpoint that sends only the default API parameters
 * and turns the reply into a GetNotificationResponse. It offers both a multipart entity and a
 * parameter map that carry the same defaults. It has no body and is never queued, since
 * buildQueueEntry returns null.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotificationRequest implements GenericRequestV2 {


	public GetNotificationRequest() {

	}


	public METHOD getApiMethod() {
		return METHOD.GET;
	}

	public String getMethodName() {
		return "v2/notification";
	}


	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
		CountingMultipartEntity r = new CountingMultipartEntity(listener);
		try {
			// If the defaults cannot be encoded, the stack trace is printed and the entity is
			// returned with whatever parts were already added.
			AppJobberApi.addDefaultParams(r);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public ContentValues buildQueueEntry() {
		return null;
	}

	@Override
	public HttpEntity getBody() {
		return null;
	}

	@Override
	public GenericResponse parseResponse(String response, int status, String message) throws JSONException {
		// The reply text must be a JSON object; otherwise new JSONObject throws JSONException,
		// which propagates to the caller.
		return GetNotificationResponse.parseResponse(new JSONObject(response), status, message);
	}

	@Override
	public Map<String, String> getParams() {
		try {
			return AppJobberApi.getDefaultParams();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when building the defaults threw, so callers get an empty map rather than
		// null.
		return new HashMap<>();
	}
}
