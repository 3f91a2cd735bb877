/*
 * Lets the user answer a question with text plus a map position: the screen shows the question, a
 * satellite map with a marker on the target coordinates, and a text field. The target comes from
 * the passed or saved AnswerLocation, else from the most accurate last known fix among enabled
 * providers. The edit button opens AdjustPosition with the current target and marker list, and its
 * result replaces the target and redraws the marker. Saving copies text and coordinates into the
 * AnswerLocation and returns it with the list position. Each lifecycle call is forwarded to the
 * embedded MapView.
 */
package de.evrono.appjobber;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.MoroccanBorders;
import de.evrono.appjobber.helper.PermissionHelper;
import de.evrono.appjobber.model.GpsRecordingSubTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a screen which allows to enter gps coordinates for a question
 */
public class MapWithImageActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {
    private final static String TAG = MapWithImageActivity.class.getSimpleName();

    /**
     * Extra and state keys shared with the launching screen; the same keys carry the result back.
     */
    public final static String KEY_QUESTION = "gps.question";
    public final static String KEY_GPS_ANSWER = "gps.answer";
    public final static String KEY_LIST_POSITION = "answer.list.position";
    /**
     * Identifies the AdjustPosition result in onActivityResult.
     */
    private final static int REQUEST_CORDINATES = 31;
    /**
     * Key under which onCreate looks for the map view's own saved state.
     */
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";

