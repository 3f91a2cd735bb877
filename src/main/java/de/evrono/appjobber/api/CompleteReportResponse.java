/*
 * Keeps the HTTP status and message of a complete call plus the result code and reason from the
 * body.
 */
package de.evrono.appjobber.api;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteReportResponse implements GenericResponse
{

	private int status;
	private String message;

	/**
	 * Stays -1 when the body has no result, so a missing result can be told apart from any value
	 * sent.
	 */
	public int result = -1;
	public String reason;

	public static CompleteReportResponse parse(JSONObject json, int status, String message) throws JSONException
	{
	    CompleteReportResponse result = new CompleteReportResponse();

	    result.status = status;
	    result.message = message;

	    if (json.has("message")){
	        // reason holds the body's message, while getMessage still returns the passed message.
	        result.reason = json.getString("message");
	    }

	    if (json.has("result")){
	        result.result = json.getInt("result");
	    }

	    return result;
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
