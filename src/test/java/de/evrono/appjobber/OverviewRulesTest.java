/*
 * Checks the rules Overview's map of jobs rests on, mostly on plain objects: when two job groups
 * overlap on screen and what a joined group spans, how a visible region becomes a box, which
 * filter parameters a job request carries, how categories and rewards are kept and shown, and how
 * far apart two points are in metres. job() builds a parsed short job at a point and mapAt() a map
 * at a point and zoom, which are the inputs for the overlap checks.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.util.Map;

import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GetTasksRequest;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.helper.Category;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.CoordinatesBox;
import de.evrono.appjobber.helper.TaskGroup;
import de.evrono.appjobber.model.JobAlertsSearchJob;
import de.evrono.appjobber.model.KnownEntry;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SenseTaskShort;
import maps.ShadowMapView;

/** The rules the jobs of Overview rest on: grouping, the box, the request's filter parameters, distances, categories. */
public class OverviewRulesTest extends AppTestBase {

    private static SenseTaskShort job(int id, double lat, double lon) throws Exception {
        // The location is written longitude first, as POINT(lon lat), so the arguments are swapped
        // into that order.
        return SenseTaskShort.parseJSONShort(new JSONObject().put("id", id).put("description", "Job " + id).put("jobtypeid", 1)
                .put("location", "POINT(" + lon + " " + lat + ")").put("created", 0).put("state", "available"));
    }

    private static GoogleMap mapAt(double lat, double lon, float zoom) {
        // The map comes from the shadow of a fresh MapView, and the camera set next fixes the zoom
        // at which screen distances are measured.
        GoogleMap map = ((ShadowMapView) Shadow.extract(new MapView(AppJobberApp.get()))).getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
        return map;
    }

    @Test
    public void jobsOverlapWithinTheMarkerSizeOnScreenAndGroupsKeepTheirSpan() throws Exception {
        TaskGroup a = new TaskGroup(job(1, 52.5200, 13.4050));
        // 0.0044° of longitude at 52.52° north is 0.0044 × 111,320 m × cos 52.52° ≈ 298 m.
        TaskGroup b = new TaskGroup(job(2, 52.5200, 13.4094)); // 300 m east
        // At zoom 13 a pixel covers about 11.6 m there, so 298 m is 26 px, under the marker size
        // of 48; zoom 15 has four times as many pixels per metre, 103 px, so the two stay apart.
        assertTrue(a.overlaps(b, 48, mapAt(52.52, 13.405, 13))); // 26 px apart
        assertFalse(a.overlaps(b, 48, mapAt(52.52, 13.405, 15))); // 103 px apart

        a.join(b);
        assertEquals(2, a.getTasks().size());
        // The joined centre is the midpoint of the two longitudes: (13.4050 + 13.4094) / 2 =
        // 13.4072.
        assertEquals(13.4072, a.getCenter().longitude, 1e-9);
        CoordinatesBox bounds = a.getBounds();
        assertEquals(13.4050, bounds.longitudeWest, 1e-9);
        assertEquals(13.4094, bounds.longitudeEast, 1e-9);
        assertFalse(a.isReallySmall()); // spans 300 m: zoom in
        a.setMarkedAsSmall(true); // grouped at zoom 19 or more
        // The mark overrides the 300 m span: after setMarkedAsSmall(true) the group counts as
        // small.
        assertTrue(a.isReallySmall());

        TaskGroup close = new TaskGroup(job(3, 52.5200, 13.4050));
        // 0.0001° north and east is about 11 m and 7 m, some 13 m in all, small enough without any
        // mark.
        close.join(new TaskGroup(job(4, 52.5201, 13.4051))); // 13 m apart: list them
        assertTrue(close.isReallySmall());
    }

