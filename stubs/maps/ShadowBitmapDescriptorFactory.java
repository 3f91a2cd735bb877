package maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Part of the map stand-in (see ShadowGoogleMap): marker icons that keep their bitmap. */
@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {

    @Implementation
    protected static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // Keeps the bitmap readable and needs no setup; the real factory throws until the maps SDK
        // is initialized.
        return new BitmapDescriptor(ObjectWrapper.wrap(bitmap));
    }

    @Implementation
    protected static BitmapDescriptor fromResource(int resourceId) {
        return fromBitmap(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), resourceId));
    }

    /** the icon's bitmap, null for a default marker */
    public static Bitmap bitmapOf(BitmapDescriptor descriptor) {
        return descriptor == null ? null : ObjectWrapper.unwrap(descriptor.zzb());
    }
}
