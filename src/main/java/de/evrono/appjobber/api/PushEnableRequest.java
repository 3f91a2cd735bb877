/*
 * Switches push notifications on or off through "user/push". The choice is sent as an "enable"
 * form part of "1" or "0". buildQueueEntry also returns a queue row of type push_enable whose
 * req_params hold the flag as JSON.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PushEnableRequest implements GenericRequest {

    private final boolean pushEnabled;

    public PushEnableRequest(boolean push) {
        pushEnabled = push;
    }

    /**
     * Allows users of this request to know whether push should be enabled or not
     *
     * @return true if push should be enabled
     */
    public Boolean isPushEnabled() {
        // Boxed from a final primitive field, so the result is never null.
        return pushEnabled;
    }

    @Override
    public ContentValues buildQueueEntry() {
        JSONObject params = new JSONObject();
        try {
            params.put("enable", pushEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ContentValues cv = new ContentValues();
        // Enabling gives type "push_enable" and req_params {"enable":true}. The queued JSON keeps
        // a boolean, while the form part uses "1" or "0".
        cv.put("type", "push_enable");
        cv.put("req_params", params.toString());

        return cv;
    }

    @Override
    public String getMethodName() {
        return "user/push";
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener pl) {
        CountingMultipartEntity multipartEntity = new CountingMultipartEntity(pl);
        try {
            AppJobberApi.addDefaultParams(multipartEntity);
            multipartEntity.addPart("enable", new UTF8Body(pushEnabled ? "1" : "0"));
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the trace is printed and the entity may lack the enable part.
            e.printStackTrace();
        }

        return multipartEntity;
    }

    @Override
    public GenericResponse parseResponse(String result, int resultCode, String message) throws JSONException {
        // The body must be a JSON object or JSONException is thrown, even though
        // PushEnableResponse reads nothing from it.
        return PushEnableResponse.parse(new JSONObject(result), resultCode, message);
    }

}
