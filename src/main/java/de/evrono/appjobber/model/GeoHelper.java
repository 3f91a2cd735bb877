/*
 * Geometry and location helpers for map screens. They enlarge a coordinate box, ask the user to
 * turn on GPS, convert coordinates to and from JSON arrays ordered longitude then latitude, and
 * derive map padding from the screen size.
 */
package de.evrono.appjobber.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import de.evrono.appjobber.R;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.CoordinatesBox;

import org.json.JSONArray;
import org.json.JSONException;

public class GeoHelper {
    public static final double MAX_SCALE = 19;
    /**
     * A fraction, not a percent: 0.25 means a quarter of the shorter screen side.
     */
    public static final double EXTEND_PADDING_PERCENT = 0.25;

    /**
     * Keeps the centre and moves each edge out by the box's full span, which doubles width and
     * height: longitudes 10 to 12 with centre 11 become 9 to 13.
     */
    public static CoordinatesBox doubleCoordinatesBox(CoordinatesBox box) {
        Coordinates center = box.getCenter();
        double lonDiff = box.longitudeEast - box.longitudeWest;
        double latDiff = box.latitudeNorth - box.latitudeSouth;

        return new CoordinatesBox(center.longitude - lonDiff, center.latitude + latDiff, center.longitude + lonDiff, center.latitude - latDiff);
    }

    /**
     * Does nothing when the GPS provider is on. Otherwise a dialog that cannot be cancelled forces
     * a choice: yes opens the location settings, and no closes the dialog and finishes the
     * activity.
     */
    public static void ensureGPSEnabled(LocationManager locationManager, Activity activity) {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.enable_gps_question)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_yes, (dialog, id) -> activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton(R.string.gps_enable_no, (dialog, id) -> {
                        dialog.dismiss();
                        activity.finish();
                    });
            final AlertDialog alert = builder.create();

            // If showing the dialog throws, the error is swallowed and the prompt simply does not
            // appear.
            try {
                if (!activity.isFinishing() && activity.getPackageManager() != null) {
                    alert.show();
                }
            } catch (RuntimeException e) {
                //do not crash, just do not show the dialog
            }
        }
    }

    /**
     * The JSON order is longitude first, while the Coordinates constructor takes latitude first; a
     * null array yields null.
     */
    static Coordinates parseCoordinatesJSON(JSONArray array) throws JSONException {
        if (array != null) {
            double longitude = array.getDouble(0);
            double latitude = array.getDouble(1);
            return new Coordinates(latitude, longitude);
        } else {
            return null;
        }
    }

    static JSONArray writeCoordinatesJSON(Coordinates c) throws JSONException {
        JSONArray array = new JSONArray();
        array.put(c.longitude);
        array.put(c.latitude);
        return array;
    }

    /**
     * Returns 0 without a context. Example: a 1080 by 1920 screen gives 1080 × 0.25 = 270 px.
     */
    public static int getExtentPadding(Context context) {
        if (context == null)
            return 0;

        return (int) (Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels) * EXTEND_PADDING_PERCENT);
    }
}
