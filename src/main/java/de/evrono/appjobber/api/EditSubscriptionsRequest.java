/*
 * Builds a geo/edit call that adds and removes area subscriptions by geometry id. Either
 * constructor fills one JSON object, which getRequestEntity sends as the data form part next to
 * the default parameters; the reply's message decides success in parseResponse. Not queued.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSubscriptionsRequest implements GenericRequest
{
	/**
	 * Shape: {"subscriptions":[{"geometryid":n},...]}, plus a cancellations array when built from
	 * lists.
	 */
	private JSONObject data;
	private static final String KEY_SUBS = "subscriptions";
	private static final String KEY_CANCELS = "cancellations";

	public EditSubscriptionsRequest(int geoId)
	{
		try
		{
			JSONArray subscriptions = new JSONArray();
			JSONObject actualData = new JSONObject();
			// Single-id form: subscribes to one geometry and sends no cancellations key at all.
			actualData.put("geometryid", geoId);
			subscriptions.put(actualData);

			this.data = new JSONObject();
			this.data.put(KEY_SUBS, subscriptions);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public EditSubscriptionsRequest(List<Integer> subscriptions, List<Integer> cancellations)
	{
		try
		{
			// Null lists yield empty arrays, so both keys are present; e.g. subscriptions [3,5]
			// and null cancellations give cancellations [] and subscriptions
			// [{"geometryid":3},{"geometryid":5}]. A null element in either list throws
			// NullPointerException.
			JSONArray subIdArray = new JSONArray();
			if (subscriptions != null)
			{
				for (Integer s : subscriptions)
				{
					JSONObject o = new JSONObject();
					o.put("geometryid", s.intValue());
					subIdArray.put(o);
				}
			}

			JSONArray cancelIdArray = new JSONArray();
			if (cancellations != null)
			{
				for (Integer c : cancellations)
				{
					JSONObject o = new JSONObject();
					o.put("geometryid", c.intValue());
					cancelIdArray.put(o);
				}
			}

			this.data = new JSONObject();
			this.data.put(KEY_CANCELS, cancelIdArray);
			this.data.put(KEY_SUBS, subIdArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener progressListener)
	{
		MultipartEntity reqEntity = new CountingMultipartEntity(progressListener);
		try
		{
			AppJobberApi.addDefaultParams(reqEntity);
			reqEntity.addPart("data", new UTF8Body(data.toString()));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return reqEntity;
	}

	@Override
	public String getMethodName()
	{
		return "geo/edit";
	}

	@Override
	public EditSubscriptionsResponse parseResponse(String response, int status, String message) throws JSONException
	{
		JSONObject json = new JSONObject(response);

		// A message in the body replaces the passed one; result is 1 only when the final message
		// is empty, e.g. no message key and an empty passed message, otherwise 0.
		if (json.has("message"))
			message = json.getString("message");

		return EditSubscriptionsResponse.parse(status, "".equals(message) ? 1 : 0, message);
	}

	@Override
	public ContentValues buildQueueEntry()
	{
		return null;
	}
}
