/*
 * Turns a check_login reply into a success flag and push status, keeping the HTTP status and
 * message as passed.
 */
package de.evrono.appjobber.api;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLoginResponse implements GenericResponse
{

    private boolean success;
    private String message;
    public int status;
    public String push_status;

    public static CheckLoginResponse parse(JSONObject response, int status, String message) throws JSONException
    {
        CheckLoginResponse result = new CheckLoginResponse();

        // success is true only when result exists and equals 1; a non-numeric result throws
        // JSONException.
        result.success = response.has("result") && (response.getInt("result") == 1);
        result.message = message;
        result.status = status;

        if (response.has("push_status"))
        {
            result.push_status = response.getString("push_status");
        }
        else
        {
            // A missing push_status becomes the literal never_set, so the field is never null.
            result.push_status = "never_set";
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
