package de.evrono.appjobber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Listener if a boot shall start AppJobber the service
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    private int counter = 0;
    /**
     * @brief invoked if boot has finished
     *
     * <p>Listener if a boot is completed  reboot </p>
     *
     * @param context this context
     * @param intent not needed
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (counter++ < 11 && !new LocationServicesHandler(context).startLocationService(context)) {
            // if not it my mean that for some reason it could not be started therefore delay it a bit.
            new Handler(Looper.getMainLooper()).postDelayed(() -> onReceive(context, intent) , 5000);
        }
    }
}
