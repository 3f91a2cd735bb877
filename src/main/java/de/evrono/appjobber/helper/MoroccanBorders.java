package de.evrono.appjobber.helper;

import com.google.android.gms.maps.model.LatLng;

/**
 * A coarse outline of Morocco, drawn on the maps of the hmizapp flavour only.
 */
public class MoroccanBorders {
    public static final LatLng[] borders = {
            new LatLng(35.92, -5.92), new LatLng(35.30, -2.20), new LatLng(34.10, -1.75),
            new LatLng(32.10, -1.20), new LatLng(31.20, -3.70), new LatLng(29.70, -5.50),
            new LatLng(28.70, -8.67), new LatLng(27.67, -8.67), new LatLng(27.67, -13.17),
            new LatLng(28.80, -11.50), new LatLng(30.40, -9.80), new LatLng(32.30, -9.25),
            new LatLng(33.60, -7.60), new LatLng(35.80, -5.95), new LatLng(35.92, -5.92)
    };
}
