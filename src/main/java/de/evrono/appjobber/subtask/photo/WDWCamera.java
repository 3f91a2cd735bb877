/*
 * Runs a full-screen capture screen that takes one photo with CameraView, writes it to the path
 * passed in the launching intent, and returns the capture time, location fix, compass heading and
 * an orientation code as result extras. onCreate reads the request extras and wires the buttons,
 * and it starts location and sensor listening once either location permission is held, or later
 * from onRequestPermissionsResult. Those listeners keep mBestLoc and mDirection current, and
 * onLocationChanged enables the shutter only when a fix meets the required accuracy. A finished
 * capture goes through onPictureTaken, which builds finishingIntent and shows a review pane where
 * the user either retakes or continues. finishingIntent's extras survive activity recreation
 * through onSaveInstanceState and onRestoreInstanceState.
 */
package de.evrono.appjobber.subtask.photo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

import de.evrono.appjobber.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * WDW Camera class, taking photos with different features.
 */
@SuppressWarnings("deprecation")
public class WDWCamera extends AppCompatActivity implements LocationListener, SensorEventListener {
    /**
     * Keys for the extras. The launching intent supplies the file path, the need-position flag,
     * the maximum accuracy and the desired resolution, and the result intent carries the rest.
     */
    public static final String KEY_FILEPATH = "WDWCam.filepath";
    public static final String KEY_LAT = "WDWCam.lat";
    public static final String KEY_LON = "WDWCam.lon";
    public static final String KEY_ACC = "WDWCam.acc";
    public static final String KEY_ORIENTATION = "WDWCam.ori";
    public static final String KEY_POSITION_SOURCE = "WDWCam.positionSource";
    public static final String KEY_TIME_TAKEN = "WDWCam.time_taken";
    public static final String KEY_DIRECTION = "WDWCam.dir";
    public static final String KEY_NEED_POSITION = "WDWCam.needPosition";
    public static final String KEY_MAX_ACCURACY = "WDWCam.maxaccuracy";
    public static final String KEY_DESIRED_RESOLUTION = "WDWCam.desiredResolution";
    /**
     * Request code that lets onRequestPermissionsResult recognise the answer to the location
     * permission request.
     */
    private static final int REQUEST_LOCATION_PERMISSON = 1234;

    /**
     * flashModes and flashModeIcons are parallel arrays indexed by selectedFlashModeIndex, so they
     * must keep the same length and order.
     */
    private static Flash[] flashModes = new Flash[]{
            Flash.AUTO,
            Flash.OFF,
            Flash.ON,
            Flash.TORCH
    };

    private static int[] flashModeIcons = new int[]{
            R.drawable.ic_flash_auto_holo_light_large,
            R.drawable.ic_flash_off_holo_light_large,
            R.drawable.ic_flash_on_holo_light_large,
            R.drawable.ic_flash_torch_holo_light_large,
    };

    private CameraView mCameraView;
    private LocationManager mLoc;
    /**
     * mBestLoc is the fix chosen by onLocationChanged, and mBestLocTime is its Location.getTime in
     * wall-clock milliseconds, which is used to age its accuracy.
     */
    private Location mBestLoc;
    private long mBestLocTime;

    private String mFilepath;
    /**
     * Overwritten in onCreate, where a missing extra defaults to true rather than to this false.
     */
    private boolean mNeedPosition = false;
    /**
     * Compared against Location.getAccuracy in metres, and Integer.MAX_VALUE when absent, so any
     * fix then enables the shutter.
     */
    private int mNeededAccuracy;
    /**
     * Expressed in megapixels, because onPictureTaken multiplies it by 1000000 before downsampling
     * the review preview.
     */
    private long mDesiredResolution;

    /**
     * Compass heading in degrees in the range 0 to 360, updated on every sensor event.
     */
    private float mDirection;
    /**
     * Both vectors start as zeros and are replaced by the event arrays once each sensor type has
     * reported.
     */
    private float[] mMagnetic = new float[3];
    private float[] mGravity = new float[3];
    private SensorManager mSensorManager;

    private ImageButton mCaptureButton;

    private ImageButton mFlashButton;
    /**
     * Starts at 0, but onCreate calls toggleFlashModes once, so the first mode actually in use is
     * index 1, which is OFF.
     */
    private int selectedFlashModeIndex = 0;

