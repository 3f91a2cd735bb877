/*
 * Request that sends only the default client parameters as a multipart POST to the
 * "profile/acceptagb" method. It ignores the reply body and builds an AcceptAGBResponse from the
 * HTTP status code and reason phrase alone.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;

public class AcceptAGBRequest implements GenericRequest {
    public AcceptAGBRequest(){}

    public String getMethodName() {
        return "profile/acceptagb";
    }

    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
        MultipartEntity entity = new CountingMultipartEntity(listener);
        try {
            // addDefaultParams throws when the API singleton does not exist yet. The exception is
            // only printed, so an entity without default parts is still returned.
            AppJobberApi.addDefaultParams(entity);
        } catch (UnsupportedEncodingException ex) {ex.printStackTrace();}
        return entity;
    }

    public GenericResponse parseResponse(String content, int statusCode, String reasonPhrase) {
        return AcceptAGBResponse.parse(statusCode,reasonPhrase);
    }

    /**
     * No queue entry is built, and requestFromCursor in AppJobberApi has no branch to rebuild this
     * type.
     */
    public ContentValues buildQueueEntry() {
        return null;
    }
}
