/*
 * Describes a GET call to v2/user/fields_jobber that asks for the registration form fields. It
 * sends the default parameters plus the app's version code and parses the reply into a
 * GetRegistrationPageResponse. It has no multipart entity, no body and no queue entry.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import de.evrono.appjobber.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRegistrationPageRequest implements GenericRequestV2 {

	public GetRegistrationPageRequest() {}

	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
		return null;
	}

	public ContentValues buildQueueEntry() {
		return null;
	}

	public HttpEntity getBody() {
		return null;
	}

	public METHOD getApiMethod() {
		return METHOD.GET;
	}

	public String getMethodName() {
		return "v2/user/fields_jobber";
	}

	@Override
	public Map<String, String> getParams() {
		Map<String, String> params = null;
		try {
			// The defaults are copied into a new HashMap, so adding client_version changes only
			// this copy.
			params = new HashMap<>(AppJobberApi.getDefaultParams());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// params stays null when building the defaults threw, and in that case null is returned
		// without a client_version.
		if(params != null) {
			// The version code is the integer from BuildConfig; for example, 57 becomes "57".
			params.put("client_version", String.valueOf(BuildConfig.VERSION_CODE));
		}
		return params;
	}

	@Override
	public GenericResponse parseResponse(String response, int statusCode, String reasonPhrase) throws JSONException {
		return GetRegistrationPageResponse.parse(new JSONObject(response), statusCode, reasonPhrase);
	}
}
