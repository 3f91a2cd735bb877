/*
 * Extends a short task summary with the task's full configuration, all read from one JSON object.
 * parseJSONLong first builds the short summary and copies its fields in. It then attaches a
 * TaskConfig holding the subtasks and rules, along with geometry, help text, hints and an optional
 * prompt. Most queries (completion, GPS need, waypoints, photos) go through getSubtasks, which
 * filters the config's subtasks by db mode when the config is a db task. Waypoint ids from several
 * waypoint subtasks share one key space through a 10000 offset per subtask. The phone capability
 * check is stored in a field after it first returns a non-null result.
 */
package de.evrono.appjobber.model;

import android.content.Context;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.model.rules.Rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * object representing a sensetask
 */
public class SenseTaskLong extends SenseTaskShort {

    private static final long serialVersionUID = 3276449402921317848L;

    /**
     * Raw JSON text of the whole task as parseJSONLong received it, returned unchanged by
     * getSource.
     */
    private String mSource;

    /**
     * Stays 1 when "feature_level" is absent or JSON null.
     */
    private int mFeatureLevel = 1;
    private String mHelp;
    /**
     * Null until parseJSONLong or setConfig runs; nearly every method below dereferences it
     * without a check, so it must be set first.
     */
    private TaskConfig mConfiguration;
    /**
     * Stays null when the "geometry" WKT text cannot be parsed.
     */
    private Geometry mGeometry;
    private String mJobTypeID;
    private List<Hint> mHints;

    /**
     * Null means no check has run yet, but null is also the result for a capable phone, so only an
     * error string stays cached.
     */
    private String mPhoneIsCapable = null;
    private Prompt mPrompt = null;

    /**
     * Copies field references, so the categories array is shared with sts rather than copied; the
     * private distinct name is not copied here and is set later from "dynamic_ident".
     */
    public SenseTaskLong(SenseTaskShort sts) {
        // copy data from short
        mCreated = sts.mCreated;
        mDescription = sts.mDescription;
        mId = sts.mId;
        mReward = sts.mReward;
        mLocation = sts.mLocation;
        mJobtypeId = sts.mJobtypeId;
        mState = sts.mState;
        mCurr = sts.mCurr;
        mIsSearch = sts.mIsSearch;
        mHasKnownDB = sts.mHasKnownDB;
        mPublishKnownDB = sts.mPublishKnownDB;
        mCategoryId = sts.mCategoryId;
        mCategories = sts.mCategories;
        mSite = sts.mSite;
        mMarkerColor = sts.mMarkerColor;
        mMarkerBadge = sts.mMarkerBadge;
        mOpenedTime = sts.mOpenedTime;
    }

