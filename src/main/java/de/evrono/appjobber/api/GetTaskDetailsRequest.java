/*
 * Loads the full details of one job from job/{taskid}, sending the default parameters and, when
 * known, the user's coordinates. The reply is parsed into a GetTaskDetailsResponse, and the
 * request is not queued.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import de.evrono.appjobber.helper.Coordinates;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTaskDetailsRequest implements GenericRequest {
	private double lat = 0;
	private double lon = 0;

	public final long taskid;


	/**
	 * A null aCoords is allowed and leaves both coordinates at 0.
	 */
	public GetTaskDetailsRequest(long aTaskID, Coordinates aCoords) {
		taskid = aTaskID;
		if (aCoords != null) {
			lat = aCoords.latitude;
			lon = aCoords.longitude;
		}
	}


	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
		CountingMultipartEntity r = new CountingMultipartEntity(listener);
		try {
			AppJobberApi.addDefaultParams(r);
			// Coordinates are sent only when both are non-zero, so the 0 defaults from a null
			// aCoords send no position. A position with a latitude or longitude of exactly 0 is
			// also left out.
			if (lat != 0 && lon != 0) {
				r.addPart("lat", new UTF8Body(String.valueOf(lat)));
				r.addPart("lon", new UTF8Body(String.valueOf(lon)));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return r;
	}

	public String getMethodName() {
		return "job/" + taskid;
	}

	@Override
	public GenericResponse parseResponse(String response, int status, String message) throws JSONException {
		return GetTaskDetailsResponse.parse(new JSONObject(response), status, message);
	}

	@Override
	public ContentValues buildQueueEntry() {
		return null;
	}
}
