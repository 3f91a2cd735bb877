/*
 * Runs the main screen end to end against the backend: startOverview() goes through the launch
 * screen with a fixed GPS fix at Berlin's centre, and each test then works the map, the search
 * tab, the filter screen, the own-position button, job alerts and place search. Each test checks
 * both what the screen shows and the job request the backend received last. Markers are read
 * through the map's shadow; each marker's tag is a TaskGroup, which jobsOnMap() and markerOf()
 * turn into sorted job-id lists and look-ups by job. seed() and useSeed() change the backend's
 * data before a test starts the app.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.CoordinatesBox;
import de.evrono.appjobber.helper.RewardFilterOptions;
import de.evrono.appjobber.helper.TaskGroup;
import de.evrono.appjobber.model.SenseTaskShort;
import location.ShadowPlaceGeocoder;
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
        grantPermissions();
        // The last known GPS fix is the phone's position, and the camera later centres on it at
        // 52.52 north.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5200);
        here.setLongitude(13.4050);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        // The dialog showing Berlin-Mitte has to be answered with the positive button before the
        // launch screen starts the next screen.
        answerDialog("Berlin-Mitte", DialogInterface.BUTTON_POSITIVE);
        Intent next = waitForStarted(launch);
        assertEquals(Overview.class.getName(), next.getComponent().getClassName());
        Overview overview = launch(next);
        // The map view appears only after setup, so the test waits for it before anything looks it
        // up.
        waitFor("the map", () -> overview.findViewById(R.id.map) != null);
        return overview;
    }

    static ShadowGoogleMap mapOf(Activity activity) {
        // The map is found through its view, and ShadowGoogleMap.of gives the shadow that holds
        // its markers and camera.
        return ShadowGoogleMap.of(activity.findViewById(R.id.map));
    }

    /** job ids of each marker, by the marker's id */
    static Map<String, List<Long>> jobsOnMap(ShadowGoogleMap map) {
        // A TreeMap keeps markers in id order, so the printed grouping repeats from run to run.
        Map<String, List<Long>> jobs = new TreeMap<>();
        for (Marker m : map.getMarkers()) {
            List<Long> ids = new ArrayList<>();
            for (SenseTaskShort t : ((TaskGroup) m.getTag()).getTasks()) ids.add(t.getId());
            // Sorting the ids lets tests compare a group with Arrays.asList whatever order the
            // group holds its jobs in.
            ids.sort(null);
            jobs.put(m.getId(), ids);
        }
        return jobs;
    }

    static Marker markerOf(ShadowGoogleMap map, long jobId) {
        for (Marker m : map.getMarkers()) {
            for (SenseTaskShort t : ((TaskGroup) m.getTag()).getTasks()) if (t.getId() == jobId) return m;
        }
        // A job that is on no marker fails the test with its id.
        throw new AssertionError("no marker for job " + jobId);
    }

    @Test
    public void jobsNearMeShowAsMarkersGroupedAndColouredByReward() throws Exception {
        Overview overview = startOverview();
        ShadowGoogleMap map = mapOf(overview);
        // Ten jobs make nine markers, since 101 and 104 share one at the start zoom.
        waitFor("the jobs on the map", () -> map.getMarkers().size() == 9);

        // the first fix moved the camera; the request asked for the visible box, and every job shown lies in it
        assertEquals(52.52, map.googleMap().getCameraPosition().target.latitude, 1e-9);
        CoordinatesBox box = new CoordinatesBox(map.googleMap().getProjection().getVisibleRegion());
        Map<String, String> query = backend.lastJobQuery();
        // The request's minLat and maxLon match the south and east edges of the box built from the
        // same visible region.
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
        // badges: 101 is new, 107 not (its top right corner shows its colour)
        assertEquals(colour(R.color.appJobberGreen), icon(markerOf(map, 107)).getPixel(40, 8));
        // The grouping is printed so a failed run shows it.
        for (Map.Entry<String, List<Long>> m : jobsOnMap(map).entrySet()) System.out.println("marker " + m.getKey() + ": jobs " + m.getValue());
        screenshot(overview, "target/overview-map.png");
    }

    /** what the screen shows, for a person to look at */
    static void screenshot(Activity activity, String file) throws Exception {
        // The whole decor view is drawn, so the screen has to be laid out already;
        // Bitmap.createBitmap refuses a zero width or height.
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void calloutOfAJobOpensShow() {
        Overview overview = startOverview();
        ShadowGoogleMap map = mapOf(overview);
        waitFor("the jobs on the map", () -> map.getMarkers().size() == 9);
        map.clickMarker(markerOf(map, 109));
        // Idling the main looper runs the work the click posted, so the callout is filled before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();

        View callout = overview.findViewById(R.id.bottom_toolbar);
        assertEquals(View.VISIBLE, callout.getVisibility());
        assertEquals("Passanten-Umfrage am Platz", text(callout, R.id.toolbar_title));
        assertEquals("€5.00", text(callout, R.id.toolbar_reward));
        // Job 109 sits at 52.522, 13.42; from 52.52, 13.405 that is about 1016 m east and 223 m
        // north, some 1040 m, shown as 1 km.
        assertEquals("1 km", text(callout, R.id.toolbar_distance));
        callout.performClick();
        Intent show = waitForStarted(overview);
        assertEquals(Show.class.getName(), show.getComponent().getClassName());
        assertEquals(109L, show.getLongExtra("de.evrono.show.jobID", 0));
        assertEquals(52.52, ((Coordinates) show.getSerializableExtra("de.evrono.joblits.location")).latitude, 1e-9);
        // No reservation id goes with a job opened from the map.
        assertFalse(show.hasExtra("de.evrono.show.reservationID"));
    }

    @Test
    public void aGroupZoomsIn() {
        Overview overview = startOverview();
        ShadowGoogleMap map = mapOf(overview);
        waitFor("the jobs on the map", () -> map.getMarkers().size() == 9);
        Marker group = null;
        // The last marker that holds more than one job is taken; at the start 101 and 104 share
        // one.
        for (Marker m : map.getMarkers()) if (((TaskGroup) m.getTag()).getTasks().size() > 1) group = m;
        List<Long> jobs = jobsOnMap(map).get(group.getId());
        float zoom = map.googleMap().getCameraPosition().zoom;
        map.clickMarker(group);
        // The wait ends once the group's first two jobs sit on different markers, which takes a
        // redraw at the new zoom.
        waitFor("the group apart", () -> markerOf(map, jobs.get(0)) != markerOf(map, jobs.get(1)));
        // More than one zoom level in means each metre takes more than twice as many pixels on
        // screen.
        assertTrue(map.googleMap().getCameraPosition().zoom > zoom + 1);
        // A group opens no callout.
        assertEquals(View.GONE, overview.findViewById(R.id.bottom_toolbar).getVisibility());
    }

    @Test
    public void aStartedJobShowsOnceWhenTheMapIsDrawnAgain() {
        Overview overview = startOverview();
        ShadowGoogleMap map = mapOf(overview);
        waitFor("the jobs on the map", () -> map.getMarkers().size() == 9);
        ShowTest.start(102);
        map.googleMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.52, 13.406))); // a small drag
        // One second of looper time runs the work the camera move posts, including anything
        // delayed up to that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After ShowTest.start(102), job 102 must appear in exactly one marker's list.
        assertEquals(1, jobsOnMap(map).values().stream().filter(ids -> ids.contains(102L)).count());
    }

    @Test
    public void searchTabListsTheSearchJobsWithCategoryTabs() {
        Overview overview = startOverview();
        ShadowGoogleMap map = mapOf(overview);
        waitFor("the jobs on the map", () -> map.getMarkers().size() == 9);
        // the person drags the map a little east; the search jobs come again with the next load
        map.googleMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.52, 13.43)));
        // The search jobs come with a load, so the test waits until a request for the new centre
        // has gone out.
        waitFor("the next load", () -> queriedAround(52.52, 13.43));
        shadowOf(Looper.getMainLooper()).idle();

        ((TabLayout) overview.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The second fragment holds the page that the second tab shows.
        View page = overview.getSupportFragmentManager().getFragments().get(1).getView();
        ListView rows = page.findViewById(R.id.list);
        assertEquals(Arrays.asList(111L, 113L, 112L), ids(rows)); // by reward
        TabLayout categories = page.findViewById(R.id.tabs);
        assertEquals(3, categories.getTabCount()); // Alle, Kartierung, Handel
        // The category tabs filter the same list in place: after tab 2 the adapter holds only 112.
        categories.getTabAt(2).select();
        assertEquals(Arrays.asList(112L), ids(rows));
        // populateItems lays out the rows, so performItemClick finds a child view at position 0.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        Intent show = waitForStarted(overview);
        assertEquals(Show.class.getName(), show.getComponent().getClassName());
        assertEquals(112L, show.getLongExtra("de.evrono.show.jobID", 0));

        // the phone turned: the screen comes again with its search jobs
        Bundle state = new Bundle();
        // Saving the state into a bundle and building a new Overview from it replays a turn of the
        // phone.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(overview, state);
        Overview turned = Robolectric.buildActivity(Overview.class, overview.getIntent()).setup(state).get();
        assertEquals(Arrays.asList(111L, 113L, 112L), ids(turned.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.list)));
    }

    @Test
    public void filtersChangeTheNextRequestAndTheMarkers() {
        Overview overview = startOverview();
        ShadowGoogleMap map = mapOf(overview);
        waitFor("the jobs on the map", () -> map.getMarkers().size() == 9);
        // The first load asks for all categories and a minimum reward of 0.
        assertFalse(backend.lastJobQuery().containsKey("categories")); // all categories
        assertEquals("0", backend.lastJobQuery().get("min_filter_reward"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the start's delayed reloads have run

        shadowOf(overview).clickMenuItem(R.id.filter_action);
        Intent filterIntent = waitForStarted(overview);
        // The filter screen is opened from the intent Overview started.
        CategoryFilterActivity filter = launch(filterIntent);
        RecyclerView rows = filter.findViewById(R.id.recyleview_category);
        // Tapping Fotos switches that category off, and tapping "ab 2.00 €" sets a minimum reward
        // of 2.
        tapRow(rows, "Fotos");
        tapRow(rows, "ab 2.00 €");
        filter.findViewById(R.id.save_category_button).performClick();
        assertTrue(filter.isFinishing());
        // The result is handed to Overview by hand, with the filter screen's own result code and
        // intent.
        shadowOf(overview).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        // The reload may come later, so the test waits for both the new minimum in the request and
        // fewer markers.
        waitFor("the filtered jobs", () -> "2".equals(backend.lastJobQuery().get("min_filter_reward")) && jobsOnMap(map).size() < 9);
        // Only the id of the switched-off category, 2, is missing from the list.
        assertEquals("1,3,4,5", backend.lastJobQuery().get("categories"));
        // the same visible box as before, south to north
        CoordinatesBox box = new CoordinatesBox(map.googleMap().getProjection().getVisibleRegion());
        assertEquals(box.latitudeSouth, Double.parseDouble(backend.lastJobQuery().get("minLat")), 1e-9);
        assertEquals(box.latitudeNorth, Double.parseDouble(backend.lastJobQuery().get("maxLat")), 1e-9);
        List<Long> all = new ArrayList<>();
        for (List<Long> ids : jobsOnMap(map).values()) all.addAll(ids);
        all.sort(null);
        assertEquals(Arrays.asList(104L, 105L, 106L, 107L, 109L), all); // no photo jobs, none under 2 €
    }

    @Test
    public void aRewardChosenAfterScrollingOrSwitchedOffKeepsTheCategories() throws Exception {
        JSONObject seed = seed();
        JSONArray steps = new JSONArray(), selected = new JSONArray();
        // Twelve reward steps, 0 to 11, with only the first, 0, selected.
        for (int i = 0; i < 12; i++) {
            steps.put(i);
            selected.put(i == 0);
        }
        seed.getJSONObject("reward_filter").put("filter_options", steps).put("selected_options", selected); // more steps than the screen shows
        useSeed(seed);
        Overview overview = startOverview();
        waitFor("the filter lists", () -> AppJobberApp.categoryDownloaded && AppJobberApp.rewardFilterDownloaded);
        shadowOf(overview).clickMenuItem(R.id.filter_action);
        CategoryFilterActivity filter = launch(waitForStarted(overview));
        RecyclerView rows = filter.findViewById(R.id.recyleview_category);
        // Scrolling to the end and back recycles the rows, so the taps below land on rebound
        // views.
        rows.scrollBy(0, 10000); // down to the last reward step and up again
        rows.scrollBy(0, -10000);
        tapRow(rows, "ab 2.00 €");
        // A second tap on the same step clears it.
        tapRow(rows, "ab 2.00 €"); // switched off again: no lower limit
        assertTrue(filter.findViewById(R.id.save_category_button).isEnabled());
        filter.findViewById(R.id.save_category_button).performClick();
        assertNull(overview.getSelectedCategories()); // all categories
        // Neither choice changed in the end: all categories stay chosen and the selected reward
        // filter is 0.
        assertEquals(0, RewardFilterOptions.retriveFromSharedPreference(overview).getSelectedFilter(), 0);
    }

    /** Scrolls the filter list to the row with the text and taps it. */
    private static void tapRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to each position and idling binds its view holder before it is read; rows
            // without a category_text label are passed over.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView label = row.findViewById(R.id.category_text);
            if (label != null && label.getText().toString().equals(text)) {
                row.performClick();
                return;
            }
        }
        // No row with exactly that text fails the test and names the text.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void ownPositionAndNavigationToAJob() {
        Overview overview = startOverview();
        ShadowGoogleMap map = mapOf(overview);
        waitFor("the jobs on the map", () -> map.getMarkers().size() == 9);
        map.googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.40, 13.10), 11)); // dragged away

        overview.findViewById(R.id.loaction_button).performClick();
        waitFor("jobs around me again", () -> queriedAround(52.52, 13.405));
        // The own-position button goes back to the fix at zoom 15 and loads the jobs around it.
        assertEquals(15, map.googleMap().getCameraPosition().zoom, 0);
        assertEquals(13.405, map.googleMap().getCameraPosition().target.longitude, 1e-9);

        // At zoom 15 job 109 has a marker of its own.
        waitFor("job 109 on the map", () -> jobsOnMap(map).containsValue(Arrays.asList(109L)));
        map.clickMarker(markerOf(map, 109));
        shadowOf(Looper.getMainLooper()).idle();
        overview.findViewById(R.id.navigate_to_button).performClick();
        Intent navigation = waitForStarted(overview);
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The geo URI gives the job's point with six decimals, then the same point as a query
        // labelled with the job title.
        assertEquals("geo:52.522000,13.420000?q=52.522000,13.420000(Passanten-Umfrage am Platz)", navigation.getData().toString());
    }

    @Test
    public void goesToAPlaceFromAJobAlertOrTheSearchBox() {
        Overview overview = startOverview();
        ShadowGoogleMap map = mapOf(overview);
        waitFor("the jobs on the map", () -> map.getMarkers().size() == 9);
        // a job alert's place: JobAlertsActivity starts the running Overview (singleTop) with CLEAR_TOP again
        overview.onNewIntent(new Intent(overview, Overview.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("profile", overview.getProfile()).putExtra("goTo", new Coordinates(52.50, 13.45)));
        waitFor("the jobs at the place", () -> queriedAround(52.50, 13.45));
        // The camera moves exactly to the alert's place.
        assertEquals(new LatLng(52.50, 13.45), map.googleMap().getCameraPosition().target);

        // the search box: its suggestions come from the app's provider, the chosen one comes back as a search
        ShadowPlaceGeocoder.addPlace("20095", "Hamburg", 53.5503, 10.0006);
        // The last path segment is the typed text "hamb", which the place added to the geocoder
        // shadow answers.
        Cursor suggestions = overview.getContentResolver().query(
                Uri.parse("content://de.evrono.appjobber.data.SuggestionContentProvider/search_suggest_query/hamb"), null, null, null, null);
        assertTrue(suggestions.moveToFirst());
        // Column 1 is the text shown, postcode then name; column 2 is the data handed back with
        // the search.
        assertEquals("20095 Hamburg", suggestions.getString(1));
        // The suggestion's data goes back as EXTRA_DATA_KEY, and the camera ends on the place it
        // names.
        overview.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "hamb")
                .putExtra(SearchManager.EXTRA_DATA_KEY, suggestions.getString(2)));
        waitFor("the jobs at Hamburg", () -> queriedAround(53.5503, 10.0006));
        assertEquals(new LatLng(53.5503, 10.0006), map.googleMap().getCameraPosition().target);
        // A searched place is shown at zoom 12.
        assertEquals(12, map.googleMap().getCameraPosition().zoom, 0);
    }

    /** whether the last job request asked for the box around the point */
    private boolean queriedAround(double lat, double lon) {
        Map<String, String> q = backend.lastJobQuery();
        // The request matches when both its lat and lon parameters are within 0.001° of the point,
        // about 111 m north to south.
        return Math.abs(Double.parseDouble(q.get("lat")) - lat) < 1e-3 && Math.abs(Double.parseDouble(q.get("lon")) - lon) < 1e-3;
    }

    private static List<Long> ids(ListView rows) {
        List<Long> ids = new ArrayList<>();
        // getItemId gives each row's job id in the adapter's current order, so a category tab's
        // filter shows here.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) ids.add(rows.getAdapter().getItemId(i));
        return ids;
    }

    /** Job 114, a retail job (like 105) 10 m east of job 109: the two make a tiny group. */
    private void seedJobBeside109() throws Exception {
        JSONObject seed = seed();
        JSONArray jobs = seed.getJSONArray("jobs");
        // jobs.length() is read again on each pass, so the appended copy is visited too, but its
        // id 114 makes no second copy.
        for (int i = 0; i < jobs.length(); i++) {
            if (jobs.getJSONObject(i).getInt("id") == 105) {
                // The copy keeps 105's other fields, its category among them. 13.42015 lies
                // 0.00015° east of 109's 13.42, about 0.00015 × 67,800 m ≈ 10 m.
                jobs.put(new JSONObject(jobs.getJSONObject(i).toString()).put("id", 114).put("location", "POINT(13.42015 52.5220)"));
            }
        }
        useSeed(seed);
    }

    private static JSONObject seed() throws Exception {
        // The path is taken relative to the working directory.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
    }

    /** The stand-in starts again with that seed. */
    private void useSeed(JSONObject seed) throws Exception {
        Path file = Paths.get("target/seed-test.json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The property names the file only while reset runs.
        System.setProperty("backend.seed", file.toString());
        try {
            backend.reset();
        } finally {
            // The finally removes the property even when reset fails, so later resets never see
            // this seed.
            System.clearProperty("backend.seed");
        }
    }

    @Test
    public void aTinyGroupOpensTheJobListSortedWithCategoryTabs() throws Exception {
        seedJobBeside109();
        Overview overview = startOverview();
        ShadowGoogleMap map = mapOf(overview);
        // The test waits for a marker that holds exactly 109 and 114.
        waitFor("the jobs on the map", () -> jobsOnMap(map).containsValue(Arrays.asList(109L, 114L)));
        map.clickMarker(markerOf(map, 114));
        shadowOf(Looper.getMainLooper()).idle();
        View callout = overview.findViewById(R.id.bottom_toolbar);
        // A tiny group's callout names the number of jobs, not a job title.
        assertEquals("2 Jobs an dieser Stelle", text(callout, R.id.toolbar_title));
        callout.performClick();
        JobListActivity list = launch(waitForStarted(overview));

        ListView rows = list.findViewById(R.id.list);
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getAdapter().getCount());
        // 109 is about 1 km away and 114 about 10 m further east, so 109 comes first.
        assertEquals(109L, rows.getAdapter().getItemId(0)); // the nearer one first
        assertEquals("1 km", text(rows.getChildAt(0), R.id.distance));
        TabLayout tabs = list.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Handel", tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        // Of the two jobs, only 114 is left under the third tab.
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        Intent show = waitForStarted(list);
        assertEquals(Show.class.getName(), show.getComponent().getClassName());
        assertEquals(114L, show.getLongExtra("de.evrono.show.jobID", 0));
        // The list hands the person's position on to the job screen, as the map callout does.
        assertEquals(52.52, ((Coordinates) show.getSerializableExtra("de.evrono.joblits.location")).latitude, 1e-9);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int colour(int res) {
        return ContextCompat.getColor(AppJobberApp.get(), res);
    }

    private static Bitmap icon(Marker marker) {
        // The marker's icon descriptor is turned back into a bitmap through the maps shadow so its
        // pixels can be read.
        return ShadowBitmapDescriptorFactory.bitmapOf(((ShadowMarker) Shadow.extract(marker)).getIcon());
    }

    private static int centre(Marker marker) {
        // Pixel (24, 24) is taken as the marker's centre, where the reward colour shows.
        return icon(marker).getPixel(24, 24);
    }
}
