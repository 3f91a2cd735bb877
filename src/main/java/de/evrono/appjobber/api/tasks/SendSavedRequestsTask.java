/*
 * Replays requests saved in the local database on a background thread. Each stored request is sent
 * through the API, and the database ids of those that return a non-null response are collected.
 * After the loop, all collected ids are removed from the database in one call, so failed requests
 * stay stored for a later run. Progress is logged only in test builds.
 */
package de.evrono.appjobber.api.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GenericRequest;
import de.evrono.appjobber.api.GenericResponse;
import de.evrono.appjobber.data.AppjobberDbAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SendSavedRequestsTask extends AsyncTask<Void, Void, Void> {

    /**
     * Read once when the task is created; it controls only logging.
     */
    private boolean bIsTestBuild =  AppJobberApp.isTestBuild();
    private AppjobberDbAdapter mDb;
    private AppJobberApi mApi;

    public SendSavedRequestsTask(Context context) {
        mDb = AppjobberDbAdapter.get(context);
        mApi = AppJobberApi.get(context);
    }

    @Override protected Void doInBackground(Void... params) {
        Map<Integer, GenericRequest> requests = mDb.getRequests();
        if (bIsTestBuild) {
            Log.v("ApiQueue", "There are " + requests.size() + " requests to be executed:");
        }
        List<Integer> successfulRequests = new ArrayList<Integer>();
        for (Map.Entry<Integer, GenericRequest> entry : requests.entrySet()) {
            Integer id = entry.getKey();
            GenericRequest request = entry.getValue();
            // Stays null when execute throws ApiException, which keeps the request out of the
            // success list.
            GenericResponse response = null;
            try {
                if (bIsTestBuild)
                    Log.v("ApiQueue", "- ID = " + id + ", executing API call of type: " + request.getClass().getName());
                response = mApi.execute(request);
            } catch (ApiException e) {
                // Exception here simply means, that the request failed and should remain in the queue
            }

            if (response != null) {
                // Request was successful, so can be removed from the queue
                successfulRequests.add(id);
            }
        }
        if (bIsTestBuild)
            Log.v("ApiQueue", "- " + successfulRequests.size() + " requests are successfully executed! Removing from database..");
        // The database removal is skipped when no request succeeded.
        if (!successfulRequests.isEmpty()) {
            mDb.removeRequests(successfulRequests.toArray(new Integer[successfulRequests.size()]));
        }

        return null;
    }

    /**
     * Nothing is done on the UI thread after the batch finishes.
     */
    @Override protected void onPostExecute(Void res) {

    }

}
