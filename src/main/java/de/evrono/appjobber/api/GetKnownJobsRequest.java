package de.evrono.appjobber.api;

import android.content.ContentValues;

import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.CoordinatesBox;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetKnownJobsRequest implements GenericRequest
{
	private final double lat;
	private final double lon;
	private final long taskid;
	private final double minLat;
	private final double maxLat;
	private final double minLon;
	private final double maxLon;

	private GetKnownJobsRequest(long taskid, Coordinates center, double south, double north, double west, double east)
	{
		this(taskid, center.latitude, center.longitude, south, north, west, east);
	}

	/**
	 * @param taskid  id of the task
	 * @param center  coordinate sent as lat/lon
	 * @param area    area whose borders span the bounding box
	 */
	public GetKnownJobsRequest(long taskid, Coordinates center, CoordinatesBox area)
	{
		this(
			taskid,
			center,
			area.latitudeSouth,
			area.latitudeNorth,
			area.longitudeWest,
			area.longitudeEast
		);
	}

	/**
	 * The bounding box is centered between the given corners and spans twice their distance.
	 *
	 * @param latitude    latitude of the coordinate
	 * @param longitude   longitude of the coordinate
	 * @param latitudeA   latitude of corner A
	 * @param latitudeB   latitude of corner B
	 * @param longitudeA  longitude of corner A
	 * @param longitudeB  longitude of corner B
	 */
	public GetKnownJobsRequest(long taskid, double latitude, double longitude, double latitudeA, double latitudeB, double longitudeA, double longitudeB)
	{
		double diffLat = (latitudeB - latitudeA);
		double diffLon = (longitudeB - longitudeA);
		double centerLat = (latitudeB + latitudeA) / 2;
		double centerLon = (longitudeB + longitudeA) / 2;

		this.taskid = taskid;
		this.lat = latitude;
		this.lon = longitude;
		this.minLat = centerLat - diffLat;
		this.maxLat = centerLat + diffLat;
		this.minLon = centerLon - diffLon;
		this.maxLon = centerLon + diffLon;
	}

	@Override
	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener progressListener)
	{
		MultipartEntity reqEntity = new CountingMultipartEntity(progressListener);
		try
		{
			AppJobberApi.addDefaultParams(reqEntity);
			if ((lat != 0) && (lon != 0))
			{
				reqEntity.addPart("lat", new UTF8Body(String.valueOf(lat)));
				reqEntity.addPart("lon", new UTF8Body(String.valueOf(lon)));
			}
			if ((minLat != 0) || (maxLat != 0) || (minLon != 0) || (maxLon != 0))
			{
				reqEntity.addPart("minLat", new UTF8Body(String.valueOf(minLat)));
				reqEntity.addPart("maxLat", new UTF8Body(String.valueOf(maxLat)));
				reqEntity.addPart("minLon", new UTF8Body(String.valueOf(minLon)));
				reqEntity.addPart("maxLon", new UTF8Body(String.valueOf(maxLon)));
			}
		}catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return reqEntity;
	}

	@Override
	public String getMethodName()
	{
		return "job/" + taskid + "/known";
	}

	@Override
	public GenericResponse parseResponse(String response, int status, String message) throws JSONException
	{
		return GetKnownJobsResponse.parse(new JSONObject(response), status, message);
	}

	@Override
	public ContentValues buildQueueEntry()
	{
		return null;
	}
}
