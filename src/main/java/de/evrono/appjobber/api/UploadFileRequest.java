/*
 * Builds the multipart upload of a file for one reservation, with its name, suffix and type sent
 * as text parts. The reservation id is built into the method path, so each instance targets
 * exactly one reservation. The reply must be a JSON object and is read by UploadFileResponse,
 * which picks out the stored file name.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UploadFileRequest is an API access class for file upload of reservation items
 */
public class UploadFileRequest implements GenericRequest{

    private final String name;
    private final String suffix;
    private final String type;
    /**
     * Reservation id used only to build the method path.
     */
    private final long resid;
    private final File mFile;

    public UploadFileRequest(File file, String name, String suffix, String type, long resid) {
        this.name = name;
        this.suffix = suffix;
        this.type = type;
        this.resid = resid;
        mFile = file;
    }

    @Override
    public String getMethodName() {
        // For example a resid of 42 gives "reservation/42/file/upload/".
        return "reservation/"+resid+"/file/upload/";
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
        MultipartEntity entity = new CountingMultipartEntity(listener);
        try {
            AppJobberApi.addDefaultParams(entity);
            // The file goes into the part named "file"; the three text parts follow it in the same
            // body.
            FileBody fileBody = new FileBody(mFile);
            entity.addPart("file", fileBody);
            entity.addPart("name", new UTF8Body(name));
            entity.addPart("suffix", new UTF8Body(suffix));
            entity.addPart("type", new UTF8Body(type));
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure the exception is logged and the entity is returned with
            // whatever parts were added before it.
            Log.d("partsense", "UploadFileRequest: getRequestEntity : UnsupportedEncodingException");
            e.printStackTrace();
        }
        return entity;
    }

    @Override
    public GenericResponse parseResponse(String strResponse, int intStatus, String strError) throws JSONException {
        // The reply must be a JSON object; any other top-level value makes the JSONObject
        // constructor throw JSONException.
        return UploadFileResponse.parse(new JSONObject(strResponse), intStatus, strError);
    }

    @Override
    public ContentValues buildQueueEntry() {
        return null;
    }
}
