/*
 * Keeps only the status and message passed in; the JSON body is accepted but not read.
 */
package de.evrono.appjobber.api;

import org.json.JSONObject;

public class PushLocationResponse implements GenericResponse {


    private String message;
    private int status;

    public static PushLocationResponse parse(JSONObject jsonObject, int resultCode, String message) {
        PushLocationResponse rs = new PushLocationResponse();
        rs.status = resultCode;
        rs.message = message;
        return rs;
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
