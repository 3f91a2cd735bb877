/*
 * Reads the reset reply leniently. Status and message start from the caller's values and are
 * refined from the body only when the body parses as JSON.
 */
package de.evrono.appjobber.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPassResetResponse implements GenericResponse {

    public String message;
    /**
     * Stays true when the body is not JSON or has no success flag.
     */
    public boolean success = true;
    public int status;

    public static PostPassResetResponse parseJSON(String result, int resultCode, String message) {
        PostPassResetResponse resp = new PostPassResetResponse();
        resp.status = resultCode;
        resp.message = message;

        JSONObject json = null;
        try {
            json = new JSONObject(result);
        } catch (JSONException je) {
            json = null;
        }

        if (json != null) {
            resp.success = json.optBoolean("success", true);
            JSONObject data = json.optJSONObject("data");
            // On success with a data object, the message comes from data.message, or is empty if
            // that key is missing. Otherwise it is the top-level message, falling back to the
            // caller's message.
            if (resp.success && data != null) {
                resp.message = data.optString("message", "");
            } else {
                resp.message = json.optString("message", message);
            }
        }
        return resp;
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
