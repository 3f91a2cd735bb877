/*
 * Reads the registration reply, taking its message from the body and its status from the caller.
 */
package de.evrono.appjobber.api;

import org.json.JSONObject;

public class PostRegistrationResponse implements GenericResponse {

    public String message;
    public int status;

    public static PostRegistrationResponse parse(JSONObject json, int resultcode) {
        PostRegistrationResponse response = new PostRegistrationResponse();
        response.status = resultcode;

        // A missing or false success flag is treated as an error. On success without a data
        // object, the message stays null.
        if (json.optBoolean("success", false)) {
            // valid data
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                response.message = data.optString("message", "");
            }
        } else {
            // an error occurred
            response.message = json.optString("message", "");
        }

        return response;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
