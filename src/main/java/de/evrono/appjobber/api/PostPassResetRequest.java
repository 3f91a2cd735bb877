/*
 * Asks the v2 password reset call to start a reset for one email address. getBody sends the
 * address as a UTF-8 JSON object of the form {"email": ...}, and getParams supplies the default
 * query parameters. getRequestEntity builds a multipart entity that holds only those defaults. The
 * reply goes to PostPassResetResponse, which also accepts text that is not JSON.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API-Call zum Zuruecksetzen des Passworts.
 */
public class PostPassResetRequest implements GenericRequestV2 {

    private String mEmail;

    public PostPassResetRequest(String email) {
        mEmail = email;
    }

    @Override
    public String getMethodName() {
        return "v2/request_password";
    }

    @Override
    public METHOD getApiMethod() {
        return METHOD.POST;
    }

    @Override
    public ContentValues buildQueueEntry() {
        // No queue for passresetRequest
        return null;
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener pl) {
        CountingMultipartEntity multipartEntity = new CountingMultipartEntity(pl);
        try {
            // Only the default parameters go into this entity; the email is sent in the JSON body.
            AppJobberApi.addDefaultParams(multipartEntity);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return multipartEntity;
    }

    @Override
    public GenericResponse parseResponse(String response, int httpStatus, String message) {
        return PostPassResetResponse.parseJSON(response, httpStatus, message);
    }

    @Override
    public HttpEntity getBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("email", mEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity bodyEntity = null;
        // If UTF-8 cannot be used, the trace is printed and null is returned in place of a body.
        try {
            bodyEntity = new StringEntity(body.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return bodyEntity;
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
}
