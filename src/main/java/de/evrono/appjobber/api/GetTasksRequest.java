/*
 * Builds the multipart form for the "job" call, which fetches tasks around a position, and passes
 * the reply body to GetTasksResponse.parse. The caller sets every filter in the constructor.
 * getRequestEntity adds the default parameters first and then turns the filters into form parts.
 * buildQueueEntry returns null.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;

public class GetTasksRequest implements GenericRequest {
    /**
     * Position sent as lat and lon; these two are public, unlike the other filters.
     */
    public final double lat;
    public final double lon;
    /**
     * Bounding box edges; when all four are zero, no box is sent.
     */
    private final double minLat;
    private final double maxLat;
    private final double minLon;
    private final double maxLon;
    private final String selectedCategories;
    private final int currencyid;
    private final double rewardFilter;

    public GetTasksRequest(double lat, double lon, double minLat, double maxLat,
                           double minLon, double maxLon, String selectedCategories,
                           int currencyid, double rewardFilter) {
        this.lat = lat;
        this.lon = lon;
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLon = minLon;
        this.maxLon = maxLon;
        this.selectedCategories = selectedCategories;
        this.currencyid = currencyid;
        this.rewardFilter = rewardFilter;
    }

    @Override
    public String getMethodName() {
        return "job";
    }

    @Override
    public ContentValues buildQueueEntry() {
        // No queue for get tasks requests
        return null;
    }

    @Override
    public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener pl) {
        CountingMultipartEntity multipartEntity = new CountingMultipartEntity(pl);
        try {
            AppJobberApi.addDefaultParams(multipartEntity);

            multipartEntity.addPart("lat", new UTF8Body(String.valueOf(lat)));
            multipartEntity.addPart("lon", new UTF8Body(String.valueOf(lon)));
            // The box is sent only when at least one edge is non-zero, and then all four go
            // together. For example, with minLat 0 and the others set, minLat is still sent as
            // "0.0".
            if(minLat != 0 || maxLat != 0 || minLon != 0 || maxLon != 0) {
                multipartEntity.addPart("minLat", new UTF8Body(String.valueOf(minLat)));
                multipartEntity.addPart("maxLat", new UTF8Body(String.valueOf(maxLat)));
                multipartEntity.addPart("minLon", new UTF8Body(String.valueOf(minLon)));
                multipartEntity.addPart("maxLon", new UTF8Body(String.valueOf(maxLon)));
            }
            // A null category string leaves the categories part out.
            if(selectedCategories != null) {
                multipartEntity.addPart("categories", new UTF8Body(selectedCategories));
            }
            multipartEntity.addPart("currencyid", new UTF8Body(String.valueOf(currencyid)));
            // Sent as a whole number with half-up rounding, so 2.5 becomes "3" and 1234.4 becomes
            // "1234". With no decimals and no grouping flag, the German locale adds no separators.
            multipartEntity.addPart("min_filter_reward", new UTF8Body(String.format(Locale.GERMAN, "%.0f", rewardFilter)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return multipartEntity;
    }

    @Override
    public GenericResponse parseResponse(String result, int httpStatus, String message) {
        return GetTasksResponse.parse(result, httpStatus, message);
    }
}
