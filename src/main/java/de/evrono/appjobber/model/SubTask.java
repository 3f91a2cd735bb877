package de.evrono.appjobber.model;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for subtask (questions, waypoints, photos, etc)
 */
public interface SubTask extends Serializable {
    /**
     * @return the id of the subtask
     */
    public int getId();

    /**
     * check if the subtask belongs to the passed db mode
     *
     * @param mode the db mode
     */
    public boolean hasDbMode(String mode);

    /**
     * set updated status
     */
    public void setUpdated();

    /**
     * @return test if the subtask was updated since last opening
     */
    public boolean isUpdated();

    public boolean isVisible();

    public void setVisible(boolean visible);

    /**
     * fill subtask parameters from json
     */
    public void parseJSON(JSONObject subtaskJSON) throws JSONException;

    /**
     * fill subreport status parameters from json
     */
    public void parseSubReport(JSONObject subreportJSON) throws JSONException;

    /**
     * fill response data from json
     */
    public void parseResponse(JSONObject responseJSON) throws JSONException;

    /**
     * create a json with the subreport status
     * for example completed or not by the user
     */
    public JSONObject getSubReport() throws JSONException;

    /**
     * test if the subtask has already been completed
     */
    public boolean isCompleted();

    /**
     * test if the subtask has already been completed without the optional parts
     */
    public boolean isCompletedWithoutOptional();

    /**
     * @return one of the internal type String that give each subtask a type
     */
    public String getType();

    /**
     * Check if the phone is capable of handling this subtask.
     *
     * @return null if capable, otherwise an error string
     */
    public String checkPhoneCapabilities(Context ctx);

    /**
     * reset the state, undoing all progress done by the user
     */
    public void reset();
}
