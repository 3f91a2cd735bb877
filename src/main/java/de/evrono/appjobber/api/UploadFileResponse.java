/*
 * Reads the reply to a file upload, taking the stored file name from the nested "file" object and
 * keeping the status and error text passed in. A malformed "file" entry replaces them with status
 * -1 and the message "JSON failure".
 */
package de.evrono.appjobber.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UploadFileResponse is an API access class for UploadFileRequest
 */

public class UploadFileResponse implements GenericResponse {

    private int status;
    private String message;
    private String filename;

    public static GenericResponse parse(JSONObject json, int intStatus, String strError) {
        UploadFileResponse response = new UploadFileResponse();
        response.status = intStatus;
        response.message = strError;
        // Without a "file" key the filename stays null and the given status and message are kept.
        if (json.has("file")) {
            try {
              response.filename = json.getJSONObject("file").getString("name");
            } catch (JSONException e) {
                // Reached when "file" is not an object or has no string "name".
                response.status = -1;
                response.message = "JSON failure";
            }
        }
        return response;
    }

    public String getFilename() {
        return filename;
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
