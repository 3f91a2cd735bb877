/*
 * Shows one task on a Google map inside the hosting Show activity and routes map events back to
 * it. A fused location callback stores the device position and passes each fix to
 * Show.checkWaypoints. updateUI clears the map and redraws the task marker, task geometry, photo
 * markers and numbered waypoint markers, collecting them in a bounding box that the zoom button
 * animates to. Marker clicks and the unreachable-waypoint button lead, through dialogs, to
 * Show.startPhotoActivity or Show.overrideWaypoitn. The map is delivered asynchronously to
 * onMapReady, and every lifecycle callback is forwarded to the embedded MapView.
 */
package de.evrono.appjobber.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import de.evrono.appjobber.R;
import de.evrono.appjobber.Show;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.CoordinatesBox;
import de.evrono.appjobber.helper.MoroccanBorders;
import de.evrono.appjobber.helper.PermissionHelper;
import de.evrono.appjobber.helper.ResourceProxy;
import de.evrono.appjobber.model.AppJobberMarker;
import de.evrono.appjobber.model.GeoHelper;
import de.evrono.appjobber.model.PhotosSubTask;
import de.evrono.appjobber.model.PictureDoc;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SubTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready and marker-click listener: getMapAsync in onCreateView and
 * setOnMarkerClickListener in onMapReady both register this instance.
 */
