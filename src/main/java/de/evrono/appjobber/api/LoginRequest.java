/*
 * Sends an email and password as multipart form parts to the "login" call, after the default
 * parameters, and parses the reply as a JSON object through LoginResponse. Login requests are
 * never queued.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anmeldung mit E-Mail und Passwort.
 */
public class LoginRequest implements GenericRequest {


    private final String mEmail;
    private final String mPassword;

    public LoginRequest(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    @Override
    public ContentValues buildQueueEntry() {
        // No queue for login requests
        return null;
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener pl) {
        CountingMultipartEntity multipartEntity = new CountingMultipartEntity(pl);
        try {
            AppJobberApi.addDefaultParams(multipartEntity);
            multipartEntity.addPart("email", new UTF8Body(mEmail));
            multipartEntity.addPart("password", new UTF8Body(mPassword));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return multipartEntity;
    }

    @Override
    public String getMethodName() {
        return "login";
    }

    @Override
    public GenericResponse parseResponse(String result, int resultCode, String message) throws JSONException {
        // A body that is not a JSON object throws JSONException before LoginResponse sees it.
        return LoginResponse.parse(new JSONObject(result), resultCode, message);
    }
}
