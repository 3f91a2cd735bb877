/*
 * Runs the photo step of a reserved task: it reads the saved report for the reservation, picks the
 * photos subtask whose id was passed in, and shows its pictures in a two-column grid that ends in
 * a full-width footer with help text and an optional example image. Pictures come from the system
 * camera, an in-app camera or the gallery. Each one is written as
 * "<reservationId>-<nextPictureId>.jpg", turned upright and downsampled, wrapped in a PictureDoc,
 * and added to both the subtask and the grid adapter. The report is then written back, and
 * onActivityResult chains the position and attribute editors by request code. parseSubReports must
 * fill mSubTask and mListPhotoTasks before either is used, and background tasks share these fields
 * and mTmpFile with the UI thread.
 */
package de.evrono.appjobber.subtask.photo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import de.evrono.appjobber.AdjustPosition;
import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.AppJobberImageCache;
import de.evrono.appjobber.AppJobberThumbnailFactory;
import de.evrono.appjobber.R;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.PermissionHelper;
import de.evrono.appjobber.model.PhotoAttribute;
import de.evrono.appjobber.model.PhotosSubTask;
import de.evrono.appjobber.model.PictureDoc;
import de.evrono.appjobber.model.QuestionSubTask;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SubTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSubTaskActivity extends AppCompatActivity {

    /**
     * Adapter view types; the footer is the single extra row that follows every picture row.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    /**
     * Request codes tell onActivityResult which screen returned. REQUEST_PHOTO is the in-app
     * WDWCamera and REQUEST_PHOTO_NATIV is the system camera intent.
     */
    private static final int REQUEST_PHOTO = 0;
    private static final int REQUEST_SHOW_PHOTO = 1;
    private static final int REQUEST_NEW_POS = 2;
    private static final int REQUEST_GALLERY = 3;
    private static final int REQUEST_ATTRIBUTES = 4;
    private static final int REQUEST_PHOTO_NATIV = 5;
    /**
     * Every photos subtask of the task, found by parseSubReports and passed to
     * PhotosSubTask.getNextPictureId to derive picture ids and file names.
     */
    private ArrayList<PhotosSubTask> mListPhotoTasks;
    /**
     * The subtask this screen edits, chosen in parseSubReports by mSelectedID and type "photos";
     * it stays null until that parse succeeds.
     */
    private PhotosSubTask mSubTask;
    private TextView mStatustext;
    /**
     * File of the latest capture. The result handlers rebuild it with the same name formula that
     * takePhoto used, so both places must build names the same way.
     */
    private File mTmpFile;
    private long mReservationId;
    private PhotoSubTaskActivity mThis = this;
    private PhotoRecyclerAdapter mAdapter;
    /**
     * Location used for system-camera pictures. It is restored from saved state as 0,0 when none
     * was known, and it is replaced asynchronously by the fused provider in takePhoto.
     */
    private Location mMyLocation = null;
    /**
     * Id of the subtask to show, read from the "id" extra or from saved state.
     */
    private int mSelectedID;
    private SenseReport mReport;
    private SenseTaskLong mTask;
    private FusedLocationProviderClient locationClient;

    /**
     * The adapter constructor replaces this instance with a new one.
     */
    private AppJobberThumbnailFactory thumbFact = new AppJobberThumbnailFactory(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_subtask_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(R.string.photo_task_title);
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        // The first start reads the launching intent; a recreated activity reads the keys written
        // in onSaveInstanceState.
        Bundle b;
        if (savedInstanceState == null) {
            b = getIntent().getExtras();
        } else {
            b = savedInstanceState;
        }
        if (b != null) {
            mReservationId = b.getLong("de.evrono.show.reservationID");
            mTask = (SenseTaskLong) b.getSerializable("task");
            // The report is not passed in. It is read again from the application by reservation
            // id.
            mReport = ((AppJobberApp) getApplication()).readReport(mReservationId);
            mSelectedID = b.getInt("id");

            // A missing location reads as 0,0, which later checks treat as "no position".
            double lat = b.getDouble("locationLat", 0);
            double lon = b.getDouble("locationLon", 0);
            double dir = b.getDouble("locationBearing", 0);
            // Whenever a bundle exists, a Location object is built here, so later code sees 0,0
            // rather than null until the provider supplies a fix.
            mMyLocation = new Location("CUSTOM");
            mMyLocation.setBearing((float) dir);
            mMyLocation.setLatitude(lat);
            mMyLocation.setLongitude(lon);
        }
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            // mSubTask is always null on a new instance, so the report is parsed here.
            if (mSubTask == null) {
                parseSubReports();
            }
            // No task, no report, or no photos subtask with the selected id leaves nothing to
            // show, so the screen closes.
            if (mSubTask == null) {
                finish();
                return;
            }
            // The example image loads off the UI thread and reaches the footer through
            // PhotoRecyclerAdapter.addExample.
            if (mSubTask.hasPictrueUrl()) {
                new DownloadImageTask(this).execute(mSubTask.getPictureUrl());
            }
            recyclerView.setAdapter(mAdapter = new PhotoRecyclerAdapter(mSubTask));
            // Two columns. The span lookup gives the last position, the footer, both columns; with
            // 3 pictures the item count is 4, so position 3 spans 2.
            final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {

                    //special footer with the text
                    return position == layoutManager.getItemCount() - 1 ? 2 : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, true));
        }

        View view = findViewById(R.id.take_photo);
        if (view != null) {
            view.setOnClickListener(v -> takePhoto());
        }
        view = findViewById(R.id.from_gallery);
        if (view != null) {
            // The picker allows multiple selection. REQUEST_GALLERY handles both the ClipData form
            // and the single-Uri form of the answer.
            view.setOnClickListener(v -> {
                final Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                chooserIntent.setType("image/*");
                chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                PhotoSubTaskActivity.this.startActivityForResult(chooserIntent, PhotoSubTaskActivity.REQUEST_GALLERY);
            });
            // The gallery button stays wired up but is hidden when the subtask does not allow
            // album pictures.
            if (!mSubTask.isAlbumAllowed()) {
                view.setVisibility(View.GONE);
            }
        }
        //clean up pictures that are no longer valid
        mSubTask.deleteInvalidPictures();

        mStatustext = findViewById(R.id.status_text);
        updateStatusText();
        // Missing permissions are requested at start. rotateFile later depends on the image-read
        // permission and returns without rotating when it is missing.
        PermissionHelper ph = new PermissionHelper(this);
        if (!ph.areAllPermissionsGranted(true)) {
            ph.requestPermisions(false);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // The report is saved on every pause, so added or edited pictures outlive the activity.
        // This call also refreshes the status text.
        writeReport();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Keys mirror the ones read in onCreate.
        outState.putInt("id", mSelectedID);
        outState.putLong("de.evrono.show.reservationID", mReservationId);
        outState.putSerializable("task", mTask);
        // With no known location, 0,0 is stored; a missing bearing is stored as 0.
        if (mMyLocation == null) {
            mMyLocation = new Location("CUSTOM");
            mMyLocation.setLongitude(0);
            mMyLocation.setLatitude(0);
        }
        outState.putDouble("locationLat", mMyLocation.getLatitude());
        outState.putDouble("locationLon", mMyLocation.getLongitude());
        outState.putDouble("locationBearing", mMyLocation.hasBearing() ? mMyLocation.getBearing() : 0);

        super.onSaveInstanceState(outState);
    }

    private void updateStatusText() {
        // Shows the done points against the minimum photo count. The title switches to the "done"
        // text once the subtask is complete apart from optional items.
        mStatustext.setText(String.format(getString(R.string.photo_subtask_activity_subtitle), mSubTask.getDonePoints(), mSubTask.getMinPhotos()));
        final ActionBar actionbar = getSupportActionBar();

        if (mSubTask.isCompletedWithoutOptional() && actionbar != null) {
            actionbar.setTitle(R.string.done_photo_scan);
        } else if(actionbar != null){
            actionbar.setTitle(R.string.photo_task_title);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // AdjustPosition returned. The picture id defaults to -1 when the extra is missing.
            case REQUEST_NEW_POS:
                if (resultCode == RESULT_OK) {
                    if (mSubTask == null) {
                        parseSubReports();
                    }
                    Coordinates newLoc;
                    Bundle bundle = data.getExtras();
                    PictureDoc doc = mSubTask.getPictureDoc(bundle.getInt("AdjustPosition.picture_id", -1));
                    newLoc = (Coordinates) bundle.getSerializable("AdjustPosition.new");

                    // A 0,0 answer means the map had no position. The user is warned, nothing is
                    // stored, and the attribute editor still opens when attributes are configured.
                    if (newLoc != null && newLoc.latitude == 0 && newLoc.longitude == 0) {
                        Toast.makeText(this, R.string.no_location_available, Toast.LENGTH_LONG).show();

                        if (mSubTask.hasAttribues()) {
                            Intent attIntent = new Intent(mThis, PhotoSubTaskAttributeActivity.class);
                            attIntent.putExtra("Photo.Attributes", doc.getAttributes() == null ? mSubTask.getAttributes() : doc.getAttributes());
                            attIntent.putExtra("AdjustPosition.picture_id", doc.getId());
                            startActivityForResult(attIntent, REQUEST_ATTRIBUTES);
                        }
                        break;
                    }

                    // Stores the manual location and angle on the picture, updates the subtask's
                    // point for that id, saves, and then moves on to the attribute editor if there
                    // is one.
                    if (doc != null) {
                        doc.setManualLocation(newLoc);
                        mSubTask.putPoint(newLoc, doc.getId());
                        doc.setManualAngle(bundle
                                .getFloat("AdjustPosition.firstFix"));
                        writeReport();
                        if (mSubTask.hasAttribues()) {
                            Intent attIntent = new Intent(mThis, PhotoSubTaskAttributeActivity.class);
                            attIntent.putExtra("Photo.Attributes", doc.getAttributes() == null ? mSubTask.getAttributes() : doc.getAttributes());
                            attIntent.putExtra("AdjustPosition.picture_id", doc.getId());
                            startActivityForResult(attIntent, REQUEST_ATTRIBUTES);
                        }
                    }

                } else { //restore position
                    // Position editing was cancelled. When is_edit is true the picture is kept as
                    // it was; when it is false (a new picture) the picture is dropped from the
                    // subtask, the report and the grid.
                    if (data == null || data.getExtras() == null) {
                        break;
                    }
                    if (data.getExtras().getBoolean("AdjustPosition.is_edit", false)) {
                        break;
                    }
                    int pictureID = data.getExtras().getInt(
                            "AdjustPosition.picture_id", -1);
                    mSubTask.deletePicture(pictureID);
                    writeReport();
                    mAdapter.delete(pictureID);
                }
                break;

            case REQUEST_ATTRIBUTES:
                // The edited attribute map comes back under "Photo.Attributes" and replaces the
                // picture's values. The grid is then redrawn so the attribute summary updates.
                if (resultCode == RESULT_OK) {
                    if (mSubTask == null) {
                        parseSubReports();
                    }
                    PictureDoc doc;
                    HashMap<String, PhotoAttribute> attributes = (HashMap<String, PhotoAttribute>) data.getSerializableExtra("Photo.Attributes");
                    Bundle bundle = data.getExtras();
                    doc = mSubTask.getPictureDoc(bundle.getInt("AdjustPosition.picture_id", -1));
                    doc.updateAttributes(attributes);
                    mAdapter.notifyDataSetChanged();
                    writeReport();

                } else { //restore position
                    // Same rule as cancelling a position: a new picture's attribute intent carries
                    // no is_edit extra, so it reads as false and the picture is deleted, while an
                    // edit started from ShowPhoto passes true and keeps it.
                    if (data == null || data.getExtras() == null) {
                        break;
                    }
                    if (data.getExtras().getBoolean("AdjustPosition.is_edit", false)) {
                        break;
                    }
                    int pictureID = data.getExtras().getInt(
                            "AdjustPosition.picture_id", -1);
                    mSubTask.deletePicture(pictureID);
                    writeReport();
                    mAdapter.delete(pictureID);
                }
                break;
            case REQUEST_PHOTO_NATIV:
                // The system camera wrote straight into mTmpFile; rotating, scaling and
                // registering the picture happen in a background task with a progress dialog.
                if (resultCode == RESULT_OK) {

                    new ProcessImageAfterCamera().execute();
                }
                break;
            case REQUEST_PHOTO:

                if (resultCode == RESULT_OK) {

                    if (mListPhotoTasks == null) {
                        parseSubReports();
                    }
                    // Uses the same name formula as takePhoto. It points at the file the camera
                    // wrote as long as no picture was added to the subtasks in between; the new
                    // picture is only added further down.
                    mTmpFile = new File(AppJobberApp.getStorageDir(AppJobberApp.get().getFSVersion(mReservationId)),
                            mReservationId
                                    + "-"
                                    + PhotosSubTask
                                    .getNextPictureId(mListPhotoTasks)
                                    + ".jpg");
                    // A missing file or missing result extras means no usable photo, so nothing is
                    // added.
                    if (!mTmpFile.exists() || null == data) {
                        Toast.makeText(mThis, R.string.error_photo_not_saved, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    try {
                        // The desired resolution is in megapixels, so 2 becomes a limit of
                        // 2,000,000 pixels. On OutOfMemoryError the full-size file is kept.
                        writeSampledBitmapToFile(mTmpFile.getAbsolutePath(), (mSubTask.getDesiredResolution() * 1000000L));
                    } catch (OutOfMemoryError err) {
                        //the picture is kept as it is
                    }
                    Bundle bundle = data.getExtras();


                    // Position, accuracy, direction, orientation and capture time come from the
                    // camera's result extras. A 0,0 position only triggers a warning; the picture
                    // is still kept.
                    Location loc = new Location("");
                    loc.setAccuracy(bundle.getFloat("WDWCam.acc"));
                    loc.setLatitude(bundle.getDouble("WDWCam.lat"));
                    loc.setLongitude(bundle.getDouble("WDWCam.lon"));
                    if (mSubTask.getRequirePosition() != PhotosSubTask.NONE && loc.getLatitude() == 0 && loc.getLongitude() == 0) {
                        Toast.makeText(this, R.string.no_location_photo, Toast.LENGTH_LONG).show();
                    }
                    float dir = bundle.getFloat("WDWCam.dir");
                    int ori = bundle.getInt("WDWCam.ori");
                    long taken = bundle.getLong("WDWCam.time_taken");
                    PictureDoc doc = new PictureDoc(loc, null,
                            PhotosSubTask.getNextPictureId(mListPhotoTasks),
                            taken, dir, ori, false, mSubTask.hasAttribues());
                    doc.setFile(mTmpFile);
                    mSubTask.addPicture(doc);
                    mSubTask.putPoint(new Coordinates(loc), doc.getId());
                    writeReport();

                    // The thumbnail factory is told about this file and id before the grid shows
                    // it, as is done wherever a picture file is replaced or removed.
                    thumbFact.delete(mTmpFile, doc.getId());
                    mAdapter.add(doc);

                    // Follow-up order: manual positioning first, whose result then opens
                    // attributes; otherwise attributes; otherwise, if series photos are allowed,
                    // the camera opens again straight away.
                    if (mSubTask.getRequirePosition() == PhotosSubTask.MANUAL) {
                        final Intent intent = new Intent(mThis, AdjustPosition.class);
                        intent.putExtra("AdjustPosition.old", new Coordinates(loc.getLatitude(),
                                loc.getLongitude()));
                        intent.putExtra("AdjustPosition.firstFix", dir);
                        intent.putExtra("AdjustPosition.picture_id", doc.getId());
                        intent.putExtra("AdjustPosition.is_edit", false);
                        intent.putExtra("AdjustPosition.needAngle", true);
                        intent.putExtra("AdjustPosition.photopos_marker",
                                R.drawable.photo_marker_done);
                        startActivityForResult(intent, REQUEST_NEW_POS);
                    } else if (mSubTask.hasAttribues()) {
                        Intent attIntent = new Intent(mThis, PhotoSubTaskAttributeActivity.class);
                        attIntent.putExtra("Photo.Attributes", doc.getAttributes() == null ? mSubTask.getAttributes() : doc.getAttributes());
                        attIntent.putExtra("AdjustPosition.picture_id", doc.getId());
                        startActivityForResult(attIntent, REQUEST_ATTRIBUTES);

                    } else if (mSubTask.allowSeriesPhoto()) {
                        takePhoto();
                    }
                }
                break;
            case REQUEST_GALLERY:

                if (resultCode != RESULT_OK) {
                    break;
                }
                if (mSubTask == null) {
                    parseSubReports();
                }

                ArrayList<Uri> uris = new ArrayList<Uri>();

                // Several selected items arrive in ClipData; a single item arrives only in
                // getData.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                // Decoding and copying run in a background task. No picture is added when the list
                // is empty.
                new CopyPhotoFromAlbumTask(mSubTask, uris).execute();

                break;
            case REQUEST_SHOW_PHOTO:
                // ShowPhoto reports what the user did through its result code, with the picture id
                // under "de.evrono.appjobber.pictureid".
                if (resultCode == ShowPhoto.RESULT_DELETE) {
                    if (mSubTask == null) {
                        parseSubReports();
                    }
                    Bundle b = data.getExtras();
                    mSubTask.deletePicture(b.getInt("de.evrono.appjobber.pictureid", -1));
                    mAdapter.delete(b.getInt("de.evrono.appjobber.pictureid", -1));
                    writeReport();
                } else if (resultCode == ShowPhoto.RESULT_NEW_POS) {
                    if (mSubTask == null) {
                        parseSubReports();
                    }
                    Bundle b = data.getExtras();
                    final Intent intent = new Intent(mThis, AdjustPosition.class);
                    PictureDoc doc = mSubTask.getPictureDoc(b.getInt("de.evrono.appjobber.pictureid", -1));
                    if (doc == null) {
                        break;
                    }
                    intent.putExtra("AdjustPosition.old", doc.getLocation());
                    intent.putExtra("AdjustPosition.firstFix", doc.getAngle());
                    intent.putExtra("AdjustPosition.is_edit", true);
                    intent.putExtra("AdjustPosition.needAngle", true);
                    intent.putExtra("AdjustPosition.picture_id", doc.getId());
                    intent.putExtra("AdjustPosition.photopos_marker", R.drawable.photo_marker_done);
                    startActivityForResult(intent, REQUEST_NEW_POS);
                } else if (resultCode == ShowPhoto.RESULT_NEW_ATTRIBUTES) {
                    if (mSubTask == null) {
                        parseSubReports();
                    }
                    Bundle b = data.getExtras();
                    Intent attIntent = new Intent(mThis, PhotoSubTaskAttributeActivity.class);
                    PictureDoc doc = mSubTask.getPictureDoc(b.getInt("de.evrono.appjobber.pictureid", -1));
                    attIntent.putExtra("Photo.Attributes", doc.getAttributes() == null ? mSubTask.getAttributes() : doc.getAttributes());
                    attIntent.putExtra("AdjustPosition.is_edit", true);
                    attIntent.putExtra("AdjustPosition.picture_id", doc.getId());
                    startActivityForResult(attIntent, REQUEST_ATTRIBUTES);
                } else if (resultCode == ShowPhoto.RESULT_PHOTO_ROTATED) {
                    int pictureID = data.getExtras().getInt("de.evrono.appjobber.pictureid", -1);
                    PictureDoc doc = mSubTask.getPictureDoc(pictureID);
                    thumbFact.delete(doc.getFile(), pictureID);
                    mAdapter.notifyDataSetChanged();
                }
        }

    }

    /**
     * Rotates a JPEG file in place to upright. It returns without change when the image-read
     * permission (READ_MEDIA_IMAGES from Android 13, otherwise READ_EXTERNAL_STORAGE) is not
     * granted.
     */
    private void rotateFile(final File file) throws IOException {
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        long fileSize = file.length();
        int orientation = -1;
        Cursor myCursor = null;
        // From Android Q on, the MediaStore is searched for images added in the last second,
        // newest first, and a row is matched to the file by its byte size.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            final String[] columns = {MediaStore.Images.Media.ORIENTATION, MediaStore.Images.ImageColumns.SIZE};
            // DATE_ADDED is in seconds. With currentTimeMillis at 5,000,900 the bound is 5000 - 1
            // = 4999, so rows added at 4999 or later match.
            long addedSince = System.currentTimeMillis() / 1000 - 1;
            myCursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    MediaStore.Images.Media.DATE_ADDED + ">=?", new String[]{Long.toString(addedSince)}, MediaStore.Images.Media.DATE_ADDED + " desc");
        }
        // When rows exist but none has the file's size, orientation stays -1 and nothing is
        // rotated. Only an empty or absent cursor falls back to EXIF.
        if (myCursor != null && myCursor.getCount() != 0) {
            while (myCursor.moveToNext()) {
                if (myCursor.getLong(1) != fileSize) {
                    continue;
                }
                orientation = myCursor.getInt(0);
                break;
            }
            myCursor.close();
        } else {
            orientation = getExifOrientationAttribute(file);
        }

        // The media store gives degrees, the EXIF tag a code.
        // We only recognize a subset of orientation tag values.
        int degreeToRotate = 0;
        // Flip, transpose and transverse codes are mapped to their rotation part only.
        switch (orientation) {
            case 180:
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                degreeToRotate = 180;
                break;
            case 90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
                degreeToRotate = 90;
                break;
            case 270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                degreeToRotate = 270;
                break;
            default:
                degreeToRotate = 0; //no need to rotate
                break;
        }
        if (degreeToRotate == 0) {
            return;
        }
        // Get the Image from the file
        Matrix matrix = new Matrix();
        matrix.postRotate(degreeToRotate);
        // The full image is decoded, turned and written back over the same file at JPEG quality
        // 100.
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());

        // Rotating Bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        // Save the rotated image into the file
        FileOutputStream out = new FileOutputStream(file);
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    private int getExifOrientationAttribute(File file) throws IOException {
        // Read Orientation
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // A missing tag reads as ORIENTATION_NORMAL, which leads to no rotation.
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * Refreshes the status text, marks the subtask updated, and stores the report when the
     * conditions below hold.
     */
    private void writeReport() {
        updateStatusText();
        if (mSubTask == null) {
            parseSubReports();
        }
        mSubTask.setUpdated();

        // Saves only when a report and task exist, the task has subtasks for the report's db mode,
        // and the report has been started.
        if (mReport != null && mTask != null && mTask.getSubtasks(mReport.getDbMode()) != null && mReport.getState() != SenseReport.STATE.NOTSTARTED) {
            List<JSONObject> subreports = new LinkedList<JSONObject>();
            // Rebuilds the full subreport list in task order and takes the edited subtask's entry
            // from mSubTask. A subtask whose subreport throws JSONException is left out of the
            // saved list.
            for (SubTask task : mTask.getSubtasks(mReport.getDbMode())) {
                try {
                    if (task.getId() == mSubTask.getId()) {
                        subreports.add(mSubTask.getSubReport());
                    } else {
                        subreports.add(task.getSubReport());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mReport.setSubreports(subreports);
            ((AppJobberApp) getApplication()).writeReport(mReport, mTask.getId());
        }
    }

    /**
     * Prepares the target file and starts a camera. With reservation 42 and next picture id 7, the
     * file is "42-7.jpg" in the storage dir for that reservation's file system version.
     */
    private void takePhoto() {
        if (mSubTask == null) {
            parseSubReports();
        }
        int fsVersion = AppJobberApp.get().getFSVersion(mReservationId);
        mTmpFile = new File(AppJobberApp.getStorageDir(fsVersion),
                mReservationId + "-"
                        + PhotosSubTask.getNextPictureId(mListPhotoTasks) + ".jpg");
        try {
            // An empty file is created first; ProcessImageAfterCamera treats a file that is still
            // empty as "no photo taken". If it cannot be created, no camera starts.
            mTmpFile.createNewFile();
        } catch (IOException e) {
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The system camera is used when one resolves. It gets a FileProvider URI with authority
        // "<package>.provider"; otherwise WDWCamera gets the plain path and the position,
        // resolution and accuracy requirements.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            Uri photoURI = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider",
                    mTmpFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_PHOTO_NATIV);
        } else {
            Intent intent = new Intent(this, WDWCamera.class);
            intent.putExtra("WDWCam.filepath", mTmpFile.toString());
            intent.putExtra("WDWCam.needPosition", mSubTask.getRequirePosition() != PhotosSubTask.NONE);
            intent.putExtra("WDWCam.desiredResolution", mSubTask.getDesiredResolution());
            intent.putExtra("WDWCam.maxaccuracy", mSubTask.getMaxAccuracy());
            startActivityForResult(intent, REQUEST_PHOTO);

        }
        // The last known location arrives asynchronously and may be null. A system-camera picture
        // uses whatever mMyLocation holds when it is processed.
        locationClient.getLastLocation().addOnSuccessListener(location -> {
            mMyLocation = location;
        });

    }

    @SuppressWarnings("rawtypes")
    private void parseSubReports() {

        final List<SubTask> subTasks;
        if (mTask != null) {
            // Without a task, or when no report can be read, the method returns and mSubTask stays
            // null.
            if (mReport == null) {
                mReport = ((AppJobberApp) getApplication()).readReport(mReservationId);
                if (mReport == null) {
                    return;
                }
            }
            subTasks = mTask.getSubtasks(mReport.getDbMode());
            mListPhotoTasks = new ArrayList<PhotosSubTask>();
            for (final JSONObject subReport : mReport.getSubreports()) {
                for (final SubTask task : subTasks) {
                    try {
                        task.parseSubReport(subReport);
                        // A task is visited once per subreport, so the contains check keeps each
                        // photos subtask in the list once.
                        if ("photos".equals(task.getType()) && !mListPhotoTasks.contains(task)) {
                            mListPhotoTasks.add((PhotosSubTask) task);
                            if (task.getId() == mSelectedID && task.getType().equals("photos")) {
                                mSubTask = (PhotosSubTask) task;
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving always reports RESULT_OK, because the report has already been saved.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Grid adapter over a list of pictures plus one trailing footer row. It holds its own list, so
     * callers must keep it in step with the subtask through add and delete.
     */
    private class PhotoRecyclerAdapter extends
            RecyclerView.Adapter<PhotoRecyclerViewHolder> {


        private final List<PictureDoc> docs;
        private Bitmap example;

        PhotoRecyclerAdapter(final PhotosSubTask subtask) {
            // Replaces the activity's thumbnail factory; from then on the activity and the adapter
            // use this instance.
            thumbFact = new AppJobberThumbnailFactory(mThis);
            docs = new Vector<>();
            docs.addAll(subtask.getPictureDocs());

        }


        @Override
        public int getItemViewType(final int position) {
            // The footer sits at index docs.size(), just after the last picture.
            return position == docs.size() ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return docs.size() + 1;
        }

        void add(final PictureDoc doc) {
            add(doc, true);
        }

        /**
         * The gallery copy passes false and calls notifyDataSetChanged once when all pictures are
         * added.
         */
        void add(final PictureDoc doc, final boolean notifyWidgets) {
            docs.add(doc);
            if (notifyWidgets) {
                notifyItemInserted(docs.size() - 1);
            }
        }

        /**
         * Removes every picture with this id, tells the thumbnail factory about its file, and
         * notifies the row that was removed.
         */
        void delete(final int pictureId) {

            Iterator<PictureDoc> iter = docs.iterator();
            int index = 0;
            while (iter.hasNext()) {
                PictureDoc doc = iter.next();
                if (pictureId == doc.getId()) {
                    thumbFact.delete(doc.getFile(), pictureId);
                    iter.remove();
                    notifyItemRemoved(index);
                }
                index++;
            }
        }

        /**
         * Keeps the example bitmap and rebinds only the footer row.
         */
        void addExample(final Bitmap bitmap) {
            this.example = bitmap;
            notifyItemChanged(docs.size());
        }

        @Override
        public PhotoRecyclerViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view;
            if (viewType == VIEW_TYPE_FOOTER) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.photo_subtask_footer, parent, false);

                return new PhotoRecyclerViewHolder(view);
            }

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.photo_subtask_item, parent, false);
            //adjust element height
            final ImageView imageView = view.findViewById(R.id.image);
            final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Image height is 3/8 of the grid width, which is about 3:4 for a half-width column.
            // The division happens first, so a width of 801 gives 801 / 8 * 3 = 300.
            layoutParams.height = parent.getMeasuredWidth() / 8 * 3;
            imageView.setLayoutParams(layoutParams);
            return new PhotoRecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PhotoRecyclerViewHolder holder, final int position) {
            if (position == docs.size()) {
                // The subtask text is rendered as HTML; without one, the default help string is
                // used.
                holder.footerText.setText(mSubTask.getText() != null ? Html.fromHtml(mSubTask.getText()) : getResources().getString(R.string.default_picture_help));
                setExampleAsCompoundDrawable(holder, example);

            } else {
                final PictureDoc doc = docs.get(position);
                final File f = doc.getFile();
                // A thumbnail is only loaded when the file exists. A null thumbnail means no scale
                // fitted in memory, and the user sees an error toast.
                if (f.exists()) {
                    final Bitmap reviewBitmap = thumbFact.getThumbNail(f, doc.getId());
                    if (reviewBitmap != null) {
                        holder.imageView.setImageBitmap(reviewBitmap);
                    } else {
                        Log.e("onPictureTaken", "could not find scale to compute reviewBitmap without memory error");
                        Toast.makeText(mThis, R.string.camera_error_runtime_exception_message, Toast.LENGTH_LONG).show();
                    }
                }
                // Builds a ", " separated summary: text answers as given, option answers as the
                // text of the option whose id matches, and numbers as integers. Text "red" and
                // number 3 give "red, 3" once the trailing separator is removed.
                if (doc.getAttributes() != null) {
                    StringBuilder builder = new StringBuilder();
                    for (String key : doc.getAttributes().keySet()) {
                        PhotoAttribute att = doc.getAttributes().get(key);
                        if (att == null) {
                            continue;
                        }
                        switch (att.type) {
                            case "text":
                                builder.append(att.getStringResult()).append(", ");
                                break;
                            case "options":
                                for (QuestionSubTask.Option option : att.answers) {
                                    if (option.id.equals(att.getStringResult())) {
                                        builder.append(option.text).append(", ");
                                        break;
                                    }
                                }
                                break;
                            case "number":
                                builder.append(att.getIntResult()).append(", ");
                                break;
                            default:
                        }
                    }
                    int lastSeparator = builder.lastIndexOf(", ");
                    if (lastSeparator >= 0) {
                        builder.delete(lastSeparator, builder.length());
                    }
                    holder.attributeText.setVisibility(View.VISIBLE);
                    holder.attributeText.setText(builder.toString());
                }
                // Opens ShowPhoto on a copy of the list at the tapped position. Position editing
                // is offered when getRequirePosition() is at most PhotosSubTask.SENSOR, and
                // attribute editing when attributes exist.
                holder.itemView.setOnClickListener(v -> {
                    Intent i = new Intent(PhotoSubTaskActivity.this,
                            ShowPhoto.class);
                    i.putExtra("de.evrono.appjobber.pictures", new ArrayList<PictureDoc>(docs));
                    i.putExtra("de.evrono.appjobber.firstindex", holder.getAdapterPosition());
                    i.putExtra("de.evrono.appjobber.showedit", mSubTask.getRequirePosition() <= PhotosSubTask.SENSOR || mSubTask.hasAttribues());
                    i.putExtra("de.evrono.appjobber.editatts", mSubTask.hasAttribues());
                    i.putExtra("de.evrono.appjobber.editpos", mSubTask.getRequirePosition() <= PhotosSubTask.SENSOR);
                    startActivityForResult(i, PhotoSubTaskActivity.REQUEST_SHOW_PHOTO);

                });
            }
        }

        /**
         * Scales the example to a quarter of the screen width for landscape images, otherwise a
         * quarter of the screen height, keeping the aspect ratio. On a 1080-wide screen an 800x600
         * image becomes 270x202.
         */
        private void setExampleAsCompoundDrawable(final PhotoRecyclerViewHolder holder, Bitmap example) {
            if (example != null) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                int width = example.getWidth();
                int height = example.getHeight();

                int newWidth;
                int newHeight;
                if (width > height) {
                    newWidth = size.x / 4;
                    newHeight = (newWidth * height) / width;
                } else {
                    newHeight = size.y / 4;
                    newWidth = (newHeight * width) / height;
                }

                Bitmap bitmap = Bitmap.createScaledBitmap(example, newWidth, newHeight, false);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                holder.footerText.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, drawable, null);
                // A touch inside the right drawable's width from the right edge opens the example
                // URL in ShowPhoto when the finger lifts, and the event is consumed. Other touches
                // fall through as a click.
                holder.footerText.setOnTouchListener((v, event) -> {
                    if (event.getX() >= (v.getWidth() - ((TextView) v)
                            .getCompoundDrawables()[2].getBounds().width())) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Intent intent = new Intent(mThis,
                                    ShowPhoto.class);
                            intent.putExtra("de.evrono.appjobber.isurl", true);
                            intent.putExtra("de.evrono.appjobber.filepath",
                                    mSubTask.getPictureUrl());
                            startActivity(intent);
                        }
                        //consume event;
                        return true;
                    } else {
                        v.performClick();
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Both row layouts share this holder. Footer rows find only footerText and item rows only the
     * image and attribute views, so the others are null.
     */
    private static class PhotoRecyclerViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView attributeText;
        final TextView footerText;

        PhotoRecyclerViewHolder(final View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image);
            attributeText = itemView.findViewById(R.id.attribute_text);
            footerText = itemView.findViewById(R.id.footer_text);
        }
    }

    /**
     * Loads the example image through the shared image cache. A weak reference keeps the task from
     * holding a closed activity.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<PhotoSubTaskActivity> context;

        DownloadImageTask(PhotoSubTaskActivity context) {
            this.context = new WeakReference<>(context);
        }


        @Override
        protected Bitmap doInBackground(final String... keys) {
            final String urlDisplay = keys[0];
            return AppJobberImageCache.get().getImage(urlDisplay, context.get());
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // A null bitmap is still handed to addExample; the footer then shows no image because
            // setExampleAsCompoundDrawable ignores null.
            final PhotoSubTaskActivity activity = context.get();
            if (activity != null && activity.mSubTask == null) {
                activity.parseSubReports();
            }
            if (activity != null && activity.mAdapter != null) {
                activity.mAdapter.addExample(bitmap);
            }
        }
    }

    class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        GridSpacingItemDecoration(final int spanCount, final boolean includeEdge) {
            this.spanCount = spanCount;
            // The spacing is 5 dp in pixels, so a density of 2 gives 10 px.
            spacing = Math.round(getResources().getDisplayMetrics().density * 5);
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With 2 spans and 10 px spacing, column 0 gets left 10 and right 5, and column 1
                // gets left 5 and right 10. The inner gap is then 10, the same as each outer edge.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing; the rows below get their gap from bottom
                // spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                if (position == mSubTask.getDonePoints()) {
                    outRect.bottom = spacing; // item bottom
                }
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Finishes a system-camera picture off the UI thread under a progress dialog that cannot be
     * cancelled, then chains the same follow-up screens as the in-app camera.
     */
    private class ProcessImageAfterCamera extends AsyncTask<Void, Void, PictureDoc> {

        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // display a progressdialog while processing the image data
            mDialog = ProgressDialog.show(PhotoSubTaskActivity.this, null, getString(R.string.adding_images), true, false);

        }

        @Override
        protected PictureDoc doInBackground(Void... voids) {
            if (mListPhotoTasks == null) {
                parseSubReports();
            }

            // Rebuilds takePhoto's file name. A missing or still-empty file means the camera saved
            // nothing, and onPostExecute shows an error.
            mTmpFile = new File(AppJobberApp.getStorageDir(AppJobberApp.get().getFSVersion(mReservationId)),
                    mReservationId + "-"
                            + PhotosSubTask
                            .getNextPictureId(mListPhotoTasks) + ".jpg");
            if (!mTmpFile.exists() || mTmpFile.length() <= 0) {
                return null;
            }
            try {
                // Rotation comes first because re-encoding a Bitmap writes no EXIF orientation. IO
                // errors and OutOfMemoryError leave the file as it is.
                rotateFile(mTmpFile);
                writeSampledBitmapToFile(mTmpFile.getAbsolutePath(), (mSubTask.getDesiredResolution() * 1000000L));
            } catch (OutOfMemoryError | IOException err) {
                //the picture is kept as it is
            }
            // A null location becomes an empty one at 0,0, which triggers the "no position"
            // warning when a position is required.
            Location location = mMyLocation;
            if (location == null) {
                location = new Location("");
            }
            if (mSubTask.getRequirePosition() != PhotosSubTask.NONE && location.getLatitude() == 0 && location.getLongitude() == 0) {
                mThis.runOnUiThread(() -> Toast.makeText(mThis, R.string.no_location_photo, Toast.LENGTH_LONG).show());
            }

            // Direction comes from the location's bearing when it has one. Orientation is 0 and
            // the capture time is the moment of processing.
            float dir = location.hasBearing() ? location.getBearing() : 0;
            int ori = 0;
            PictureDoc doc = new PictureDoc(location,
                    null,
                    PhotosSubTask.getNextPictureId(mListPhotoTasks),
                    System.currentTimeMillis(),
                    dir,
                    ori,
                    false,
                    mSubTask.hasAttribues());
            doc.setFile(mTmpFile);
            mSubTask.addPicture(doc);
            mSubTask.putPoint(new Coordinates(location), doc.getId());
            // Saving, the thumbnail reset and the grid insert touch views, so they are posted to
            // the UI thread; the subtask itself is changed on this thread.
            mThis.runOnUiThread(() -> {
                writeReport();
                thumbFact.delete(mTmpFile, doc.getId());
                mAdapter.add(doc);
            });

            return doc;
        }

        @Override
        protected void onPostExecute(PictureDoc pictureDoc) {
            super.onPostExecute(pictureDoc);
            // The dialog is dismissed only while the activity is still alive.
            if (mDialog != null && mDialog.isShowing() && !isFinishing() && !isDestroyed()) {
                mDialog.dismiss();
            }

            if (pictureDoc == null) {
                Toast.makeText(mThis, R.string.error_photo_not_saved, Toast.LENGTH_SHORT).show();
                return;
            }
            if (mSubTask.getRequirePosition() == PhotosSubTask.MANUAL) {
                final Intent intent = new Intent(mThis, AdjustPosition.class);
                intent.putExtra("AdjustPosition.old", pictureDoc.getLocation());
                intent.putExtra("AdjustPosition.firstFix", pictureDoc.getAngle());
                intent.putExtra("AdjustPosition.picture_id", pictureDoc.getId());
                intent.putExtra("AdjustPosition.is_edit", false);
                intent.putExtra("AdjustPosition.needAngle", true);
                intent.putExtra("AdjustPosition.photopos_marker",
                        R.drawable.photo_marker_done);
                startActivityForResult(intent, REQUEST_NEW_POS);
            } else if (mSubTask.hasAttribues()) {
                Intent attIntent = new Intent(mThis, PhotoSubTaskAttributeActivity.class);
                attIntent.putExtra("Photo.Attributes", pictureDoc.getAttributes() == null ? mSubTask.getAttributes() : pictureDoc.getAttributes());
                attIntent.putExtra("AdjustPosition.picture_id", pictureDoc.getId());
                startActivityForResult(attIntent, REQUEST_ATTRIBUTES);

            } else if (mSubTask.allowSeriesPhoto()) {
                takePhoto();
            }
        }
    }

    /**
     * Copies gallery images into this reservation's storage as new pictures, each with no
     * position, then saves once at the end.
     */
    private class CopyPhotoFromAlbumTask extends AsyncTask<Void, Void, ArrayList<Integer>> {
        private final PhotosSubTask photosSubTask;
        private final ArrayList<Uri> uris;
        private ProgressDialog progressDialog;

        CopyPhotoFromAlbumTask(PhotosSubTask task, ArrayList<Uri> toCopy) {
            photosSubTask = task;
            uris = toCopy;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mThis);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected ArrayList<Integer> doInBackground(Void... voids) {
            Bitmap bp;
            ArrayList<Uri> toCopy = this.uris;
            ArrayList<Integer> donePhotoIDs = new ArrayList<>();
            InputStream is = null;
            // Ids run on from the next free id: with next id 5 and three URIs they are 5, 6 and 7.
            // A URI that fails to decode still uses up its id.
            int startID = PhotosSubTask.getNextPictureId(mListPhotoTasks);
            // Gallery pictures share a 0,0 location with accuracy 0 and one timestamp in seconds.
            Location loc = new Location("sd");
            loc.setAccuracy(0.0f);
            loc.setLatitude(0.0);
            loc.setLongitude(0.0);
            long timeTaken = System.currentTimeMillis() / 1000;
            try {
                for (int i = 0; i < toCopy.size(); i++) {
                    is = mThis.getContentResolver().openInputStream(toCopy.get(i));
                    bp = BitmapFactory.decodeStream(is);
                    if (bp != null) {
                        // decoding drops the EXIF orientation, so the picture is turned before it is stored
                        try (InputStream exif = mThis.getContentResolver().openInputStream(toCopy.get(i))) {
                            bp = ShowPhoto.RotateBitmap(bp, new ExifInterface(exif).getRotationDegrees());
                        }
                    }

                    Integer photoID = compressBitmap(bp, startID + i, loc, timeTaken);
                    if (photoID != -1) {
                        donePhotoIDs.add(photoID);
                    }
                    // Each stream is closed and its bitmap recycled after compressing. An
                    // IOException anywhere in the loop ends the copy and returns null.
                    if (is != null) {
                        is.close();
                        if (bp != null) {
                            bp.recycle();
                        }
                    }


                }
            } catch (IOException e) {
                return null;
            }
            return donePhotoIDs;

        }

        /**
         * Writes the bitmap as JPEG quality 90 under its picture id, passes the file through
         * rotateFile, and registers it on the UI thread. It returns -1 for a null bitmap, a file
         * that cannot be opened, or a missing file.
         */
        private Integer compressBitmap(Bitmap bp, int photoID, Location loc, long timeTaken) {
            if (bp != null) {
                try {
                    FileOutputStream out = new FileOutputStream(getPictureFile(photoID));
                    bp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return -1;
                }
                File file = getPictureFile(photoID);
                if (file.exists()) {
                    try {
                        rotateFile(file);
                    } catch (IOException | OutOfMemoryError err) {
                        //the picture is kept as it is
                    }
                    PictureDoc doc;
                    // Angle and orientation are 0, and the gallery flag is true.
                    doc = new PictureDoc(loc,
                            null,
                            photoID,
                            timeTaken,
                            0,
                            0,
                            true,
                            photosSubTask.hasAttribues());
                    doc.setFile(file);
                    // Grid rows are added without notification; onPostExecute redraws once after
                    // all copies finish.
                    mThis.runOnUiThread(() -> {
                        photosSubTask.addPicture(doc);
                        photosSubTask.putPoint(new Coordinates(-1000.0, -1000.0), doc.getId());
                        mAdapter.add(doc, false);
                    });
                    return doc.getId();
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Integer> doneIDs) {
            super.onPostExecute(doneIDs);

            // Null (an IO failure) or an empty list means nothing was saved. Otherwise the report
            // is written once and the whole grid is refreshed.
            if (doneIDs == null || doneIDs.size() <= 0) {
                Toast.makeText(mThis, R.string.error_photo_not_saved, Toast.LENGTH_SHORT).show();

            } else {
                writeReport();
                mAdapter.notifyDataSetChanged();

            }
            if (progressDialog != null && progressDialog.isShowing() && !mThis.isFinishing() && !mThis.isDestroyed()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Returns the power-of-two sample size for BitmapFactory. The long product avoids int overflow
     * for large images.
     */
    private int calculateInSampleSize(final BitmapFactory.Options options, final long maxResolution) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For 4000x3000 (12,000,000 px) and a limit of 2,000,000: the halves are 2000x1500, sample
        // 1 gives 3,000,000 ≥ limit so it becomes 2, and 1000x750 gives 750,000, which stops at 2.
        // The result may still exceed the limit.
        if (height * (long) width > maxResolution) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize as long as the halved image sampled with it
            // still has at least maxResolution pixels.
            while ((long) (halfHeight / inSampleSize) * (halfWidth / inSampleSize) >= maxResolution) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Downsamples the image file at path and writes it back over itself as JPEG quality 100.
     */
    private void writeSampledBitmapToFile(String path, long maxResolution) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads the dimensions without loading pixels, so the sample size can
        // be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, maxResolution);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap picture = BitmapFactory.decodeFile(path, options);
        // When decoding fails the file is left untouched. Write errors are ignored.
        if (picture == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) { }
    }

    /**
     * Same "<reservationId>-<photoID>.jpg" scheme as takePhoto, in the storage dir for the
     * reservation's file system version.
     */
    private File getPictureFile(int photoID) {
        return new File(AppJobberApp.getStorageDir(AppJobberApp.get().getFSVersion(mReservationId)),
                mReservationId + "-" + photoID + ".jpg");
    }

}
