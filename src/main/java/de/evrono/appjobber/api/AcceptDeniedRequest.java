/*
 * Request that accepts a denial for the response given by responseID. The ID goes into the method
 * path, the body carries only the default client parameters, and the reply is reduced to status
 * code and reason phrase.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;

public class AcceptDeniedRequest implements GenericRequest {
    private final long responseID;
    public AcceptDeniedRequest(long responseID){
        this.responseID = responseID;
    }

    public String getMethodName() {
        // Locale.ROOT keeps %d in ASCII digits whatever the device locale is; for example,
        // responseID 42 gives "response/42/accept_deny".
        return String.format(Locale.ROOT, "response/%d/accept_deny", responseID);
    }

    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
        MultipartEntity entity = new CountingMultipartEntity(listener);
        try {
            AppJobberApi.addDefaultParams(entity);
        } catch (UnsupportedEncodingException ex) {ex.printStackTrace();}
        return entity;
    }

    /**
     * The body content is ignored; only the status line reaches the response.
     */
    public GenericResponse parseResponse(String content, int statusCode, String reasonPhrase) {
        return AcceptDeniedResponse.parse(statusCode, reasonPhrase);
    }

    public ContentValues buildQueueEntry() {
        return null;
    }
}
