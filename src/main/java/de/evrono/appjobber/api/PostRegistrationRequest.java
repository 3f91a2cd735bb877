/*
 * Registers a new jobber through the v2 create_jobber call. The form values are gathered once into
 * a string map, either built from individual fields or copied from a given map. getBody writes
 * them as a flat UTF-8 JSON object, getParams adds the client version code to the default query
 * parameters, and the reply goes to PostRegistrationResponse. No multipart entity or queue entry
 * is made.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import de.evrono.appjobber.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PostRegistrationRequest implements GenericRequestV2 {

    /**
     * Body values keyed by the API's field names; every value is a string.
     */
    private HashMap<String, String> mBody;

    public PostRegistrationRequest(String email, String pwd1,
                                   String pwd2, String country, boolean alaw,
                                   boolean apolicy, boolean aage, boolean anews) {
        mBody = new HashMap<>();
        mBody.put("email", email);
        mBody.put("password", pwd1);
        mBody.put("password_repeat", pwd2);
        mBody.put("country", country);
        // Flags are sent as "1" or "0". For example, agreeing to the terms but not to
        // notifications gives agree_agb "1" and agree_notify "0".
        mBody.put("agree_agb", alaw ? "1" : "0");
        mBody.put("agree_policy", apolicy ? "1" : "0");
        mBody.put("age_18_verify", aage ? "1" : "0");
        mBody.put("agree_notify", anews ? "1" : "0");
    }

    /**
     * Constructor taking the body values directly
     *
     * @param values The values for the post request
     */
    public PostRegistrationRequest(Map<String, String> values) {
        // Copied, so later changes to the caller's map do not reach this request.
        mBody = new HashMap<>(values);
    }

    @Override
    public String getMethodName() {
        return "v2/user/create_jobber";
    }

    @Override
    public METHOD getApiMethod() {
        return METHOD.POST;
    }

    @Override
    public HttpEntity getBody() {
        JSONObject body = new JSONObject();
        try {
            for (Map.Entry<String, String> e : mBody.entrySet()) {
                body.put(e.getKey(), e.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity bodyEntity = null;
        // If UTF-8 cannot be used, the trace is printed and null is returned as the body.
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
        Map<String, String> params = null;
        try {
            // Copied into a new map so that client_version is added to this request's parameters
            // only.
            params = new HashMap<>(AppJobberApi.getDefaultParams());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // After an encoding failure, params stays null and null is returned.
        if (params != null) {
            params.put("client_version", String.valueOf(BuildConfig.VERSION_CODE));
        }
        return params;
    }

    @Override
    public GenericResponse parseResponse(String response, int httpStatus, String message) throws JSONException {
        JSONObject resp = new JSONObject(response);
        // The message argument is not passed on; the response takes its text from the body alone.
        return PostRegistrationResponse.parse(resp, httpStatus);
    }

    @Override
    public ContentValues buildQueueEntry() {
        return null;
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
        return null;
    }

}
