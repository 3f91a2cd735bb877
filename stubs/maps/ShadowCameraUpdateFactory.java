package maps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Part of the map stand-in (see ShadowGoogleMap): camera updates computed without the renderer. */
@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {
    /**
     * Zoom is clamped to this fixed range, where the real map uses its own minimum and maximum
     * zoom.
     */
    private static final float MAX_ZOOM = 21, MIN_ZOOM = 2;

    static CameraUpdate update(ShadowGoogleMap.Move move) {
        return ReflectionHelpers.callConstructor(CameraUpdate.class, ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(move)));
    }

    static ShadowGoogleMap.Move moveOf(CameraUpdate update) {
        return ObjectWrapper.unwrap(update.zzb());
    }

    @Implementation
    protected static CameraUpdate newLatLng(LatLng target) {
        // Bearing and tilt reset to 0 in each update here, while the real newLatLng, newLatLngZoom
        // and zoomTo keep the map's bearing and tilt.
        return update(map -> new CameraPosition(target, map.getCameraPosition().zoom, 0, 0));
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return update(map -> new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0));
    }

    @Implementation
    protected static CameraUpdate zoomTo(float zoom) {
        return update(map -> new CameraPosition(map.getCameraPosition().target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0));
    }

    /** the camera that shows the bounds within the viewport less the padding on each side */
    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return update(map -> {
            double west = ShadowGoogleMap.worldX(bounds.southwest.longitude), east = ShadowGoogleMap.worldX(bounds.northeast.longitude);
            double north = ShadowGoogleMap.worldY(bounds.northeast.latitude), south = ShadowGoogleMap.worldY(bounds.southwest.latitude);
            float zoom = Math.min(map.zoomFor(east - west, map.width() - 2 * padding), map.zoomFor(south - north, map.height() - 2 * padding));
            LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - (north + south))))), (west + east) * 180 - 180);
            return new CameraPosition(center, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0);
        });
    }
}
