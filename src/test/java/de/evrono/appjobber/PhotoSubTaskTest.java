/*
 * Robolectric tests that walk the photo subtask through its screens as a user would and check the
 * status text, the stored PictureDocs and the saved image files. A photo enters in one of three
 * ways: from the in-app WDWCamera screen, from the phone's camera app, or as a gallery import. It
 * then passes through the attribute, position and viewer screens. The static helpers build JPEGs
 * in memory and act out one screen each. Each step launches the intent that PhotoSubTaskActivity
 * last started for result, and returnResult must hand that result back before the next step can
 * read a new intent. Some setup is shared state read by the app, so it has to happen before the
 * click that uses it: ShadowCameraView.nextPicture, the registered camera info, and content
 * resolver streams and providers.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import camera.ShadowCameraView;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.model.PhotosSubTask;
import de.evrono.appjobber.model.PictureDoc;
import de.evrono.appjobber.subtask.photo.PhotoSubTaskActivity;
import de.evrono.appjobber.subtask.photo.PhotoSubTaskAttributeActivity;
import de.evrono.appjobber.subtask.photo.ShowPhoto;
import de.evrono.appjobber.subtask.photo.WDWCamera;
import maps.ShadowGoogleMap;

/**
 * Native graphics make BitmapFactory decode real pixels, so the width checks against decoded files
 * and shown bitmaps see the JPEG's true size.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSubTaskTest extends SubtaskTestBase {

    /**
     * Encodes a blank w×h RGB image with ImageIO. Only its size matters, because the tests tell
     * photos apart and detect turns purely by width; for example, jpeg(640, 480) decodes 640 wide.
     */
    static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** a JPEG whose EXIF orientation tells a viewer to turn it */
    static byte[] jpeg(int w, int h, int orientation) throws Exception {
        // ExifInterface edits a file on disk, so the plain JPEG is written to a temp file, tagged,
        // saved and read back. The pixels stay w×h and only the tag changes: jpeg(800, 600,
        // ROTATE_90) still stores 800×600, and shown upright it is 600 wide.
        File file = File.createTempFile("exif", ".jpg");
        Files.write(file.toPath(), jpeg(w, h));
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** takes a photo in the camera screen that PhotoSubTaskActivity starts, and hands its result back */
    static void takePhoto(PhotoSubTaskActivity photos) throws Exception {
        // No camera app is registered with the package manager here, so the click is expected to
        // open the in-app WDWCamera screen.
        photos.findViewById(R.id.take_photo).performClick();
        Intent cameraIntent = startedForResult(photos);
        assertEquals(WDWCamera.class.getName(), cameraIntent.getComponent().getClassName());
        // The camera info for camera 0 is added before the screen is built, so it is already
        // present when the screen sets up its camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ActivityController<WDWCamera> controller = Robolectric.buildActivity(WDWCamera.class, cameraIntent).setup();
        WDWCamera camera = controller.get();
        assertEquals(View.GONE, camera.findViewById(R.id.review_container).getVisibility());
        // This is the image the shadow camera view returns on the next shutter press, so it must
        // be set before the click.
        ShadowCameraView.nextPicture = jpeg(640, 480);
        assertTrue(camera.findViewById(R.id.shutter_button).isEnabled());
        camera.findViewById(R.id.shutter_button).performClick();
        // Lets the picture callback run on the main looper; only then does the review container
        // switch to visible.
        idle();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.review_container).getVisibility());
        // Continue accepts the reviewed shot, and returnResult passes the camera screen's result
        // on to the photo list.
        camera.findViewById(R.id.button_continue).performClick();
        returnResult(photos, camera);
        // the closed camera screen no longer listens to the GPS and the sensors
        controller.pause().stop().destroy();
        assertFalse(shadowOf((LocationManager) camera.getSystemService(Activity.LOCATION_SERVICE)).getLocationUpdateListeners().contains(camera));
        assertFalse(shadowOf((SensorManager) camera.getSystemService(Activity.SENSOR_SERVICE)).hasListener(camera));
    }

    /** chooses the second option and fills in the number and the text */
    static void fillAttributes(PhotoSubTaskAttributeActivity attributes, String number) {
        // Each ViewGroup child is treated as a radio group and gets its second button clicked;
        // each EditText gets either the number or a fixed text. Only a field whose input type
        // equals 4098 receives the number. In the first test this stores side "right" and posters
        // 3.
        ViewGroup list = attributes.findViewById(R.id.attribute_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof ViewGroup) {
                ((RadioButton) ((ViewGroup) v).getChildAt(1)).performClick();
            } else if (v instanceof EditText) {
                ((EditText) v).setText(((EditText) v).getInputType() == 4098 ? number : "Sommerplakat");
            }
        }
    }

    static View photo(PhotoSubTaskActivity photos, int index) {
        // The RecyclerView lays out its rows on the looper, so idling first makes sure the view
        // holder at this adapter position exists.
        idle();
        return ((RecyclerView) photos.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(index).itemView;
    }

    /** imports the JPEGs as the gallery hands them back */
    static void fromGallery(PhotoSubTaskActivity photos, byte[]... pictures) {
        // Only the ACTION_GET_CONTENT intent is checked; the test then plays the gallery's part by
        // sending back its result.
        photos.findViewById(R.id.from_gallery).performClick();
        Intent gallery = startedForResult(photos);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        ClipData clip = null;
        // Each picture gets its own content URI with a supplier that builds a fresh stream on
        // every open, so the app can read it more than once. The first URI creates the ClipData
        // and the rest are added as items, so three pictures become one clip with three items.
        for (int i = 0; i < pictures.length; i++) {
            Uri picked = Uri.parse("content://media/external/images/" + i);
            byte[] picture = pictures[i];
            shadowOf(AppJobberApp.get().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(picture));
            if (clip == null) clip = ClipData.newRawUri("", picked);
            else clip.addItem(new ClipData.Item(picked));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, result);
        // The import finishes in the background, so the helper waits until the status text differs
        // from what it showed just after the result arrived.
        String before = text(photos, R.id.status_text);
        waitFor("the gallery photos", () -> !text(photos, R.id.status_text).equals(before));
    }

    @Test
    public void cameraGalleryAndAttributesCompleteTheJob() throws Exception {
        // In job 102 the shop-window row asks for two photos, which is why the status counts up to
        // "2 von 2".
        startJob(102);
        PhotoSubTaskActivity photos = openRow("Fotografiere das Schaufenster");
        takePhoto(photos);
        // cancelling the attributes of a new photo drops it
        PhotoSubTaskAttributeActivity attributes = launch(startedForResult(photos));
        attributes.findViewById(R.id.cancel_button).performClick();
        returnResult(photos, attributes);
        assertEquals("0 von 2 Fotos", text(photos, R.id.status_text));
        assertTrue(((PhotosSubTask) stored(1)).getPictureDocs().isEmpty());

        takePhoto(photos);
        attributes = launch(startedForResult(photos));
        fillAttributes(attributes, "3");
        attributes.findViewById(R.id.save_button).performClick();
        returnResult(photos, attributes);
        // The count rises only once the attributes are saved; the cancelled photo above added
        // nothing.
        assertEquals("1 von 2 Fotos", text(photos, R.id.status_text));
        PictureDoc doc = ((PhotosSubTask) stored(1)).getPictureDocs().get(0);
        // A non-empty file shows the camera bytes were written to the PictureDoc's file.
        assertTrue(doc.getFile().length() > 0);
        assertEquals("right", doc.getAttributes().get("side").getStringResult());
        assertEquals(Integer.valueOf(3), doc.getAttributes().get("posters").getIntResult());

        // a portrait photo from the gallery, turned by its EXIF orientation, is stored upright
        fromGallery(photos, jpeg(800, 600, ExifInterface.ORIENTATION_ROTATE_90));
        // The title switches once the second required photo is stored.
        assertEquals("Fotos erledigt", photos.getSupportActionBar().getTitle().toString());
        // The 800×600 picture is tagged to be turned by 90, so the stored upright file decodes 600
        // wide.
        assertEquals(600, BitmapFactory.decodeFile(((PhotosSubTask) stored(1)).getPictureDocs().get(1).getFile().getPath()).getWidth());
        // Back closes the photo list, and its result updates the job screen's row.
        photos.onBackPressed();
        returnResult(show, photos);
        assertEquals("2 von 2 Fotos", doneRow("Fotografiere das Schaufenster"));
    }

    /** The phone's camera app takes the photo; no location is known, and the media store says the photo is turned by 90 degrees. */
    @Test
    public void cameraAppPhotoIsKeptAndTurnedAsTheMediaStoreSays() throws Exception {
        startJob(102);
        PhotoSubTaskActivity photos = openRow("Fotografiere das Schaufenster");
        // With a camera app resolving ACTION_IMAGE_CAPTURE, the click hands the shot to that app
        // instead of WDWCamera.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.android.camera";
        cameraApp.activityInfo.name = "com.android.camera.Camera";
        shadowOf(photos.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        photos.findViewById(R.id.take_photo).performClick();
        idle();
        Intent camera = startedForResult(photos);
        // The app names the output file in EXTRA_OUTPUT; the test acts as the camera app by
        // writing a 640×480 JPEG under that name in the files directory.
        File file = new File(photos.getFilesDir(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        Files.write(file.toPath(), jpeg(640, 480));
        // The fake media store answers any query with one row under the requested column names.
        // addRow takes exactly two values, so the app's query is expected to ask for two columns,
        // whose values are 90 and then the file's length.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor rows = new MatrixCursor(columns);
                rows.addRow(new Object[]{90, file.length()});
                return rows;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // A camera app that writes to EXTRA_OUTPUT may return no data intent, so null is sent with
        // RESULT_OK.
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        // The app shows a dialog while it processes the photo, and the wait ends when that dialog
        // closes.
        waitFor("the processed photo", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ((PhotosSubTask) stored(1)).getPictureDocs().size());
        // The 640×480 file is turned by 90 and written back in place, so it now decodes 480 wide.
        assertEquals(480, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void manualPositionsAtTheWantedPlacesCompleteTheJob() throws Exception {
        startJob(103);
        PhotoSubTaskActivity photos = openRow("Fotografiere das Denkmal");
        // These are the two places the photos must end up at, one per loop pass.
        LatLng[] wanted = {new LatLng(52.5162, 13.4003), new LatLng(52.5170, 13.4019)};
        for (int i = 0; i < 2; i++) {
            // The device location is set before each photo, so the position screen opens centred
            // on it, as the latitude check below confirms within 1e-6.
            position(52.5166, 13.4011, 12);
            takePhoto(photos);
            AdjustPosition adjust = launch(startedForResult(photos));
            idle();
            ShadowGoogleMap map = ShadowGoogleMap.of(adjust.findViewById(R.id.map));
            assertEquals(52.5166, map.googleMap().getCameraPosition().target.latitude, 1e-6);
            map.googleMap().moveCamera(CameraUpdateFactory.newLatLng(wanted[i]));
            // The first continue accepts the map position and reveals the angle arrows.
            adjust.findViewById(R.id.continue_button).performClick();
            View arrows = adjust.findViewById(R.id.adjust_position_angle_container);
            assertEquals(View.VISIBLE, arrows.getVisibility());
            idle();
            View mapView = adjust.findViewById(R.id.map);
            // A touch 100 px straight right of the map's centre sets the direction; the check on
            // the second photo expects it to yield an angle of 90 within 0.5.
            arrows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, mapView.getWidth() / 2f + 100, mapView.getHeight() / 2f, 0));
            adjust.findViewById(R.id.continue_button).performClick();
            returnResult(photos, adjust);
            assertEquals((i + 1) + " von 2 Fotos", text(photos, R.id.status_text));
        }
        assertEquals("Fotos erledigt", photos.getSupportActionBar().getTitle().toString());
        PictureDoc doc = ((PhotosSubTask) stored(1)).getPictureDocs().get(1);
        // The stored location of the second photo must lie within 1 of its wanted place, as
        // measured by Coordinates.distance.
        assertEquals(new Coordinates(52.5170, 13.4019).distance(doc.getLocation()), 0, 1);
        assertEquals(90, doc.getAngle(), 0.5);

        // the viewer sends a photo to the position editing, and leaving it keeps the photo
        photo(photos, 0).performClick();
        ShowPhoto viewer = launch(startedForResult(photos));
        viewer.findViewById(R.id.edit_button).performClick();
        returnResult(photos, viewer);
        AdjustPosition adjust = launch(startedForResult(photos));
        // The viewer opens the position screen in edit mode, which is marked by this extra.
        assertTrue(adjust.getIntent().getBooleanExtra("AdjustPosition.is_edit", false));
        // Leaving edit mode with back must not drop the photo, so the count stays at 2.
        adjust.onBackPressed();
        returnResult(photos, adjust);
        assertEquals(2, ((PhotosSubTask) stored(1)).getPictureDocs().size());

        photos.onBackPressed();
        returnResult(show, photos);
        assertEquals("2 von 2 Fotos", doneRow("Fotografiere das Denkmal"));
    }

    @Test
    public void positionStepsWaitForTheMapAndBackShowsTheGivenHelp() {
        // A help id of -1 together with a help text makes the screen show the given text.
        Intent intent = new Intent(AppJobberApp.get(), AdjustPosition.class).putExtra(AdjustPosition.KEY_NEED_ANGLE, true)
                .putExtra(AdjustPosition.KEY_OLD, new Coordinates(52.5166, 13.4011))
                .putExtra(AdjustPosition.KEY_POSITION_HELP_ID, -1).putExtra(AdjustPosition.KEY_POSITION_HELP_TEXT, "Stell dich vor das Denkmal");
        // the screen is up, its map has not loaded yet
        AdjustPosition adjust = Robolectric.buildActivity(AdjustPosition.class, intent).create().start().resume().get();
        // The map type, continue and back are pressed before the map exists; none of them may
        // crash the screen.
        adjust.findViewById(R.id.maptype_button).performClick();
        adjust.findViewById(R.id.continue_button).performClick();
        adjust.onBackPressed();
        assertEquals("Stell dich vor das Denkmal", text(adjust, R.id.adjust_help_text));
        // While the map is still missing, continue does not finish the screen.
        adjust.findViewById(R.id.continue_button).performClick();
        adjust.findViewById(R.id.continue_button).performClick();
        assertFalse(adjust.isFinishing());
        // Idling lets the map load; after that, one continue ends the screen with RESULT_OK.
        idle();
        adjust.findViewById(R.id.continue_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(adjust).getResultCode());
    }

    @Test
    public void viewerSavesTheTurnItShowsForAPhotoWithExifOrientation() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // A 300×200 picture tagged to be turned by 90 is shown 200 wide.
        Files.write(file.toPath(), jpeg(300, 200, ExifInterface.ORIENTATION_ROTATE_90));
        ShowPhoto viewer = launch(new Intent(AppJobberApp.get(), ShowPhoto.class).putExtra(ShowPhoto.KEY_FILEPATH, file.getPath()));
        assertEquals(200, shownWidth(viewer));
        // One more quarter turn on top of the EXIF turn brings it back to landscape, so the saved
        // file decodes 300 wide.
        viewer.findViewById(R.id.rotate_button).performClick();
        shadowOf(viewer).clickMenuItem(R.id.save_options);
        waitFor("the rotated photo", viewer::isFinishing);
        assertEquals(300, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    static int shownWidth(ShowPhoto viewer) {
        // Reads the width of the bitmap the viewer currently shows, which identifies the photo and
        // how it is turned.
        return ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageview)).getDrawable()).getBitmap().getWidth();
    }

    static void swipe(ShowPhoto viewer, float dx) {
        // Down, a halfway move and up, 20 ms apart at the same height, make one horizontal drag of
        // dx pixels; a negative dx drags to the left.
        View image = viewer.findViewById(R.id.imageview);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 300, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 240 + dx / 2, 300, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 240 + dx, 300, 0));
    }

    @Test
    public void viewerSwipesRotatesDeletesEditsAndShowsTheExample() throws Exception {
        startJob(102);
        PhotoSubTaskActivity photos = openRow("Fotografiere das Schaufenster");
        // The widths 300, 200 and 250 let the tests tell the three imported photos apart.
        fromGallery(photos, jpeg(300, 200), jpeg(200, 300), jpeg(250, 250));

        photo(photos, 0).performClick();
        ShowPhoto viewer = launch(startedForResult(photos));
        assertEquals(300, shownWidth(viewer));
        // A leftward drag moves to the next photo (200 wide), and a rightward drag goes back to
        // the first (300 wide).
        swipe(viewer, -200);
        assertEquals(200, shownWidth(viewer));
        swipe(viewer, 200);
        assertEquals(300, shownWidth(viewer));

        // The 300×200 photo turned once and saved is stored 200 wide.
        viewer.findViewById(R.id.rotate_button).performClick();
        shadowOf(viewer).clickMenuItem(R.id.save_options);
        waitFor("the rotated photo", viewer::isFinishing);
        returnResult(photos, viewer);
        File first = ((PhotosSubTask) stored(1)).getPictureDocs().get(0).getFile();
        assertEquals(200, BitmapFactory.decodeFile(first.getPath()).getWidth());

        photo(photos, 1).performClick();
        viewer = launch(startedForResult(photos));
        // Deleting the second of three photos leaves two, which still meets the two the job asks
        // for.
        viewer.findViewById(R.id.delete_button).performClick();
        returnResult(photos, viewer);
        assertEquals("2 von 2 Fotos", text(photos, R.id.status_text));
        assertEquals(2, ((PhotosSubTask) stored(1)).getPictureDocs().size());

        // the viewer edits the attributes of a photo: cancelling keeps it, OK stores them
        for (boolean ok : new boolean[]{false, true}) {
            photo(photos, 1).performClick();
            viewer = launch(startedForResult(photos));
            viewer.findViewById(R.id.edit_button).performClick();
            returnResult(photos, viewer);
            PhotoSubTaskAttributeActivity attributes = launch(startedForResult(photos));
            fillAttributes(attributes, "2");
            attributes.findViewById(ok ? R.id.save_button : R.id.cancel_button).performClick();
            returnResult(photos, attributes);
            assertEquals(2, ((PhotosSubTask) stored(1)).getPictureDocs().size());
        }
        photo(photos, 1).performClick();
        // The viewer's attribute text shows the count saved in the second pass.
        assertTrue(text(launch(startedForResult(photos)), R.id.attribute_text).contains("Anzahl Plakate: 2"));

        // the footer's example picture opens in the viewer from its URL
        TextView footer = (TextView) photo(photos, 2);
        // getCompoundDrawables lists left, top, right, bottom, so index 2 is the example picture
        // drawn at the right once it has loaded.
        waitFor("the example picture", () -> footer.getCompoundDrawables()[2] != null);
        // An ACTION_UP one pixel inside the right edge counts as a tap on that drawable.
        footer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, footer.getRight() - 1, 10, 0));
        Intent example = shadowOf(photos).getNextStartedActivity();
        assertTrue(example.getBooleanExtra("de.evrono.appjobber.isurl", false));
        ShowPhoto url = launch(example);
        // A viewer opened from a URL hides the button bar, so it offers no edit, delete or rotate.
        assertEquals(View.GONE, url.findViewById(R.id.buttonBar).getVisibility());
        waitFor("the downloaded example", () -> ((ImageView) url.findViewById(R.id.imageview)).getDrawable() != null);
        assertFalse(url.isFinishing());
    }
}
