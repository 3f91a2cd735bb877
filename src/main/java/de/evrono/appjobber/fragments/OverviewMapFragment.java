/*
 * Shows jobs on a Google map, merges markers that would overlap on screen into combined icons, and
 * opens a bottom info bar for the tapped marker. Camera movement drives the data flow:
 * onCameraIdle either redraws or calls reloadJobs, which queues a GetTasksRequest for the visible
 * region. queueGetTasksRequest allows one LoadTasksTask at a time, starts loads at least 4 s
 * apart, and keeps only the newest waiting request. A successful load replaces mTasks, and
 * updateMapLayer rebuilds the markers from mTasks plus locally stored active jobs. Fused location
 * updates run only while the fragment is resumed, and the last position is saved on pause and
 * restored on resume.
 */
package de.evrono.appjobber.fragments;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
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
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.JobListActivity;
import de.evrono.appjobber.MyJobsActivity;
import de.evrono.appjobber.NavigationDrawerActivity;
import de.evrono.appjobber.Overview;
import de.evrono.appjobber.R;
import de.evrono.appjobber.Show;
import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GetTasksRequest;
import de.evrono.appjobber.api.GetTasksResponse;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.CoordinatesBox;
import de.evrono.appjobber.helper.MoroccanBorders;
import de.evrono.appjobber.helper.PermissionHelper;
import de.evrono.appjobber.helper.ResourceProxy;
import de.evrono.appjobber.helper.RewardFilterOptions;
import de.evrono.appjobber.helper.TaskGroup;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.AppJobberMarker;
import de.evrono.appjobber.model.GeoHelper;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskShort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map-ready, marker-click, map-click and camera-idle callbacks, all registered in
 * onMapReady.
 */
public class OverviewMapFragment extends Fragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener {

    /**
     * Shared-preference keys under which onPause stores the last known position as floats and
     * onResume reads it back.
     */
    private static final String KEY_LAST_POS_LAT = "appjobber.lastpos.lat";
    private static final String KEY_LAST_POS_LON = "appjobber.lastpos.lon";
    private MapView mMapView;
    private CameraPosition lastCameraPosition;
    /**
     * Main-thread handler used for all delayed reloads and redraws, and as the looper on which
     * fused location callbacks arrive.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Location mMyLocation = null;

    /**
     * Loaded tasks keyed by task id, including search tasks; each successful load replaces the
     * whole set, and addActiveJobMarkers adds locally stored active jobs to it.
     */
    private final HashMap<Long, SenseTaskShort> mTasks = new HashMap<>();
    /**
     * Marker groups from the latest redraw; groupMarkers replaces the list and addActiveJobMarkers
     * appends to it.
     */
    private ArrayList<TaskGroup> mTaskGroups = new ArrayList<>();
    /**
     * Non-null while a load runs and during the 4 s wait before a queued follow-up load, which
     * makes queueGetTasksRequest park new requests instead of starting another task.
     */
    private LoadTasksTask mLoadTasksTask;
    /**
     * Search tasks from the last successful load, passed to the activity's search list; they never
     * become map markers.
     */
    private final ArrayList<SenseTaskShort> mSearchTasks = new ArrayList<>();
    private Toolbar mBottomToolbar;