    /**
     * Stays null until a photo is saved or the extras are restored, and the continue button hands
     * it to setResult.
     */
    private Intent finishingIntent;
    private LinearLayout reviewContainer;
    private ImageView reviewImageView;

    /**
     * On create, check if permission is granted
     * Set all properties and read given parameters
     * @param savedInstanceState Saved instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title window feature must be requested before setContentView, or the framework
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        setContentView(R.layout.wdw_camera_view);
        mCameraView = findViewById(R.id.camera_view);

        Bundle extras = getIntent().getExtras();

        // Without extras there is no target file path, so the request is cancelled before any
        // listener is registered.
        if (extras == null) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }

        mFilepath = extras.getString(KEY_FILEPATH);
        mNeedPosition = extras.getBoolean(KEY_NEED_POSITION, true);
        mNeededAccuracy = extras.getInt(KEY_MAX_ACCURACY, Integer.MAX_VALUE);
        // A missing value defaults to 100 megapixels, which leaves most photos at full size for
        // the review preview.
        mDesiredResolution = extras.getLong(KEY_DESIRED_RESOLUTION, 100);

        // Forwards CameraView's picture callback to the private onPictureTaken with the raw
        // encoded bytes.
        mCameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);
                WDWCamera.this.onPictureTaken(result.getData());
            }
        });
        mCameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM); // Pinch to zoom
        mCameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS); // Tap to focus

        mCameraView.setPlaySounds(false);
        mCameraView.setAudio(Audio.OFF); // No audio

        mFlashButton = findViewById(R.id.flash_button);
        mFlashButton.setOnClickListener(view -> toggleFlashModes());
        // Setting OFF and then toggling moves the index from 0 to 1, so the button icon and the
        // camera both show OFF.
        mCameraView.setFlash(Flash.OFF);
        toggleFlashModes();

        mCaptureButton = findViewById(R.id.shutter_button);
        if (mCaptureButton != null) {
            mCaptureButton.setOnClickListener(view -> {
                // Disabling the shutter blocks a second capture while the first is processed, and
                // retake or a qualifying location fix enables it again.
                mCaptureButton.setEnabled(false);
                mCameraView.takePicture();
            });
        }
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The request is made only when neither permission is held, because either fine or coarse
        // access is enough.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSON);
        } else {
            mLoc = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Seeds mBestLoc from cached fixes, network first and then GPS, so the GPS fix
            // replaces the network one only if it wins the aging comparison. Null results are
            // ignored. mCaptureButton must already be assigned here, because onLocationChanged
            // uses it.
            onLocationChanged(mLoc.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            onLocationChanged(mLoc.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            initSensors();
        }

        reviewContainer = findViewById(R.id.review_container);
        reviewImageView = findViewById(R.id.imageView);

        // Retake only hides the review and re-enables the shutter, and the next capture overwrites
        // the same file.
        findViewById(R.id.button_retake).setOnClickListener(view -> {
            reviewContainer.setVisibility(View.GONE);
            mCaptureButton.setEnabled(true);
        });

        findViewById(R.id.button_continue).setOnClickListener(view -> {
            setResult(RESULT_OK, finishingIntent);
            finish();
        });
    }

    /**
     * Toggles the flash modes
     */
    private void toggleFlashModes() {
        // Cycles AUTO, OFF, ON, TORCH and wraps around, so index 3 returns to 0.
        selectedFlashModeIndex = (selectedFlashModeIndex + 1)%flashModes.length;
        mFlashButton.setImageResource(flashModeIcons[selectedFlashModeIndex]);
        mCameraView.setFlash(flashModes[selectedFlashModeIndex]);
    }

