package location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the fused location provider of Google Play services, which does not run under Robolectric: it
 * hands on the fixes of the device's GPS provider, i.e. of Robolectric's ShadowLocationManager (set a position
 * with setLastKnownLocation / simulateLocation). Registered in robolectric.properties.
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    /** requests for a PendingIntent outlive the client, as in Play services */
    private static final Map<PendingIntent, LocationListener> pending = new HashMap<>();

    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(manager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /** the last fix comes at once (as a fused provider has one), later ones as the GPS provider gets them */
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper on = looper != null ? looper : Looper.myLooper();
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        removeLocationUpdates(callback);
        listeners.put(callback, listener);
        manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener, on);
        Location last = manager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            new Handler(on).post(() -> {
                if (listeners.get(callback) == listener) listener.onLocationChanged(last);
            });
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager().removeUpdates(listener);
        return Tasks.forResult(null);
    }

    /** each fix is sent through the PendingIntent with a LocationResult filled in, as Play services sends it */
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        removeLocationUpdates(intent);
        LocationListener listener = location -> {
            try {
                intent.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(
                        "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location))));
            } catch (PendingIntent.CanceledException ignored) {
            }
        };
        pending.put(intent, listener);
        manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener, Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(PendingIntent intent) {
        LocationListener listener = pending.remove(intent);
        if (listener != null) manager().removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
