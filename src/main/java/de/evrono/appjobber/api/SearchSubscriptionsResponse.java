/*
 * Turns the JSON array returned by the location search into a list of pairs of numeric id and
 * name, keeping the HTTP status and error text passed in alongside it.
 */
package de.evrono.appjobber.api;

import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SearchSubscriptionsResponse is an API access class for locations used in subscription
 */

public class SearchSubscriptionsResponse implements GenericResponse {

    private static final String KEY_GEO_ID ="id";
    private static final String KEY_DESC = "name";

    /**
     * Pairs are kept in the order the array lists them.
     */
    public final List<Pair<Integer, String>> subs = new LinkedList<Pair<Integer, String>>();

    private int status;
    private String message;

    public static SearchSubscriptionsResponse parse(JSONArray json, int status, String message) throws JSONException {

        SearchSubscriptionsResponse response = new SearchSubscriptionsResponse();

        response.status = status;
        response.message = message;

        for(int i = 0; i < json.length(); i++) {
          JSONObject entry = json.getJSONObject(i);
          // Entries with a missing or null "id" or "name" are skipped silently; for example
          // [{"id":5,"name":"Berlin"},{"id":null,"name":"x"}] yields the single pair (5,
          // "Berlin").
          if (!entry.isNull(KEY_GEO_ID) && !entry.isNull(KEY_DESC))
            response.subs.add(new Pair<Integer, String>(entry.getInt(KEY_GEO_ID),entry.getString(KEY_DESC)));
        }

        return response;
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
