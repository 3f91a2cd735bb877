/*
 * Holds the summary fields of a task, filled from JSON by parseJSONShort, with defaults for
 * optional keys. The keys "id", "description", "jobtypeid", "location", "created" and "state" are
 * required; a missing one throws JSONException. The other keys are optional. The fields are
 * package-private so SenseTaskLong can copy them when building the full task. equals compares the
 * core fields, using a null-safe helper for strings.
 */
package de.evrono.appjobber.model;

import android.graphics.Color;

import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import de.evrono.appjobber.helper.Coordinates;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * object representing a task
 */
public class SenseTaskShort implements Serializable {

    private static final long serialVersionUID = -5530074797375961323L;

    /**
     * Creation timestamp, read from the required "created" key.
     */
    long mCreated;

    long mId;
    String mDescription;

    String mState;
    /**
     * Default reward when the JSON has no "reward" key.
     */
    float mReward = 1;

    Coordinates mLocation;

    boolean mIsSearch = false;
    boolean mHasKnownDB = false;
    boolean mPublishKnownDB = false;

    int mJobtypeId;

    long mOpenedTime;
    /**
     * ISO currency code used by getRewardFormatted; stays "EUR" unless "currency" is present and
     * non-null.
     */
    String mCurr = "EUR";
    /**
     * Starts as an empty array, not null, so callers can iterate without a check.
     */
    String[] mCategories = new String[0];
    /**
     * Private and set only through setDistinctName, which SenseTaskLong calls with the
     * configuration's "dynamic_ident".
     */
    private String mDistinctName = null;
    String mCategoryId = null;
    String mSite = "appjobber";
    int mMarkerColor = 0;
    String mMarkerBadge = null;

    public SenseTaskShort() {
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mDescription;
    }

    public Coordinates getLocation() {
        return mLocation;
    }

    public String getCurrency() {
        return mCurr;
    }

    public String getDistinctName() {
        return mDistinctName;
    }

    public String[] getCategories() {
        return mCategories;
    }

    public void setLocation(Coordinates location) {
        mLocation = location;
    }

    /**
     * The locale picks the layout and the task's code picks the symbol, e.g. Locale.GERMANY with
     * EUR and 1.5 gives "1,50 €"; Currency.getInstance throws IllegalArgumentException for an
     * unknown code.
     */
    public String getRewardFormatted(Locale locale) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(Currency.getInstance(mCurr));
        return format.format(mReward);
    }

    /**
     * parse sensetask from json
     */
    public static SenseTaskShort parseJSONShort(JSONObject json)
            throws JSONException {
        SenseTaskShort task = new SenseTaskShort();
        task.mId = json.getInt("id");
        task.mDescription = json.getString("description");
        task.mJobtypeId = json.getInt("jobtypeid");

        if (json.has("reward"))
            task.mReward = (float) json.getDouble("reward");
        if (json.has("issearch"))
            task.mIsSearch = "1".equals(json.getString("issearch"));
        if (json.has("hasknowndb"))
            task.mHasKnownDB = "1".equals(json.getString("hasknowndb"));
        if (json.has("publishknowndb"))
            task.mPublishKnownDB = "1".equals(json.getString("publishknowndb"));
        if (!json.isNull("currency"))
            task.mCurr = json.getString("currency");
        if (json.has("category")) {
            task.mCategoryId = json.getString("category");
        }
        if (json.has("categories")) {
            JSONArray arr = json.getJSONArray("categories");
            // Replaces the empty default with a new array sized to the JSON array.
            task.mCategories = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                task.mCategories[i] = arr.getString(i);
            }
        }
        WKTReader wktReader = new WKTReader();

        try {
            Point taskPoint;
            taskPoint = (Point) wktReader.read(json.getString("location"));
            // The point's Y is passed first and its X second; on a WKT parse error the location
            // stays null.
            task.mLocation = new Coordinates(taskPoint.getY(), taskPoint.getX());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        task.mCreated = json.getLong("created");
        if (json.has("openedtime"))
            task.mOpenedTime = json.getLong("openedtime");
        task.mState = json.getString("state");
        if (json.has("site"))
            task.mSite = json.getString("site");
        if(json.has("markercolor"))
            task.mMarkerColor = Color.parseColor(json.getString("markercolor"));
        if(json.has("markerbadge")) {
            String badge = json.getString("markerbadge");
            // Unknown badge names are dropped, leaving the badge null.
            if(badgeTypeKnown(badge))
                task.mMarkerBadge = badge;
        }

        return task;
    }

    public float getReward() {
        return mReward;
    }

    public void setReward(float reward) {
        this.mReward = reward;
    }

    public String getState() {
        return mState;
    }

    public boolean isSearch() {
        return mIsSearch;
    }

    public boolean hasKnownDB() {
        return mHasKnownDB;
    }

    public boolean publishKnownDB() {
        return mPublishKnownDB;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public void setState(String state) {
        mState = state;
    }

    public long getCreated() {
        return mCreated;
    }

    /**
     * test if this mission is equal to another
     */
    @Override
    public boolean equals(Object o) {
        // Site, marker colour and badge, category id and the publish flag are not compared; the
        // location must be non-null here.
        if (!(o instanceof SenseTaskShort))
            return false;

        if (this == o)
            return true;
        SenseTaskShort e = (SenseTaskShort) o;

        // strings may be null
        return mId == e.mId &&
                compareStringNullSafe(mDescription, e.mDescription) &&
                compareStringNullSafe(mState, e.mState) &&
                mJobtypeId == e.mJobtypeId &&
                mReward == e.mReward &&
                mLocation.equals(e.mLocation) &&
                mCreated == e.mCreated &&
                mOpenedTime == e.mOpenedTime &&
                mIsSearch == e.mIsSearch &&
                mHasKnownDB == e.mHasKnownDB &&
                compareStringNullSafe(mCurr, e.mCurr) &&
                Arrays.equals(mCategories, e.mCategories);

    }

    /**
     * compare two strings
     *
     * @return true if both are null or equal
     */
    boolean compareStringNullSafe(String a, String b) {
        // Two nulls count as equal, and one null as unequal.
        if (a == null) {
            return (b == null);
        }
        else {
            return a.equals(b);
        }
    }

    void setDistinctName(String ident) {
        mDistinctName = ident;
    }

    public String getSite() {
        return mSite;
    }

    public int getMarkerColor() {
        return mMarkerColor;
    }

    public String getMarkerBadge() {
        return mMarkerBadge;
    }

    /**
     * Only "cpm" is a known marker type.
     */
    static public boolean markerTypeKnown(String type) {
        if("cpm".equals(type))
            return true;
        return false;
    }

    /**
     * Only "new" and "expiring" are accepted badges.
     */
    private static boolean badgeTypeKnown(String type) {
        return "new".equals(type) || "expiring".equals(type);
    }
}