    private TextView mToolbarTitle;
    private TextView mToolbarReward;
    private TextView mToolbarDistance;
    /**
     * Maps marker id to marker data for everything drawn in the current layer; every
     * updateMapLayer call clears and refills it.
     */
    private final HashMap<String, AppJobberMarker> mVisibleMarker = new HashMap<>();
    /**
     * Id of the task shown in the bottom bar, or -1 when none is, in which case the navigate
     * button does nothing.
     */
    private long mTaskSelected = -1;
    /**
     * Pixel distance below which markers merge, taken once from the larger side of the
     * single-marker drawable; -1 means not computed yet.
     */
    private int mGroupingThreshold = -1;
    /**
     * Guards the toolbar animations so a repeated in or out call does not animate again.
     */
    private boolean mCalloutIsShown = false;
    /**
     * Holds only the newest waiting request; each new queue call overwrites the previous one.
     */
    private GetTasksRequest mNextLoadTasksRequest;
    private FloatingActionButton mLocationButton;
    private FloatingActionButton mNavigateToButton;
    /**
     * Cleared on the first location fix received after the map is ready, so only that fix moves
     * the camera.
     */
    private boolean mFirstLocation = true;
    /**
     * Start time in milliseconds of the latest load, set in onPreExecute and used for the 4 s
     * throttle.
     */
    private long lastReload = 0;

    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    private GoogleMap mMap;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Receives fused location updates on the main looper and keeps the newest fix in mMyLocation.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            // A fix that arrives before the map is ready leaves mFirstLocation set, so the first
            // fix after onMapReady still centers the map at zoom 13.
            if (mFirstLocation && mMap != null) {
                mFirstLocation = false;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13.0f));
                // Loads the visible region 2 s later, through the same throttled queue as every
                // other reload.
                mHandler.postDelayed(() -> reloadJobs(new CoordinatesBox(mMap.getProjection().getVisibleRegion())), 2000);
            }
            mMyLocation = location;
        }

    };

    public OverviewMapFragment() {
        // Required empty public constructor
    }

    /**
     * Sets up the MapView, bottom bar and buttons, and starts location updates when permissions
     * are granted. Asks to open the location settings when no position is known and GPS is off.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.overview_map_fragment, container, false);

        // Created here because startLocationManager, called below and in onResume, and
        // stopLocationManager both use it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        mMapView = view.findViewById(R.id.map);
        Bundle saved = null;
        // MapView state lives in a nested bundle written by onSaveInstanceState; on a fresh start
        // the MapView gets null.
        if (savedInstanceState != null) {
            saved = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        mMapView.onCreate(saved);
        // onMapReady receives the map later, so mMap stays null until then and every map use is
        // guarded.
        mMapView.getMapAsync(this);

        mBottomToolbar = view.findViewById(R.id.bottom_toolbar);

        mToolbarDistance = mBottomToolbar.findViewById(R.id.toolbar_distance);
        mToolbarReward = mBottomToolbar.findViewById(R.id.toolbar_reward);
        mToolbarTitle = mBottomToolbar.findViewById(R.id.toolbar_title);

        mLocationButton = view.findViewById(R.id.loaction_button);
        mLocationButton.setOnClickListener(v -> {
            // Does nothing until both the map and a position exist; the reload 1 s later uses the
            // region of the zoom-15 view.
            if(mMap!=null && mMyLocation!=null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()), 15));
                mHandler.postDelayed(() -> reloadJobs(new CoordinatesBox(mMap.getProjection().getVisibleRegion())), 1000);
            }
        });

        mNavigateToButton = view.findViewById(R.id.navigate_to_button);
        mNavigateToButton.setOnClickListener(clickedView -> {
            // Only the marker click on a single task sets mTaskSelected; -1 means no single task
            // is shown.
            if(mTaskSelected==-1) return;
            SenseTaskShort task = mTasks.get(mTaskSelected);
            if(task != null) {
                try {
                    Coordinates coords = task.getLocation();
                    // Create a Uri from an intent string. Use the result to create an Intent.
                    String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)",
                            coords.latitude, coords.longitude,
                            coords.latitude, coords.longitude,
                            mTasks.get(mTaskSelected).getTitle());
                    // The uri above uses Locale.ENGLISH so the decimal separator is a dot; for
                    // latitude 52.5 and longitude 13.4 it begins
                    // geo:52.500000,13.400000?q=52.500000,13.400000 and ends with the title in
                    // parentheses.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                    // Throws ActivityNotFoundException when no app handles geo URIs, and the catch
                    // below turns that into a toast.
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getString(R.string.error_navigation_app_not_found), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(getActivity(), R.string.task_not_found, Toast.LENGTH_SHORT).show();
            }
        });
        // Hidden until a single task is selected and the bottom bar finishes sliding in.
        mNavigateToButton.hide();


        PermissionHelper helper = new PermissionHelper(getActivity());
        // startLocationManager may fill mMyLocation from the last known fixes, so the GPS dialog
        // appears only when no position is known at all and the GPS provider is off.
        if(helper.areAllPermissionsGranted(true)) {
            startLocationManager();
            if(mMyLocation==null) {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gps_enabled) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.enable_gps_question);
                    builder.setNegativeButton(R.string.dialog_not_now, (dialog, which) -> dialog.dismiss());
                    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    });
                    builder.create().show();
                }
            }
        }

        return view;
    }

    /**
     * Returns the categories chosen in the hosting Overview activity, or null when the fragment is
     * detached or attached to another activity.
     */
    private String getSelectedCategoriesString() {
        FragmentActivity activity = getActivity();
        if(activity instanceof Overview){
            return ((Overview) activity).getSelectedCategories();
        }
        //we should not fall here
        return null;
    }
    

    /**
     * Uses a fixed default of currency id 1, the euro sign and a single 1.0 filter when no context
     * is available; otherwise reads the stored options.
     */
    private RewardFilterOptions getRewardFilterOptions() {
        Context context = getContext();
        if(context == null) {
            return new RewardFilterOptions(1, "\u20ac", Collections.singletonList(1.0));
        }
        return RewardFilterOptions.retriveFromSharedPreference(context);
    }

    /**
     * Returns the fix with the smallest accuracy radius among the last known locations of enabled
     * providers, or null when none has one.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    /**
     * Rebuilds the whole marker layer from mTasks. It clears the map, groups tasks by on-screen
     * distance and appends active jobs. It then adds one marker per group, tagged with its
     * TaskGroup for onMarkerClick. Returns early when the fragment is detached or the map is not
     * ready.
     */
    private void updateMapLayer() {
        Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }
        if(mMap == null) return;
        mMap.clear();

        // The border polygon is drawn only for one app flavor, and it is redrawn after each clear.
        if("hmizapp".equals(getString(R.string.app_flavor))) {
            mMap.addPolygon(new PolygonOptions().add(MoroccanBorders.borders).strokeColor(Color.GRAY).strokeWidth(4.0f).fillColor(Color.TRANSPARENT));
        }

        mVisibleMarker.clear();
        // The threshold is computed once; for a 60 by 80 pixel marker bitmap it is 80.
        if(mGroupingThreshold<0) {
            Bitmap b = ResourceProxy.drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.marker_number_1, null));
            mGroupingThreshold = Math.max(b.getHeight(), b.getWidth());
            b.recycle();
        }

        groupMarkers(mGroupingThreshold);
        // Runs after grouping, so active jobs missing from mTasks get their own single groups this
        // time; because they are now in mTasks, the next redraw groups them with the rest.
        addActiveJobMarkers();

        for(TaskGroup taskGroup : mTaskGroups) {
            // Groups with several tasks get a composed icon; a null icon means the context was
            // lost, and that group is skipped.
            if(taskGroup.getTasks().size()>1) {
                BitmapDrawable group_pie = getMakedTaskGroupMarker(taskGroup);
                if(group_pie==null) {continue;}
                Marker groupMarker = mMap.addMarker(new MarkerOptions()
                        .position(taskGroup.getCenter().toLatLng())
                        .icon(BitmapDescriptorFactory.fromBitmap(group_pie.getBitmap())));
                groupMarker.setTag(taskGroup);
                mVisibleMarker.put(groupMarker.getId(), new AppJobberMarker(taskGroup.getCenter().latitude, taskGroup.getCenter().longitude, taskGroup, 0));
            }
            else {
                SenseTaskShort task = taskGroup.getTasks().get(0);
                BitmapDrawable icon = ResourceProxy.getTaskMarker(context, task, true);
                // Single-task groups of search tasks get no marker.
                if(!task.isSearch()) {
                    Marker singleTaskMarker = mMap.addMarker(new MarkerOptions()
                            .position(task.getLocation().toLatLng())
                            .icon(BitmapDescriptorFactory.fromBitmap(icon.getBitmap())));
                    singleTaskMarker.setTag(taskGroup);
                    mVisibleMarker.put(singleTaskMarker.getId(), new AppJobberMarker(task.getLocation().latitude, task.getLocation().longitude, taskGroup, 0));
                }
            }
        }
    }

    /**
     * Adds the job of each locally stored report to mTasks and mTaskGroups, unless a task with
     * that id is already loaded; job JSON that fails to parse is logged and skipped.
     */
    private void addActiveJobMarkers() {
        List<SenseReport> reports = AppjobberDbAdapter.get(getContext()).fetchAllReports();
        if(reports!=null) {
            for(SenseReport report : reports) {
                try {
                    String json = AppjobberDbAdapter.get(getContext()).fetchJobDetails(report.getReservationId());

                    if(json!=null) {
                        JSONObject j = new JSONObject(json);
                        SenseTaskShort task = SenseTaskShort.parseJSONShort(j);

                        if(mTasks.containsKey(task.getId())) continue; // grouped with the loaded jobs already
                        TaskGroup taskGroup = new TaskGroup(task);
                        mTasks.put(task.getId(), task);
                        mTaskGroups.add(taskGroup);
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts with one group per non-search task and merges overlapping pairs until nothing
     * changes. At zoom 19 or more, groups are marked small, and onMarkerClick then lists a group
     * instead of zooming into it.
     */
    private void groupMarkers(double thresholdPx) {
        boolean reallySmall = mMap.getCameraPosition().zoom>=19.0;

        mTaskGroups = new ArrayList<>();

        for(SenseTaskShort task : mTasks.values()) {
            if(!task.isSearch()) {
                TaskGroup newGroup = new TaskGroup(task);
                newGroup.setMarkedAsSmall(reallySmall);
                mTaskGroups.add(newGroup);
            }
        }

        // repeat merging overlapping groups until a pass makes no more merges
        boolean unchanged;
        List<TaskGroup> dead = new ArrayList<>();
        do {
            unchanged = true;
            // Each pass compares every live pair and merges later groups into earlier ones. A
            // merged group is marked dead at once, so the rest of the pass skips it, and all dead
            // groups are removed after the pass.
            for(int i=0; i<mTaskGroups.size(); i++) {
                TaskGroup group = mTaskGroups.get(i);
                if(!group.isAlive()) {
                    continue;
                }
                for(int j=i+1; j<mTaskGroups.size(); j++) {
                    TaskGroup otherGroup = mTaskGroups.get(j);
                    if(otherGroup.isAlive() && group.overlaps(otherGroup, thresholdPx, mMap) ) {
                        group.join(otherGroup);
                        otherGroup.setDead();
                        dead.add(otherGroup);
                        unchanged = false;
                    }
                }
            }
            mTaskGroups.removeAll(dead);
            dead.clear();
        } while(!unchanged);
    }

    /**
     * Composes the icon for a multi-task group from two or three stacked task markers drawn back
     * to front, with the badges of the group's tasks on the front one. Returns null when detached.
     */
    private BitmapDrawable getMakedTaskGroupMarker(TaskGroup taskGroup) {
        Context context = getContext();
        if(context == null) {
            return null;
        }
        int numMarkers;
        int maxNumMarkers;
        HashMap<String, ArrayList<SenseTaskShort>> classes = new HashMap<>();

        for(SenseTaskShort task : taskGroup.getTasks()) {
            // Tasks are bucketed by site, and unknown marker types go under default; default is
            // dropped when there are more than three buckets, so known site icons take the slots
            // first.
            String site = SenseTaskShort.markerTypeKnown(task.getSite()) ? task.getSite() : "default";
            if(!classes.containsKey(site)) {
                classes.put(site, new ArrayList<>());
            }
            classes.get(site).add(task);
        }

        if(classes.size()>3) {
            classes.remove("default");
        }

        ArrayList<ArrayList<SenseTaskShort>> all = new ArrayList<>(classes.values());
        //sort by class size
        all.sort((a,b) -> Integer.compare(b.size(), a.size()));

        //fill priority sized icon slots with highest reward task icons from ordered class list

        //aggregate background bitmap
        boolean threeSlots = taskGroup.getTasks().size()>2;

        // Groups with more than two tasks get three stacked slots, others two; numMarkers is how
        // many distinct buckets take part.
        maxNumMarkers = threeSlots?3:2;
        numMarkers = Math.min(all.size(), maxNumMarkers);
        Bitmap bitmap[] = new Bitmap[threeSlots?3:2];
        //sort every class by reward
        for(int i=0; i<numMarkers; i++) {
            ArrayList<SenseTaskShort> tasksForClass = all.get(i);
            // Descending reward, so index 0 is the best-paid task of the bucket; only buckets that
            // take part are sorted.
            tasksForClass.sort((a,b) -> Float.compare(b.getReward(), a.getReward()));
        }

        // The largest bucket fills the first firstClassSlots slots, from the front, in reward
        // order, and each further bucket gives its top task to one slot. With three slots and two
        // buckets, firstClassSlots is 2: bitmap[2] and bitmap[1] get the two best-paid tasks of
        // the largest bucket and bitmap[0] the best of the second.
        int firstClassSlots = bitmap.length + 1 - numMarkers;
        for(int i = 0; i< bitmap.length; i++) {
            int classIndex = Math.max(0, i +1 - firstClassSlots);
            int taskIndex = classIndex==0?i:0;
            bitmap[bitmap.length -1 - i] = ResourceProxy.getTaskMarker(context, all.get(classIndex).get(taskIndex), false).getBitmap();
        }

        // Sizes derive from the width of bitmap[1]. For 80 px, smallMargin is 20 and margin is 10,
        // and a three-slot canvas is 120 px wide, with bitmap[0] at x 0, bitmap[1] at x 40 and the
        // front marker at x 20, y 10.
        int width_small = bitmap[1].getWidth();

        int smallMargin = width_small / 4;
        int bigSingleMargin = smallMargin * (threeSlots?2:1);

        int margin = smallMargin / 2 ;

        Bitmap b = Bitmap.createBitmap(width_small + bigSingleMargin, (threeSlots?bitmap[2]:bitmap[1]).getHeight() + margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawBitmap(bitmap[0], 0f, 0f, null);

        if(threeSlots) {
            canvas.drawBitmap(bitmap[1], smallMargin * 2, 0f, null);
        }

        // Collects the distinct badge names of all tasks in the group, so each badge is drawn
        // once.
        Set<String> markerBadges = new HashSet<>();

        for (SenseTaskShort task: taskGroup.getTasks()) {
            if(task.getMarkerBadge() != null) {
                markerBadges.add(task.getMarkerBadge());
            }
        }

        if(markerBadges.size()>0 ) {
            int badge_offset = 0;

            bitmap[(threeSlots)?2:1] = bitmap[(threeSlots)?2:1].copy(Bitmap.Config.ARGB_8888, true); // not the cached marker
            Canvas overlayCanvas = new Canvas(bitmap[(threeSlots)?2:1]);

            // Badges go along the top edge from the right, each to the left of the previous one;
            // the drawable is looked up by the name marker_badge_ followed by the badge.
            for(String badge : markerBadges) {
                int badge_res = getResources().getIdentifier("marker_badge_" + badge, "drawable", context.getPackageName());
                Bitmap badgeBitmap = BitmapFactory.decodeResource(getResources(), badge_res);
                int x = overlayCanvas.getWidth() - (badgeBitmap.getWidth() + badge_offset);
                overlayCanvas.drawBitmap(badgeBitmap, x, 0, null);
                badge_offset += badgeBitmap.getWidth();
            }
        }


        // Drawn last so the front marker, the best-paid task of the largest bucket, lies on top.
        canvas.drawBitmap(bitmap[threeSlots?2:1], smallMargin, margin, null);

        return new BitmapDrawable(getResources(), b);
    }


    /**
     * Requests balanced-power fixes every 10 s, at most every 5 s, delivered on the main looper,
     * and only when permissions are granted. Also enables the map's location dot if the map is
     * ready, and falls back to the last known fix.
     */
    public void startLocationManager() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if(getActivity()==null) {
            return;
        }
        PermissionHelper helper = new PermissionHelper(getActivity());
        if(helper.areAllPermissionsGranted(true)) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, mHandler.getLooper());
            if(mMap!=null) {
                mMap.setMyLocationEnabled(true);
            }
            if(mMyLocation == null) {
                mMyLocation = getLastKnownLocation();
            }
        }
    }

    /**
     * Called from onPause, so location updates run only while the fragment is resumed.
     */
    public void stopLocationManager() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Opens the job list with all loaded non-search tasks, the current position when known and the
     * profile of the hosting activity.
     */
    public void showTasksAsList() {
        Intent intent = new Intent(this.getActivity(), JobListActivity.class);
        ArrayList<SenseTaskShort> tasks = new ArrayList<>();
        for(SenseTaskShort task : mTasks.values()) {
            if(!task.isSearch()) {
                tasks.add(task);
            }
        }
        intent.putExtra("de.evrono.joblist.jobs", tasks);
        if(mMyLocation!=null) {
            intent.putExtra("de.evrono.joblits.location", new Coordinates(mMyLocation));
        }
        intent.putExtra("profile",((NavigationDrawerActivity) getActivity()).getProfile());
        startActivity(intent);
    }

    /**
     * Queues a load for the current visible region without redrawing, unlike reloadJobs; does
     * nothing before the map is ready.
     */
    public void refreshJobs() {
        if(mMap != null) {
            RewardFilterOptions rewardFilterOptions = getRewardFilterOptions();
            Coordinates center = new CoordinatesBox(mMap.getProjection().getVisibleRegion()).getCenter();
            queueGetTasksRequest(new GetTasksRequest(center.latitude, center.longitude,
                    new CoordinatesBox(mMap.getProjection().getVisibleRegion()).latitudeSouth,
                    new CoordinatesBox(mMap.getProjection().getVisibleRegion()).latitudeNorth,
                    new CoordinatesBox(mMap.getProjection().getVisibleRegion()).longitudeWest,
                    new CoordinatesBox(mMap.getProjection().getVisibleRegion()).longitudeEast,
                    getSelectedCategoriesString(),
                    rewardFilterOptions.getCurrencyID(),
                    rewardFilterOptions.getSelectedFilter()));
        }
    }

    /**
     * Shows the bottom info box if not yet shown
     */
    private void animateToolbarIn() {
        // Slides the bar up from 500 px below and lifts the location button by 100 dp to clear it;
        // the navigate button appears only once the slide ends.
        if(!mCalloutIsShown) {
            Animation translateAnimation = new TranslateAnimation(0, 0, 500, 0);
            translateAnimation.setDuration(300);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mNavigateToButton.show();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mBottomToolbar.startAnimation(translateAnimation);
            mBottomToolbar.setVisibility(View.VISIBLE);
            ObjectAnimator animation = ObjectAnimator.ofFloat(mLocationButton, "translationY", 0, dpToPx(-100));
            animation.setDuration(300);
            animation.start();
            mCalloutIsShown = true;
        }
    }

    /**
     * The MapView needs each fragment lifecycle call forwarded to it. These overrides do so for
     * start, stop, low memory and destroy; pause, resume and state saving forward inside their own
     * overrides.
     */
    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onStop() {
        mMapView.onStop();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses a bundle already stored under the key or adds a new one; onCreateView hands it
        // back to the MapView on recreation.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }
        mMapView.onSaveInstanceState(mapViewBundle);
    }

    /**
     * Hides the bottom info box if current shown
     */
    private void animateToolbarOut() {
        // The navigate button hides at once rather than after the slide, and the location button
        // drops back from its 100 dp lift.
        if(mCalloutIsShown) {
            Animation translateAnimation = new TranslateAnimation(0, 0, 0, 500);
            translateAnimation.setDuration(300);
            mBottomToolbar.startAnimation(translateAnimation);
            mBottomToolbar.setVisibility(View.GONE);
            mNavigateToButton.hide();
            ObjectAnimator animation = ObjectAnimator.ofFloat(mLocationButton, "translationY", dpToPx(-100), 0);
            animation.setDuration(300);
            animation.start();
            mCalloutIsShown = false;
        }
    }

    /**
     * Provides handling for when the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the position as floats, which keep about seven significant digits, before location
        // updates stop.
        if(mMyLocation!=null && getActivity() != null) {
            SharedPreferences pref = getActivity().getSharedPreferences("appjobber", Context.MODE_PRIVATE);
            pref.edit().putFloat(KEY_LAST_POS_LAT, (float) mMyLocation.getLatitude())
                    .putFloat(KEY_LAST_POS_LON, (float) mMyLocation.getLongitude())
                    .apply();
        }
        mMapView.onPause();
        stopLocationManager();
    }

    /**
     * Start and set-up location service
     */
    @Override
    public void onResume() {
        super.onResume();

        // A position kept in memory wins; otherwise the saved coordinates are used until a fix
        // arrives, so distances and list extras work at once.
        if(mMyLocation == null && getActivity() != null) {
            SharedPreferences pref = getActivity().getSharedPreferences("appjobber", Context.MODE_PRIVATE);
            if(pref.contains(KEY_LAST_POS_LAT) && pref.contains(KEY_LAST_POS_LON)) {
                mMyLocation = new Location("lastloaded");
                mMyLocation.setLatitude(pref.getFloat(KEY_LAST_POS_LAT, 0));
                mMyLocation.setLongitude(pref.getFloat(KEY_LAST_POS_LON, 0));
            }
        }
        mMapView.onResume();

        startLocationManager();

    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    /**
     * With a density of 2.0, -100 dp becomes -200 px.
     */
    private int dpToPx(int dp) {
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Animates to the group's bounds with padding, then redraws 300 ms later against the
     * projection at that moment.
     */
    private void zoomToTaskGroup(TaskGroup taskGroup) {
        CoordinatesBox groupBr = taskGroup.getBounds();

        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(groupBr.toLatLngBounds(), GeoHelper.getExtentPadding(getContext())));
        mHandler.postDelayed(this::updateMapLayer, 300);
    }

    /**
     * Returns a new Coordinates for the current position, or null when none is known.
     */
    public Coordinates getLocation() {
        if(mMyLocation == null) {
            return null;
        }
        return new Coordinates(mMyLocation);
    }

    /**
     * Throttles loads to one LoadTasksTask at a time, and starts a new one only when more than 4 s
     * have passed since the last start. While a load runs, the request waits for onPostExecute;
     * otherwise it is retried after the rest of the 4 s. Only the newest waiting request ever
     * runs.
     */
    private void queueGetTasksRequest(GetTasksRequest newRequest) {
        if(mLoadTasksTask != null) {
            mNextLoadTasksRequest = newRequest;
        }
        else {
            if(System.currentTimeMillis() - lastReload > 4000) {
                mLoadTasksTask = new LoadTasksTask();
                mLoadTasksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newRequest);
            }
            else { // too soon after the last load: the newest request runs when the 4 s are over
                mNextLoadTasksRequest = newRequest;
                // With the last start at 10000 ms and a request at 12500 ms, the retry is posted
                // 1500 ms later. If a newer request replaced it in the meantime, this runnable
                // does nothing and the newer request's own retry runs instead.
                mHandler.postDelayed(() -> { if (mNextLoadTasksRequest == newRequest) { mNextLoadTasksRequest = null; queueGetTasksRequest(newRequest); } },
                        4000 + lastReload - System.currentTimeMillis());
            }
        }
    }

    /**
     * Hides the bar even before the map is ready, then zooms to level 12 at the location and loads
     * that region 1 s later.
     */
    public void goTo(Coordinates location) {

        animateToolbarOut();
        if(mMap==null) {
            return;
        }

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude, location.longitude), 12));
        mHandler.postDelayed(() -> reloadJobs(new CoordinatesBox(mMap.getProjection().getVisibleRegion())), 1000);
    }

    /**
     * Stores the map, enables the location dot when permissions allow and applies the raw-resource
     * style. Registers this fragment for camera idle, marker clicks and map clicks. The built-in
     * location button is off because the fragment has its own.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if(getActivity() == null) {
            return;
        }
        PermissionHelper helper = new PermissionHelper(getActivity());
        if(helper.areAllPermissionsGranted(true)) {
            mMap.setMyLocationEnabled(true);
        }

        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
    }

    /**
     * Reads the TaskGroup that updateMapLayer set as the marker tag. Returning true consumes the
     * click, so the map's default marker handling does not run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        TaskGroup tgroup = (TaskGroup) marker.getTag();
        if(tgroup==null) return true;

        // A group marked small at zoom 19 or more cannot be split further, so the bar offers a
        // list of its tasks; a larger group is zoomed into instead.
        if(tgroup.getTasks().size() > 1) {
            if(tgroup.isReallySmall()) {
                // Clearing the selection stops the navigate button from targeting a task while a
                // group is shown.
                mTaskSelected = -1;
                mToolbarTitle.setText(String.format(getString(R.string.multiple_jobs_found), tgroup.getTasks().size()));
                mToolbarReward.setVisibility(View.GONE);
                mToolbarDistance.setText(R.string.tap_to_open_list);
                animateToolbarIn();
                mBottomToolbar.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), JobListActivity.class);
                    intent.putExtra("profile", ((NavigationDrawerActivity)getActivity()).getProfile());
                    intent.putExtra("de.evrono.joblist.jobs", tgroup.getTasks());
                    if(mMyLocation!=null) {
                        intent.putExtra("de.evrono.joblits.location", new Coordinates(mMyLocation));
                    }
                    startActivity(intent);
                });
            }
            else {
                zoomToTaskGroup(tgroup);
            }
        }
        else {

            SenseTaskShort task = tgroup.getTasks().get(0);

            mToolbarReward.setVisibility(View.VISIBLE);
            mToolbarDistance.setVisibility(View.VISIBLE);
            mToolbarTitle.setText(task.getTitle());
            Utils.configureRewardTextView(mToolbarReward, task,true);
            // Distance is shown only when both positions are known; otherwise the field keeps its
            // space in the layout but shows nothing.
            if(mMyLocation != null && task.getLocation() != null) {
                double distance = new Coordinates(mMyLocation).distance(task.getLocation());
                mToolbarDistance.setText(AppJobberApp.formatDistanceString(getContext(), distance));
            }
            else {
                mToolbarDistance.setVisibility(View.INVISIBLE);
            }
            mTaskSelected = task.getId();
            animateToolbarIn();
            // The listener reads mTaskSelected when tapped, not when set, so it opens whichever
            // single task is selected at that time.
            mBottomToolbar.setOnClickListener((view) -> {
                Intent intent = new Intent(getActivity(), Show.class);
                final List<SenseReport> reports = ((AppJobberApp) getActivity().getApplication()).getReportsForJobId(mTaskSelected);
                // A job with exactly one report that is uploading opens the user's job list
                // instead of the job page; with exactly one report in any other state, its
                // reservation id is passed along.
                if (reports.size() == 1 && reports.get(0).getState() == SenseReport.STATE.UPLOADING) {
                    Intent uploadingsIntent = new Intent(getActivity(), MyJobsActivity.class);
                    uploadingsIntent.putExtra("profile", ((Overview) getActivity()).getProfile());
                    startActivity(uploadingsIntent);
                    return;
                }
                if (reports.size() == 1) {
                    intent.putExtra("de.evrono.show.reservationID", reports.get(0).getReservationId());
                }
                intent.putExtra("profile", ((NavigationDrawerActivity)getActivity()).getProfile());
                intent.putExtra("de.evrono.show.jobID", mTaskSelected);
                if(mMyLocation!=null) {
                    intent.putExtra("de.evrono.joblits.location", new Coordinates(mMyLocation));
                }
                startActivity(intent);
            });
        }

        return true;
    }

    /**
     * A tap on the map background closes the bar and clears the selection.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        animateToolbarOut();
        mTaskSelected= -1;
    }

    /**
     * Decides 100 ms after the camera stops whether the move needs new data. The current and
     * previous targets are projected to screen points: a zoom change under 1 with a shift under
     * 150 px only redraws, and anything larger reloads. For example, a pan of 100 by 80 px gives
     * about 128 px and only redraws, while 120 by 90 gives 150 and reloads.
     */
    @Override
    public void onCameraIdle() {
        new Handler().postDelayed(() -> {
            if(mMap == null) {
                return;
            }
            if(lastCameraPosition!=null) {
                Point cPos = mMap.getProjection().toScreenLocation(mMap.getCameraPosition().target);
                Point oPos = mMap.getProjection().toScreenLocation(lastCameraPosition.target);

                int dx = Math.abs(cPos.x - oPos.x);
                int dy = Math.abs(cPos.y - oPos.y);
                float deltaZoom = Math.abs(mMap.getCameraPosition().zoom - lastCameraPosition.zoom);

                double dPixel = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

                if(deltaZoom<1 && dPixel<150) {
                    //Only a minor scroll was done
                    updateMapLayer();
                }
                else  {
                    reloadJobs(new CoordinatesBox(mMap.getProjection().getVisibleRegion()));
                }
            }
            else {
                reloadJobs(new CoordinatesBox(mMap.getProjection().getVisibleRegion()));
            }
            // Stored on every idle, so each small pan is measured from the previous stop, not from
            // the last load.
            lastCameraPosition = mMap.getCameraPosition();

        }, 100);
    }

    /**
     * Queues a load for the given box with the current category and reward filters. Then redraws
     * at once with the tasks already held, so grouping fits the new view while the load runs.
     */
    private void reloadJobs(CoordinatesBox box) {
        RewardFilterOptions rewardFilterOptions = getRewardFilterOptions();
        queueGetTasksRequest(new GetTasksRequest(
                box.getCenter().latitude,
                box.getCenter().longitude,
                box.latitudeSouth,
                box.latitudeNorth,
                box.longitudeWest,
                box.longitudeEast,
                getSelectedCategoriesString(),
                rewardFilterOptions.getCurrencyID(),
                rewardFilterOptions.getSelectedFilter()));
        updateMapLayer();
    }

    /**
     * Loads the tasks for the requested map region in the background.
     */
    private class LoadTasksTask extends AsyncTask<GetTasksRequest, Void, GetTasksResponse> {

        /**
         * Runs on a pool thread; an ApiException leaves the response null, which onPostExecute
         * reports as a network error.
         */
        @Override
        protected GetTasksResponse doInBackground(GetTasksRequest... request) {
            final GetTasksRequest loadTasksRequest = request[0];
            final AppJobberApi api = AppJobberApi.get(getContext());
            GetTasksResponse response = null;
            try {
                response = (GetTasksResponse) api.execute(loadTasksRequest);
            }
            catch (ApiException e) {
            }
            return response;
        }

        /**
         * Runs on the main thread before the load and stamps lastReload, so the 4 s throttle
         * counts from load starts.
         */
        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                ((Overview) getActivity()).startRefreshAnimation();
            }
            super.onPreExecute();
            lastReload = System.currentTimeMillis();
        }

        @Override
        protected void onPostExecute(final GetTasksResponse response) {
            if (getActivity() != null) {
                ((Overview) getActivity()).stopRefreshAnimation();
            }

            // Only status 200 replaces the task set; any other result keeps the previous tasks on
            // the map.
            if(response != null && response.getStatus() == 200) {
                mTasks.clear();
                mSearchTasks.clear();
                for(SenseTaskShort task : response.mTasks) {
                    if(task.isSearch()) {
                        mSearchTasks.add(task);
                    }
                    // Search tasks also go into mTasks, and groupMarkers and showTasksAsList
                    // filter them out again.
                    mTasks.put(task.getId(), task);
                }
                updateMapLayer();
                if (getActivity() != null) {
                    ((Overview) getActivity()).updateSearchJobList(mSearchTasks);
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }

            // A waiting request starts 4 s after this load ends. mLoadTasksTask stays set in the
            // meantime, so requests queued during the gap replace the waiting one. The runnable
            // starts whichever request is newest when it runs.
            if (mNextLoadTasksRequest != null) {
                mHandler.postDelayed(() -> {
                    mLoadTasksTask = new LoadTasksTask();
                    mLoadTasksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mNextLoadTasksRequest);
                    mNextLoadTasksRequest = null;
                }, 4000);
            } else {
                mLoadTasksTask = null;
            }
        }
    }
}