    private Location mTargetLocation;
    /**
     * Position the marker shows; copied into answerLocation on save and when state is saved.
     */
    private Coordinates mTargetCoordinates;
    /**
     * Stays -1 when no list position was passed, and is returned unchanged.
     */
    private int position = -1;
    /**
     * Markers passed through to AdjustPosition and kept across recreation.
     */
    private ArrayList<? extends GpsRecordingSubTask.AnswerLocation> markerCordinates;
    private GpsRecordingSubTask.AnswerLocation answerLocation;
    private TextView mQuestionTextView;
    private EditText mAnswerEditText;
    private Button mSaveButton;
    private ImageButton mEditMapLocationButton;
    private LinearLayout reloadLayout;
    private String question;
    private GoogleMap mMap;
    private MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_with_image_activity);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle bundle;
        // On recreation the saved state replaces the extras, so the last picked coordinates win
        // over the original answer.
        if (savedInstanceState == null) {
            bundle = getIntent().getExtras();
        } else {
            bundle = savedInstanceState;
        }
        if (bundle != null) {
            answerLocation = bundle.getParcelable(KEY_GPS_ANSWER);
            position = bundle.getInt(KEY_LIST_POSITION, -1);
            question = bundle.getString(KEY_QUESTION);
            // Same key as the AdjustPosition extra, so the list is handed on unchanged.
            markerCordinates = bundle.getParcelableArrayList("AdjustPosition.marker.cordinates");
        }

        mMapView = findViewById(R.id.map);
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        // The MapView must get onCreate before getMapAsync; onMapReady runs later and draws the
        // marker.
        mMapView.onCreate(mapViewBundle);
        mMapView.getMapAsync(this);

        mEditMapLocationButton = findViewById(R.id.edit_map_button);
        mAnswerEditText = findViewById(R.id.gps_answer_edit_text);
        reloadLayout = findViewById(R.id.map_status);

        mQuestionTextView = findViewById(R.id.gps_question_text);
        mQuestionTextView.setText(question);

        mSaveButton = findViewById(R.id.save_button);

        if (mAnswerEditText != null) {
            mAnswerEditText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        mEditMapLocationButton.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
        // An existing answer supplies both position and text; otherwise a blank AnswerLocation is
        // created so saving always has an object to fill.
        if (answerLocation != null) {
            mTargetCoordinates = new Coordinates(answerLocation.latitude, answerLocation.longitude);
            mAnswerEditText.setText(answerLocation.answer);
        } else {
            answerLocation = new GpsRecordingSubTask.AnswerLocation();
        }
        if (mTargetCoordinates == null) {
            // Device location is used only when no answer coordinates exist.
            mTargetLocation = getLastKnownLocation();
            mTargetCoordinates = new Coordinates(mTargetLocation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the place picked so far comes back through the answer
        answerLocation.latitude = mTargetCoordinates.latitude;
        answerLocation.longitude = mTargetCoordinates.longitude;
        outState.putParcelable(KEY_GPS_ANSWER, answerLocation);
        outState.putInt(KEY_LIST_POSITION, position);
        outState.putString(KEY_QUESTION, question);
        outState.putParcelableArrayList("AdjustPosition.marker.cordinates", markerCordinates);
    }




    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are asked for their last fix.
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // A smaller accuracy value means a tighter radius, e.g. a 8 m GPS fix replaces a 30 m
            // network fix.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        // Null when no enabled provider has a fix.
        return bestLocation;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.edit_map_button) {
            // AdjustPosition gets the current target as the starting point, no angle input, a help
            // text and the markers to draw.
            Intent startGps = new Intent(this, AdjustPosition.class);
            startGps.putExtra("AdjustPosition.needAngle", false);
            startGps.putExtra("AdjustPosition.old", mTargetCoordinates);
            startGps.putExtra("AdjustPosition.positionHelpId", R.string.searchjob_starting_pos_help);
            startGps.putParcelableArrayListExtra("AdjustPosition.marker.cordinates", markerCordinates);
            startActivityForResult(startGps, REQUEST_CORDINATES);
        } else if (id == R.id.save_button) {
            Bundle resultData = new Bundle();

            // Text and coordinates are read at save time, so the latest map pick is what gets
            // returned.
            answerLocation.answer = mAnswerEditText.getText().toString();
            answerLocation.latitude = mTargetCoordinates.latitude;
            answerLocation.longitude = mTargetCoordinates.longitude;
            resultData.putParcelable(KEY_GPS_ANSWER, answerLocation);
            resultData.putInt(KEY_LIST_POSITION, position);
            // The result reuses the launching intent, so its original extras travel back, with the
            // answer and position keys overwritten.
            Intent intent = getIntent();
            intent.putExtras(resultData);

            // finish activity and deliver result
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes leave the current target untouched.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CORDINATES && data.getExtras() != null) {
            mTargetCoordinates = (Coordinates) data.getExtras().get("AdjustPosition.new");
            // a recreated screen gets the result before its map; onMapReady then draws the place
            if (mMap != null) updateSymbolAndCenterMap();
        }
    }

    private void updateSymbolAndCenterMap() {
        // Clearing first leaves exactly one marker, plus the border polygon, after each call.
        mMap.clear();
        // The border is drawn only when the app_flavor resource equals this value.
        if ("hmizapp".equals(getString(R.string.app_flavor))) {
            // draw borders of morocco for hmiz app
            mMap.addPolygon(new PolygonOptions()
                    .add(MoroccanBorders.borders)
                    .strokeColor(Color.GRAY)
                    .strokeWidth(4)
                    .fillColor(Color.TRANSPARENT));
        }
        mMap.addMarker(new MarkerOptions()
                .position(mTargetCoordinates.toLatLng())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_house_location)));
        // Zoom 19 centers the camera very close to the marker.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mTargetCoordinates.toLatLng(), 19));
    }

    /**
     * Divides by screen density; e.g. 300 px at density 2.0 gives 150.
     */
    private int pxToDp(int px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(px / (displayMetrics.density));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Goes through onBackPressed, which finishes without setResult, so the caller gets
            // RESULT_CANCELED.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // set map to satellite mode to have a good terrain overview
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        // Check the GPS permission
        PermissionHelper permissionHelper = new PermissionHelper(this);
        // The blue my-location dot is enabled only when the helper reports the permissions
        // granted.
        if (permissionHelper.areAllPermissionsGranted(true))
            //noinspection MissingPermission
            mMap.setMyLocationEnabled(true);
        // Map styling comes from the raw style_json resource.
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
        mMap.getUiSettings().setCompassEnabled(true);
        // hide my location button
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // turn off tilt gestures
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        // First drawing of the marker; a result that arrived before the map was ready is drawn
        // here.
        updateSymbolAndCenterMap();
    }


    @Override
    protected void onPause() {
        // Pause, stop, destroy and low-memory reach the MapView before super, while start and
        // resume reach it after super.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        mMapView.onStop();
        super.onStop();
    }
}
