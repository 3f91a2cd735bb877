/*
 * Turns the registration form reply into a list of typed form elements and a list of context menu
 * links. The parser reads data.attributes in order and maps each attribute's type to a page
 * element class. It fills the shared placeholder, title, required and key fields, then collects
 * title and url pairs from data.links. Attributes and choice values are read with opt accessors,
 * so missing or non-object entries are skipped or defaulted.
 */
package de.evrono.appjobber.api;

import android.util.Pair;

import de.evrono.appjobber.model.pageelems.registration.RegistrationCheckbox;
import de.evrono.appjobber.model.pageelems.registration.RegistrationInfo;
import de.evrono.appjobber.model.pageelems.registration.RegistrationPageElem;
import de.evrono.appjobber.model.pageelems.registration.RegistrationText;
import de.evrono.appjobber.model.pageelems.registration.RegistrationValueList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRegistrationPageResponse implements GenericResponse {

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

	/**
	 * Each pair holds a link title first and its URL second.
	 */
	public ArrayList<Pair<String, String>> contextMenus =  new ArrayList<>();
	/**
	 * Holds one element per recognised attribute, in the order the server listed them.
	 */
	public ArrayList<RegistrationPageElem<?>> fields = new ArrayList<>();

	public static GetRegistrationPageResponse parse(JSONObject response, int statusCode, String reasonPhrase) {
		GetRegistrationPageResponse r = new GetRegistrationPageResponse();
		r.status = statusCode;
		r.message = reasonPhrase;
		JSONObject data = response.optJSONObject("data");
		// Without a data object, the reply's own "message" (or an empty string) replaces the HTTP
		// reason phrase and both lists stay empty.
		if(data == null) {
			r.message = response.optString("message", "");
			return r;
		}
		JSONArray attributes = data.optJSONArray("attributes");
		if(attributes != null) {
			for(int i = 0; i < attributes.length(); i++) {
				JSONObject attribute = attributes.optJSONObject(i);
				if(attribute == null) continue;
				RegistrationPageElem<?> elem = null;
				String type = attribute.optString("type", "");
				// Any type outside the listed cases leaves elem null, so that attribute is
				// dropped.
				switch (type) {
					case "boolean-numeric":
						elem = new RegistrationCheckbox();
						break;
					case "enum":
						RegistrationValueList valueList = new RegistrationValueList();
						elem = valueList;
						JSONArray values = attribute.optJSONArray("values");
						// A missing values array leaves the list without choices set. Entries that
						// are not objects are skipped, and a missing code or title becomes an
						// empty string.
						if(values != null) {
							ArrayList<Pair<String,String>> choices = new ArrayList<Pair<String, String>>();
							for(int k = 0; k < values.length(); k++) {
								JSONObject value = values.optJSONObject(k);
								if(value == null) continue;
								choices.add(new Pair<String, String>(value.optString("code"), value.optString("title")));
							}
							valueList.setChoices(choices);
						}
						break;
					case "info":
						elem = new RegistrationInfo();
						break;
					case "text":
					// text, password and email share one element class, which receives the type
					// string to tell them apart.
					case "password":
					case "email":
						elem = new RegistrationText(type);
						break;
				}
				if(elem != null) {
					elem.placeholder = attribute.optString("placeholder", "");
					elem.title = attribute.optString("title", "");
					// Only the string "1" marks a field as required; "0", a missing key or any
					// other value means optional.
					elem.required = attribute.optString("required", "0").equals("1");
					elem.key = attribute.optString("key", "");
					r.fields.add(elem);
				}
			}
		}
		// links for the context menu
		JSONArray links = data.optJSONArray("links");
		if(links == null) return r;
		for(int j = 0; j < links.length(); j++) {
			JSONObject jlink = links.optJSONObject(j);
			String title = jlink.optString("title", "");
			String url = jlink.optString("url", "");
			// Links missing either a title or a URL are left out of the menu.
			if(title.isEmpty() || url.isEmpty()) continue;
			r.contextMenus.add( new Pair <> (title, url) );
		}
		return r;
	}
}
