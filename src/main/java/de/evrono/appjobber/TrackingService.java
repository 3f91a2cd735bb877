/*
 * Foreground service that appends GPS fixes to a CSV file per resid while tracking sessions are
 * active. Start intents carry a command and a resid. CMD_START_TRACKING opens a TrackingStatus in
 * mStatus, or restarts its clock, and CMD_STOP_TRACKING closes and removes it. Each location
 * update is written as a time;longitude;latitude;accuracy line to every session's stream. Sessions
 * expire after mTrackingTimeout, which is checked on each fix and by a main-looper runnable every
 * 10 seconds. The service stops itself once mStatus is empty, and mStatusLock guards mStatus on
 * all these paths.
 */
package de.evrono.appjobber;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * 
 * Service that tracks the users location (via GPS) to store it locally.
 *
 */
public class TrackingService extends Service implements LocationListener {

    /**
     * Both this key and EXTRA_RESID must be present, or onStartCommand logs an error and ignores
     * the intent.
     */
    public static final String EXTRA_COMMAND = "de.evrono.partsense.TrackingService.command";
    public static final String EXTRA_RESID = "de.evrono.partsense.TrackingService.resid";
    /**
     * Value in minutes; 15 is used when it is absent.
     */
    public static final String EXTRA_MAXGPSTIME = "de.evrono.partsense.TrackingService.maxgpstime";

    public static final int CMD_START_TRACKING = 1;
    public static final int CMD_STOP_TRACKING = 2;
    /**
     * Every startForeground call uses this id, so calling startNotification again replaces the
     * same notification rather than adding another.
     */
    private static final int TRACKING_NOTIFICATION_ID = 9982342;

