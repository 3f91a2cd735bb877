/*
 * Describes a request that cancels one reservation: the stored id goes into the method path, the
 * posted form carries only the default parameters, and the reply is handed to CancelJobResponse.
 * Unlike most requests here it also yields a queue entry, so a cancel can be stored in the queue.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelJobRequest implements GenericRequest
{
    private final long resid;

    public CancelJobRequest(long reservationId)
    {
        resid = reservationId;
    }

    public long getReservationId()
    {
        return resid;
    }

    @Override
    public ContentValues buildQueueEntry()
    {
        // The queue row holds the type tag and the reservation id as a JSON string, e.g.
        // {"reservation_id":42}; if the put throws, the row holds an empty object.
        JSONObject jParams = new JSONObject();
        try
        {
            jParams.put("reservation_id", resid);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        ContentValues cv = new ContentValues();
        cv.put("type", "cancel_job");
        cv.put("req_params", jParams.toString());
        return cv;
    }

    @Override
    public String getMethodName()
    {
        // For id 42 this yields reservation/42/cancel/, with the trailing slash as part of the
        // path.
        return "reservation/" + resid + "/cancel/";
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener progressListener)
    {
        MultipartEntity reqEntity = new CountingMultipartEntity(progressListener);
        try {
			AppJobberApi.addDefaultParams(reqEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return reqEntity;
    }

    @Override
    public GenericResponse parseResponse(String response, int status, String reason) throws JSONException
    {
        JSONObject json = new JSONObject(response);


        return CancelJobResponse.parse(json, status, reason);
    }
}
