package de.evrono.appjobber.model;

/**
 * What a marker on a map stands for: its position, the object behind it and its kind.
 */
public class AppJobberMarker {
    public final double latitude;
    public final double longitude;
    public final Object data;
    public final int type;

    public AppJobberMarker(double latitude, double longitude, Object data, int type) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.data = data;
        this.type = type;
    }
}
