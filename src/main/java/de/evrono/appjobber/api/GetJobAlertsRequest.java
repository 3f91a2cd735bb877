/*
 * Loads job alerts from geo/jobs, posting only default parameters; the reply must be a JSON
 * object, which GetJobAlertsResponse turns into a JobAlerts model. Not queued.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetJobAlertsRequest implements GenericRequest
{

	@Override
	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener progressListener)
	{
		MultipartEntity reqEntity = new CountingMultipartEntity(progressListener);
		try
		{
			AppJobberApi.addDefaultParams(reqEntity);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return reqEntity;
	}

	@Override
	public ContentValues buildQueueEntry()
	{
		return null;
	}

	@Override
	public String getMethodName()
	{
		return "geo/jobs";
	}

	@Override
	public GetJobAlertsResponse parseResponse(String response, int status, String message) throws JSONException
	{
		// The body is parsed for every status, so a non-JSON error body throws JSONException here.
		JSONObject json = new JSONObject(response);

		return GetJobAlertsResponse.parse(json, status, message);
	}
}
