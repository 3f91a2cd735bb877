/*
 * Reports one task, identified by its id, with a reason text. The id goes into the method path and
 * the reason into a form part after the default parameters. The reply is parsed by
 * ReportJobResponse.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client can mark a job as inappropriate/spam
 */
public class ReportJobRequest implements GenericRequest {

    public final long taskid;
    public final String reason;

    public ReportJobRequest(long taskid, String reason) {
        this.taskid = taskid;
        this.reason = reason;
    }

    @Override
    public ContentValues buildQueueEntry() {
        // No queue for report requests
        return null;
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener pl) {
        CountingMultipartEntity multipartEntity = new CountingMultipartEntity(pl);
        try {
            AppJobberApi.addDefaultParams(multipartEntity);
            multipartEntity.addPart("reason", new UTF8Body(reason));
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the trace is printed and the entity may lack the reason part.
            e.printStackTrace();
        }

        return multipartEntity;
    }

    @Override
    public String getMethodName() {
        // For taskid 42 the method name is "job/42/report"; the id is not repeated as a form part.
        StringBuilder sb = new StringBuilder();
        sb.append("job/");
        sb.append(taskid);
        sb.append("/report");
        return sb.toString();
    }

    @Override
    public GenericResponse parseResponse(String result, int resultCode, String message) throws JSONException {
        return ReportJobResponse.parse(new JSONObject(result), resultCode, message);
    }
}
