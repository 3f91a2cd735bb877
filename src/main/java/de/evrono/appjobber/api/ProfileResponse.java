/*
 * Builds a ProfileInformation from a 200 reply. The verified and created counts come from
 * response_stats, together with a formatted balance text and a flag for whether the terms must be
 * shown.
 */
package de.evrono.appjobber.api;

import android.util.Log;

import de.evrono.appjobber.model.ProfileInformation;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liest die zurückgeliefertern Profil-Informationen.
 * <p/>
 * Parses the received profile information
 */
public class ProfileResponse implements GenericResponse {

    public ProfileInformation profile;
    private String message;
    private int status;

    public static GenericResponse parse(JSONObject jsonObject, int resultCode, String message) {
        ProfileResponse pi = new ProfileResponse();
        pi.status = resultCode;
        pi.message = message;

        // Any other status leaves profile null, keeping only status and message.
        if (resultCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject responseStats = jsonObject.getJSONObject("response_stats");
                // Retreive the balance
                String sBalance = jsonObject.getString("balance");

                // format the balance
                sBalance = String.format(Locale.GERMANY, "%.2f", Double.parseDouble(sBalance));

                // read the displayagb flag
                boolean displayagb = false;
                // displayagb is true only when its value reads as the text "true"; a missing key
                // keeps it false.
                if (jsonObject.has("displayagb")) {
                    displayagb = "true".equals(jsonObject.getString("displayagb"));
                }

                // The balance is formatted to two decimals with German conventions before the
                // currency is appended, so "12.5" and "EUR" give "12,50 EUR".
                pi.profile = new ProfileInformation(responseStats.getInt("verified"),
                        responseStats.getInt("created"),
                        sBalance + " " + jsonObject.getString("currency"),
                        displayagb);

            } catch (JSONException | NumberFormatException je) {
                // A missing key, a non-numeric count or a balance that is not a number is logged
                // and leaves profile null.
                Log.e("AppJobber", message, je);
            }
        }
        return pi;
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
