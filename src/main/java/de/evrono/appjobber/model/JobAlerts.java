/*
 * Holds the job-alert data: the subscription limit, the alert geometries with their job-type
 * entries, and the saved search jobs. parse builds all of it from one JSON object by handing each
 * array element to JobAlertsGeometry.parse or JobAlertsSearchJob.parse. The getters return
 * read-only views.
 */
package de.evrono.appjobber.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAlerts implements Serializable {

    private static final long serialVersionUID = -7953850226512850648L;

    /**
     * Filled only by parse.
     */
    private final List<JobAlertsGeometry> mGeometries = new Vector<JobAlertsGeometry>();
    private final List<JobAlertsSearchJob> mSearchJobs = new Vector<JobAlertsSearchJob>();
    private int mMaxSubscriptions;

    public static JobAlerts parse(JSONObject json) throws JSONException {

        JobAlerts result = new JobAlerts();
        // All three keys are required; a missing one makes parse throw JSONException instead of
        // returning a partial object.
        result.mMaxSubscriptions = json.getInt("max_subscriptions");

        JSONArray jsonGeometries = json.getJSONArray("geometries");
        for (int i = 0; i < jsonGeometries.length(); i++) {
            JSONObject jsonGeometry = jsonGeometries.getJSONObject(i);
            JobAlertsGeometry g = JobAlertsGeometry.parse(jsonGeometry);
            result.mGeometries.add(g);
        }

        JSONArray jsonSearchJobs = json.getJSONArray("search_jobs");
        for (int i = 0; i < jsonSearchJobs.length(); i++) {
            JSONObject jsonSearchJob = jsonSearchJobs.getJSONObject(i);
            JobAlertsSearchJob s = JobAlertsSearchJob.parse(jsonSearchJob);
            result.mSearchJobs.add(s);
        }

        return result;
    }

    public int getMaxSubscriptions() {
        return mMaxSubscriptions;
    }

    /**
     * Read-only view, so callers cannot add or remove geometries.
     */
    public List<JobAlertsGeometry> getAlerts() {
        return Collections.unmodifiableList(mGeometries);
    }

    public List<JobAlertsSearchJob> getSearchJobs() {
        return Collections.unmodifiableList(mSearchJobs);
    }
}
