/*
 * Holds only the status and message passed in. The parsed JSON body is not read, so any reply
 * object gives the same result.
 */
package de.evrono.appjobber.api;

import org.json.JSONObject;

/**
 * Stores the response information of a PushEnableRequest
 */
public class PushEnableResponse implements GenericResponse {


    private String message;
    private int status;

    public static PushEnableResponse parse(JSONObject jsonObject, int resultCode, String message) {
        PushEnableResponse rs = new PushEnableResponse();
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
