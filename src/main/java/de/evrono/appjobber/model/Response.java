/*
 * Builds the full view of one submitted response from server JSON, on top of the summary fields
 * that ResponseShort reads. The constructor reads metadata strings, comments, history entries and
 * the data array. It turns each data entry into a sub-task chosen by its type and fills it first
 * with parseJSON, then with parseResponse, from the same object. The typed getters then filter
 * those sub-tasks by getType and cast them.
 */
package de.evrono.appjobber.model;

import java.util.Comparator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response extends ResponseShort {
    /**
     * Sub-tasks in data array order; entries with a missing or unknown type are skipped.
     */
    private final Vector<SubTask> subTasks = new Vector<>();
    public final boolean canDispute;
    public final String help;
    private final String currency;
    public final String name;
    public final String shortDescription;
    public final String stateText;
    public final String editText;
    public final String editReason;
    public final Vector<String> comments;
    public final Vector<HistoryEntry> history;

    public Response(JSONObject ro) throws JSONException {
        super(ro);
        this.canDispute = ro.optInt("can_dispute", 0) == 1;
        this.help = ro.optString("help", "");
        // Read from "currency", separate from the "currency_code" value the superclass stores; the
        // getCurrency override below returns this one.
        this.currency = ro.optString("currency", "EUR");

        // name and the inherited description both come from the "description" key.
        this.name = ro.optString("description", "");
        this.shortDescription = ro.optString("short_description", "");
        this.stateText = ro.optString("state_text", "");
        this.editText = ro.optString("edit_text", "");
        this.editReason = ro.optString("edit_reason", "");

        this.comments = new Vector<>();
        JSONArray com = ro.optJSONArray("comments");
        if (com != null) {
            for (int i = 0; i < com.length(); i++) {
                comments.add(com.optString(i, ""));
            }
        }

        JSONArray data = ro.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject jo = data.optJSONObject(i);
                // A non-object entry gets an empty type and so matches no case.
                String type = jo == null ? "" : jo.optString("type", "");
                AbstractSubTask ast = null;
                switch(type) {
                    case QuestionSubTask.TYPE_NAME:
                        ast = new QuestionSubTask();
                        ast.parseJSON(jo);
                        ast.parseResponse(jo);
                        break;
                    case "scan":
                        ast = new ScanSubTask();
                        ast.parseJSON(jo);
                        ast.parseResponse(jo);
                        break;
                    case "photos":
                        ast = new PhotosSubTask();
                        ast.parseJSON(jo);
                        ast.parseResponse(jo);
                        break;
                    case "gpsrecordings":
                        ast = new GpsRecordingSubTask();
                        ast.parseJSON(jo);
                        ast.parseResponse(jo);
                        break;
                }
                if (ast != null) {
                    subTasks.add(ast);
                }
            }
        }

        JSONArray historyJs = ro.optJSONArray("history");
        this.history = new Vector<>();
        if (historyJs != null) {
            for (int i = 0; i < historyJs.length(); i++) {
                JSONObject jo = historyJs.optJSONObject(i);
                if (jo != null) {
                    // Missing fields default to time 0, empty state and empty text; non-object
                    // entries are skipped.
                    this.history.add(new HistoryEntry(jo.optLong("created", 0), jo.optString("new_state", ""), jo.optString("text", "")));

                }
            }
        }
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    public Vector<QuestionSubTask> getQuestions() {
        Vector<QuestionSubTask> result = new Vector<>();
        for (SubTask task : subTasks) {
            if (task.getType().equals(QuestionSubTask.TYPE_NAME)) {
                result.add((QuestionSubTask) task);
            }
        }
        // Questions are sorted ascending by their order value; the other getters keep data order.
        result.sort(Comparator.comparingInt(x -> x.order));
        return result;
    }

    public Vector<PhotosSubTask> getPhotoTasks() {
        Vector<PhotosSubTask> result = new Vector<>();
        for (SubTask task : subTasks) {
            if (task.getType().equals("photos")) {
                // The cast holds because the constructor creates a PhotosSubTask for every
                // "photos" entry; the same applies to scan and gpsrecordings below.
                result.add((PhotosSubTask) task);
            }
        }
        return result;
    }

    public Vector<ScanSubTask> getScanTasks() {
        Vector<ScanSubTask> result = new Vector<>();
        for (SubTask task : subTasks) {
            if (task.getType().equals("scan")) {
                result.add((ScanSubTask) task);
            }
        }
        return result;
    }

    public Vector<GpsRecordingSubTask> getGeoTasks() {
        Vector<GpsRecordingSubTask> result = new Vector<>();
        for (SubTask task : subTasks) {
            if (task.getType().equals("gpsrecordings")) {
                result.add((GpsRecordingSubTask) task);
            }
        }
        return result;
    }

    public static class HistoryEntry {
        public final long time;
        public final String state;
        public final String comment;

        HistoryEntry(long time, String state, String comment) {
            this.time = time;
            this.state = state;
            this.comment = comment;
        }
    }

}
