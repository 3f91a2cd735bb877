/*
 * A latitude/longitude rectangle kept as four edges. The default box starts with inverted infinite
 * edges, so the first expand sets every edge to that point and later calls only widen it. Built
 * from a map's visible region, it expands over the region's four corners and can give back its
 * centre or a LatLngBounds.
 */
package de.evrono.appjobber.helper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A box of latitudes and longitudes; an empty box grows with {@link #expand(Coordinates)}.
 */
public class CoordinatesBox {
    /**
     * Math.max or min against any real coordinate replaces these infinities. Expanding an empty
     * box with (10, 20) gives north = south = 10 and west = east = 20.
     */
    public double latitudeNorth = Double.NEGATIVE_INFINITY;
    public double latitudeSouth = Double.POSITIVE_INFINITY;
    public double longitudeWest = Double.POSITIVE_INFINITY;
    public double longitudeEast = Double.NEGATIVE_INFINITY;

    public CoordinatesBox() {
    }

    public CoordinatesBox(double west, double north, double east, double south) {
        longitudeWest = west;
        latitudeNorth = north;
        longitudeEast = east;
        latitudeSouth = south;
    }

    /** the box around the visible part of a map */
    public CoordinatesBox(VisibleRegion region) {
        // Expanding over all four corners, rather than two, also covers a tilted or rotated
        // camera, where the far and near corners need not line up.
        for (LatLng corner : new LatLng[]{region.farLeft, region.farRight, region.nearLeft, region.nearRight}) {
            expand(new Coordinates(corner.latitude, corner.longitude));
        }
    }

    public Coordinates getCenter() {
        // The centre is the plain average of opposite edges. On a box never expanded, both sums
        // are minus infinity plus infinity, so both values are NaN.
        return new Coordinates((latitudeNorth + latitudeSouth) / 2, (longitudeWest + longitudeEast) / 2);
    }

    public CoordinatesBox expand(Coordinates c) {
        latitudeNorth = Math.max(latitudeNorth, c.latitude);
        latitudeSouth = Math.min(latitudeSouth, c.latitude);
        longitudeWest = Math.min(longitudeWest, c.longitude);
        longitudeEast = Math.max(longitudeEast, c.longitude);
        return this;
    }

    public LatLngBounds toLatLngBounds() {
        // LatLngBounds takes the southwest corner first and the northeast corner second.
        return new LatLngBounds(new LatLng(latitudeSouth, longitudeWest), new LatLng(latitudeNorth, longitudeEast));
    }
}
