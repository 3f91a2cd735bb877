/*
 * Wraps a job-alerts reply: status and message as passed, and the alerts model only when status is
 * 200.
 */
package de.evrono.appjobber.api;

import de.evrono.appjobber.model.JobAlerts;

import org.json.JSONException;
import org.json.JSONObject;

public class GetJobAlertsResponse implements GenericResponse
{

	private int status;
	private String message;
	public JobAlerts mAlerts;

	public static GetJobAlertsResponse parse(JSONObject json, int status, String message) throws JSONException
	{
		GetJobAlertsResponse response = new GetJobAlertsResponse();
		response.status = status;
		response.message = message;

		// Otherwise mAlerts stays null; a 200 body that JobAlerts cannot read may throw
		// JSONException.
		if (status == 200)
		{
			response.mAlerts = JobAlerts.parse(json);
		}

		return response;
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	@Override
	public int getStatus()
	{
		return status;
	}
}
