/*
 * Builds the check_login call: a form with only the default parameters, whose reply is parsed into
 * CheckLoginResponse; it is never queued, since buildQueueEntry returns null.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckLoginRequest implements GenericRequest
{
    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener progressListener)
    {
        MultipartEntity reqEntity = new CountingMultipartEntity(progressListener);

        // If the default parameters cannot be encoded, the error is only printed and the entity is
        // returned without them.
        try {
			AppJobberApi.addDefaultParams(reqEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return reqEntity;
    }

    @Override
    public String getMethodName()
    {
        return "check_login";
    }

    @Override
    public GenericResponse parseResponse(String response, int status,
            String message) throws JSONException
    {
        // A body that is not a JSON object throws JSONException to the caller.
        JSONObject json = new JSONObject(response);


        return CheckLoginResponse.parse(json, status, message);
    }

    @Override
    public ContentValues buildQueueEntry()
    {
        return null;
    }

}