    /**
     * Init the sensors
     */
    private void initSensors() {
        // Location providers are registered only when a position is required, with a minimum time
        // and distance of 0 to receive every update.
        if (mNeedPosition) {
            if (mLoc.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    && mLoc.isProviderEnabled(LocationManager.GPS_PROVIDER))
                mLoc.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

            if (mLoc.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                    && mLoc.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                mLoc.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
        // Both the accelerometer and the magnetometer feed onSensorChanged, which needs both to
        // compute the heading.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * When location permission is given or denied, react to that
     * @param code Request code
     * @param perm Permission
     * @param res Result
     */
    @Override
    public void onRequestPermissionsResult(int code, String perm[], int res[]) {
        super.onRequestPermissionsResult(code, perm, res);
        if (code == REQUEST_LOCATION_PERMISSON) {
            // While both permissions are still denied, "yes" asks again and returns here, and the
            // negative button cancels the activity. Otherwise the same startup as in onCreate
            // runs.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.missing_location_permission_title);
                builder.setMessage(R.string.missing_location_permission_message);
                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> ActivityCompat.requestPermissions(WDWCamera.this, new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSON));
                builder.setNegativeButton(R.string.gps_enable_no, (dialog, which) -> {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                });
                builder.create().show();
            } else {
                mLoc = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                onLocationChanged(mLoc.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                onLocationChanged(mLoc.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                initSensors();
            }
        }
    }

    private boolean waitingForLocation() {
        // True only when a position is required and no fix has arrived yet.
        return mNeedPosition && mBestLoc == null;
    }

    /**
     * After a picture was taken, aggregate all the useful information
     * @param data Picture data
     */
    private void onPictureTaken(byte[] data) {
        File newPhotoFile = new File(mFilepath);
        try {
            // Creates the parent directories and the file on first use. If the path has no parent,
            // getParentFile returns null and the resulting NullPointerException reaches the catch
            // below.
            if (!newPhotoFile.exists()) {
                newPhotoFile.getParentFile().mkdirs();
                newPhotoFile.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(newPhotoFile)) {
                fos.write(data);
            }

            finishingIntent = new Intent();
            // The capture time is stored in whole seconds since the epoch.
            finishingIntent.putExtra(KEY_TIME_TAKEN, System.currentTimeMillis() / 1000);

            if (mNeedPosition) {
                if (mBestLoc != null) {
                    finishingIntent.putExtra(KEY_LAT, mBestLoc.getLatitude());
                    finishingIntent.putExtra(KEY_LON, mBestLoc.getLongitude());
                    finishingIntent.putExtra(KEY_ACC, mBestLoc.getAccuracy());
                    // Only the GPS provider is reported as "GPS", and a fix from any other
                    // provider is reported as "Network".
                    finishingIntent.putExtra(KEY_POSITION_SOURCE, LocationManager.GPS_PROVIDER.equals(mBestLoc.getProvider()) ? "GPS" : "Network");
                } else {
                    // With no fix, latitude and longitude are both set to 0, and no accuracy or
                    // source extras are added.
                    finishingIntent.putExtra(KEY_LAT, 0);
                    finishingIntent.putExtra(KEY_LON, 0);
                }
            }

            // Map the rotation in degrees to the orientation code handed back to the caller
            int orientation = getOrientation();
            // For example, a back camera with a sensor orientation of 90 and the display at
            // ROTATION_0 gives 90 degrees, which maps to code 1.
            switch (orientation) {
                case 90:
                    orientation = 1;
                    break;
                case 180:
                    orientation = -2;
                    break;
                case 270:
                    orientation = -1;
                    break;
                default:
                    orientation = 2;
            }

            finishingIntent.putExtra(KEY_ORIENTATION, orientation);
            finishingIntent.putExtra(KEY_DIRECTION, mDirection);

            // The photo is already saved at this point, so if decoding the preview runs out of
            // memory, the result is returned straight away without a review.
            reviewContainer.setVisibility(View.VISIBLE);
            try {
                reviewImageView.setImageBitmap(decodeSampledBitmapFromFile(mFilepath, mDesiredResolution * 1000000));
            } catch (OutOfMemoryError e) {
                setResult(RESULT_OK, finishingIntent);
                finish();
            }
        } catch (IOException | NullPointerException e) {
            // A write failure shows a toast and finishes without calling setResult.
            Toast.makeText(this, R.string.error_photo_not_saved, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Calculate the camera orientation
     * @return degrees
     */
    private int getOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(findCameraID(), info);
        // The display rotation enum is converted to degrees and combined with the sensor mounting
        // angle of the first back-facing camera.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // A front camera is mirrored: orientation 270 plus 90 degrees gives (360 - 0) % 360 = 0.
        // For a back camera, orientation 90 with 270 degrees gives (90 - 270 + 360) % 360 = 180.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - ((info.orientation + degrees) % 360)) % 360;
        else return (info.orientation - degrees + 360) % 360;
    }

    /**
     * When activity closes, close CameraView for further use
     */
    @Override
    protected void onPause() {
        // Closes the camera while paused, and onResume opens it again.
        super.onPause();
        if (mCameraView != null)
            mCameraView.close();
    }

    /**
     * Destroy Camera View, and stop the location and sensor listening onCreate started
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraView != null)
            mCameraView.destroy();
        if (mLoc != null)
            mLoc.removeUpdates(this);
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this);
    }

    /**
     * Add extras to bundle
     * @param outState Out state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the result extras flat into the saved state so that a recreated activity can
        // still return them after a review.
        if (finishingIntent != null)
            outState.putAll(finishingIntent.getExtras());
        super.onSaveInstanceState(outState);
    }

    /**
     * On restore, check if extra is given
     * @param savedInstanceState Saved instance
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // KEY_DIRECTION marks a saved result, because every finishingIntent built in
        // onPictureTaken contains it.
        if (savedInstanceState.containsKey(KEY_DIRECTION)) {
            finishingIntent = new Intent();
            finishingIntent.putExtras(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Onresume, open camera and check if it was done correctly
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraView != null) {
            mCameraView.open();
        } else {
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }

        // Show an already saved photo for review
        if (new File(mFilepath).length() > 0) {
            reviewContainer.setVisibility(View.VISIBLE);
            try {
                reviewImageView.setImageBitmap(BitmapFactory.decodeFile(mFilepath));
            } catch (OutOfMemoryError ignored) {
            }
        }
    }

    /**
     * Get the id of the first back-facing camera
     * @return camera id if found, otherwise -1
     */
    private int findCameraID() {
        // Returns the first back-facing camera in enumeration order, or -1 when the device has
        // none.
        int cameraID = -1;
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraID = i;
                break;
            }
        }

        return cameraID;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Null arrives from getLastKnownLocation when a provider has no cached fix.
        if (loc == null)
            return;
        if (mBestLoc != null) {
            // The stored fix loses 0.5 m of accuracy per second of age. For example, a 20 m fix
            // that is 30 s old counts as 35 m, so a new 30 m fix replaces it.
            double agePenalty = System.currentTimeMillis() - mBestLocTime;
            agePenalty = agePenalty / 1000;
            agePenalty = agePenalty * 0.5;

            if (mBestLoc.getAccuracy() + agePenalty > loc.getAccuracy()) {
                mBestLoc = loc;
                mBestLocTime = loc.getTime();
            }
        } else {
            mBestLoc = loc;
            mBestLocTime = loc.getTime();
        }
        // mBestLoc is non-null by this point, so the shutter is enabled only when the position
        // requirement is met and the fix is within mNeededAccuracy.
        mCaptureButton.setEnabled(!waitingForLocation() && mBestLoc.getAccuracy() <= mNeededAccuracy);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Keeps the latest vector of each sensor type, so each event recomputes the heading from
        // the newest pair.
        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                mGravity = sensorEvent.values;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mMagnetic = sensorEvent.values;
                break;
        }

        float[] rotation = new float[9];
        SensorManager.getRotationMatrix(rotation, null, mGravity, mMagnetic);
        float[] remapped = new float[9];
        // Remapping Y onto Z makes the azimuth follow the device's outward axis when it is held
        // upright, which is the direction the back camera faces.
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
        float[] orientation = new float[3];
        SensorManager.getOrientation(remapped, orientation);

        // The azimuth arrives in radians from -π to π. After conversion to degrees, negative
        // values are shifted up, so -90 becomes 270.
        mDirection = (float) Math.toDegrees(orientation[0]);
        if (mDirection < 0)
            mDirection = 360 + mDirection;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * desiredResolution is a pixel count. For 4000×3000 with a 2,000,000 target, the halves
     * 2000×1500 give 3M, which is at least the target, so the size becomes 2. Then 1000×750 gives
     * 750k, which stops the loop, so the decode is 2000×1500.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, long desiredResolution) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already at or below the target keep an inSampleSize of 1 and decode at full size.
        if (height * width > desiredResolution) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize while the halved dimensions still cover at least
            // the desired number of pixels.
            while ((halfHeight / inSampleSize) * (halfWidth / inSampleSize) >= desiredResolution) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public Bitmap decodeSampledBitmapFromFile(String path, long resolution) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options without allocating pixels, and the
        // second pass decodes using the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, resolution);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
