package maps;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Part of the map stand-in (see ShadowGoogleMap): screen points and the visible region of the map's camera. */
@Implements(Projection.class)
public class ShadowProjection {
    /**
     * Reads the map's current camera on each call, where the real Projection is a snapshot taken
     * when obtained.
     */
    ShadowGoogleMap map;

    @Implementation
    protected Point toScreenLocation(LatLng location) {
        return map.toScreen(location);
    }

    @Implementation
    protected LatLng fromScreenLocation(Point point) {
        return map.fromScreen(point);
    }

    @Implementation
    protected VisibleRegion getVisibleRegion() {
        LatLng farLeft = map.fromScreen(new Point(0, 0)), farRight = map.fromScreen(new Point(map.width(), 0));
        LatLng nearLeft = map.fromScreen(new Point(0, map.height())), nearRight = map.fromScreen(new Point(map.width(), map.height()));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