    /**
     * One tracking session per resid: when it was started or last restarted, and the open stream
     * to its CSV file.
     */
    private static class TrackingStatus {
        public final long resid;
        public long started;
        public PrintStream out;
        public TrackingStatus(long resid) throws FileNotFoundException {
            this.resid = resid;
            started = System.currentTimeMillis();
            int fsVersion = AppJobberApp.get().getFSVersion(resid);
            // Opens <resid>.csv in the storage directory for that resid's FS version, in append
            // mode, so a new session adds to earlier rows instead of overwriting them. Throws
            // FileNotFoundException when the file cannot be opened.
            out = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(AppJobberApp.getStorageDir(fsVersion), resid + ".csv"), true)));
        }
    }

    /**
     * Timeout in milliseconds, shared by all sessions. Every command intent overwrites it from
     * EXTRA_MAXGPSTIME.
     */
    private int mTrackingTimeout = 15 * 60 * 1000; // 15 minutes
    private final int TRACKING_DELAY = 1000 * 10; // 10 seconds

    private LocationManager mLoc;
    private final Hashtable<Long,TrackingStatus> mStatus = new Hashtable<>();

    /**
     * Posts updateRunnable on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mStatusLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {

        startNotification();

        mLoc = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(mLoc != null) {
            try {
                // Asks for GPS fixes at most every 10000 ms, and only after at least 5 m of
                // movement.
                mLoc.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5.0f, this);
            } catch(SecurityException ex) {
                // Ignore
            } catch (IllegalArgumentException iae) {
                // An IllegalArgumentException means the GPS provider is not available, so the
                // LocationManager picks a provider that matches these criteria instead. The null
                // looper delivers callbacks on the calling (main) thread.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                mLoc.requestLocationUpdates(10000, 5.0f, criteria, this, null);
            }
        }

        // Starts the periodic timeout check. It reposts itself until onDestroy removes it.
        mHandler.postDelayed(updateRunnable, TRACKING_DELAY);

        super.onCreate();
    }

    private void startNotification() {
        Intent notificationIntent = new Intent(this, MyJobsActivity.class);
        // Tapping the notification opens MyJobsActivity on page 0.
        notificationIntent.putExtra("page", 0);

        String txt = getString(R.string.tracking_notification_title);
        String subTxt = getString(R.string.tracking_notification_subtitle);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "appjobber_not_channel");
        builder.setSmallIcon(R.drawable.tracking_icon);
        builder.setContentTitle(txt);
        builder.setContentText(subTxt);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);

        Notification notification = builder.build();

        // From Android Q the foreground service type is passed explicitly, and location is
        // declared here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(TRACKING_NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(TRACKING_NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service, so there is no command to
        // run.
        if(intent == null) // Restart requested from system
            return START_STICKY;

        if(!intent.hasExtra(EXTRA_COMMAND) || !intent.hasExtra(EXTRA_RESID)) {
            Log.e("partsense", "TrackingService requires extras EXTRA_RESID and EXTRA_COMMAND on startService call.");
            return START_STICKY;
        }
        int cmd = intent.getExtras().getInt(EXTRA_COMMAND);
        long resid = intent.getExtras().getLong(EXTRA_RESID);

        // Example: an EXTRA_MAXGPSTIME of 30 gives 30 * 60000 = 1,800,000 ms, and a missing extra
        // gives 900,000 ms. The new value also applies to sessions already running.
        mTrackingTimeout = intent.getExtras().getInt(EXTRA_MAXGPSTIME, 15) * 60000; // minutes

        synchronized(mStatusLock) {
            switch(cmd) {
                case CMD_START_TRACKING:
                    try {
                        // Starting a resid that is already tracked only resets its clock and keeps
                        // its existing stream.
                        if (!mStatus.containsKey(resid)) {
                            mStatus.put(resid, new TrackingStatus(resid));
                        } else {
                            TrackingStatus s = mStatus.get(resid);
                            s.started = System.currentTimeMillis();
                        }
                    } catch(FileNotFoundException ex) {
                        // When the file cannot be opened, no session is added, but the
                        // notification is still posted below.
                        Log.e("partsense", "TrackingService create TrackingStatus failed: "+ex);
                    }
                    startNotification();
                    break;
                case CMD_STOP_TRACKING:
                    if (mStatus.containsKey(resid)) {
                        TrackingStatus s = mStatus.get(resid);
                        if(s.out != null)
                            s.out.close();
                        mStatus.remove(resid);
                    }
                    // The service ends only when no sessions remain. A stop for an unknown resid
                    // also ends an otherwise idle service.
                    if(mStatus.isEmpty()) {
                        stopForeground(true);
                        stopSelf();
                    }
                    break;
                default:
                    Log.e("partsense", "TrackingService unknown command supplied.");
            }
        }
        // START_STICKY asks the system to recreate the service with a null intent if its process
        // is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing both the runnable and the location listener stops timeout checks and fix
        // callbacks once the service is gone.
        mHandler.removeCallbacks(updateRunnable);
        try {
            mLoc.removeUpdates(this);
        } catch(SecurityException ex) {
            // Ignore
        }

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Expired resids are collected and removed after the loop, because removing from mStatus
        // while iterating its values view would break the iteration.
        List<Long> removelist = new Vector<>();
        synchronized(mStatusLock) {
            for(TrackingStatus status : mStatus.values()) {
                if (status.out != null) {
                    status.out.print(location.getTime());
                    status.out.print(";");
                    status.out.print(location.getLongitude());
                    status.out.print(";");
                    status.out.print(location.getLatitude());
                    status.out.print(";");
                    // A fix without accuracy is written as 0.0. Example: time 1000, longitude 8.5,
                    // latitude 49.0 and accuracy 3.0 give the line "1000;8.5;49.0;3.0".
                    status.out.print(location.hasAccuracy() ? location.getAccuracy() : 0.0);
                    status.out.println();
                    // Flushing each line pushes it through the buffer to the file right away,
                    // rather than waiting for close.
                    status.out.flush();
                }

                // A session expires once more than mTrackingTimeout ms have passed since started.
                // With the default, a session started at t = 0 ends on the first fix after t =
                // 900,000.
                if (System.currentTimeMillis() > status.started + mTrackingTimeout) {
                    status.out.close();
                    removelist.add(status.resid);
                }
            }
            for(Long resid: removelist) {
                mStatus.remove(resid);
            }
            if(mStatus.isEmpty()) {
                // stopSelf leads to onDestroy, which removes the location listener and the
                // periodic check.
                stopSelf();
            }
        }
    }

    /**
     * Rechecks expiry every TRACKING_DELAY, so sessions still end when no fixes arrive.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            checkTimeout();
            mHandler.postDelayed(this, TRACKING_DELAY);
        }
    };

    /**
     * Applies the same expiry rule as onLocationChanged, but writes no fix.
     */
    protected void checkTimeout() {
        List<Long> removelist = new Vector<>();
        synchronized(mStatusLock) {
            for(TrackingStatus status : mStatus.values()) {
                if (System.currentTimeMillis() > status.started + mTrackingTimeout) {
                    status.out.close();
                    removelist.add(status.resid);
                }
            }
            for(Long resid: removelist) {
                mStatus.remove(resid);
            }
            if(mStatus.isEmpty()) {
                stopSelf();
            }
        }
    }
}
