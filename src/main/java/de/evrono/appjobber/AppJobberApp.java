/*
 * Sets up process-wide state when the app starts: it stores the singleton reference, sets the API
 * client's phone id, loads the image cache, picks two storage directories, optionally starts
 * location updates, creates two notification channels and restarts interrupted uploads. The other
 * methods open the shared database adapter before each report read or write. They also delete a
 * report's files and row, either locally or together with a server cancel run through an
 * AsyncTask. The reportToDelete field passes the report from deleteReport to that task's
 * onPreExecute, which runs on the calling thread before the network request. Static accessors such
 * as get() and getStorageDir return null until onCreate has run.
 */
package de.evrono.appjobber;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.CancelJobRequest;
import de.evrono.appjobber.api.CancelJobResponse;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.model.PictureDoc;
import de.evrono.appjobber.model.SenseReport;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;

public class AppJobberApp extends Application {
    public static final String TAG = "appjobber";
    /**
     * Selectors for getStorageDir. deleteReport passes the per-report file version read from the
     * database straight in as this value, so stored versions map onto these constants.
     */
    public static final int FS_ORIGINAL = 1;
    public static final int FS_INTERNAL = 2;
    public static final String NOT_CHANNEL_ID = "appjobber_not_channel";
    public static final String NOT_CHANNEL_SOUND_ID = "appjobber_not_sound_channel";
    /**
     * Set in onCreate, so get() returns null before the Application is created.
     */
    private static AppJobberApp mApp;
    private static File mOriginalStorageDir;
    private static File mInternalStorageDir;
    /**
     * Reset to false on every process start in onCreate.
     */
    public static boolean categoryDownloaded;
    public static boolean rewardFilterDownloaded;
    private LocationServicesHandler mLocationService;
    /**
     * Holds the report being deleted between deleteReport and CancelReservationTask.onPreExecute.
     * Both paths set it back to null once the local files and row are gone.
     */
    private SenseReport reportToDelete;

    public static AppJobberApp get() {
        return mApp;
    }

    /**
     * Returns true only when the isTestBuild string resource is exactly "yes". It needs onCreate
     * to have run, because it goes through get().
     */
    public static boolean isTestBuild() {
        return get().getString(R.string.isTestBuild).equals("yes");
    }

    /**
     * @param dirType AppJobberApp.FS_ORIGINAL or AppJobberApp.FS_INTERNAL
     */
    public static File getStorageDir(int dirType) {
        // Any value other than FS_ORIGINAL falls back to the internal directory, so for example 0
        // returns getFilesDir().
        switch (dirType) {
            case FS_INTERNAL:
                return mInternalStorageDir;
            case FS_ORIGINAL:
                return mOriginalStorageDir;
            default:
                return mInternalStorageDir;
        }
    }

    /**
     * Builds one "Key: value" line per field, separated by newlines, with no trailing newline
     * after the version line. It throws NameNotFoundException if the package lookup fails.
     */
    public static String getDeviceInformation(Context c) throws PackageManager.NameNotFoundException {
        // Get device model information
        String device_info = "";
        device_info += "Device: " + Build.DEVICE + "\n";
        device_info += "Display: " + Build.DISPLAY + "\n";
        device_info += "Manufacturer: " + Build.MANUFACTURER + "\n";
        device_info += "Model: " + Build.MODEL + "\n";
        device_info += "Product: " + Build.PRODUCT + "\n";
        device_info += "Android: " + Build.VERSION.SDK_INT + "\n";

        // Get application version
        PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        // Uses the integer versionCode, not the versionName.
        device_info += "AppJobber: " + pInfo.versionCode;
        return device_info;
    }

    /**
     * The returned version is the value that deleteReport later passes to getStorageDir to find
     * the report's json and csv files.
     */
    public int getFSVersion(long id) {
        AppjobberDbAdapter dbHelper = AppjobberDbAdapter.get(this);
        dbHelper.open();
        return dbHelper.getFileVersion(id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before AppJobberImageCache.initialize below, which is handed mApp, and
        // before anything calls get().
        mApp = this;
        FirebaseApp.initializeApp(this);
        // The phone id is "AN" followed by the device UUID string.
        AppJobberApi.get(this).PHONE_ID = "AN" + new DeviceUuidFactory(this).getDeviceUuid().toString();
        AppJobberImageCache.initialize(mApp);
        // The original directory is a folder named after the app in the external storage root. The
        // internal directory is the app's private files directory.
        mOriginalStorageDir = new File(Environment.getExternalStorageDirectory()
                + File.separator + getString(R.string.app_name));
        mInternalStorageDir = this.getFilesDir();
        // Location updates start unless the "push_key" preference has been set to false, because
        // an unset preference counts as true.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("push_key", true)) {
            this.startLocationService();
        }
        categoryDownloaded = false;
        rewardFilterDownloaded = false;
        createNotificationChannel();
        // Clears "warning_shown" on each process start.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("warning_shown", false).apply();
        // Five retries means up to six attempts in total, 5 seconds apart, if the database or its
        // reports cannot be read.
        startUnpausedUploads(5);
    }

