/*
 * Drives the runtime permission flow for an activity. requestPermisions does nothing once the
 * required permissions are granted; otherwise it shows PermissionDialog when a rationale is due,
 * or goes straight to onResult. onResult either requests every permission or offers to open the
 * app settings or quit. The permission lists depend on the Android version, and a
 * shared-preference flag records that the rationale dialog was shown. The outcome of the request
 * reaches the activity under the request code Utils.REQUEST_PERMISSON.
 */
package de.evrono.appjobber.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import de.evrono.appjobber.R;

import java.util.Arrays;

public class PermissionHelper implements PermissionDialog.Result {
    private final String[] mRequiredPermissions;
    private final String[] mOptionalPermission;
    private final Activity mContext;

    public PermissionHelper(Activity context) {
        // On API 33 (Android 13) and later, the media-read permissions replace the storage-read
        // permission, and notifications become an optional extra.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mRequiredPermissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
            mOptionalPermission = new String[] {
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            mRequiredPermissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            // With an empty optional list, getAllPermissions returns only the required set.
            mOptionalPermission = new String[0];
        }
        mContext = context;
    }

    private String[] getAllPermissions() {
        // Copies the required entries into a longer array, then appends the optional ones. For
        // example, on API 33 the 5 required entries plus 1 optional entry give 6, with
        // notifications last.
        String[] allPermissions = Arrays.copyOf(mRequiredPermissions, mRequiredPermissions.length + mOptionalPermission.length);
        System.arraycopy(mOptionalPermission, 0, allPermissions, mRequiredPermissions.length, mOptionalPermission.length);
        return allPermissions;
    }

    /**
     * forAllGranted only matters when no rationale is due: true requests the permissions directly,
     * false shows the settings-or-quit dialog. A missing optional permission alone never triggers
     * anything here.
     */
    public void requestPermisions(boolean forAllGranted) {
        if(!areAllPermissionsGranted(true)) {
            if(shouldShowRationale()) {
                PermissionDialog permissionDialog = new PermissionDialog(mContext);
                permissionDialog.setResult(this);
                permissionDialog.show();

                // set preference to not show the rationale again
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The flag is written as soon as the dialog is shown, before the user answers, so
                // later calls rely on the platform's rationale check alone.
                sp.edit().putBoolean("hasSeenPermissionRationale", true).apply();
            } else {
                onResult(forAllGranted);
            }
        }
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            // Requests the required and optional permissions together, so the notification prompt
            // appears in the same system request.
            ActivityCompat.requestPermissions(mContext, getAllPermissions(), Utils.REQUEST_PERMISSON);
            return;
        }

        // For a refusal, explains the missing location and camera permissions. Retry opens the
        // app's settings page, and cancel finishes the activity and removes its task.
        new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.missing_location_permission_message) + "\n\n"
                    + mContext.getString(R.string.missing_camera_permisson_message))
                .setPositiveButton(R.string.map_loading_retry, (dialog, which) -> goToSettings())
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> mContext.finishAndRemoveTask())
                .show();
    }

    private void goToSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI names this app, so the settings screen opens this app's own details
        // page.
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        mContext.startActivity(intent);
    }

    public boolean areAllPermissionsGranted(boolean onlyRequired) {
        // With onlyRequired true, optional permissions such as notifications are ignored.
        String[] toCheck = onlyRequired ? mRequiredPermissions : getAllPermissions();
        for(String permission : toCheck) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private boolean shouldShowRationale() {
        // Checks optional permissions too, so a denied notification permission can also bring up
        // the rationale.
        for(String permission : getAllPermissions()) {
            if(mContext.shouldShowRequestPermissionRationale(permission)) return true;
        }

        // also show the rationale if the user has not seen it yet
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The flag defaults to false, so the rationale is shown until requestPermisions has
        // displayed it once.
        return !sp.getBoolean("hasSeenPermissionRationale", false);
    }
}