    /**
     * Returns true at the first question or photos subtask whose picture URL is neither null nor
     * empty; all other subtask types are skipped.
     */
    public boolean hasExampleImages() {
        for (SubTask subTask : mConfiguration.subTasks) {
            if (subTask instanceof QuestionSubTask) {
                QuestionSubTask task = (QuestionSubTask) subTask;
                if (task.getPictureUrl() != null && !"".equals(task.getPictureUrl())) {
                    return true;
                }
            }
            if (subTask instanceof PhotosSubTask) {
                PhotosSubTask task = (PhotosSubTask) subTask;
                if (task.getPictureUrl() != null && !"".equals(task.getPictureUrl())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getJobTypeID() {
        return mJobTypeID;
    }

    /**
     * parse sensetask from json
     */
    public static SenseTaskLong parseJSONLong(JSONObject json) throws JSONException {
        // The config is created with this task as parent, so its waypoint subtasks can later read
        // the geometry from it.
        SenseTaskLong task = new SenseTaskLong(SenseTaskShort.parseJSONShort(json));
        task.mConfiguration = new TaskConfig(task);
        task.mSource = json.toString();

        WKTReader wktReader = new WKTReader();
        try {
            // A ParseException only prints a trace and leaves the geometry null, and parsing goes
            // on; a missing "geometry" key throws JSONException instead.
            task.mGeometry = wktReader.read(json.getString("geometry"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (!json.isNull("feature_level"))
            task.mFeatureLevel = json.getInt("feature_level");
        if (json.has("help"))
            task.mHelp = json.getString("help");
        // Geometry is read above before the configuration is parsed, because new waypoint subtasks
        // are given parent.getGeometry() when they are built.
        if (!json.isNull("configuration")) {
            task.mConfiguration.parseJSON(json.getJSONObject("configuration"));
            // The "dynamic_ident" value inside the configuration becomes the distinct name exposed
            // by SenseTaskShort.getDistinctName.
            if (json.getJSONObject("configuration").has("dynamic_ident"))
                task.setDistinctName(json.getJSONObject("configuration").getString("dynamic_ident"));
        }
        // parse hints
        task.mHints = new ArrayList<Hint>();
        if (json.has("hints")) {
            JSONArray hints = json.getJSONArray("hints");
            for (int i = 0; i < hints.length(); i++) {
                JSONObject hjson = hints.getJSONObject(i);
                Hint h = Hint.parseJSON(hjson);
                task.mHints.add(h);
            }
        }

        if (json.has("prompt")) {
            JSONObject promptObj = json.getJSONObject("prompt");
            // "title", "message" and "required" are all needed; if any is missing, JSONException
            // aborts the whole parse.
            task.mPrompt = new Prompt(promptObj.getString("title"), promptObj.getString("message"), promptObj.getBoolean("required"));
        }
        // defaults to "0" if no jobtypeid is given
        task.mJobTypeID = json.optString("jobtypeid", "0");
        return task;
    }

    /**
     * Completion counts only the subtasks of the report's db mode; an empty list yields true.
     */
    public boolean isComplete(SenseReport report) {
        List<SubTask> subTasks = getSubtasks(report.getDbMode());
        for (SubTask subTask : subTasks) {
            if (!subTask.isCompleted())
                return false;
        }

        return true;
    }

    /**
     * Rules run in config order on the given list; an IllegalAccessException from one rule stops
     * the remaining rules.
     */
    public void checkRules(List<SubTask> subTasks) throws IllegalAccessException {
        for (Rule rule : mConfiguration.rules) {
            rule.checkAndRun(subTasks);
        }
    }

    public Geometry getGeometry() {
        return mGeometry;
    }

    public List<Hint> getHints() {
        return mHints;
    }

    /**
     * With no mode, or a non-db config, the config's own list is returned, so changes to it change
     * the config; otherwise a new list holds only subtasks with that mode, e.g. mode "add" over A
     * (add) and B (edit) gives [A].
     */
    public List<SubTask> getSubtasks(String mode) {
        if (mode == null || !mConfiguration.isDb()) {
            return mConfiguration.subTasks;
        }
        List<SubTask> subTasks = new ArrayList<>();
        for (SubTask subTask : mConfiguration.subTasks) {
            if (subTask.hasDbMode(mode))
                subTasks.add(subTask);
        }
        return subTasks;
    }

    public TaskConfig getConfiguration() {
        return mConfiguration;
    }

    public String getConfig() {
        return mConfiguration.toString();
    }

    public int getFeatureLevel() {
        return mFeatureLevel;
    }

    public Prompt getPrompt() {
        return mPrompt;
    }

    /**
     * Waypoints always need GPS; a photos subtask needs it only when its required position level
     * is at most PhotosSubTask.SENSOR.
     */
    public boolean needsGPS(String mode) {
        for (SubTask task : getSubtasks(mode)) {
            if ("waypoints".equals(task.getType()))
                return true;
            else if ("photos".equals(task.getType())) {
                if (((PhotosSubTask) task).getRequirePosition() <= PhotosSubTask.SENSOR)
                    return true;
            }
        }
        return false;
    }

    public boolean hasWaypoints(String mode) {
        for (SubTask task : getSubtasks(mode)) {
            if ("waypoints".equals(task.getType()))
                return true;
        }
        return false;
    }

    /**
     * get all waypoints for task
     */
    public List<Coordinates> getWaypoints(String mode) {
        // Waypoints are joined in subtask order, with each waypoints subtask's list appended
        // whole.
        List<Coordinates> result = new LinkedList<>();

        for (SubTask task : getSubtasks(mode)) {
            if ("waypoints".equals(task.getType()))
                result.addAll(((WaypointsSubTask) task).getWaypoints());

        }
        return result;
    }

    /**
     * get map of waypoints for task
     * the keys of each further waypoints-subtask are offset by 10000
     */
    public Hashtable<Integer, Coordinates> getWaypointsMap(String mode) {
        Hashtable<Integer, Coordinates> result = new Hashtable<>();

        // The offset grows by 10000 after each waypoints subtask, so key 3 of the second one
        // becomes 10003; a subtask with keys of 10000 or more would overlap the next range.
        int delta = 0;
        for (SubTask task : getSubtasks(mode)) {
            if ("waypoints".equals(task.getType())) {
                Hashtable<Integer, Coordinates> taskMap = ((WaypointsSubTask) task).getWaypointsMap();
                for (Integer key : taskMap.keySet()) {
                    result.put(key + delta, taskMap.get(key));
                }
                delta += 10000;
            }
        }

        return result;
    }

    /**
     * get set of visited waypoints for task
     * the ids of each further waypoints-subtask are offset by 10000
     *
     * @return set containing visited waypoints
     */
    public Set<Integer> getVisitedSet(String mode) {
        // Uses the same offsets as getWaypointsMap, so these ids match its keys.
        Set<Integer> result = new HashSet<>();
        int delta = 0;
        for (SubTask task : getSubtasks(mode)) {
            if ("waypoints".equals(task.getType())) {
                for (Integer key : ((WaypointsSubTask) task).getVisitedSet()) {
                    result.add(key + delta);
                }
                delta += 10000;
            }
        }
        return result;
    }

    /**
     * get not visited waypoints for task
     * the ids of each further waypoints-subtask are offset by 10000
     *
     * @return vector containing not visited waypoints
     */
    public Vector<Integer> getNotVisitedSet(String mode) {
        // Same offset scheme as getVisitedSet, with subtask order kept in the returned vector.
        Vector<Integer> result = new Vector<>();

        int delta = 0;
        for (SubTask task : getSubtasks(mode)) {
            if ("waypoints".equals(task.getType())) {
                for (Integer key : ((WaypointsSubTask) task).getNotVisitedSet()) {
                    result.add(key + delta);
                }
                delta += 10000;
            }
        }
        return result;
    }

    public boolean hasPhotos(String mode) {
        for (SubTask task : getSubtasks(mode)) {
            if ("photos".equals(task.getType()))
                return true;
        }
        return false;
    }

    public String getShortDescription() {
        // Falls back to the task description (the title) when the config has no short description.
        return (mConfiguration.shortDescription != null) ? mConfiguration.shortDescription : mDescription;
    }

    public TaskConfig getTaskConfig() {
        return mConfiguration;
    }

    public void setConfig(TaskConfig configuration) {
        mConfiguration = configuration;
    }

    public void setConfig(String conf) throws JSONException {
        // Builds a new config rather than reparsing the old one, so earlier subtask objects and
        // their progress are dropped.
        mConfiguration = new TaskConfig(this);
        JSONObject json = new JSONObject(conf);
        mConfiguration.parseJSON(json);
    }

    public String getHelp() {
        return mHelp;
    }

    public String getSource() {
        return mSource;
    }

    /**
     * Check if the phone -might- be capable for tackling the task, by checking the subtasks.
     *
     * @return null if task can be attempted or an error string otherwise
     */
    public String checkPhoneCapabilities(Context ctx) {
        // Delegates to the config, which returns the first failing subtask's error.
        if (mPhoneIsCapable == null)
            // cache the result
            mPhoneIsCapable = mConfiguration.checkPhoneCapabilities(ctx);
        return mPhoneIsCapable;
    }

    /**
     * compare this mission to another
     */
    @Override
    public boolean equals(Object o) {
        // Compares only the fields added by this class and does not call super.equals, so id,
        // title and the other summary fields play no part; hints, prompt and job type id are not
        // compared either.
        if (this == o) return true;
        if (!(o instanceof SenseTaskLong)) return false;
        SenseTaskLong e = (SenseTaskLong) o;

        // strings may be null
        return mConfiguration.equals(e.mConfiguration) &&
                mFeatureLevel == e.mFeatureLevel &&
                mGeometry.equals(e.mGeometry) &&
                compareStringNullSafe(mHelp, e.mHelp) &&
                compareStringNullSafe(mSource, e.mSource) &&
                compareStringNullSafe(mPhoneIsCapable, e.mPhoneIsCapable);
    }

    /**
     * Only the first rule's flag is checked; no rules counts as initialised.
     */
    public boolean areRulesInitialised() {
        if (!mConfiguration.rules.isEmpty())
            if (!mConfiguration.rules.get(0).isInitialised())
                return false;
        return true;
    }

    public void initRules(String mode) {
        // Rules are initialised against the subtasks of the given mode, the same filter isComplete
        // and the other queries use.
        List<SubTask> subTasks = getSubtasks(mode);
        for (Rule r : mConfiguration.rules) {
            r.init(subTasks);
        }
    }

    /**
     * Optional dialog data from the task's "prompt" object; title and message are fixed once
     * built, while required can be changed later.
     */
    public static class Prompt implements java.io.Serializable {
        public final String title;
        public final String message;
        public boolean required;

        Prompt(String title, String message, boolean required) {
            this.title = title;
            this.message = message;
            this.required = required;
        }
    }
}
