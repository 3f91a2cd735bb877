package de.evrono.appjobber.api;

import android.content.ContentValues;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;

public interface GenericRequest
{

	MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener progressListener);

	String getMethodName();

	GenericResponse parseResponse(String response, int status, String reason) throws JSONException;

	/**
	 * Returns the content values for an entry in the ApiQueue, or null if this request
	 * is not queued.
	 */
	ContentValues buildQueueEntry();
}
