package maps;

import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Part of the map stand-in (see ShadowGoogleMap): a marker the map keeps, with its options and tag. */
@Implements(Marker.class)
public class ShadowMarker {
    @RealObject
    private Marker real;
    private ShadowGoogleMap map;
    private String id;
    private MarkerOptions options;
    private Object tag;
    private boolean infoWindowShown;

    /**
     * The delegate is ignored; the marker's state lives in this shadow, set by init when the map
     * adds it.
     */
    @Implementation
    protected void __constructor__(zzt delegate) {
    }

    void init(ShadowGoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    @Implementation
    protected String getId() {
        return id;
    }

    @Implementation
    protected LatLng getPosition() {
        return options.getPosition();
    }

    @Implementation
    protected String getTitle() {
        return options.getTitle();
    }

    @Implementation
    protected String getSnippet() {
        return options.getSnippet();
    }

    @Implementation
    protected void setTag(Object tag) {
        this.tag = tag;
    }

    @Implementation
    protected Object getTag() {
        return tag;
    }

    @Implementation
    protected void showInfoWindow() {
        // Only a flag: no info window is drawn, unlike the real marker, which shows one above
        // itself.
        infoWindowShown = true;
    }

    @Implementation
    protected void hideInfoWindow() {
        infoWindowShown = false;
    }

    @Implementation
    protected boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Implementation
    protected void remove() {
        map.remove(real);
    }

    @Implementation
    public boolean equals(Object other) {
        return other == real;
    }

    @Implementation
    public int hashCode() {
        return System.identityHashCode(real);
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public MarkerOptions getOptions() {
        return options;
    }
}