    @Test
    public void theBoxSpansAllCornersOfTheVisibleRegion() {
        // a turned map: the corners are not the box's corners
        LatLng nearLeft = new LatLng(52.50, 13.40), nearRight = new LatLng(52.51, 13.46);
        LatLng farLeft = new LatLng(52.53, 13.38), farRight = new LatLng(52.54, 13.44);
        // The corners form a turned shape, so each limit comes from a different corner: south from
        // the near left, west from the far left, north from the far right, east from the near
        // right.
        CoordinatesBox box = new CoordinatesBox(new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(new LatLng(52.50, 13.38), new LatLng(52.54, 13.46))));
        assertEquals(52.54, box.latitudeNorth, 1e-9);
        assertEquals(52.50, box.latitudeSouth, 1e-9);
        assertEquals(13.38, box.longitudeWest, 1e-9);
        assertEquals(13.46, box.longitudeEast, 1e-9);
        // The centre is the midpoint of each pair: (52.50 + 52.54) / 2 = 52.52 and (13.38 + 13.46)
        // / 2 = 13.42.
        assertEquals(52.52, box.getCenter().latitude, 1e-9);
        assertEquals(13.42, box.getCenter().longitude, 1e-9);
        LatLngBounds bounds = box.toLatLngBounds();
        assertEquals(new LatLng(52.50, 13.38), bounds.southwest);
        assertEquals(new LatLng(52.54, 13.46), bounds.northeast);
    }

    @Test
    public void theRequestCarriesTheChosenCategoriesAndTheRoundedMinimumReward() throws Exception {
        Overview overview = Robolectric.buildActivity(Overview.class).create().get();
        // null stands for no category filter, which is also the answer before any categories are
        // stored.
        assertNull(overview.getSelectedCategories()); // none known yet: all
        Category[] categories = Category.parse("[{\"id\":\"1\",\"code\":\"welcome_job\",\"name\":\"Willkommen\"},"
                + "{\"id\":\"2\",\"code\":\"photo\",\"name\":\"Fotos\"},{\"id\":\"3\",\"code\":\"survey\",\"name\":\"Umfragen\"}]");
        Category.saveChangesToSharedPref(overview, categories);
        // With every category enabled the answer stays null, so a full choice sends no filter.
        assertNull(overview.getSelectedCategories()); // all chosen: no filter
        categories[1].isEnabled = false;
        Category.saveChangesToSharedPref(overview, categories);
        // Disabling the second category leaves the ids of the enabled ones, comma-separated in
        // list order.
        assertEquals("1,3", overview.getSelectedCategories());

        AppJobberApi.get(overview).execute(new GetTasksRequest(52.52, 13.405, 52.5, 52.54, 13.38, 13.43, "1,3", 1, 2.5));
        Map<String, String> query = backend.lastJobQuery();
        assertEquals("1,3", query.get("categories"));
        // The minimum reward 2.5 goes out as the whole number 3.
        assertEquals("3", query.get("min_filter_reward"));
        assertEquals("52.5", query.get("minLat"));
        // With an all-zero box and null categories the request leaves out both the categories and
        // the box parameters.
        AppJobberApi.get(overview).execute(new GetTasksRequest(52.52, 13.405, 0, 0, 0, 0, null, 1, 0));
        assertFalse(backend.lastJobQuery().containsKey("categories"));
        assertFalse(backend.lastJobQuery().containsKey("minLat"));
    }

    @Test
    public void rewardsShowInTheirCurrency() throws Exception {
        JobAlertsSearchJob alert = JobAlertsSearchJob.parse(new JSONObject("{id:111,description:'Parkbank',reward:1.5,currency:'EUR',"
                + "reward_formatted:'1,50 €',geometries:[]}"));
        assertTrue(alert.getRewardFormatted().contains("€"));
        // A report's JSON has no currency field, yet its reward shows with the euro sign like the
        // alert's.
        assertTrue(SenseReport.parseJSON(new JSONObject("{id:102,reward:3.5}")).getRewardFormatted().contains("€"));
    }

    @Test
    public void openedJobsAndKnownEntriesKeepTheirMarkers() throws Exception {
        // Jobs 101 and 102 are read back from the app's database with their marker colour,
        // categories and badge.
        SenseTaskLong window = AppjobberDbAdapter.get(AppJobberApp.get()).open().fetchJob(102L, null);
        assertEquals(Color.parseColor("#2E7D32"), window.getMarkerColor());
        assertArrayEquals(new String[]{"Fotos"}, window.getCategories());
        assertEquals("new", AppjobberDbAdapter.get(AppJobberApp.get()).fetchJob(101L, null).getMarkerBadge());
        assertEquals("waypoint_marker", KnownEntry.parseJSON(new JSONObject("{id:1,location:'POINT(13.4 52.5)',reported:0,"
                + "message:'Briefkasten',marker_type:'waypoint_marker',file_url_thumbnail:''}")).marker_type);
    }

    @Test
    public void aFreshCategoryListFromTheServerKeepsTheUsersChoice() {
        AppJobberApp app = AppJobberApp.get();
        String server = "[{\"id\":\"1\",\"code\":\"welcome_job\",\"name\":\"Willkommen\"},{\"id\":\"2\",\"code\":\"photo\",\"name\":\"Fotos\"}]";
        Category[] categories = Category.parse(server);
        Category.saveChangesToSharedPref(app, categories);
        categories[1].isEnabled = false;
        Category.saveChangesToSharedPref(app, categories);

        // A freshly parsed list starts with every category enabled; saving it has to take over the
        // stored choice, so the second category stays off both in the fresh array and in what
        // preferences return.
        Category[] fresh = Category.parse(server); // as LaunchScreen saves it at every start
        Category.saveChangesToSharedPref(app, fresh);
        assertFalse(fresh[1].isEnabled);
        assertFalse(Category.retrieveFromPrefernces(app)[1].isEnabled);
        assertEquals("welcome_job", Category.getCategory("1", app).code);
        // An unknown id gives null, and text that is not a JSON array parses to an empty array.
        assertNull(Category.getCategory("9", app));
        assertEquals(0, Category.parse("<html>").length);
    }

    @Test
    public void distancesAreInMetres() {
        Coordinates berlin = new Coordinates(52.52, 13.405);
        // 0.01° of latitude is 0.01 × 111,320 m ≈ 1113 m.
        assertEquals(1113, berlin.distance(new Coordinates(52.53, 13.405)), 2); // 0.01° north
        // The same step east shrinks by cos 52.52° ≈ 0.609: 1113 × 0.609 ≈ 678 m.
        assertEquals(678, berlin.distance(new Coordinates(52.52, 13.415)), 2); // 0.01° east, narrower up north
        // Distance is the same both ways, and zero from a point to itself.
        assertEquals(berlin.distance(new Coordinates(53.5503, 10.0006)), new Coordinates(53.5503, 10.0006).distance(berlin), 1e-6);
        assertEquals(0, berlin.distance(new Coordinates(52.52, 13.405)), 0);
        // toString gives "lat,lon" with the plain double digits.
        assertEquals("52.52,13.405", berlin.toString()); // as the search suggestions hand a place on
    }
}
