/*
 * Posts a dispute for one response id with a free-text reason, sent as a UTF-8 form part alongside
 * the default parameters. The reply body is ignored: only status and message reach
 * DisputeResponse. Not queued.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;

public class DisputeRequest implements GenericRequest {
    private final long responseID;
    private final String comment;

    public DisputeRequest(long responseID, String comment)
    {
        this.responseID = responseID;
        this.comment = comment;
    }

    @Override
    public String getMethodName()
    {
        // Locale.ROOT keeps the id in plain ASCII digits whatever the device locale, e.g. 15 gives
        // response/15/dispute.
        return String.format(Locale.ROOT, "response/%d/dispute", responseID);
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener progressListener) {
        MultipartEntity reqEntity = new CountingMultipartEntity(progressListener);

        try {
            AppJobberApi.addDefaultParams(reqEntity);

            // Shares the try with the default parameters, so if encoding them fails this part is
            // skipped as well.
            reqEntity.addPart("reason", new UTF8Body(this.comment));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return reqEntity;
    }

    @Override
    public GenericResponse parseResponse(String response, int status, String message) {
        return DisputeResponse.parse(status, message);
    }

    @Override
    public ContentValues buildQueueEntry() {
        return null;
    }
}
