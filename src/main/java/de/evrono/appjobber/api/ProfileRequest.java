/*
 * Fetches the user's public profile from "profile/index" using only the default form parameters,
 * then reads the reply as a JSON object through ProfileResponse. Profile requests are never
 * queued.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Abrufen der User-Profil-Informationen</h1>
 * <p/>
 * Ruft die öffentlichen Werte des Users ab.
 */
public class ProfileRequest implements GenericRequest {

    @Override
    public String getMethodName() {
        return "profile/index";
    }

    @Override
    public ContentValues buildQueueEntry() {
        // No queue for profile requests
        return null;
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener pl) {
        CountingMultipartEntity multipartEntity = new CountingMultipartEntity(pl);
        try {
            AppJobberApi.addDefaultParams(multipartEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return multipartEntity;
    }

    @Override
    public GenericResponse parseResponse(String result, int resultCode, String message) throws JSONException {
        return ProfileResponse.parse(new JSONObject(result), resultCode, message);
    }
}
