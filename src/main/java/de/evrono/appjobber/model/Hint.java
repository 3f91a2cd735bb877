package de.evrono.appjobber.model;

import android.graphics.Color;

import de.evrono.appjobber.R;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A hint is a message sent by the server which should be displayed in a banner on top of the activity.
 * If content is "custom", look at the other fields. Otherwise, significant fields are type, text and the jobID
 */
public class Hint implements Serializable {
    //Type of hint, when custom, look a the other fields, otherwise they are ignored
    public enum Type {custom, info, time_hint, time_limit, category_limit_user, category_limit, group}

    //URL of icon to be shown in banner. Just for custom hints
    public String iconURL;
    //ID to the icon, redundant to type. Not set for custom hints
    public int iconID;
    //Type. When custom, check other fields
    public Type type;
    //Text to be shown in hint
    public String text = null;
    //ID of job related to this hint.
    public int jobID = -1;
    //Web address, where more information is accessible
    public String link = null;
    //background color
    public int bgColor = Color.WHITE;
    //text color
    public int textColor = Color.BLACK;
    private static final int[] BGCOLORS = {
            Color.TRANSPARENT,
            R.color.hint_bg_info,
            R.color.hint_bg_time_hint,
            R.color.hint_bg_time_limit,
            R.color.hint_bg_category_limit_user,
            R.color.hint_bg_category_limit,
            R.color.hint_bg_group};

    private static final int[] TEXTCOLORS = {
            Color.TRANSPARENT,
            R.color.hint_text_info,
            R.color.hint_text_time_hint,
            R.color.hint_text_time_limit,
            R.color.hint_text_category_limit_user,
            R.color.hint_text_category_limit,
            R.color.hint_text_group};

    private static final int[] ICONIDS = {
            0,
            R.drawable.news,
            R.drawable.alert,
            R.drawable.alert,
            R.drawable.warning,
            R.drawable.warning,
            R.drawable.news};

    private static Type getTypeFromString(String str) {
        try {
            return Type.valueOf(str);
        } catch (IllegalArgumentException | NullPointerException e) {
            return Type.info;
        }
    }

    /**
     * Parses a hint from a JSON object
     * @param jso The root JSONObject
     * @return the new Hint instance
     */
    public static Hint parseJSON(JSONObject jso) throws JSONException {
        Hint hint = new Hint();
        hint.type = Hint.getTypeFromString(jso.getString("type"));
        hint.text = jso.getString("text");
        if (jso.has("jobid")) {
            hint.jobID = jso.getInt("jobid");
        } else if (jso.has("link")) {
            hint.link = jso.getString("link");
        }

        if (hint.type == Type.custom) {
            //custom messages
            if (jso.has("iconurl")) {
                hint.iconURL = jso.getString("iconurl");
            }

            if (jso.has("textcolor")) {
                JSONArray textcolor = jso.getJSONArray("textcolor");
                hint.textColor = (0xff << 24);
                hint.textColor += (textcolor.getInt(0) << 16);
                hint.textColor += (textcolor.getInt(1) << 8);
                hint.textColor += textcolor.getInt(2);
            }

            if (jso.has("bgcolor")) {
                JSONArray bgcolor = jso.getJSONArray("bgcolor");
                hint.bgColor = (0xff << 24);
                hint.bgColor += (bgcolor.getInt(0) << 16);
                hint.bgColor += (bgcolor.getInt(1) << 8);
                hint.bgColor += bgcolor.getInt(2);
            }
        } else {
            //default messages
            hint.iconID = Hint.ICONIDS[hint.type.ordinal()];
            hint.bgColor = Hint.BGCOLORS[hint.type.ordinal()];
            hint.textColor = Hint.TEXTCOLORS[hint.type.ordinal()];
        }
        return hint;
    }
}
