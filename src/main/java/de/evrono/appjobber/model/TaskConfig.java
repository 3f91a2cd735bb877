/*
 * Holds a task's parsed configuration: subtasks, rules, db mode settings, the GPS time limit and
 * the raw JSON text. parseJSON may be called more than once. Subtasks are merged by id, so a known
 * id updates its existing object and a new id adds a subtask. Rules are replaced whole when
 * "rules" is present, and the other settings change only when their keys appear. The parent task
 * supplies the geometry handed to new waypoint subtasks.
 */
package de.evrono.appjobber.model;

import android.content.Context;

import de.evrono.appjobber.model.rules.Rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * represents the configuration of one kind of task
 */
public class TaskConfig implements Serializable {

    private static final long serialVersionUID = -3908410051691025235L;

    protected String shortDescription = null;

    /**
     * Final list kept in the order subtasks first appear in the JSON; SenseTaskLong reads and
     * filters it directly.
     */
    protected final List<SubTask> subTasks = new ArrayList<SubTask>();
    protected List<Rule> rules = new ArrayList<Rule>();

    protected String mConf = null;
    /**
     * GPS time limit used when "max_gps_time" is absent.
     */
    protected int mMaxGPSTime = 15;
    private boolean isDb = false;
    private final Set<String> dbActions = new HashSet<>();
    private String dbButton;
    private String dbTitle;

    private final SenseTaskLong parent;
    protected Context context;

    public TaskConfig(SenseTaskLong parent) {
        this.parent = parent;
    }

    /**
     * parse taskconfig-json, creating or updating the sub tasks and rules
     */
    public void parseJSON(JSONObject conf) throws JSONException {
        // Stores the text of the latest parsed object; toString returns it and equals compares it.
        mConf = conf.toString();

        // When "is_db" is 1, "db_actions", "db_button" and "db_title" are all required; actions
        // are added to the set, so repeated parses collect them and duplicates collapse.
        if (conf.has("is_db") && conf.getInt("is_db") == 1) {
            isDb = true;
            JSONArray dbModes = conf.getJSONArray("db_actions");
            for (int i = 0; i < dbModes.length(); i++) {
                dbActions.add(dbModes.getString(i));
            }
            dbButton = conf.getString("db_button");
            dbTitle = conf.getString("db_title");
        }

        // split subtasks and create appropriate instances
        if (conf.has("subtasks")) {
            JSONArray tasks = conf.getJSONArray("subtasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject json = tasks.getJSONObject(i);
                parseSubTask(json);
            }
        }
        if (conf.has("short_description")) {
            shortDescription = conf.getString("short_description");
        }

        if (conf.has("rules")) {
            JSONArray rules = conf.getJSONArray("rules");
            // Old rules are cleared only when the new JSON carries a "rules" key; otherwise they
            // stay.
            this.rules.clear();
            for (int i = 0; i < rules.length(); i++) {
                JSONObject json = rules.getJSONObject(i);
                Rule r = Rule.parse(json);
                this.rules.add(r);
            }
        }

        if (conf.has("max_gps_time")) {
            mMaxGPSTime = conf.getInt("max_gps_time");
        }

    }

    /**
     * parse a subtask json
     */
    private void parseSubTask(JSONObject json) throws JSONException {
        String type = json.getString("type");
        int id = json.getInt("id");

        // check if the subtask is already existing
        SubTask result = null;
        // Matching uses only the id, so an existing subtask is reused even if the new type
        // differs; if several match, the last one wins.
        for (SubTask task : subTasks) {
            if (task.getId() == id)
                result = task;
        }

        // create a new subtask if there is no existing one
        if (result == null) {
            switch (type) {
                case "photos":
                    result = new PhotosSubTask();
                    break;
                case "waypoints":
                    // The parent's geometry is read once at creation, so it must already be
                    // parsed.
                    result = new WaypointsSubTask(parent.getGeometry());
                    break;
                case "question":
                    result = new QuestionSubTask();
                    break;
                case "openinghours":
                    result = new HoursSubTask();
                    break;
                case "link":
                    result = new LinkSubTask();
                    break;
                case "video":
                    result = new VideoSubTask();
                    break;
                case "gpsrecordings":
                    result = new GpsRecordingSubTask();
                    break;
                case "scan":
                    result = new ScanSubTask();
                    break;
                default:
                    // An unknown type throws and aborts parseJSON; subtasks added before it stay
                    // in the list.
                    throw new JSONException("unknon subtask");
            }
            subTasks.add(result);
        }

        if (result != null)
            // parse values for this subtask
            result.parseJSON(json);
    }

    /**
     * Checks for required phone capabilities in subtasks.
     *
     * @return null if phone is capable of tackling the job, otherwise the error string of the first subtask that is not
     */
    public String checkPhoneCapabilities(Context ctx) {
        // Subtasks are checked in list order and the first non-null error is returned.
        String error = null;
        for (SubTask subTask : subTasks) {
            error = subTask.checkPhoneCapabilities(ctx);
            if (error != null)
                return error;
        }
        return null;
    }

    @Override
    public String toString() {
        return mConf;
    }

    /**
     * test if the config has a photo subtask
     */
    public boolean hasPhotoSubtask() {
        for (SubTask task : subTasks) {
            if ("photos".equals(task.getType()))
                return true;
        }
        return false;
    }

    public boolean isDb() {
        return isDb;
    }

    public boolean hasDbAction(String action) {
        return dbActions.contains(action);
    }

    public int getMaxGPSTime() {
        return mMaxGPSTime;
    }

    public String getDbButton() {
        return dbButton;
    }

    public String getDbTitle() {
        return dbTitle;
    }

    /**
     * test if this config is equal to other config
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TaskConfig)) return false;
        TaskConfig c = (TaskConfig) o;

        // Subtasks and rules are not compared one by one; the raw config text covers them.
        return isDb == c.isDb &&
                compareNullSafe(context, c.context) &&
                compareNullSafe(dbButton, c.dbButton) && compareNullSafe(dbTitle, c.dbTitle) && compareNullSafe(mConf, c.mConf) && compareNullSafe(shortDescription, c.shortDescription) &&
                dbActions.equals(c.dbActions);
    }

    /**
     * Two nulls are equal and a single null is not; otherwise equals decides.
     */
    private static boolean compareNullSafe(Object a, Object b) {
        if (a == null || b == null)
            return a == b;
        return a.equals(b);
    }
}
