/*
 * Shows a map on which the user picks a position and sees known entries fetched from the server,
 * then returns the choice to the caller as an activity result. onCreate reads its settings from
 * the intent extras or saved state and wires the buttons. onMapReady installs the listeners, and
 * each time the camera comes to rest a request for the visible box goes through a chain that runs
 * one request and holds one waiting, then redraws the markers. Tapping a marker selects it and
 * slides in a bottom toolbar; tapping the map slides it out. The new, edit and delete buttons
 * finish with RESULT_OK and a KEY_DB_MODE of "create", "update" or "delete", while back finishes
 * with RESULT_CANCELED.
 */
package de.evrono.appjobber;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GetKnownJobsRequest;
import de.evrono.appjobber.api.GetKnownJobsResponse;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.CoordinatesBox;
import de.evrono.appjobber.helper.MoroccanBorders;
import de.evrono.appjobber.helper.PermissionHelper;
import de.evrono.appjobber.model.KnownEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own map, marker-click, map-click and camera-idle listener; onMapReady registers
 * all of them on the map.
 */
public class AdjustPositionKnownJobs extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener
{
    /**
     * Reference position read from the extras; onMarkerClick shows each selected entry's distance
     * from it.
     */
    public static final String KEY_OLD = "AdjustPosition.old";

    public static final String KEY_LEGENDE_TEXT = "AdjustPosition.knownLegende";
    public static final String KEY_POSITION_HELP_ID = "AdjustPosition.positionHelpId";
    public static final String KEY_POSITION_HELP_TEXT = "AdjustPosition.positionHelpText";
    public static final String KEY_DONE_BUTTON_TEXT = "AdjustPosition.doneButtonText";
    public static final String KEY_TASK_GEOMETRY = "AdjustPosition.task.geometry";
    /**
     * Result key whose value is "create", "update" or "delete", depending on which button finished
     * the activity.
     */
    public static final String KEY_DB_MODE = "AdjustPosition.dbmode";
    /**
     * Result key for the chosen position: the visible map centre for create, or the selected
     * entry's location for update and delete.
     */
    public static final String KEY_NEW = "AdjustPosition.new";
    /**
     * Result key for the selected entry's id; only update and delete results carry it.
     */
    public static final String KEY_DB_KNOWN_ID = "AdjustPosition.knownID";
    /**
     * The three flags decide which action buttons may appear. Missing extras fall back to the same
     * defaults as the fields: only create is allowed.
     */
    public static final String KEY_DB_CAN_DELETE = "AdjustPosition.canDelete";
    public static final String KEY_DB_CAN_UPDATE = "AdjustPosition.canUpdate";
    public static final String KEY_DB_CAN_CREATE = "AdjustPosition.canCreate";
    public static final String EXTRA_TASK_ID = "AdjustPosition.taskID";
    /**
     * Initial entry list passed in the extras; setHitMarkers replaces it after each successful
     * load.
     */
    public static final String KEY_KNOWN_MARKER = "AdjustPosition.knownMarker";

    /**
     * String resource for the help line; -1 means use mHelpText instead and show the legend
     * dialog.
     */
    private int mPositionHelpId;
    private String mHelpText;

    private boolean mCanDelete = false;
    private boolean mCanUpdate = false;
    private boolean mCanCreate = true;

    private long mTaskID;
    private Geometry mTaskGeometry;

    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";

    private String mLegende;

    /**
     * Entries from the last successful load; onMarkerClick finds the tapped entry here by the id
     * stored in the marker tag.
     */
    private ArrayList<KnownImageTextMarker> hitMarker;
    /**
     * At most one request runs (mGetKnownTask) and at most one waits (mNextGetKnown); both are
     * null when idle.
     */
    private GetKnownJobsTask mGetKnownTask;
    private GetKnownJobsRequest mNextGetKnown;

    private MapView mMapView;
    private GoogleMap mMap;

    /**
     * Reference point for distances, taken from KEY_OLD and kept across recreation.
     */
    private Coordinates mOld;

