/*
 * A subtask that collects a list of recorded locations, each with an optional text and id. Its
 * texts and recording limits come from parseJSONTypeSpecific during the base parseJSON. The
 * answers are restored from a saved subreport or a server response and written back by
 * getSubReport. A minimum count decides completion, and a maximum count tells callers when to stop
 * accepting recordings.
 */
package de.evrono.appjobber.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsRecordingSubTask extends AbstractSubTask {

    public static final String TYPE_NAME = "gpsrecordings";
    private static final long serialVersionUID = -4873954605784309789L;
    private static final String JSON_KEY_ADD_BUTTON_TEXT = "button_add";
    /**
     * the key of the json field holding the answer id
     **/
    private static final String JSON_KEY_ANSWER_ID = "id";
    private static final String JSON_KEY_QUESTIONT_TEXT = "question_text";
    private static final String JSON_KEY_DESCRIPTION_TEXT = "description_text";
    private static final String JSON_KEY_ANSWER_TEXT = "text";
    /**
     * the key of the json field holding the longitude
     **/
    private static final String JSON_KEY_LONGITUDE_TEXT = "lon";
    /**
     * the key of the json field holding the latitude
     **/
    private static final String JSON_KEY_LATITUDE_TEXT = "lat";

    private static final String JSON_KEY_LIST_ANSWERS = "gps_recordings";
    private static final String JSON_KEY_MIN_RECORDINGS = "min_recordings";
    private static final String JSON_KEY_MAX_RECORDINGS = "max_recordings";
    private String questionText;
    private String descriptionText;
    private String addButtonText;
    /**
     * -1 means the limit was not sent: the minimum then falls back to one recording, and there is
     * no maximum.
     */
    private int minRecordings = -1;
    private int maxRecordings = -1;
    /**
     * Callers add answers straight into this list through getAnswerLocations.
     */
    private ArrayList<AnswerLocation> answerLocations = new ArrayList<>();

    public GpsRecordingSubTask() {

    }

    public String getAddButtonText() {
        return addButtonText;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    /**
     * Returns the list itself, not a copy. parseSubReport swaps in a new list, so a reference
     * taken earlier stops seeing updates, while parseResponse clears the list in place.
     */
    public ArrayList<AnswerLocation> getAnswerLocations() {
        return answerLocations;
    }

    /**
     * Each answer becomes an object with text, lat, lon and id, the same keys AnswerLocation reads
     * back; a null text or coordinate is left out, because org.json drops a key that is put with a
     * null value.
     */
    @Override
    public JSONObject getSubReport() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("type", TYPE_NAME);
        JSONArray jsonArray = new JSONArray();

        for (AnswerLocation al : answerLocations) {
            JSONObject answerObject = new JSONObject();
            answerObject.put("text", al.answer);
            answerObject.put("lat", al.latitude);
            answerObject.put("lon", al.longitude);
            answerObject.put("id", al.id);
            jsonArray.put(answerObject);
        }
        o.put(JSON_KEY_LIST_ANSWERS, jsonArray);
        return o;
    }

    /**
     * Parses a subreport of this gps recording subtask.
     * Parses the id and the recorded locations
     **/
    @Override
    public void parseSubReport(JSONObject o) throws JSONException {
        // A report for another subtask id, or one without a recording list, is ignored and the
        // current answers stay as they are.
        if (o.has("id") && o.getInt("id") == id && o.has(JSON_KEY_LIST_ANSWERS)) {

            answerLocations = new ArrayList<>();
            //start parsing
            JSONArray jsonArray = o.getJSONArray(JSON_KEY_LIST_ANSWERS);
            for (int i = 0; i < jsonArray.length(); i++) {
                answerLocations.add(new AnswerLocation(jsonArray.getJSONObject(i)));
            }
        }
    }

    /**
     * @param response answer from the server, including the recorded locations
     * @throws JSONException
     */
    @Override
    public void parseResponse(JSONObject response) throws JSONException {
        // A missing id throws here. The recordings are read from the array keyed by the type name,
        // not by the subreport's list key.
        if (response.getInt("id") == id) {
            // start to parse with a fresh list of recordings
            answerLocations.clear();

            JSONArray jsonArray = response.getJSONArray(TYPE_NAME);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject instance = jsonArray.getJSONObject(i);
                answerLocations.add(new AnswerLocation(instance));
            }
        }
    }

    @Override
    public void parseJSONTypeSpecific(JSONObject o) throws JSONException {
        // Each setting is overwritten only when present, so missing keys keep their defaults.
        if (o.has(JSON_KEY_DESCRIPTION_TEXT)) {
            descriptionText = o.getString(JSON_KEY_DESCRIPTION_TEXT);
        }
        if (o.has(JSON_KEY_QUESTIONT_TEXT)) {
            questionText = o.getString(JSON_KEY_QUESTIONT_TEXT);
        }
        if (o.has(JSON_KEY_MIN_RECORDINGS)) {
            this.minRecordings = o.getInt(JSON_KEY_MIN_RECORDINGS);
        }
        if (o.has(JSON_KEY_MAX_RECORDINGS)) {
            this.maxRecordings = o.getInt(JSON_KEY_MAX_RECORDINGS);
        }
        if (o.has(JSON_KEY_ADD_BUTTON_TEXT)) {
            this.addButtonText = o.getString(JSON_KEY_ADD_BUTTON_TEXT);
        }
    }

    /**
     * Checks if minimum amount of locations was reached
     **/
    @Override
    public boolean isCompletedWithoutOptional() {
        // Needs at least one recording and at least minRecordings: with a minimum of 2, one
        // recording is incomplete; with -1 or 0, one is enough.
        return this.answerLocations != null && !this.answerLocations.isEmpty() && this.answerLocations.size() >= minRecordings;
    }

    public boolean isMaximumLimitReached() {
        // -1 and 0 both mean unlimited; with a maximum of 3, three recordings reach the limit.
        return this.maxRecordings != -1 && this.maxRecordings != 0 && this.maxRecordings <= this.getAnswerLocations().size();
    }

    public int getMinRecordings() {
        return minRecordings;
    }

    /**
     * Checks, if this subtask is impossible to perform within the current context (e.g. if an required
     * GPS module is not available). If yes, an error message is returned
     **/
    @Override
    public String checkPhoneCapabilities(Context context) {
        // null means no phone capability blocks this subtask.
        return null;
    }

    /**
     * Should hold a location answer for the map view
     **/
    public static class AnswerLocation implements Serializable, Parcelable {

        public static final Parcelable.Creator<AnswerLocation> CREATOR = new Parcelable.Creator<AnswerLocation>() {
            @Override
            public AnswerLocation createFromParcel(Parcel in) {
                return new AnswerLocation(in);
            }

            @Override
            public AnswerLocation[] newArray(int size) {
                return new AnswerLocation[size];
            }
        };
        private static final long serialVersionUID = -4985435420352960349L;
        public String answer;
        public Double latitude;
        public Double longitude;
        public int id;

        /**
         * Missing keys leave text, latitude and longitude null and id 0.
         */
        AnswerLocation(JSONObject o) throws JSONException {
            if (o.has("lon")) {
                this.longitude = o.getDouble("lon");
            }
            if (o.has("lat")) {
                this.latitude = o.getDouble("lat");
            }
            if (o.has("text")) {
                this.answer = o.getString("text");
            }
            if (o.has("id")) {
                this.id = o.getInt("id");
            }
        }

        public AnswerLocation() {

        }

        /**
         * Reads the fields in the exact order writeToParcel writes them; changing one order
         * without the other corrupts the data.
         */
        AnswerLocation(Parcel in) {
            answer = in.readString();
            latitude = (Double) in.readValue(Double.class.getClassLoader());
            longitude = (Double) in.readValue(Double.class.getClassLoader());
            id = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(answer);
            // writeValue keeps a null coordinate null across the parcel, which writeDouble could
            // not do.
            dest.writeValue(latitude);
            dest.writeValue(longitude);
            dest.writeInt(id);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
