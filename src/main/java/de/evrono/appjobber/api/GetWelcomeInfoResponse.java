/*
 * Reads the welcome screen reply: a page title, a background colour and a list of steps, each with
 * a title, text and image. Every field has a fallback. A missing data object therefore yields an
 * empty title, a white background and no steps, while the caller's status and message are kept.
 */
package de.evrono.appjobber.api;

import android.graphics.Color;

import de.evrono.appjobber.model.WelcomeInfoStep;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWelcomeInfoResponse implements GenericResponse {

    public ArrayList<WelcomeInfoStep> welcomeInfos = new ArrayList<>();
    public String pageTitle = "";
    /**
     * White as a colour int, used whenever no usable colour arrives.
     */
    public int bgColor = Color.parseColor("#ffffff");
    private String message;
    private int status = 0;

    public static GetWelcomeInfoResponse parse(JSONObject response, int resultCode, String message) {
        GetWelcomeInfoResponse resp = new GetWelcomeInfoResponse();
        resp.status = resultCode;
        resp.message = message;

        JSONObject dataObject = response.optJSONObject("data");
        if (dataObject != null) {
            resp.pageTitle = dataObject.optString("pageTitle", "");
            // Color.parseColor throws on text it cannot read, and the background then falls back
            // to white; a missing key also ends up white through the optString default.
            try {
                resp.bgColor = Color.parseColor(dataObject.optString("bgColor", "#ffffff"));
            } catch (IllegalArgumentException iae) {
                resp.bgColor = Color.parseColor("#ffffff");
            }
            JSONArray stepsArray = dataObject.optJSONArray("steps");
            if (stepsArray != null) {
                for (int i = 0; i < stepsArray.length(); i++) {
                    JSONObject stepObject = stepsArray.optJSONObject(i);
                    // Entries in steps that are not JSON objects are skipped.
                    if (stepObject != null) {
                        WelcomeInfoStep step = new WelcomeInfoStep();
                        step.title = stepObject.optString("title", "");
                        step.description = stepObject.optString("text", "");
                        step.imageUrl = stepObject.optString("image", "");

                        // A step is kept only when both its title and its text are non-empty; the
                        // image URL may be empty.
                        if (!step.title.isEmpty() && !step.description.isEmpty()) {
                            resp.welcomeInfos.add(step);
                        }
                    }
                }
            }
        }

        return resp;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
