/*
 * Models a photo-taking subtask. parseJSONTypeSpecific reads the task definition: photo count,
 * resolutions, position and direction modes, wanted locations and attributes. Pictures and done
 * points are then added, and getSubReport and parseSubReport round-trip that progress as JSON.
 * parseResponse instead rebuilds both from a "photos" array. Completion is judged by done points
 * against wanted areas and the minimum count, and checkPhoneCapabilities tests whether a back
 * camera can reach the minimum resolution. mPictures and donePoints are keyed by the same picture
 * id, and deletePicture and both parsers change them together.
 */
package de.evrono.appjobber.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import de.evrono.appjobber.AppJobberThumbnailFactory;
import de.evrono.appjobber.R;
import de.evrono.appjobber.helper.Coordinates;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosSubTask extends AbstractSubTask {

    /**
     * Requirement modes for position and direction, numbered 1 < 2 < 3; matchReqDirToReqPos
     * depends on that order through Math.max.
     */
    public static final int MANUAL = 1;
    public static final int SENSOR = 2;
    public static final int NONE = 3;

    private static final long serialVersionUID = -9219214110199425408L;
    public static final String TYPE_NAME = "photos";

    private int minPhotos;
    private String text = null;
    private String picurl = null;
    /**
     * Stored in pixels, since parseJSONTypeSpecific multiplies the JSON value by 1E6, so 2.5
     * becomes 2,500,000; zero skips the camera check in checkPhoneCapabilities.
     */
    private long minResolution = 0;
    /**
     * Kept in the JSON's own unit, not multiplied. parseJSONTypeSpecific replaces 0 by 100 and
     * otherwise raises it to at least the whole part of minResolution / 1E6.
     */
    private long desiredResolution = 100;
    private int requirePosition = MANUAL;
    private int requireDirection = MANUAL;
    /**
     * Pictures in the order they were added; each id is also the key of its entry in donePoints.
     */
    private final List<PictureDoc> mPictures = new Vector<>();
    private boolean mAlbumAllowed = false;
    /**
     * Stays Integer.MAX_VALUE unless the task sets max_accuracy.
     */
    private int mMaxAccuracy = Integer.MAX_VALUE;
    private boolean mAllowSeriesPhoto = false;
    /**
     * Maps a picture id to the coordinates where it counts as done; its size is the done count
     * compared with minPhotos.
     */
    private final HashMap<Integer, Coordinates> donePoints = new HashMap<>();
    /**
     * Null when the task lists no locations, in which case only the count matters for completion.
     */
    private Vector<CircleArea> wantedPoints;
    private boolean mHasAttribues;
    /**
     * Null whenever mHasAttribues is false; keyed by attribute name, so a later attribute with the
     * same name replaces an earlier one.
     */
    private HashMap<String, PhotoAttribute> mAttributes;

    public boolean hasAttribues() {
        return mHasAttribues;
    }

    @Override
    public boolean isUpdated() {
        return true;
    }

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    /**
     * Needs two things: every wanted area must contain at least one done point, tested with
     * CircleArea.isNear, and the number of done points must reach minPhotos. With no wanted areas
     * only the count is checked. One done point may satisfy several overlapping areas.
     */
    @Override
    public boolean isCompletedWithoutOptional() {
        if (wantedPoints == null || wantedPoints.isEmpty()) {
            return donePoints.size() >= minPhotos;
        }
        for (CircleArea wp : wantedPoints) {
            boolean pointDone = false;
            for (Coordinates done : donePoints.values()) {
                if (wp.isNear(done)) {
                    pointDone = true;
                }
            }
            if (!pointDone) {
                return false;
            }
        }
        return donePoints.size() >= minPhotos;
    }

    public int getDonePoints() {
        return donePoints.size();
    }

    public int getMinPhotos() {
        return minPhotos;
    }

    /**
     * Either value may be null if the task did not set it.
     */
    public Bundle getExtras() {
        Bundle extras = new Bundle();
        extras.putString("text", text);
        extras.putString("picture_url", picurl);
        return extras;
    }

    /**
     * Coordinates are written as integers in millionths of a degree, truncated toward zero, so
     * latitude 52.5200089 becomes 52520008. size sums the lengths of all picture files, so each
     * PictureDoc needs a non-null file here.
     */
    @Override
    public JSONObject getSubReport() throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("id", id);
        result.put("type", TYPE_NAME);
        final JSONArray pictures = new JSONArray();
        for (PictureDoc pic : mPictures) {
            pictures.put(pic.toJSON());
        }
        result.put("pictures", pictures);
        final JSONArray points = new JSONArray();
        for (int key : donePoints.keySet()) {
            JSONObject obj = new JSONObject();
            obj.put("id", key);
            Coordinates c = donePoints.get(key);
            if (c != null) {
                obj.put("lat", (int) (c.latitude * 1E6));
                obj.put("lon", (int) (c.longitude * 1E6));
            }
            points.put(obj);
        }
        result.put("done_points", points);
        result.put("size", getSize());
        return result;
    }

    /**
     * Files that do not exist add 0, since File.length returns 0 for them.
     */
    private long getSize() {
        long total_size = 0;
        for (PictureDoc pic : mPictures) {
            total_size += pic.getFile().length();
        }
        return total_size;
    }

    /**
     * Reverses getSubReport, but only when the report's id matches this subtask; it then replaces
     * all pictures and done points. Coordinates are divided by 1E6 back to degrees, so anything
     * past the sixth decimal is lost. done_points is required, while pictures is optional.
     */
    @Override
    public void parseSubReport(final JSONObject result) throws JSONException {
        if (result.has("id") && result.getInt("id") == id) {
            mPictures.clear();
            donePoints.clear();

            JSONArray points = result.getJSONArray("done_points");
            for (int j = 0; j < points.length(); ++j) {
                final JSONObject point = points.getJSONObject(j);
                Coordinates c = new Coordinates(point.getInt("lat") / 1E6,
                        point.getInt("lon") / 1E6);
                putPoint(c, point.getInt("id"));
            }

            if (result.has("pictures")) {
                final JSONArray pictures = result.getJSONArray("pictures");
                for (int j = 0; j < pictures.length(); ++j) {
                    mPictures.add(PictureDoc.parseJSON(pictures.getJSONObject(j)));
                }
            }
        }
    }

    /**
     * Fields missing from the JSON keep their current values, except attributes, which are reset
     * to none when absent.
     */
    @Override
    public void parseJSONTypeSpecific(JSONObject subtask) throws JSONException {
        if (subtask.has("min_photos")) {
            minPhotos = subtask.getInt("min_photos");
        }
        if (subtask.has("text")) {
            text = subtask.getString("text");
        }
        if (subtask.has("min_resolution")) {
            minResolution = (long) (1E6 * subtask.getDouble("min_resolution"));
        }
        if (subtask.has("desired_resolution")) {
            desiredResolution = (long) subtask.getDouble("desired_resolution");
        }
        // Example: min_resolution 2.5 with desired_resolution 1 gives minResolution 2,500,000 and
        // a floor of 2, so desiredResolution becomes 2.
        if (desiredResolution == 0) {
            desiredResolution = 100;
        } else if (desiredResolution < (long) (minResolution / 1E6)) {
            desiredResolution = (long) (minResolution / 1E6);
        }
        if (subtask.has("require_position")) {
            String require_position_string = subtask.getString("require_position");
            // An unknown string leaves the previous mode in place.
            switch (require_position_string) {
                case "manual":
                    requirePosition = MANUAL;
                    break;
                case "sensor":
                    requirePosition = SENSOR;
                    break;
                case "none":
                    requirePosition = NONE;
                    break;
            }

        }
        if (subtask.has("require_direction")) {
            String require_direction_string = subtask.getString("require_direction");
            switch (require_direction_string) {
                case "manual":
                    requireDirection = MANUAL;
                    break;
                case "sensor":
                    requireDirection = SENSOR;
                    break;
                case "none":
                    requireDirection = NONE;
                    break;
            }
        }
        // Must run after both modes are read, because it lifts direction to at least the position
        // mode: position "none" with direction "manual" ends as NONE for both.
        matchReqDirToReqPos();
        if (subtask.has("allow_album")) {
            mAlbumAllowed = subtask.getInt("allow_album") == 1;
        }
        // Each location is a WKT point whose X is used as longitude and Y as latitude. A point
        // that fails to parse is skipped with a stack trace, while a missing radius raises
        // JSONException.
        if (subtask.has("locations")) {
            wantedPoints = new Vector<>();
            final JSONArray points = subtask.getJSONArray("locations");
            WKTReader reader = new WKTReader();
            for (int j = 0; j < points.length(); ++j) {
                final JSONObject point = points.getJSONObject(j);
                try {
                    Point p = (Point) reader.read(point.getString("location"));
                    wantedPoints.add(new CircleArea(
                            new Coordinates(p.getY(), p.getX()),
                            point.getDouble("radius")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
        if (subtask.has("picture_url")) {
            picurl = subtask.getString("picture_url");
        }
        if (subtask.has("max_accuracy")) {
            mMaxAccuracy = subtask.getInt("max_accuracy");
        }
        if (subtask.has("allow_series_photos")) {
            mAllowSeriesPhoto = subtask.getInt("allow_series_photos") == 1;
        }
        // Attribute names are taken from each entry's "name" key, which must be present.
        if (subtask.has("attributes")) {
            mHasAttribues = true;
            mAttributes = new HashMap<>();

            final JSONArray attributes = subtask.getJSONArray("attributes");
            for (int j = 0; j < attributes.length(); ++j) {
                mAttributes.put(attributes.getJSONObject(j).getString("name"), new PhotoAttribute(attributes.getJSONObject(j)));
            }
        } else {
            mHasAttribues = false;
            mAttributes = null;
        }
    }


    /**
     * Like parseSubReport but reads a "photos" array, skipping entries that are not objects. Each
     * picture gets its id (0 if absent), the parsed location as its manual location, angle 0,
     * orientation 1 and its url as the file path. Its location is also recorded as a done point
     * under that id.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public void parseResponse(final JSONObject result) throws JSONException {
        if (result.has("id") && result.getInt("id") == id) {
            mPictures.clear();
            donePoints.clear();

            final JSONArray photos = result.getJSONArray("photos");
            for (int j = 0; j < photos.length(); ++j) {
                final JSONObject phot = photos.optJSONObject(j);
                if (phot == null) {

                    continue;
                }
                // Falls back to the current time when time_taken is missing or not in the
                // yyyy-MM-dd'T'HH:mm:ss form, since the parse exception is swallowed.
                Date time_taken = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);
                try {
                    time_taken = sdf.parse(phot.optString("time_taken", ""));
                } catch (java.text.ParseException e) {
                }
                float angle = 0;
                // Stays at (0, 0) if the WKT cannot be parsed; a missing location key instead
                // raises JSONException out of the method.
                Coordinates c = new Coordinates(0, 0);

                try {
                    WKTReader wktReader = new WKTReader();

                    Point point = (Point) wktReader.read(phot.getString("location"));
                    c = new Coordinates(point.getY(), point.getX());
                } catch (ParseException e) {
                }

                final PictureDoc pdoc = new PictureDoc(null, c, phot.optInt("id",0), time_taken.getTime(), angle, 1, phot.optBoolean("from_album", false), false);
                pdoc.setFile(new File(phot.optString("url","")));

                mPictures.add(pdoc);
                // A duplicate id overwrites the earlier done point, but both pictures stay in
                // mPictures.
                donePoints.put(pdoc.getId(), c);
            }
        }
    }

    /**
     * A done point counts as inside when Coordinates.distance to the centre is at most radius, so
     * radius must be in whatever unit distance returns.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    private class CircleArea implements Serializable {

        protected final Coordinates location;
        protected final double radius;

        CircleArea(Coordinates location, double radius) {
            this.location = location;
            this.radius = radius;
        }

        boolean isNear(Coordinates other) {
            return location.distance(other) <= radius;
        }

        private static final long serialVersionUID = -6462336389312424321L;
    }

    private void matchReqDirToReqPos() {
        requireDirection = Math.max(requireDirection, requirePosition);
    }

    /**
     * Replaces any earlier point stored under the same id.
     */
    public void putPoint(Coordinates c, int point) {
        donePoints.put(point, c);
    }

    public boolean isAlbumAllowed() {
        return mAlbumAllowed;
    }

    /**
     * Removes the picture entry, its file, its thumbnail file and its done point; an unknown id
     * does nothing. Delete results are ignored, so a file that cannot be deleted stays on disk
     * while the entry is gone.
     */
    public void deletePicture(int pictureID) {
        PictureDoc picture = getPictureDoc(pictureID);
        if (picture != null) {
            mPictures.remove(picture);
            //noinspection ResultOfMethodCallIgnored
            picture.getFile().delete();
            //noinspection ResultOfMethodCallIgnored
            AppJobberThumbnailFactory.getThumbFile(picture.getFile()).delete();
            donePoints.remove(picture.getId());
        }
    }

    public HashMap<String, PhotoAttribute> getAttributes() {
        return mAttributes;
    }

    public void addPicture(PictureDoc doc) {
        mPictures.add(doc);
    }

    /**
     * Returns one more than the largest picture id across all given subtasks, or 0 when none has
     * pictures, so ids 3 and 7 give 8. A new id from here matches no existing id in those
     * subtasks.
     */
    public static int getNextPictureId(List<PhotosSubTask> subtasks) {
        int latestPrivateId = 0;
        for (PhotosSubTask tasks : subtasks) {
            for (PictureDoc doc : tasks.getPictureDocs()) {
                if (latestPrivateId <= doc.getId()) {
                    latestPrivateId = doc.getId() + 1;
                }
            }
        }
        return latestPrivateId;
    }

    /**
     * Returns the live list, so changes made by callers show up in this subtask's report.
     */
    public List<PictureDoc> getPictureDocs() {
        return mPictures;
    }

    /**
     * Linear search that returns the first match, or null.
     */
    public PictureDoc getPictureDoc(int pid) {
        for (PictureDoc doc : mPictures) {
            if (pid == doc.getId()) {
                return doc;
            }
        }
        return null;
    }

    public int getRequirePosition() {
        return requirePosition;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public int getRequireDirection() {
        return requireDirection;
    }

    public String getText() {
        return text;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public long getMinResolution() {
        return minResolution;
    }

    public long getDesiredResolution() {
        return desiredResolution;
    }

    public boolean hasPictrueUrl() {
        return picurl != null && !picurl.isEmpty();
    }

    public String getPictureUrl() {
        return picurl;
    }

    /**
     * Iterates over a copy because deletePicture removes from mPictures during the loop. A picture
     * whose path is not a regular file, or whose file is empty, is deleted along with its done
     * point, and the result is true if any was removed.
     */
    public boolean deleteInvalidPictures() {
        boolean invalid = false;
        for (PictureDoc doc : new Vector<>(mPictures)) {
            if (!doc.getFile().isFile() || doc.getFile().length() == 0) {
                deletePicture(doc.getId());
                invalid = true;
            }
        }
        return invalid;
    }

    /**
     * Returns null when the device is suitable or no minimum resolution is set, and otherwise a
     * user-facing message from resources. The camera permission is checked before any camera is
     * queried.
     */
    @Override
    public String checkPhoneCapabilities(Context context) {
        if (context == null) {
            return "context == null";
        }

        if (minResolution > 0) {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                return context.getString(R.string.missing_camera_permisson_message);
            }
            try {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (manager == null) {

                    return context.getString(R.string.incapable_no_camera);
                }

                try {
                    // The first camera whose hardware level is unknown, LEGACY or LIMITED ends the
                    // loop by handing over to checkResolutionOld, whatever later cameras offer.
                    // Other cameras count only if they face back and have a stream configuration
                    // map.
                    for (String cameraId : manager.getCameraIdList()) {
                        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                        Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                        //noinspection ConstantConditions
                        if (hardwareLevel == null || hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ||
                                hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                            // Fall back to old Resolution-checking for LIMITED or LEGACY cameras!

                            return checkResolutionOld(context);

                        } else {
                            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                            if (lensFacing == null || CameraMetadata.LENS_FACING_BACK != lensFacing) {
                                continue;
                            }

                            StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            if (streamConfigurationMap == null) {
                                continue;
                            }

                            Size[] cameraSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);

                            for (Size size : cameraSizes) {
                                // Width is widened to long before multiplying, so large sizes
                                // cannot overflow int. For example, 4000x3000 gives 12,000,000,
                                // which is enough for a minResolution of 8,000,000.
                                if (size.getWidth() * (long) size.getHeight() >= minResolution) {

                                    return null;
                                }
                            }
                        }
                    }
                } catch (CameraAccessException | NullPointerException ex) {

                    //noinspection deprecation
                    return context.getString(R.string.camera_error_runtime_exception_message);
                }

            } catch (RuntimeException e) {

                //noinspection deprecation
                return context.getString(R.string.camera_error_runtime_exception_message);
            }

            // Reached when no back-facing camera offers a large enough JPEG size, including when
            // there are no cameras.
            return context.getString(R.string.incapable_res_too_low);
        }

        return null;
    }

    /**
     * Opens each back-facing camera only long enough to read its parameters and releases it before
     * scanning the picture sizes. Returns null at the first size of at least minResolution pixels;
     * here width times height uses int arithmetic.
     */
    private String checkResolutionOld(Context context) {
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); ++i) {
            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, info);
            //noinspection deprecation
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                android.hardware.Camera camera = android.hardware.Camera.open(i);
                android.hardware.Camera.Parameters params = camera.getParameters();
                camera.release();
                List<Camera.Size> sizes = params.getSupportedPictureSizes();

                for (Camera.Size size : sizes) {
                    if (size.width * size.height >= minResolution) {
                        return null;
                    }
                }
            }
        }


        return context.getString(R.string.incapable_res_too_low);
    }

    /**
     * Series photos need the task flag, no attributes, and neither position nor direction in
     * MANUAL mode.
     */
    public boolean allowSeriesPhoto() {
        return mAllowSeriesPhoto && !hasAttribues() && requirePosition != MANUAL && requireDirection != MANUAL;
    }

    public int getMaxAccuracy() {
        return mMaxAccuracy;
    }

}
