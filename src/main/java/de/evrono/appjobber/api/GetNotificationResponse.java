/*
 * Builds a notification result from the status, the reason phrase and the JSON reply, and picks a
 * notification text in the device language when the server offers one. The text stays null unless
 * data.message is present and is not JSON null.
 */
package de.evrono.appjobber.api;

import android.os.LocaleList;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNotificationResponse implements GenericResponse {

	private int status;
	@Override
	public int getStatus() {
		return status;
	}

	private String message;
	@Override
	public String getMessage() {
		return message;
	}

	public String text = null;


	public static GetNotificationResponse parseResponse(JSONObject response, int status, String message) throws JSONException {
		GetNotificationResponse r = new GetNotificationResponse();
		r.status = status;
		r.message = message;

		// getJSONObject throws JSONException when data.message is present but is not an object,
		// and that exception propagates out of parseResponse.
		if (response.has("data") && response.getJSONObject("data").has("message") && response.getJSONObject("data").get("message") != JSONObject.NULL) {
			Log.w("appjobber", response.getJSONObject("data").get("message").toString());
			Locale locale;
			// Falls back to the JVM default locale if reading the first entry of the default
			// locale list throws.
			try {
				locale = LocaleList.getDefault().get(0);
			} catch (Exception e) {
				locale = Locale.getDefault();
			}
			JSONObject response_message = response.getJSONObject("data").getJSONObject("message");
			// For example, with language "de" the key "text_de" is used if it is present;
			// otherwise the plain "text" key is used, which must then exist or getString throws.
			if (response_message.has("text_" + locale.getLanguage())) {
				r.text = response_message.getString("text_" + locale.getLanguage());
			} else {
				r.text = response_message.getString("text");
			}
		}

		return r;
	}
}
