/*
 * A subtask that sends the user to a URL and counts as done once a non-zero visited value is set.
 * parseJSONTypeSpecific reads the link, an optional Android-specific URL and whether it opens in
 * the app. setVisited records the visit, and getSubReport and parseSubReport carry that value to
 * and from a report JSON, with 0 meaning not visited.
 */
package de.evrono.appjobber.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkSubTask extends AbstractSubTask {
    private static final long serialVersionUID = -5153862833240366954L;

    public static final String TYPE_NAME = "link";

    private String text;
    private String url;
    private String urlAndroid;
    /**
     * 0 means unvisited; any other value marks the subtask complete.
     */
    private long visited = 0;
    private boolean inapp = true;

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    @Override
    public boolean isCompletedWithoutOptional() {
        return visited != 0;
    }

    @Override
    public String checkPhoneCapabilities(Context c) {
        return null;
    }

    @Override
    public void parseResponse(JSONObject json) {

    }

    public String getUrl() {
        // The Android URL wins when it is present and non-empty; otherwise the general url is
        // used.
        if (urlAndroid != null && !"".equals(urlAndroid)) {
            return urlAndroid;
        } else {
            return url;
        }
    }

    public JSONObject getSubReport() throws JSONException {
        JSONObject report = new JSONObject();
        report.put("id", id);
        report.put("type", TYPE_NAME);
        if (visited != 0) {
            report.put("visited", visited);
        } else {
            // An unvisited link is sent as an explicit JSON null, not as 0 and not left out.
            report.put("visited", JSONObject.NULL);
        }
        return report;
    }

    public void parseSubReport(JSONObject report) throws JSONException {

        // Reports with no id, or with another subtask's id, are ignored. A matching report whose
        // visited is absent or null resets visited to 0.
        if (report.has("id")) {
            if (report.getInt("id") == id) {
                if (report.has("visited") && !report.get("visited").equals(JSONObject.NULL)) {
                    visited = report.getLong("visited");
                } else {
                    visited = 0;
                }
            }
        }
    }

    @Override
    public void parseJSONTypeSpecific(JSONObject json) throws JSONException {
        // url, target and text are required; urlandroid is optional.
        url = json.getString("url");
        if (json.has("urlandroid")) {
            urlAndroid = json.getString("urlandroid");
        }
        // Any target other than "browser", including an unknown value, opens in the app.
        inapp = !"browser".equals(json.getString("target"));
        text = json.getString("text");
    }

    public String getText() {
        return text;
    }

    public boolean isInapp() {
        return inapp;
    }

    public void setVisited(final long visited) {
        this.visited = visited;
    }

    /**
     * Compares the content fields plus the optional flag and update state from the base class; a
     * null urlAndroid on both sides counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LinkSubTask)) {
            return false;
        }
        LinkSubTask other = (LinkSubTask) o;
        boolean urlAndroidEquals;
        if (urlAndroid == null) {
            urlAndroidEquals = other.urlAndroid == null;
        } else {
            urlAndroidEquals = urlAndroid.equals(other.urlAndroid);
        }
        return id == other.id &&
                text.equals(other.text) &&
                url.equals(other.url) &&
                urlAndroidEquals &&
                visited == other.visited &&
                inapp == other.inapp &&
                optional == other.optional &&
                isUpdated() == other.isUpdated();
    }


}
