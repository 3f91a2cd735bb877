/*
 * Holds one picture: its id, file, sensor and manual location and angle, accuracy, orientation,
 * time taken, album flag and optional attributes. getLocation and getAngle prefer the manual value
 * over the sensor value, and toJSON writes the raw values as well as the resolved ones. parseJSON
 * rebuilds an instance from that JSON through the private constructor, then sets the remaining
 * fields one by one. equals compares most fields, while hashCode uses only the id.
 */
package de.evrono.appjobber.model;

import android.location.Location;

import de.evrono.appjobber.helper.Coordinates;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class PictureDoc implements Serializable {

    private static final long serialVersionUID = 6669445435131365517L;
    private final int mId;

    private Coordinates mSensorLocation;
    private Coordinates mManualLocation;
    /**
     * Null means not set; getAngle falls back from manual to sensor, then to 0.
     */
    private Float mSensorAngle = null;
    private Float mManualAngle = null;
    private File mFile;

    private HashMap<String, PhotoAttribute> mAttributes = null;
    /**
     * Taken from Location.getAccuracy and truncated to int; stays 0 when no sensor location was
     * given.
     */
    private int mAccuracy;
    private int mOrientation;
    /**
     * Stays -1 only when parseJSON finds no time_taken key.
     */
    private long mTimeTaken = -1;
    /**
     * Stored as 1 or 0, and written to JSON as an int.
     */
    private int mFromAlbum;
    private boolean mHasAttributes;

    private static final String JSON_KEY_ID = "id";

    private static final String JSON_KEY_FILE = "filename";
    private static final String JSON_KEY_LOCATION_SENSOR = "location_sensor";
    private static final String JSON_KEY_LOCATION_MANUAL = "location_manual";
    private static final String JSON_KEY_LOCATION = "location";

    private static final String JSON_KEY_ACCURACY = "accuracy";
    private static final String JSON_KEY_ANGLE_SENSOR = "angle_sensor";
    private static final String JSON_KEY_ANGLE_MANUAL = "angle_manual";

    private static final String JSON_KEY_ORIENTATION = "ori";

    private static final String JSON_KEY_FROM_ALBUM = "from_album";

    private static final String JSON_KEY_TIME_TAKEN = "time_taken";
    private static final String JSON_KEY_ATTRIBUTES = "attributes";
    private static final String JSON_KEY_ANGLE = "angle";

    /**
     * The angle is always stored as the sensor angle, so every instance built here has a non-null
     * mSensorAngle.
     */
    public PictureDoc(Location sensorLocation, Coordinates manualLocation, int id, long time_taken, float angle, int orientation, boolean fromAlbum, boolean hasAttributes) {
        if (sensorLocation != null) {
            mSensorLocation = new Coordinates(sensorLocation.getLatitude(), sensorLocation.getLongitude());
            mAccuracy = (int) sensorLocation.getAccuracy();
        }
        if (manualLocation != null) {
            mManualLocation = manualLocation;
        }
        mSensorAngle = angle;
        mOrientation = orientation;
        mId = id;
        mFromAlbum = fromAlbum ? 1 : 0;
        mHasAttributes = hasAttributes;
        mTimeTaken = time_taken;
    }


    /**
     * Used by parseJSON, which fills in the other fields afterwards; angles stay null until then.
     */
    private PictureDoc(Coordinates sensorLocation, int id) {
        mSensorLocation = sensorLocation;
        mId = id;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation () {
        return mOrientation;
    }

    /**
     * The location key holds the resolved location (manual first), and angle holds the resolved
     * angle, which is 0 when neither is set. Attributes are written only when both the flag and
     * the map are present.
     */
    JSONObject toJSON() throws JSONException {
        final JSONObject result = new JSONObject();
        if (mSensorLocation != null) {
            result.put(JSON_KEY_LOCATION_SENSOR, GeoHelper.writeCoordinatesJSON(mSensorLocation));
        }
        if (mManualLocation != null) {
            result.put(JSON_KEY_LOCATION_MANUAL, GeoHelper.writeCoordinatesJSON(mManualLocation));
        }
        if(getLocation() != null) {
            result.put(JSON_KEY_LOCATION, GeoHelper.writeCoordinatesJSON(getLocation()));
        }

        result.put(JSON_KEY_TIME_TAKEN, mTimeTaken);
        result.put(JSON_KEY_ORIENTATION, mOrientation);
        result.put(JSON_KEY_ID, mId);
        result.put(JSON_KEY_FILE, mFile);
        result.put(JSON_KEY_ACCURACY, mAccuracy);
        result.put(JSON_KEY_ANGLE, getAngle());
        result.put(JSON_KEY_FROM_ALBUM, mFromAlbum);
        if (mSensorAngle != null) {
            result.put(JSON_KEY_ANGLE_SENSOR, mSensorAngle);
        }
        if (mManualAngle != null) {
            result.put(JSON_KEY_ANGLE_MANUAL, mManualAngle);
        }

        if (mHasAttributes && mAttributes != null) {
            final JSONArray attributes = new JSONArray();
            for (PhotoAttribute attribute : mAttributes.values()) {
                attributes.put(attribute.toJSON());
            }
            result.put(JSON_KEY_ATTRIBUTES, attributes);
        }
        return result;
    }

    public void updateAttributes(HashMap<String, PhotoAttribute> attributes) {
        mAttributes = attributes;
        mHasAttributes = true;
    }

    /**
     * filename and id are required; any other missing key leaves its default. Attributes are keyed
     * by name, so a duplicate name keeps the last entry, and an empty attributes array leaves the
     * picture without attributes.
     */
    public static PictureDoc parseJSON(JSONObject input) throws JSONException {
        PictureDoc result = new PictureDoc(input.has(JSON_KEY_LOCATION_SENSOR) ? GeoHelper.parseCoordinatesJSON(input.getJSONArray(JSON_KEY_LOCATION_SENSOR)) : null, input.getInt(JSON_KEY_ID));
        result.setManualLocation(input.has(JSON_KEY_LOCATION_MANUAL) ? GeoHelper.parseCoordinatesJSON(input.getJSONArray(JSON_KEY_LOCATION_MANUAL)) : null);
        result.setFile(new File(input.getString(JSON_KEY_FILE)));

        if (input.has(JSON_KEY_TIME_TAKEN)) {
            result.mTimeTaken = input.getLong(JSON_KEY_TIME_TAKEN);
        }
        if (input.has(JSON_KEY_ANGLE_MANUAL)) {
            result.mManualAngle = (float) input.getDouble(JSON_KEY_ANGLE_MANUAL);
        }
        if (input.has(JSON_KEY_ANGLE_SENSOR)) {
            result.mSensorAngle = (float) input.getDouble(JSON_KEY_ANGLE_SENSOR);
        }

        if (input.has(JSON_KEY_ACCURACY)) {
            result.mAccuracy = input.getInt(JSON_KEY_ACCURACY);
        }
        if (input.has(JSON_KEY_ORIENTATION)) {
            result.mOrientation = input.getInt(JSON_KEY_ORIENTATION);
        }
        if (input.has(JSON_KEY_FROM_ALBUM)) {
            result.mFromAlbum = input.getInt(JSON_KEY_FROM_ALBUM);
        }
        if (input.has(JSON_KEY_ATTRIBUTES)) {
            HashMap<String, PhotoAttribute> attribues = new HashMap<>();
            final JSONArray attributes = input.getJSONArray(JSON_KEY_ATTRIBUTES);
            for (int j = 0; j < attributes.length(); ++j) {
                attribues.put(attributes.getJSONObject(j).getString("name"), new PhotoAttribute(attributes.getJSONObject(j)));
                result.updateAttributes(attribues);
            }
        }
        return result;
    }

    public int getId() {
        return mId;
    }

    public Coordinates getLocation() {
        if (mManualLocation != null) {
            return mManualLocation;
        }

        if (mSensorLocation != null) {
            return mSensorLocation;
        }

        return null;
    }

    /**
     * Returns null unless the attributes flag is set. If the flag came from the constructor and
     * updateAttributes was never called, the map is still null.
     */
    public HashMap<String, PhotoAttribute> getAttributes() {
        if (mHasAttributes) {
            return mAttributes;
        }
        return null;
    }


    public float getAngle() {
        if (mManualAngle != null) {
            return mManualAngle;
        }
        if (mSensorAngle != null) {
            return mSensorAngle;
        }

        return 0;
    }


    public void setManualLocation(Coordinates coord) {
        mManualLocation = coord;

    }


    public void setManualAngle(float angle) {
        mManualAngle = angle;

    }

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        mFile = file;
    }

    /**
     * Time taken and attributes are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        //noinspection SimplifiableIfStatement
        if (!(o instanceof PictureDoc))
            return false;

        return
                ((this.mSensorLocation == null && ((PictureDoc) o).mSensorLocation == null) || this.mSensorLocation != null && this.mSensorLocation.equals(((PictureDoc) o).mSensorLocation))
                        && ((this.mManualLocation == null && ((PictureDoc) o).mManualLocation == null) || this.mManualLocation != null && this.mManualLocation.equals(((PictureDoc) o).mManualLocation))
                        && (this.mId == ((PictureDoc) o).mId)
                        && ((this.mFile == null && ((PictureDoc) o).mFile == null) || this.mFile != null && this.mFile.equals(((PictureDoc) o).mFile))
                        && ((this.mSensorAngle == null && ((PictureDoc) o).mSensorAngle == null) || this.mSensorAngle != null && this.mSensorAngle.equals(((PictureDoc) o).mSensorAngle))
                        && ((this.mManualAngle == null && ((PictureDoc) o).mManualAngle == null) || this.mManualAngle != null && this.mManualAngle.equals(((PictureDoc) o).mManualAngle))
                        && (this.mAccuracy == ((PictureDoc) o).mAccuracy)
                        && (this.mOrientation == ((PictureDoc) o).mOrientation)
                        && (this.mFromAlbum == ((PictureDoc) o).mFromAlbum);
    }

    /**
     * Uses only the id, which objects equal under equals always share.
     */
    @Override
    public int hashCode() {
        return mId;
    }
}