    private Toolbar mBottomToolbar;
    private ImageView mToolbarImage;
    private TextView mToolbarTitle, mToolbarDistance;

    private ImageButton mMaptypeButton;
    private FloatingActionButton mNewButton, mEditButton, mDeleteButton;

    private ProgressBar mLoading;
    /**
     * Toggled by the map type button; the button icon shows the type that the next tap switches
     * to.
     */
    private boolean isSatellite = true;

    private FusedLocationProviderClient mLocationClient;

    /**
     * True while the bottom toolbar is shown. mSelected is set by a marker tap, cleared by a map
     * tap, and read by the edit and delete buttons.
     */
    private boolean mCalloutIsShown = false;
    private KnownImageTextMarker mSelected = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_position_known);

        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        mMapView = findViewById(R.id.map);

        // The MapView keeps its own state in a nested bundle under MAPVIEW_BUNDLE_KEY; on first
        // launch this stays null.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        mMapView.onCreate(mapViewBundle);

        // onMapReady runs later, so mMap is null until then; onCameraIdle guards against that.
        mMapView.getMapAsync(this);

        Bundle data;
        // On first launch the settings come from the intent extras. After recreation they come
        // from the bundle that onSaveInstanceState fills under the same keys.
        if (savedInstanceState == null) {
            data = getIntent().getExtras();
        } else {
            data = savedInstanceState;
        }
        if (data != null) {
            mOld = (Coordinates) data.getSerializable(KEY_OLD);
            // If no help id is given, the default instructions string is used. The legend falls
            // back to the standard help message.
            mPositionHelpId = data.getInt(KEY_POSITION_HELP_ID, R.string.position_instructions);
            mHelpText = data.getString(KEY_POSITION_HELP_TEXT);
            mLegende = data.getString(KEY_LEGENDE_TEXT, getString(R.string.adjust_position_help_message));

            mCanDelete = data.getBoolean(KEY_DB_CAN_DELETE,false);
            mCanUpdate = data.getBoolean(KEY_DB_CAN_UPDATE,false);
            mCanCreate = data.getBoolean(KEY_DB_CAN_CREATE,true);
            mTaskID = data.getInt(EXTRA_TASK_ID);
            mTaskGeometry = (Geometry) data.getSerializable(KEY_TASK_GEOMETRY);
            // Saved state holds no KEY_KNOWN_MARKER, so after recreation this is null until the
            // first load completes.
            hitMarker = (ArrayList) data.get(KEY_KNOWN_MARKER);
        } else {
            // With neither extras nor saved state, an error toast is shown and finish is called.
            // finish only schedules the close, so the view setup below still runs.
            Toast.makeText(this, "ERROR", Toast.LENGTH_LONG).show();
            finish();
        }
        TextView helpText = findViewById(R.id.adjust_help_text);
        if ((helpText != null)) {
            // A help id of -1 selects the custom text. The legend dialog is shown only on first
            // creation, so a rotation does not show it again.
            if (mPositionHelpId == -1) {
                if(mHelpText != null) {
                    helpText.setText(mHelpText);
                    if (savedInstanceState == null) {
                        new AlertDialog.Builder(this)
                                .setMessage(Html.fromHtml(mLegende))
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show();
                    }
                }
            } else {
                helpText.setText(mPositionHelpId);
            }
        }

        mMaptypeButton = findViewById(R.id.maptype_button);
        if (mMaptypeButton != null) {
            // Switches between satellite and normal map types and updates the icon to match.
            mMaptypeButton.setOnClickListener((View v) -> {
                if (isSatellite) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    isSatellite = false;
                    mMaptypeButton.setImageResource(R.drawable.satellite);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    isSatellite = true;
                    mMaptypeButton.setImageResource(R.drawable.street);
                }
            });
        }

        mBottomToolbar = findViewById(R.id.bottom_toolbar);
        if (mBottomToolbar != null) {
            mToolbarDistance = mBottomToolbar.findViewById(R.id.toolbar_distance);
            mToolbarImage = mBottomToolbar.findViewById(R.id.thumbnail_view);
            mToolbarTitle = mBottomToolbar.findViewById(R.id.toolbar_title);
        }

        mNewButton = findViewById(R.id.new_button);
        mEditButton = findViewById(R.id.edit_button);
        mDeleteButton = findViewById(R.id.delete_button);

        mLoading = findViewById(R.id.progressBar);

        // Edit and delete always start hidden. They appear only once a marker is selected, at the
        // end of animateToolbarIn, and only if their flag allows.
        if (!mCanCreate) {
            mNewButton.hide();
        }
        mEditButton.hide();
        mDeleteButton.hide();

        mNewButton.setOnClickListener((View v) -> {
            Bundle args = new Bundle();
            // A new entry is placed at the centre of the currently visible map region.
            args.putSerializable(KEY_NEW, new CoordinatesBox(mMap.getProjection().getVisibleRegion()).getCenter());
            args.putString(KEY_DB_MODE, "create");
            Intent i = new Intent();
            i.putExtras(args);
            setResult(RESULT_OK, i);
            finish();
        });

        mEditButton.setOnClickListener((View v) -> {
            Bundle args = new Bundle();
            // Edit returns the selected entry's own location and id, not the map centre.
            args.putSerializable(KEY_NEW, mSelected.getLocation());
            args.putString(KEY_DB_MODE, "update");
            args.putLong(KEY_DB_KNOWN_ID, mSelected.getId());
            Intent i = new Intent();
            i.putExtras(args);
            setResult(RESULT_OK, i);
            finish();
        });

        // Delete returns the same fields as edit, with mode "delete".
        mDeleteButton.setOnClickListener((View v) -> {
            Bundle args = new Bundle();
            args.putSerializable(KEY_NEW, mSelected.getLocation());
            args.putString(KEY_DB_MODE, "delete");
            args.putLong(KEY_DB_KNOWN_ID, mSelected.getId());
            Intent i = new Intent();
            i.putExtras(args);
            setResult(RESULT_OK, i);
            finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores every setting that onCreate reads, under the same keys, so recreation restores
        // the same behaviour.
        outState.putSerializable(KEY_OLD, mOld);
        outState.putInt(KEY_POSITION_HELP_ID, mPositionHelpId);
        outState.putString(KEY_POSITION_HELP_TEXT, mHelpText);
        outState.putBoolean(KEY_DB_CAN_DELETE, mCanDelete);
        outState.putBoolean(KEY_DB_CAN_UPDATE, mCanUpdate);
        outState.putBoolean(KEY_DB_CAN_CREATE, mCanCreate);
        // The task id is stored as an int to match the getInt call in onCreate.
        outState.putInt(EXTRA_TASK_ID, (int) mTaskID);
        outState.putSerializable(KEY_TASK_GEOMETRY, mTaskGeometry);
        // The MapView state is nested under its own key, which onCreate passes back to
        // mMapView.onCreate.
        Bundle mapViewBundle = new Bundle();
        mMapView.onSaveInstanceState(mapViewBundle);
        outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);

    }

    /**
     * Redraws the whole map from the given entries; a null list is treated as empty.
     */
    private void setHitMarkers(List<KnownImageTextMarker> markers) {
        if (markers == null) markers = new ArrayList<>();

        // clear removes every marker, polygon and polyline, so the border outline and the task
        // geometry must be added again below.
        mMap.clear();
        // The gray outline from MoroccanBorders.borders is drawn only when the app_flavor string
        // equals this flavor name.
        if ("hmizapp".equals(getString(R.string.app_flavor))) {
            mMap.addPolygon(new PolygonOptions()
                    .add(MoroccanBorders.borders)
                    .strokeColor(Color.GRAY)
                    .strokeWidth(4)
                    .fillColor(Color.TRANSPARENT));
        }
        for (KnownImageTextMarker marker : markers) {
            // The entry's marker type names a drawable. getIdentifier returns 0 when none exists,
            // so such entries get no map marker but still stay in hitMarker.
            int resID = getResources().getIdentifier(marker.getMarkerType(), "drawable", getPackageName());

            if (resID != 0) {
                Marker newMarker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(marker.getLocation().latitude, marker.getLocation().longitude))
                        .icon(BitmapDescriptorFactory.fromResource(resID)));
                // The tag holds the entry id, and onMarkerClick casts it back to long.
                newMarker.setTag(marker.getId());
            }
        }
        if (mTaskGeometry != null) {
            addGeometry();
        }
        // A copy is stored, so later changes to the caller's list do not affect the lookup.
        hitMarker = new ArrayList<>(markers);
    }
    /**
     * When permissions are missing, returns a task already completed with null, so callers handle
     * it the same way as having no last fix.
     */
    @SuppressLint("MissingPermission")
    private Task<Location> getLastKnownLocation() {
        if (mLocationClient == null) mLocationClient =
                LocationServices.getFusedLocationProviderClient(this);
        PermissionHelper permHelper = new PermissionHelper(this);
        if (!permHelper.areAllPermissionsGranted(true)) {
            return Tasks.forResult(null);
        }
        return mLocationClient.getLastLocation();
    }

    private void addGeometry () {
        if (mTaskGeometry == null) return;

        PolylineOptions options = new PolylineOptions()
            .width(10)
            .color(Color.rgb(0,143,229));
        // JTS coordinates hold longitude in x and latitude in y, hence LatLng(y, x). The line
        // starts at getCoordinate() and then follows every coordinate.
        options.add(new LatLng(mTaskGeometry.getCoordinate().y, mTaskGeometry.getCoordinate().x));
        for (Coordinate c : mTaskGeometry.getCoordinates()) {
            options.add(new LatLng(c.y, c.x));
        }
        mMap.addPolyline(options);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow acts like back and so cancels.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving without a button returns RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        if (hitMarker == null) hitMarker = new ArrayList<>();
        // The tag was set to the entry id in setHitMarkers.
        long id = (long) marker.getTag();

        KnownImageTextMarker hit = null;
        // Linear scan over all loaded entries; if ids repeat, the last match wins.
        for (KnownImageTextMarker current : hitMarker) {
            if (current.getId() == id) {
                hit = current;
            }
        }
        if (hit != null) {
            mSelected = hit;

            mToolbarTitle.setText(String.valueOf(hit.getMessage()));

            // With no thumbnail URL the image is hidden. Otherwise LoadImageTask downloads it and
            // sets the visibility when it finishes.
            if (hit.getFileUrlThumbnail() == null || hit.getFileUrlThumbnail().equals("")) {
                mToolbarImage.setVisibility(View.GONE);
            } else {
                LoadImageTask task = new LoadImageTask();
                task.execute(hit.getFileUrlThumbnail());
            }

            // Distance from the reference position, formatted for the toolbar.
            double distance =mOld.distance(hit.getLocation());
            mToolbarDistance.setText(AppJobberApp.formatDistanceString(this, distance));
            animateToolbarIn();
        }

        // Returning true consumes the tap, which suppresses the map's default marker behaviour.
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Does nothing unless the toolbar is shown. The toolbar slides down 500 px over 500 ms and
        // is hidden.
        if (mCalloutIsShown) {
            TranslateAnimation callOut = new TranslateAnimation(
                    0, 0, 0, 500);
            callOut.setDuration(500);
            mBottomToolbar.startAnimation(callOut);
            mBottomToolbar.setVisibility(View.GONE);

            // Moves the map type and new buttons from their raised offset back to 0. The raise is
            // the toolbar height plus 25 dp more when update or delete is allowed. Example:
            // density 2, canUpdate, toolbar height 120 px gives a start of -50 - 120 = -170 px.
            ObjectAnimator showAnimation = ObjectAnimator.ofFloat(mMaptypeButton, "translationY", (float) dpToPx(mCanUpdate ? -25 : 0) - mBottomToolbar.getHeight(), 0);
            showAnimation.setDuration(500);
            showAnimation.start();

            showAnimation = ObjectAnimator.ofFloat(mNewButton, "translationY", (float) dpToPx(mCanDelete ? -25 : 0) - mBottomToolbar.getHeight(), 0);
            showAnimation.setDuration(500);
            showAnimation.start();

            // Hides the entry actions and clears the selection, so edit and delete cannot act on a
            // stale entry.
            mDeleteButton.hide();
            mEditButton.hide();
            mCalloutIsShown = false;
            mSelected = null;
        }
    }

    @Override
    public void onCameraIdle() {
        // Camera events can arrive before onMapReady has stored the map.
        if (mMap == null) return;
        // Requests entries for the task inside the visible bounds, passing the region centre as
        // well as the south, north, west and east limits.
        CoordinatesBox box = new CoordinatesBox(mMap.getProjection().getVisibleRegion());
        queueGetTasksRequest(new GetKnownJobsRequest(mTaskID, box.getCenter().latitude, box.getCenter().longitude,
                box.latitudeSouth, box.latitudeNorth, box.longitudeWest, box.longitudeEast));
    }

    /**
     * Helperfunction to animate the apearance of the callout
     */
    private void animateToolbarIn() {
        // First selection: slides the toolbar up from 500 px below and raises the buttons above
        // it. The entry actions are shown only when the slide ends.
        if (!mCalloutIsShown) {
            TranslateAnimation callOut = new TranslateAnimation(
                    0, 0, 500, 0);
            callOut.setDuration(500);
            callOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mCanDelete) mDeleteButton.show();
                    if (mCanUpdate) mEditButton.show();
                    if (mCanCreate) mNewButton.show();

                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mBottomToolbar.startAnimation(callOut);
            mBottomToolbar.setVisibility(View.VISIBLE);
            // The toolbar was just made visible and has not been laid out yet, so its measured
            // height is used for the offsets.
            mBottomToolbar.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The map type button rises 25 dp more when editing is allowed. The new button rises
            // 25 dp more when deleting is allowed.
            ObjectAnimator showAnimation = ObjectAnimator.ofFloat(mMaptypeButton, "translationY", 0 , (float) dpToPx(mCanUpdate ? -25 : 0) - mBottomToolbar.getMeasuredHeight());
            showAnimation.setDuration(500);
            showAnimation.start();

            showAnimation = ObjectAnimator.ofFloat(mNewButton, "translationY", 0, (float) dpToPx(mCanDelete ? -25 : 0) - mBottomToolbar.getMeasuredHeight());
            showAnimation.setDuration(500);
            showAnimation.start();

            mCalloutIsShown = true;
        } else {
            // Toolbar already shown for an earlier selection: each animation runs from and to the
            // same offset, so the buttons stay where they are.
            mBottomToolbar.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ObjectAnimator showAnimation = ObjectAnimator.ofFloat(mMaptypeButton, "translationY", (float) dpToPx(mCanUpdate ? -25 : 0) - mBottomToolbar.getMeasuredHeight(), (float) dpToPx(mCanUpdate ? -25 : 0) - mBottomToolbar.getMeasuredHeight());
            showAnimation.setDuration(500);
            showAnimation.start();

            showAnimation = ObjectAnimator.ofFloat(mNewButton, "translationY", (float) dpToPx(mCanDelete ? -25 : 0) - mBottomToolbar.getMeasuredHeight(), (float) dpToPx(mCanDelete ? -25 : 0) - mBottomToolbar.getMeasuredHeight());
            showAnimation.setDuration(500);
            showAnimation.start();
        }
    }

    /**
     * Rounds dp times the display density. Example: -25 dp at density 2.625 gives -65.625, which
     * rounds to -66 px.
     */
    private int dpToPx(int dp) {
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    // Request Functions

    private void queueGetTasksRequest(GetKnownJobsRequest req) {
        // While a request runs, only the newest waiting request is kept. A newer one overwrites
        // the older, so after quick pans only the last visible area is fetched.
        if (mGetKnownTask != null) {
            // A request is already running; queue this one.
            mNextGetKnown = req;
        } else {
            // This is the only active request.
            mGetKnownTask = new GetKnownJobsTask();
            mGetKnownTask.execute(req);
        }
    }

    private class GetKnownJobsTask extends AsyncTask<GetKnownJobsRequest, Void, GetKnownJobsResponse> {

        /**
         * Shows the spinner and disables all action buttons until the response arrives.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            mLoading.setVisibility(View.VISIBLE);
            mNewButton.setEnabled(false);
            mEditButton.setEnabled(false);
            mDeleteButton.setEnabled(false);
        }

        @Override
        protected GetKnownJobsResponse doInBackground(GetKnownJobsRequest... knownJobsRequest) {
            // A null request, a missing API object and an ApiException all yield null, which
            // onPostExecute reports as a network error.
            if (knownJobsRequest[0] == null) return null;
            AppJobberApi api = AppJobberApi.get(AdjustPositionKnownJobs.this);
            if (api == null) return null;
            try {
                return (GetKnownJobsResponse) api.execute(knownJobsRequest[0]);
            } catch (ApiException e) {
                // Will be handled below as null-return.
            }
            return null;
        }

        protected void onPostExecute(GetKnownJobsResponse response) {
            mLoading.setVisibility(View.GONE);
            // A null response or any status other than 200 only shows a toast. The markers stay as
            // they were and the buttons stay disabled.
            if (response == null || response.getStatus() != HttpURLConnection.HTTP_OK) {
                Toast.makeText(AdjustPositionKnownJobs.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            } else {
                // Buttons are re-enabled only once the map exists.
                if (mMap != null) {
                    mNewButton.setEnabled(true);
                    mEditButton.setEnabled(true);
                    mDeleteButton.setEnabled(true);
                }
                List<KnownImageTextMarker> markers =  new ArrayList<>();
                // Each entry in the response becomes a marker model before the map is redrawn.
                for (KnownEntry k : response.knownhits) {
                    markers.add(new KnownImageTextMarker(k));
                }
                AdjustPositionKnownJobs.this.setHitMarkers(markers);
            }
            // Starts the waiting request, if any. Setting mGetKnownTask to null otherwise marks
            // the chain idle for queueGetTasksRequest.
            if (mNextGetKnown != null) {
                // We have a queued JobsRequest. Execute that now.
                mGetKnownTask = new GetKnownJobsTask();
                mGetKnownTask.execute(mNextGetKnown);
                mNextGetKnown = null;
            } else {
                // No new request queued. We are done for now.
                mGetKnownTask = null;
            }
        }
    }
    /**
     * Loads the selected entry's thumbnail for the bottom toolbar.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... url) {
            // Download and decoding run in the background, and try-with-resources closes the
            // stream. A stream that cannot be decoded gives null, which hides the image.
            try (InputStream in = new java.net.URL(url[0]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.e("AdjustPosition", "Trying to load the Balloon-Image failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (bitmap != null) {
                mToolbarImage.setVisibility(View.VISIBLE);
                mToolbarImage.setImageBitmap(bitmap);
            } else {
                mToolbarImage.setVisibility(View.GONE);
            }
        }
    }
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Stores the map that the button handlers and onCameraIdle rely on.
        mMap = googleMap;
        PermissionHelper permHelper = new PermissionHelper(this);
        // Only with location permissions
        if (permHelper.areAllPermissionsGranted(true)){
            // Enable the Location-BlueDot
            mMap.setMyLocationEnabled(true);
            // Get the latest available Position
            getLastKnownLocation()
                    .addOnSuccessListener(this, (Location location) -> {
                        if (location != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15 ));
                        }
                    })
                    .addOnFailureListener((@NonNull Exception e) -> {
                        // No last known location
                    });
        }
        // Applies the bundled map style from R.raw.style_json.
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,
               R.raw.style_json));
        // From here on, each time the camera comes to rest a load of the visible area is started.
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        // The built-in my-location button is turned off while the location dot stays on; tilt
        // gestures are disabled too.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
    }

    @Override
    protected void onPause()
    {
        // MapView needs each activity lifecycle call passed on to it. Pause, low memory, destroy
        // and stop are passed on before the superclass call; start and resume are passed on after
        // it.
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
