/*
 * Initializing maps succeeds at once without loading the SDK, and the UiSettings setters discard
 * their values instead of passing them to the map.
 */
package maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.maps.zzw;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Parts of the map stand-in (see ShadowGoogleMap) that only need to exist: initializer, shapes, UI settings. */
public class ShadowMapParts {

    @Implements(MapsInitializer.class)
    public static class ShadowMapsInitializer {
        @Implementation
        protected static int initialize(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(Polygon.class)
    public static class ShadowPolygon {
        @Implementation
        protected void __constructor__(zzw delegate) {
        }
    }

    @Implements(Polyline.class)
    public static class ShadowPolyline {
        @Implementation
        protected void __constructor__(zzz delegate) {
        }
    }

    @Implements(UiSettings.class)
    public static class ShadowUiSettings {
        @Implementation
        protected void setCompassEnabled(boolean enabled) {
        }

        @Implementation
        protected void setMyLocationButtonEnabled(boolean enabled) {
        }

        @Implementation
        protected void setTiltGesturesEnabled(boolean enabled) {
        }
    }
}
