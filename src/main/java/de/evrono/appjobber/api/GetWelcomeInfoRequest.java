/*
 * Describes the v2 GET call for the welcome screen. It has no body and no multipart entity, only
 * the default query parameters, and the reply is parsed as a JSON object by
 * GetWelcomeInfoResponse.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWelcomeInfoRequest implements GenericRequestV2 {

    @Override
    public String getMethodName() {
        return "v2/welcome";
    }

    @Override
    public METHOD getApiMethod() {
        return METHOD.GET;
    }

    @Override
    public HttpEntity getBody() {
        return null;
    }

    @Override
    public GenericResponse parseResponse(String response, int httpStatus, String message) throws JSONException {
        // A reply that is not a JSON object throws JSONException here, before the response parser
        // runs.
        return GetWelcomeInfoResponse.parse(new JSONObject(response), httpStatus, message);
    }

    @Override
    public Map<String, String> getParams() {
        // get the default parameters
        try {
            return AppJobberApi.getDefaultParams();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
        return null;
    }

    @Override
    public ContentValues buildQueueEntry() {
        return null;
    }
}
