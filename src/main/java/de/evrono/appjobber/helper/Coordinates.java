/*
 * A latitude/longitude pair in degrees that can be built from raw values, copied, or taken from a
 * Location. It measures the distance to another pair through Location.distanceBetween and converts
 * to a Maps LatLng. Equality compares both doubles exactly.
 */
package de.evrono.appjobber.helper;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A position in degrees (WGS84).
 */
public class Coordinates implements Serializable {
    private static final long serialVersionUID = 1L;

    public double latitude;
    public double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Coordinates(Coordinates other) {
        this(other.latitude, other.longitude);
    }

    public Coordinates(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    /**
     * @return the distance to the other position in metres
     */
    public double distance(Coordinates other) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0]; with a one-element array
        // it fills only the distance and not the bearings it writes into longer arrays.
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, result);
        return result[0];
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Coordinates)) return false;
        Coordinates c = (Coordinates) o;
        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0, which
        // agrees with the Double.hashCode values used in hashCode.
        return Double.compare(c.latitude, latitude) == 0 && Double.compare(c.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    /** "latitude,longitude", as the search suggestions hand it on */
    @Override
    public String toString() {
        // For example, (52.5, 13.4) gives "52.5,13.4".
        return latitude + "," + longitude;
    }
}
