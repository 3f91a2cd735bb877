/*
 * Base for subtasks built from a JSON definition. parseJSON reads the fields common to all
 * subtasks, then passes the same object to the subclass through parseJSONTypeSpecific. Visibility
 * drives the optional flag, and isCompleted treats an optional subtask as done, so a hidden
 * subtask never blocks completion.
 */
package de.evrono.appjobber.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A abstract subtask of a senstasktype
 */
public abstract class AbstractSubTask implements SubTask {

    /**
     * Effective optional flag; originalOptional keeps the parsed value so setVisible can restore
     * it when the subtask is shown again.
     */
    protected boolean optional = false;
    private boolean originalOptional = false;
    /**
     * marks this subtask as updated
     */
    private boolean updated = false;
    /**
     * Modes which are mapped to this task,
     */
    private String[] dbModes = new String[0];
    private boolean visible = true;
    /**
     * Every subtask as to have a unique id
     */
    int id;
    protected int order = 0;
    private static final long serialVersionUID = 3461210829516737672L;

    AbstractSubTask() {

    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        // Only a real change of visibility marks the subtask as updated, and nothing in this class
        // clears that flag.
        if (visible != this.visible) {
            setUpdated();
        }

        /*
         * hidden subtasks are always optional,
         * visible ones keep their original optional setting
         * * */
        this.optional = !visible || originalOptional;

        this.visible = visible;
    }

    @Override
    public boolean isCompleted() {
        // Short-circuits on optional, so the subclass check runs only for required subtasks.
        return optional || isCompletedWithoutOptional();
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * General aspects are determined
     **/
    @Override
    public final void parseJSON(JSONObject o) throws JSONException {
        this.id = o.getInt("id");
        // Only an integer value of 1 makes the subtask optional; 0 or a missing key leaves it
        // required.
        this.originalOptional = o.has("optional") && o.getInt("optional") == 1;
        this.optional = this.originalOptional;
        this.order = o.optInt("order", 0);

        if (o.has("db_mode")) {
            JSONArray modes = o.getJSONArray("db_mode");
            dbModes = new String[modes.length()];
            for (int i = 0; i < modes.length(); i++) {
                dbModes[i] = modes.getString(i);
            }

        }

        // Runs last so subclasses can rely on id, optional, order and modes already being set.
        parseJSONTypeSpecific(o);
    }

    /**
     * Implement here for subclasses
     **/
    public abstract void parseJSONTypeSpecific(JSONObject o) throws JSONException;

    @Override
    public boolean isUpdated() {
        return updated;
    }

    @Override
    public void setUpdated() {
        updated = true;
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean hasDbMode(String dbMode) {
        // An empty mode list matches every mode; otherwise the match is exact and case-sensitive.
        if (dbModes == null || dbModes.length == 0) {
            return true;//no restricitons
        }

        for (String mode : dbModes) {
            if (mode.equals(dbMode)) {
                return true;
            }
        }
        return false;
    }
}
