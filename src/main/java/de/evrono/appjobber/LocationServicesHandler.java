/*
 * Keeps a fused-location subscription whose updates arrive as broadcasts to LocationReceiver
 * through one PendingIntent built in the constructor. The constructor also starts connecting a
 * GoogleApiClient. A start request made before that connection completes only sets shouldStart,
 * and onConnected repeats the start once connected. Each start that gets through removes any
 * updates registered with the same PendingIntent before registering a balanced-power request, so
 * repeated starts replace the subscription instead of adding to it. Stopping clears shouldStart,
 * so a connection that completes afterwards starts nothing.
 */
package de.evrono.appjobber;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationServicesHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // Update interval, in milliseconds
    private final static long UPDATE_INTERVAL = 20L * 60L * 1000L;
    // Fastest rate, in milliseconds
    private final static long FASTEST_INTERVAL = 5L * 60L * 1000L;
    /**
     * Set when a start is requested while the client is not yet connected; read by onConnected and
     * cleared by stopLocationService.
     */
    private boolean shouldStart = false;
    private final Context ctx;
    private final GoogleApiClient mLocationClient;
    private final PendingIntent mBroadcastIntent;



    LocationServicesHandler(Context ctx) {
        this.ctx = ctx;


        mLocationClient = new GoogleApiClient.Builder(ctx)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mLocationClient.connect();

        Intent intent = new Intent(ctx, LocationReceiver.class);
        intent.setAction("de.evrono.appjobber.intent.action.LOCATION");
        // The fixed request code 1 and action make every call resolve to this same PendingIntent,
        // which lets removeLocationUpdates cancel earlier registrations; FLAG_UPDATE_CURRENT keeps
        // that single instance and FLAG_MUTABLE lets the sender add location extras to the
        // delivered intent.
        mBroadcastIntent = PendingIntent.getBroadcast(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );
    }

    /**
     * Returns true only when updates were registered; false means the client was not connected yet
     * (start deferred to onConnected), neither location permission is granted, or the request
     * threw IllegalStateException.
     */
    boolean startLocationService(Context ctx) {
        // Only request updates once connected to the Location Services, otherwise start after connecting
        if (mLocationClient.isConnected()) {
            try {
                LocationRequest mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                mLocationRequest.setInterval(UPDATE_INTERVAL);
                mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
                // Besides the 20-minute interval (at most every 5 minutes), no update is delivered
                // unless the device moved at least 1000 m.
                mLocationRequest.setSmallestDisplacement(1000);  // 1000m
                // Removal comes before the permission check, so a call without permission still
                // cancels earlier updates and then returns false.
                LocationServices.getFusedLocationProviderClient(ctx).removeLocationUpdates(mBroadcastIntent);
                // Either fine or coarse permission is enough to continue.
                if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                LocationServices.getFusedLocationProviderClient(ctx).requestLocationUpdates(mLocationRequest, mBroadcastIntent);
            } catch (IllegalStateException e) {
                return false;
            }
            return true;
        } else {
            shouldStart = true;
            return false;
        }
    }

    void stopLocationService(Context ctx) {
        shouldStart = false;
        if (mLocationClient.isConnected()) {
            LocationServices.getFusedLocationProviderClient(ctx).removeLocationUpdates(mBroadcastIntent);
        }
    }



    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // don't do anything yet
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // connected to the Location Services
        if (shouldStart) {
            // Uses the context stored at construction, since this callback receives none.
            startLocationService(ctx);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Connection to Location services was suspended, don't do anything yet.
    }


}
