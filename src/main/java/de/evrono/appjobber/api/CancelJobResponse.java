/*
 * Holds the outcome of a cancel call: the passed HTTP status plus message and result read from the
 * reply body.
 */
package de.evrono.appjobber.api;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelJobResponse implements GenericResponse
{
    private int status;
    private String message;
    public int result;

    public static CancelJobResponse parse(JSONObject json, int status, String message) throws JSONException
    {
        CancelJobResponse response = new CancelJobResponse();

        response.status = status;
        // The message comes from the body, falling back to an empty string; the passed message is
        // ignored.
        response.message = json.optString("message", "");
        // A missing or non-numeric result throws JSONException instead of defaulting.
        response.result = json.getInt("result");

        return response;
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}
