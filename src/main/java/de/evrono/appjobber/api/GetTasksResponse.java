/*
 * Turns the tasks reply, a JSON array, into a list of short task models and keeps the HTTP status
 * and message given by the caller.
 */
package de.evrono.appjobber.api;

import android.util.Log;

import de.evrono.appjobber.model.SenseTaskShort;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTasksResponse implements GenericResponse {


    public final Vector<SenseTaskShort> mTasks = new Vector<>();
    private String message;
    private int status;

    public static GetTasksResponse parse(String response, int httpStatus, String message) {
        GetTasksResponse tr = new GetTasksResponse();
        tr.status = httpStatus;
        tr.message = message;
        // Only a 200 reply is read; any other status leaves the list empty and the status as
        // given.
        if(httpStatus == HttpURLConnection.HTTP_OK) {
            try {
                JSONArray arr = new JSONArray(response);

                for (int i = 0; i < arr.length(); i++) {
                    tr.mTasks.add(SenseTaskShort.parseJSONShort(arr.getJSONObject(i)));
                    tr.status = httpStatus;
                }
            } catch (JSONException je) {
                Log.e("appjobber", "GetTaskResponsse.parse", je);
                tr.status = 500;
            }
        }


        return tr;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
