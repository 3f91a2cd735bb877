package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import de.evrono.appjobber.helper.CoordinatesBox;
import de.evrono.appjobber.helper.TaskGroup;
import de.evrono.appjobber.model.SenseTaskShort;
import maps.ShadowBitmapDescriptorFactory;
import maps.ShadowGoogleMap;
import maps.ShadowMarker;

/** Overview, the main screen: jobs on the map (map stand-in in stubs/maps), search jobs, filters, places. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverviewTest extends AppTestBase {

    /** A phone at Berlin's centre, permissions granted, logged in before: the app starts and shows Overview. */
    static Overview startOverview() {
        acceptTerms();
        storeLogin();
        AppJobberApp app = AppJobberApp.get();
        app.getSharedPreferences("appjobber", Activity.MODE_PRIVATE).edit().putString("fcm_token", "token").apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5200);
        here.setLongitude(13.4050);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        answerDialog("Berlin-Mitte", DialogInterface.BUTTON_POSITIVE);
        Intent next = waitForStarted(launch);
        assertEquals(Overview.class.getName(), next.getComponent().getClassName());
        Overview overview = launch(next);
        waitFor("the map", () -> overview.findViewById(R.id.map) != null);
        return overview;
    }

    static ShadowGoogleMap mapOf(Activity activity) {
        return ShadowGoogleMap.of(activity.findViewById(R.id.map));
    }

    /** job ids of each marker, by the marker's id */
    static Map<String, List<Long>> jobsOnMap(ShadowGoogleMap map) {
        Map<String, List<Long>> jobs = new TreeMap<>();
        for (Marker m : map.getMarkers()) {
            List<Long> ids = new ArrayList<>();
            for (SenseTaskShort t : ((TaskGroup) m.getTag()).getTasks()) ids.add(t.getId());
            ids.sort(null);
            jobs.put(m.getId(), ids);
        }
        return jobs;
    }

    static Marker markerOf(ShadowGoogleMap map, long jobId) {
        for (Marker m : map.getMarkers()) {
            for (SenseTaskShort t : ((TaskGroup) m.getTag()).getTasks()) if (t.getId() == jobId) return m;
        }
        throw new AssertionError("no marker for job " + jobId);
    }

    @Test
    public void jobsNearMeShowAsMarkersGroupedAndColouredByReward() {
        Overview overview = startOverview();
        ShadowGoogleMap map = mapOf(overview);
        waitFor("the jobs on the map", () -> map.getMarkers().size() == 9);

        // the first fix moved the camera; the request asked for the visible box, and every job shown lies in it
        assertEquals(52.52, map.googleMap().getCameraPosition().target.latitude, 1e-9);
        CoordinatesBox box = new CoordinatesBox(map.googleMap().getProjection().getVisibleRegion());
        Map<String, String> query = backend.lastJobQuery();
        assertEquals(box.latitudeSouth, Double.parseDouble(query.get("minLat")), 1e-9);
        assertEquals(box.longitudeEast, Double.parseDouble(query.get("maxLon")), 1e-9);
        List<Long> all = new ArrayList<>();
        for (List<Long> ids : jobsOnMap(map).values()) all.addAll(ids);
        all.sort(null);
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 105L, 106L, 107L, 108L, 109L, 110L), all);
        // 101 and 104 overlap at this zoom: one marker
        assertTrue(jobsOnMap(map).containsValue(Arrays.asList(101L, 104L)));

        // coloured by reward: 5 € orange, 3.50 € green, 1.50 € blue
        assertEquals(colour(R.color.appJobberOrange), centre(markerOf(map, 109)));
        assertEquals(colour(R.color.appJobberGreen), centre(markerOf(map, 102)));
        assertEquals(colour(R.color.appJobberBlue), centre(markerOf(map, 108)));
    }

    private static int colour(int res) {
        return ContextCompat.getColor(AppJobberApp.get(), res);
    }

    private static int centre(Marker marker) {
        Bitmap icon = ShadowBitmapDescriptorFactory.bitmapOf(((ShadowMarker) Shadow.extract(marker)).getIcon());
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }
}