    /**
     * Creates two channels. NOT_CHANNEL_ID has low importance and its sound set to null, so it is
     * silent. NOT_CHANNEL_SOUND_ID has high importance and keeps the default sound.
     */
    private void createNotificationChannel() {
        String name = getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(NOT_CHANNEL_ID, name, importance);
        channel.setDescription("");
        channel.setSound(null, null);
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        // If the system service is unavailable, neither channel is created.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
            name = getString(R.string.app_name);
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(NOT_CHANNEL_SOUND_ID, name, importance);
            channel.setDescription("push");
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Does nothing unless startLocationService ran in this process. The handler reference stays
     * set after stopping.
     */
    public void stopLocationService() {
        if (mLocationService != null) {
            mLocationService.stopLocationService(this);
        }
    }

    public void startLocationService() {
        // Each call builds a new handler and replaces the previous reference, so only the latest
        // one can be stopped through stopLocationService.
        mLocationService = new LocationServicesHandler(this);
        mLocationService.startLocationService(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that the secondary dex files are available before
        // onCreate runs.
        MultiDex.install(this);
    }

    private void startUnpausedUploads(int retries) {
        // Trace for a start value of 5: failed attempts run with 5, 4, 3, 2, 1 and 0; the call
        // with -1 returns here and nothing more is scheduled.
        if (retries < 0) {
            return;
        }
        // open() can yield null here, which the check below treats as a failed open.
        AppjobberDbAdapter dbHelper = AppjobberDbAdapter.get(this).open();
        if (dbHelper == null) {
            // DB open failed, delay again
            new Handler(Looper.getMainLooper()).postDelayed(() -> startUnpausedUploads(retries - 1), 5000);
            return;
        }
        List<SenseReport> reports = dbHelper.fetchAllReports();
        if (reports == null) {
            // reports could not be read, delay again
            new Handler(Looper.getMainLooper()).postDelayed(() -> startUnpausedUploads(retries - 1), 5000);
            return;
        }
        List<SenseReport> uploads = new Vector<>();
        for (SenseReport report : reports) {
            // Only reports that are still UPLOADING and not paused by the user are resumed.
            if (report.getState() == SenseReport.STATE.UPLOADING && !report.isUploadPaused()) {
                uploads.add(report);
            }
        }
        if (uploads.size() > 0) {
            // One Intent object is reused. Its reservation id extra is replaced before each start,
            // giving one start command per report.
            Intent intent = new Intent(mApp, UploadBoundService.class);
            for (SenseReport report : uploads) {
                intent.removeExtra(UploadBoundService.EXTRA_RESID);
                intent.putExtra(UploadBoundService.EXTRA_RESID, report.getReservationId());
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Reads the state of the best report for the given job id. If there is no
     * report for this job null is returned.
     */
    @Deprecated
    public SenseReport.STATE readBestReportState(long jobId) {
        AppjobberDbAdapter dbHelper = AppjobberDbAdapter.get(this);
        dbHelper.open();
        SenseReport best_report = dbHelper.fetchBestReportForJobId(jobId);
        if (best_report == null) {
            return null;
        }
        return best_report.getState();
    }

    public List<SenseReport> getReportsForJobId(long jobId) {
        AppjobberDbAdapter dbHelper = AppjobberDbAdapter.get(this);
        dbHelper.open();
        return dbHelper.fetchReportsForJobId(jobId);
    }

    /**
     * Reads the report with the given resId. If there is no report
     * for this reservation null is returned.
     */
    public SenseReport readReport(long reservationId) {
        AppjobberDbAdapter dbHelper = AppjobberDbAdapter.get(this);
        dbHelper.open();
        return dbHelper.fetchReport(reservationId);
    }

    /**
     * Saves a new report into the database for later usage.
     */
    public void createReport(SenseReport report, long reservationId) {
        AppjobberDbAdapter.get(this).open();
        try {
            // Stores the report as JSON indented by 4 spaces. The row gets both the given
            // reservationId and the report's own reservation id. If serialization throws
            // JSONException, nothing is written and the caller is not told.
            AppjobberDbAdapter.get(this).createReport(reservationId, report.getReservationId(), report.toJSON().toString(4));
        } catch (JSONException e) {

        }
    }

    /**
     * Saves a report into the database for later usage.
     */
    public void writeReport(SenseReport report, long reservationId) {
        // Same as the three-argument overload, with no debug info.
        writeReport(report, reservationId, null);
    }

    public void writeReport(SenseReport report, long reservationId, String debug_info) {
        AppjobberDbAdapter.get(this).open();
        try {
            AppjobberDbAdapter.get(this).writeReport(reservationId, report.getReservationId(), report.toJSON().toString(4), debug_info);
        } catch (JSONException e) {
        }
    }

    /**
     * Deletes the report's files and database entry, and optionally cancels the reservation
     * on the server. The report is kept in a field so the cancel task can delete it as well.
     */
    public void deleteReport(SenseReport report, boolean deleteInDB) {
        // Assigns and tests in one step. A null report leaves the field null and does nothing.
        if ((reportToDelete = report) == null) {
            return;
        }
        // With deleteInDB, the local deletion below happens in CancelReservationTask.onPreExecute
        // before the server request is sent.
        if (deleteInDB) {
            //delete locally and in server
            new CancelReservationTask().execute(new CancelJobRequest(report.getReservationId()));
        } else {
            //only delete file and database entry
            int version = AppjobberDbAdapter.get(mApp).open().getFileVersion(reportToDelete.getReservationId());
            // Tracking for this reservation is stopped before its files are removed.
            Intent intent = new Intent(mApp, TrackingService.class);
            intent.putExtra(TrackingService.EXTRA_COMMAND, TrackingService.CMD_STOP_TRACKING);
            intent.putExtra(TrackingService.EXTRA_RESID, reportToDelete.getReservationId());
            ContextCompat.startForegroundService(this, intent);
            for (PictureDoc doc : reportToDelete.getPictureDocs()) {
                // Each picture and its thumbnail are deleted. The results of delete() are ignored,
                // so files that are already gone are skipped silently.
                doc.getFile().delete();
                AppJobberThumbnailFactory.getThumbFile(doc.getFile()).delete();
            }
            File jsonFile = new File(AppJobberApp.getStorageDir(version), reportToDelete.getReservationId() + ".json");
            File csvFile = new File(AppJobberApp.getStorageDir(version), reportToDelete.getReservationId() + ".csv");
            csvFile.delete();
            jsonFile.delete();
            // The database row is removed last, after the file version has been used.
            AppjobberDbAdapter.get(mApp).open().deleteReport(reportToDelete.getReservationId());
            reportToDelete = null;
        }
    }

    /**
     * Cancels the reservation on the server.
     */
    public void cancelReservation(long reservationId) {
        // Sends only the server cancel. Local files are touched only if deleteReport has left a
        // report in reportToDelete.
        new CancelReservationTask().execute(new CancelJobRequest(reservationId));
    }

    public static String formatDistanceString(Context context, double distance) {
        if (context == null) {
            return "";
        }

        // Distances are in meters. Worked values: 1500 becomes "1.5" km, 12345 becomes "12" km,
        // 1000 exactly takes the meter branch as "1000" m, 250 becomes "250" m and 42.37 becomes
        // "42.4" m. The decimal separator follows the default locale.
        if (distance > 1000) {
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            decimalFormat.setMinimumFractionDigits(0);
            if (distance > 10_000) {
                decimalFormat.setMaximumFractionDigits(0);
            } else {
                decimalFormat.setMaximumFractionDigits(1);
            }
            return String.format(context.getString(R.string.distance_to_job_m),
                    decimalFormat.format(distance / 1000)) + " " + context.getString(R.string.kilometers);
        } else
        {
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            decimalFormat.setMinimumFractionDigits(0);
            if (distance > 100) {
                decimalFormat.setMaximumFractionDigits(0);
            } else {
                decimalFormat.setMaximumFractionDigits(1);
            }
            return String.format(context.getString(R.string.distance_to_job_m),
                    decimalFormat.format(distance)) + " " + context.getString(R.string.meters);
        }
    }

    /**
     * Cancels the reservation on the server; failed requests are queued in the database.
     * A pending report to delete is removed locally first.
     */
    private class CancelReservationTask extends AsyncTask<CancelJobRequest, Void, CancelJobResponse> {
        private CancelJobRequest mParam;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (reportToDelete != null) {
                // Performs the same local cleanup as the non-server branch of deleteReport. It
                // runs on the thread that called execute, before doInBackground.
                int version = AppjobberDbAdapter.get(mApp).open().getFileVersion(reportToDelete.getReservationId());
                Intent intent = new Intent(mApp, TrackingService.class);
                intent.putExtra(TrackingService.EXTRA_COMMAND, TrackingService.CMD_STOP_TRACKING);
                intent.putExtra(TrackingService.EXTRA_RESID, reportToDelete.getReservationId());
                ContextCompat.startForegroundService(AppJobberApp.this, intent);
                for (PictureDoc doc : reportToDelete.getPictureDocs()) {
                    doc.getFile().delete();
                    AppJobberThumbnailFactory.getThumbFile(doc.getFile()).delete();
                }
                File jsonFile = new File(AppJobberApp.getStorageDir(version), reportToDelete.getReservationId() + ".json");
                File csvFile = new File(AppJobberApp.getStorageDir(version), reportToDelete.getReservationId() + ".csv");
                csvFile.delete();
                jsonFile.delete();
                AppjobberDbAdapter.get(mApp).open().deleteReport(reportToDelete.getReservationId());
                reportToDelete = null;
            }
        }

        @Override
        protected CancelJobResponse doInBackground(CancelJobRequest... params) {
            mParam = params[0];
            try {
                // An ApiException is swallowed and null is returned, which onPostExecute treats as
                // a failed cancel.
                return (CancelJobResponse) AppJobberApi.get(mApp).execute(mParam);
            } catch (ApiException e) {
            }
            return null;

        }

        @Override
        protected void onPostExecute(CancelJobResponse result) {
            // A failed request is saved to the database queue so it can be sent later. mParam
            // stays null only if doInBackground never ran.
            if (result == null && mParam != null) {
                AppjobberDbAdapter.get(getApplicationContext()).addRequestToQueue(mParam);
            }
        }
    }

    public static String getNewsURL(Context c) {
        // The "cpmgo" and "hmizapp" flavors use fixed addresses, and every other flavor builds the
        // address from api_host_web.
        if ("cpmgo".equals(AppJobberApi.get(c).APP_FLAVOR)) {
            return c.getString(R.string.specific_news_url);
        } else if ("hmizapp".equals(AppJobberApi.get(c).APP_FLAVOR)) {
            return "https://cms.flavor-b.example/fr/plus/news/";
        }
        return c.getString(R.string.api_host_web) + c.getString(R.string.news_url);
    }

    public static String getAGBUrl(Context c) {
        if ("cpmgo".equals(AppJobberApi.get(c).APP_FLAVOR)) {
            return "https://go.flavor-a.example/info/terms_and_conditions";
        }
        if ("hmizapp".equals(AppJobberApi.get(c).APP_FLAVOR)) {
            return "https://cms.flavor-b.example/fr/termes-et-conditions/";
        } else {
            // Appends Locale.getDefault() in its toString form, for example "de_DE".
            return c.getString(R.string.api_host_web) + "/info/agb?loc=" + Locale.getDefault();
        }
    }

    public static String getPrivacyUrl(Context c) {

        if ("hmizapp".equals(AppJobberApi.get(c).APP_FLAVOR)) {
            return "https://cms.flavor-b.example/fr/protection-des-donnees/";
        }else{
            // The privacy_url resource is formatted with the default locale as its argument.
            return c.getString(R.string.api_host_web) + c.getString(R.string.privacy_url, Locale.getDefault());
        }

    }

    public static String getFAQUrl(Context c) {
        if ("hmizapp".equals(AppJobberApi.get(c).APP_FLAVOR)) {
            return "https://cms.flavor-b.example/fr/plus/faq/";
        }
        // Appends "&loc=", so the help_url resource is expected to already contain a query string.
        return c.getString(R.string.api_host_web) + c.getString(R.string.help_url) + "&loc=" + Locale.getDefault();
    }

    public static String getSupportMail(Context c) {
        // Each known flavor has its own support address; any other flavor gets the default.
        if ("cpmgo".equals(AppJobberApi.get(c).APP_FLAVOR)) {
            return "support@flavor-a.example";
        } else if ("hmizapp".equals(AppJobberApi.get(c).APP_FLAVOR)) {
            return "support@flavor-b.example";
        }
        return "support@jobapp.example";
    }

    public static String getBadgeURL(Context c) {
        return c.getString(R.string.api_host_web) + "/jobber/badge";
    }
}
