/*
 * Reports the device position, its accuracy and a push token to "push/location" as multipart form
 * parts after the default parameters. Nothing is queued, and the reply, which must be a JSON
 * object, is wrapped by PushLocationResponse.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API Request für POST push/location
 */
public class PushLocationRequest implements GenericRequest {

    private final double latitude;
    private final double longitude;
    private final double accuracy;
    private final String fcmToken;


    public PushLocationRequest(double lat, double lon, double acc, String token) {
        latitude = lat;
        longitude = lon;
        accuracy = acc;
        fcmToken = token;
    }

    @Override
    public String getMethodName() {
        return "push/location";
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener pl) {
        CountingMultipartEntity multipartEntity = new CountingMultipartEntity(pl);
        try {
            AppJobberApi.addDefaultParams(multipartEntity);
            // Doubles are written with String.valueOf, which ignores the locale, so 52.5 is sent
            // as "52.5".
            multipartEntity.addPart("lat", new UTF8Body(String.valueOf(latitude)));
            multipartEntity.addPart("lon", new UTF8Body(String.valueOf(longitude)));
            multipartEntity.addPart("accuracy", new UTF8Body(String.valueOf(accuracy)));
            multipartEntity.addPart("token", new UTF8Body(fcmToken));
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the trace is printed and the entity is returned with the parts
            // added so far.
            e.printStackTrace();
        }

        return multipartEntity;
    }

    @Override
    public PushLocationResponse parseResponse(String result, int resultCode, String message) throws JSONException {
        return PushLocationResponse.parse(new JSONObject(result), resultCode, message);
    }

    @Override
    public ContentValues buildQueueEntry() {
        return null;
    }
}
