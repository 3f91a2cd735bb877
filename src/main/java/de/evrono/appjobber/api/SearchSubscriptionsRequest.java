/*
 * Builds a request to the "geo" API method that sends one search term and turns the reply into a
 * list of id and name pairs. getRequestEntity adds the shared default parameters first and then
 * the search term to a progress-reporting multipart body. parseResponse expects the reply body to
 * be a JSON array and hands it to SearchSubscriptionsResponse.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * SearchSubscriptionsRequest is an API access class for requesting the Appjobber API for locations matching to the search term.
 */

public class SearchSubscriptionsRequest implements GenericRequest {

    private final String search_term;

    public SearchSubscriptionsRequest(String search_term) {
        this.search_term = search_term;
    }

    @Override
    public String getMethodName() {
        return "geo";
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
        MultipartEntity entity = new CountingMultipartEntity(listener);
        try {
            AppJobberApi.addDefaultParams(entity);
            // The term is sent as a text part named "search_term"; if encoding fails, the stack
            // trace is printed and the entity is still returned.
            entity.addPart("search_term", new UTF8Body(search_term));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    @Override
    public SearchSubscriptionsResponse parseResponse(String strResponse, int intStatus, String strError) throws JSONException {
        // A reply whose top level is not a JSON array makes the JSONArray constructor throw
        // JSONException to the caller.
        return SearchSubscriptionsResponse.parse(new JSONArray(strResponse), intStatus, strError);
    }

    @Override
    public ContentValues buildQueueEntry() {
        // No queue entry is built for this request.
        return null;
    }
}