public class ShowMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * The MapView's own saved state is nested under this key inside the fragment's bundle, so its
     * entries cannot clash with the fragment's.
     */
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    private MapView             mMapView;
    private GoogleMap           mMap;
    /**
     * Latest fix from locationCallback, null until the first update; it widens the bounds and
     * stands in for photos stored at 0,0.
     */
    private Location            mMyLocation;
    /**
     * Rebuilt from scratch by each updateUI; while it is null, zoomToBounds does nothing.
     */
    private CoordinatesBox      mBounds;
    /**
     * Report from the last updateUI; null means the task has no report yet, and the click handlers
     * change their dialogs on that.
     */
    private SenseReport         mReport;
    /**
     * Survives redraws; a subtask is added only when contains reports it absent.
     */
    private ArrayList<PhotosSubTask> mPhotoTasks = new ArrayList<>();
    /**
     * Keyed by Marker.getId(), which the map assigns when a marker is added.
     */
    private HashMap<String, AppJobberMarker> mVisibleMarker = new HashMap<>();
    /**
     * Set only when the fragment is attached to a Show; onResume, onMapReady and the dialogs
     * dereference it.
     */
    private Show mShow;
    private FloatingActionButton mToBoundsButton;
    private Button              mWaypointNotReachableButton;
    /**
     * Created in onCreateView only when an activity is present; onStop uses it unconditionally.
     */
    private FusedLocationProviderClient fusedLocationClient;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attach context is tested, but the reference stored is the activity.
        if(context instanceof Show){
            mShow = (Show)getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.show_map_fragment, container, false);
        FragmentActivity activity = getActivity();
        if(activity != null)
        {
            // Initialises the Maps SDK before any map or BitmapDescriptorFactory call.
            MapsInitializer.initialize(activity);
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            PermissionHelper permissionHelper = new PermissionHelper(getActivity());
            // When permissions are missing they are requested here. startLocationManager starts
            // updates only after a later check finds them granted.
            if(!permissionHelper.areAllPermissionsGranted(true)) {
                permissionHelper.requestPermisions(false);
            } // else onStart starts the location updates
        }

        mMapView = rootView.findViewById(R.id.map);
        // The map bundle stays null on first creation, so the MapView starts without restored
        // state.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        mMapView.onCreate(mapViewBundle);
        // onMapReady runs later, so mMap may still be null when updateUI is first called.
        mMapView.getMapAsync(this);

        mToBoundsButton = rootView.findViewById(R.id.zoomtobounds);
        mToBoundsButton.setOnClickListener(view -> zoomToBounds());

        mWaypointNotReachableButton = rootView.findViewById(R.id.unreachable_button);
        // The listener is a field initialised at construction, so it already exists here.
        mWaypointNotReachableButton.setOnClickListener(mOverrideWaypointListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        if(mToBoundsButton != null)
            mToBoundsButton.show();
        // Hides the host's floating button while the map is showing.
        mShow.getFloatingButton().hide();
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
        // Location updates start on every onStart and are removed again in onStop.
        startLocationManager();
    }

    @Override
    public void onStop() {
        mMapView.onStop();
        // Stops the callback so Show.checkWaypoints is not fed while the fragment is stopped.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses a bundle that is already under the key, or creates and attaches one first. The
        // MapView then writes into the same object that outState holds.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }
        mMapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        if(mToBoundsButton != null)
            mToBoundsButton.hide();
        super.onPause();
    }
    /**
     * Marker tag for one waypoint: its zero-based index in the task's waypoint map and whether it
     * was visited at draw time. The flag is a snapshot, so clicks see the state from the last
     * redraw.
     */
    private class WayPoint {
        public int id;
        boolean visited;
        WayPoint(int id, boolean visited){
            this.id = id;
            this.visited = visited;
        }
    }

    @SuppressLint("MissingPermission")
    public void startLocationManager() {
        // Asks for a fix about every 10 s and at most every 5 s, with balanced power accuracy.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Returns early when detached, because the permission check needs an activity.
        if(getActivity() == null)
            return;
        PermissionHelper permissionHelper = new PermissionHelper(getActivity());
        if(permissionHelper.areAllPermissionsGranted(true)) {
            // With a null looper, the callback runs on the calling thread's looper.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Takes the newest fix in the batch and overwrites the previous one.
            mMyLocation = locationResult.getLastLocation();
            if (mShow != null && mMyLocation != null) {
                mShow.checkWaypoints(new Coordinates(mMyLocation));
            }
        }
    };

    /**
     * Redraws everything for the given task and report. It clears the map, starts the bounds at
     * the task location plus the device location, and draws a single task marker when there are no
     * waypoints. addMarkerToMap then draws geometry, photos and waypoints, widening the bounds
     * further. The camera is animated only when requested.
     */
    public void updateUI(SenseTaskLong task, SenseReport report, boolean zoomToBoundsIfNeeded)
    {
        Context context = getContext();
        // Does nothing before onMapReady or while detached, so the caller must invoke it again
        // once the map exists.
        if(context == null || !isAdded() || mMap == null)
        {  return; }
        // clear() removes every marker, polyline and polygon, including the border polygon drawn
        // in onMapReady.
        mMap.clear();

        mReport = report;
        // A fresh box per redraw keeps markers removed by clear() from still counting toward the
        // extent.
        mBounds = new CoordinatesBox();

        mBounds.expand(task.getLocation());
        if(mMyLocation != null)
            mBounds.expand(new Coordinates(mMyLocation));

        // With waypoints, the numbered waypoint markers mark the task instead of the plain task
        // icon; mReport was just set to report, so both name the same report.
        if(!task.hasWaypoints(mReport != null? report.getDbMode() : null)){
            BitmapDrawable img = ResourceProxy.getTaskMarker(context, task, false);
            if(img != null){
                mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(img.getBitmap()))
                        .position(new LatLng(task.getLocation().latitude, task.getLocation().longitude)));
            }
        }
        if(mMap != null)
            addMarkerToMap(task, report);

        if(zoomToBoundsIfNeeded)
            zoomToBounds();
    }

    @SuppressLint("RestrictedApi")
    private void zoomToBounds()
    {
        // Fits the box with a padding from GeoHelper and animates the camera rather than jumping.
        if(mBounds != null && mMap != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds.toLatLngBounds(), GeoHelper.getExtentPadding(getContext())));
    }

    /**
     * Draws the task geometry, the photo markers and the waypoint markers on the map
     * and extends the bounds accordingly.
     *
     * @param task        the task to draw
     * @param senseReport the current report, may be null
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void addMarkerToMap(final SenseTaskLong task, SenseReport senseReport)
    {
        Context context = getContext();
        if(context == null ) return;
        // ## Draw geometry
        // ================================================================
        Geometry gmLine = task.getGeometry();
        if (gmLine != null)
            addGeometryGraphic(gmLine);

        // PHOTO TASKS
        if(senseReport != null && task.hasPhotos(senseReport.getDbMode()))
        {
            // Every subreport is parsed into every subtask, so each pass checks a subtask holding
            // that subreport's data.
            for (JSONObject subReportJson: senseReport.getSubreports())
            {
                for (SubTask sTask : task.getSubtasks(senseReport.getDbMode()))
                {
                    try {
                        sTask.parseSubReport(subReportJson);
                        // The cast below relies on the "photos" type coming only from
                        // PhotosSubTask instances.
                        if(sTask.getType().equals("photos"))
                        {
                            if(!mPhotoTasks.contains(sTask)){
                                mPhotoTasks.add((PhotosSubTask) sTask);
                            }
                            PhotosSubTask pst = (PhotosSubTask) sTask;
                            for(PictureDoc pd : pst.getPictureDocs())
                            {
                                // A photo at 0,0 is drawn at the device location without widening
                                // the bounds, and is skipped when no fix exists yet.
                                Coordinates coords = pd.getLocation();
                                // SHOW MARKERS WITH LOCATION 0,0 AT CURRENT LOCATION IF AVAILABLE
                                if(coords.equals(new Coordinates(0,0)) && mMyLocation != null) {
                                    Marker marker = mMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()))
                                            .icon(ResourceProxy.getMarker(context, "photo_marker_done")));
                                    // The subtask tag is what makes onMarkerClick open the photo
                                    // screen.
                                    marker.setTag(sTask);
                                    mVisibleMarker.put(marker.getId(), new AppJobberMarker(mMyLocation.getLatitude(), mMyLocation.getLongitude(), sTask, 0));
                                }

                                // SHOW MARKERS WITH GIVEN LOCATION
                                else if(!coords.equals(new Coordinates(0,0)))
                                {
                                    Marker marker = mMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(coords.latitude, coords.longitude))
                                            .icon(ResourceProxy.getMarker(context, "photo_marker_done")));
                                    marker.setTag(sTask);
                                    mVisibleMarker.put(marker.getId(), new AppJobberMarker(coords.latitude, coords.longitude, sTask, 0));
                                    mBounds.expand(coords);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // SHOW WAYPOINTS TASKS **************************************************
        if(task.hasWaypoints(senseReport != null? senseReport.getDbMode(): null))
        {
            Hashtable<Integer, Coordinates> wps = task.getWaypointsMap(senseReport != null? senseReport.getDbMode(): null);
            Set<Integer> visited = task.getVisitedSet(senseReport != null? senseReport.getDbMode(): null);
            for(Integer i : wps.keySet()){
                // Maps the zero-based index to a marker image number: index 0 gives 1, 38 gives
                // 39, 39 gives 0, and any index of 40 or more is pinned to 40.
                int markerId = (i+1)%40;
                if(i >= 40)
                    markerId = 40;
                // The visited flag picks the done or open variant of the numbered icon.
                final BitmapDescriptor bmImage = ResourceProxy.getWaypointMarker(context, markerId, visited.contains(i));
                Marker marker = mMap.addMarker(new MarkerOptions().icon(bmImage)
                        .position(new LatLng(wps.get(i).latitude, wps.get(i).longitude)));
                // The tag and the map entry get separate WayPoint instances with the same values.
                marker.setTag(new WayPoint(i, visited.contains(i)));
                mVisibleMarker.put(marker.getId(), new AppJobberMarker(wps.get(i).latitude, wps.get(i).longitude, new WayPoint(i, visited.contains(i)), 0));

                // Waypoints always widen the bounds, so zooming shows the whole route.
                mBounds.expand(wps.get(i));
            }
        }
        // The unreachable button shows only while some waypoint is unvisited; INVISIBLE keeps its
        // layout space.
        if(task.getNotVisitedSet(senseReport != null? senseReport.getDbMode(): null).isEmpty())
            mWaypointNotReachableButton.setVisibility(View.INVISIBLE);
        else
            mWaypointNotReachableButton.setVisibility(View.VISIBLE);

    }

    /**
     * iterates recursively through the geometry. If the geometry has only one subgeometry, it will
     * be added to the map as a line
     *
     * @param gmGeometry source geometry
     */
    private void addGeometryGraphic(Geometry gmGeometry) {

        // A single geometry, or a collection with one member, becomes one polyline 10 px wide in
        // the app blue. Larger collections recurse into each member, and an empty one draws
        // nothing.
        if (gmGeometry.getNumGeometries() == 1) {
            PolylineOptions lineOptions = new PolylineOptions()
                    .color(ResourcesCompat.getColor(getResources(), R.color.appJobberBlue, null))
                    .width(10);
            for (Coordinate coordinate : gmGeometry.getCoordinates()) {
                // JTS stores longitude in x and latitude in y, hence the swapped order.
                lineOptions.add(new LatLng(coordinate.y, coordinate.x));
            }
            mMap.addPolyline(lineOptions);
        }
        else
        {
            for (int i = 0; i < gmGeometry.getNumGeometries(); i++) {
                addGeometryGraphic(gmGeometry.getGeometryN(i));
            }
        }
    }

    public GoogleMap getMap()
    {
        return mMap;
    }

    @Override
    public boolean onMarkerClick (Marker marker)
    {
        // An untagged marker, such as the plain task icon, is consumed without any action.
        Object tag = marker.getTag();
        if(tag == null)
            return true;

        if(tag instanceof PhotosSubTask)
        {
            // Photos can be taken only while the report is in progress; in any other state the
            // click is swallowed.
            if(mReport != null && mReport.getState() == SenseReport.STATE.INPROGRESS)
                mShow.startPhotoActivity(((PhotosSubTask)tag).getId());
        }
        else if(tag instanceof WayPoint)
        {
            WayPoint wp = (WayPoint)tag;
            // Only an unvisited waypoint of an in-progress report offers a manual override.
            // Visited waypoints, and reports in other states, get no dialog.
            if(mReport != null && mReport.getState() == SenseReport.STATE.INPROGRESS && !wp.visited){
                // The index is copied out for the dialog's lambda.
                final int id = wp.id;
                AlertDialog.Builder builder = new AlertDialog.Builder(mShow);
                builder.setTitle(R.string.override_waypoints_dialog_title);
                builder.setMessage(R.string.override_waypoints_dialog_text)
                        .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                            ((Show)getActivity()).overrideWaypoitn(id);
                        });
                builder.setNegativeButton(android.R.string.no, null)
                        .create().show();
            }
            else if(mReport == null)
            {
                new AlertDialog.Builder(mShow)
                        .setMessage(R.string.start_task_question)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            }
        }
        // Returning true consumes the click, so the map skips its default info window and camera
        // move.
        return true;
    }

    @Override
    @SuppressLint("MissingPermission") //Permission is checked before
    public void onMapReady(final GoogleMap googleMap) {
        // The map is stored before the activity check, so updateUI can draw even if the setup
        // below is skipped.
        mMap = googleMap;
        if(getActivity() == null)
            return;
        PermissionHelper permissionHelper = new PermissionHelper(getActivity());

        // The my-location dot is enabled only with permissions; its built-in button is hidden at
        // the end of this method, and the zoom-to-bounds button is shown in onResume.
        if(permissionHelper.areAllPermissionsGranted(true))
            mMap.setMyLocationEnabled(true);

        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mShow, R.raw.style_json));
        // Only the "hmizapp" flavour gets the gray, unfilled border outline.
        if("hmizapp".equals(getString(R.string.app_flavor))) {
            mMap.addPolygon(new PolygonOptions()
                    .add(MoroccanBorders.borders)
                    .strokeColor(Color.GRAY)
                    .strokeWidth(4f)
                    .fillColor(Color.TRANSPARENT));
        }
        // Marker clicks reach onMarkerClick only after this registration.
        mMap.setOnMarkerClickListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
    }

    private View.OnClickListener mOverrideWaypointListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = getContext();
            if(context == null)
                return;
            // A missing or not-started report first asks the user to start the task.
            if(mReport == null || mReport.getState() == SenseReport.STATE.NOTSTARTED){
                new AlertDialog.Builder(context)
                        .setMessage(R.string.start_task_question)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
                return;
            }
            // Finished or uploading reports cannot change waypoints.
            if(mReport.getState() == SenseReport.STATE.FINISHED || mReport.getState() == SenseReport.STATE.UPLOADING){
                new AlertDialog.Builder(context)
                        .setMessage(R.string.job_already_finished)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
                return;
            }
            // Waypoint not reachable
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.override_waypoints_dialog_title)
                    .setMessage(R.string.override_waypoints_dialog_text)
                    .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {

                        // With exactly one unvisited waypoint, it is overridden without a picker.
                        if(mShow.mTask.getNotVisitedSet(mReport.getDbMode()).size() == 1){
                            mShow.overrideWaypoitn(mShow.mTask.getNotVisitedSet(mReport.getDbMode()).firstElement());
                        }
                        else{
                            // Item labels are 1-based: an unvisited set of indices 2 and 5 lists
                            // labels built from 3 and 6. The chosen position is looked up again in
                            // a fresh call to getNotVisitedSet.
                            String[] waypointTitles = new String[mShow.mTask.getNotVisitedSet(mReport.getDbMode()).size()];
                            for (int i = 0; i< mShow.mTask.getNotVisitedSet(mReport.getDbMode()).size(); i++){
                                waypointTitles[i] = String.format(getString(R.string.override_waypoint_item),
                                        mShow.mTask.getNotVisitedSet(mReport.getDbMode()).get(i)+1);
                            }

                            AlertDialog.Builder waypointBuilder = new AlertDialog.Builder(context);
                            waypointBuilder.setTitle(R.string.override_waypoints_dialog_title);
                            waypointBuilder.setItems(waypointTitles,
                                    (waypointDialog, waypointIndex) -> mShow.overrideWaypoitn(mShow.mTask.getNotVisitedSet(mReport.getDbMode()).get(waypointIndex)));
                            waypointBuilder.setNegativeButton(R.string.dialog_cancel, null);
                            waypointBuilder.show();
                        }
                    });
            builder.setNegativeButton(R.string.dialog_cancel, null)
                    .create().show();
        }};



}
