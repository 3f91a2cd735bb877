/*
 * Reads the login reply into a success flag, the message to show and the push status.
 */
package de.evrono.appjobber.api;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse implements GenericResponse {
    /**
     * Values that push_status is compared against; never_set is also filled in when the reply
     * carries no push status.
     */
    public static final String KEY_PUSH_DISABLED = "disabled";
    public static final String KEY_PUSH_NEVERSET = "never_set";
    public boolean success;
    private String message;
    private int status;
    public String push_status;



    public static LoginResponse parse(JSONObject result, int status, String message) throws JSONException {
        LoginResponse response = new LoginResponse();
        response.success = false;
        // Success requires "result" to equal 1. A missing key or any other number leaves it false,
        // and a non-numeric value throws JSONException.
        if (result.has("result")) {
            int r = result.getInt("result");
            if (r == 1) {
                response.success = true;
            }
        }

        // A message in the body takes precedence over the one passed in.
        if(result.has("message")) {
            response.message = result.getString("message");
        } else {
            response.message = message;
        }
        response.status = status;
        if(result.has("push_status")) {
            response.push_status = result.getString("push_status");
        } else {
            // no push status in the response
            response.push_status = KEY_PUSH_NEVERSET;
        }

        return response;
    }


    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getStatus() {
        return status;
    }
}
