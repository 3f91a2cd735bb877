/*
 * Asks the server for one response by id at response/{id}, sending only the default parameters,
 * and parses the reply into a GetResponseDetailResponse. It is never queued.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetResponseDetailRequest implements GenericRequest {

	private final long responseID;

	public GetResponseDetailRequest(long aResponseID) {
		responseID = aResponseID;
	}


	public String getMethodName() {
		// A fixed locale keeps the formatted number in ASCII digits whatever the device locale is;
		// for example, id 7 gives "response/7".
		return String.format(Locale.GERMAN, "response/%d", responseID);
	}


	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
		CountingMultipartEntity r = new CountingMultipartEntity(listener);
		try {
			// On an encoding failure the stack trace is printed and the entity is returned with
			// whatever parts were already added.
			AppJobberApi.addDefaultParams(r);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public GenericResponse parseResponse(String response, int status, String message) throws JSONException {
		return GetResponseDetailResponse.parse(new JSONObject(response), status, message);
	}

	@Override
	public ContentValues buildQueueEntry() {
		return null;
	}
}
