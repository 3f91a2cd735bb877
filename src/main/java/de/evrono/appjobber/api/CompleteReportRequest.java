/*
 * Marks the report of one reservation as complete via reservation/<id>/complete/, posting only the
 * default parameters and parsing the JSON reply into CompleteReportResponse. Not queued, since
 * buildQueueEntry returns null.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteReportRequest implements GenericRequest
{

    private final long resid;

    public CompleteReportRequest(long reservationId)
    {
        resid = reservationId;
    }

    @Override
    public String getMethodName()
    {
        // For id 42 this yields reservation/42/complete/.
        return "reservation/" + resid + "/complete/";
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener progressListener)
    {
        MultipartEntity reqEntity = new CountingMultipartEntity(progressListener);

        try {
            // Encoding failures are printed and ignored, so the entity is returned without the
            // default parameters.
            AppJobberApi.addDefaultParams(reqEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return reqEntity;
    }

    @Override
    public GenericResponse parseResponse(String response, int status, String message) throws JSONException
    {
        JSONObject json = new JSONObject(response);

        return CompleteReportResponse.parse(json, status, message);
    }

    @Override
    public ContentValues buildQueueEntry()
    {
        return null;
    }

}
