/*
 * Fetches job type categories from jobtype/categories? with only the default form parameters and
 * hands the raw reply text to GetCategoryFilterResponse. Not queued.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;

public class GetCategoryFilterRequest implements GenericRequest
{

    @Override
    public String getMethodName()
    {
        return "jobtype/categories?";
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
    public GenericResponse parseResponse(String response, int status, String message)
    {
        // The body is not turned into JSON here, so unlike most requests this method never throws
        // JSONException.
        return GetCategoryFilterResponse.parse(response, status, message);
    }

    @Override
    public ContentValues buildQueueEntry()
    {
        return null;
    }

}
