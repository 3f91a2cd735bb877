/*
 * One attribute attached to a photo: a key, a type ("text", "options" or "number"), a prompt text,
 * optional answer options and a result. The constructor reads it from JSON, the setters replace
 * the result, and toJSON writes it back in the same shape. The type decides whether the result is
 * kept in stringResult or intResult.
 */
package de.evrono.appjobber.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAttribute implements Serializable {

    private static final long serialVersionUID = 7377080751107534912L;
    public String key;
    public String type;
    public String text;
    public QuestionSubTask.Option[] answers = null;
    /**
     * The result getters return null until this is true.
     */
    public boolean hasResult = false;
    private Integer intResult;
    private String stringResult;

    /**
     * JSON errors are printed and swallowed. Fields read before the failing key keep their values,
     * and the rest stay null.
     */
    public PhotoAttribute(JSONObject data) {

        try {
            key = data.getString("name");
            type = data.getString("type");
            text = data.getString("text");

            if (data.has("options")) {
                JSONArray options = data.getJSONArray("options");
                answers = new QuestionSubTask.Option[options.length()];
                for (int i = 0; i < options.length(); i++) {
                    answers[i] = new QuestionSubTask.Option(options.getJSONObject(i));
                }
            }

            if (data.has("value")) {
                // Text and options results are kept as strings and number results as int. For any
                // other type the value is ignored, but hasResult still becomes true.
                if (type.equals("text") || type.equals("options")) {
                    stringResult = data.getString("value");
                } else if (type.equals("number")) {
                    intResult = data.getInt("value");
                }

                hasResult = true;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public Integer getIntResult() {
        if (hasResult) {
            return intResult;
        } else {
            return null;
        }
    }

    public String getStringResult() {
        if (hasResult) {
            return stringResult;
        } else {
            return null;
        }
    }

    /**
     * Each setter clears the other kind of result, so only one is held at a time.
     */
    public void setResult(int result) {
        intResult = result;
        stringResult = null;
        hasResult = true;

    }

    public void setResult(String result) {
        stringResult = result;
        intResult = null;
        hasResult = true;

    }

    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", key);
        result.put("type", type);
        result.put("text", text);

        if (answers != null) {
            JSONArray a = new JSONArray();
            for (QuestionSubTask.Option option : answers) {
                a.put(option.toJSON());
            }
            result.put("options", a);
        }

        if (type.equals("text") || type.equals("options")) {
            // org.json drops a key that is put with a null value, so "value" is left out when no
            // result of the matching kind is held.
            result.put("value", stringResult);
        } else if (type.equals("number")) {
            result.put("value", intResult);
        }

        return result;
    }

}
