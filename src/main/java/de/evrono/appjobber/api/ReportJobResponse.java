/*
 * Reads the report reply: status and message come from the caller and, on a 200 reply, the numeric
 * result comes from the body.
 */
package de.evrono.appjobber.api;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportJobResponse implements GenericResponse {

    private String message;
    private int status;
    /**
     * Stays 0 unless the status is 200.
     */
    public int result;

    public static ReportJobResponse parse(JSONObject jsonObject, int resultCode, String message) throws JSONException {
        ReportJobResponse rs = new ReportJobResponse();
        rs.status = resultCode;
        rs.message = message;
        if (resultCode == HttpURLConnection.HTTP_OK) {
            // A missing or non-numeric result throws JSONException to the caller.
            rs.result = jsonObject.getInt("result");
        }
        return rs;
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
