/*
 * An alert area with an id, a name, an optional WKT point location and a list of JobAlertsEntry
 * items read from its "jobtypes" array. parse is the only place that fills it, and getEntries
 * exposes the entries read-only.
 */
package de.evrono.appjobber.model;

import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import de.evrono.appjobber.helper.Coordinates;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAlertsGeometry implements Serializable {

    private static final long serialVersionUID = -4706107208611285797L;

    /**
     * Stays empty when "jobtypes" is absent.
     */
    private final Vector<JobAlertsEntry> mEntries = new Vector<JobAlertsEntry>();
    private String mName;
    private int mId;
    private Coordinates mLocation;

    public String getName() {
        return mName;
    }

    public int getId() {
        return mId;
    }

    public Coordinates getLocation() {
        return mLocation;
    }

    public List<JobAlertsEntry> getEntries() {
        return Collections.unmodifiableList(mEntries);
    }

    public static JobAlertsGeometry parse(JSONObject obj) throws JSONException {

        JobAlertsGeometry result = new JobAlertsGeometry();
        // id and name are required; location and jobtypes are optional.
        result.mId = obj.getInt("id");
        result.mName = obj.getString("name");

        if (obj.has("location")) {

            WKTReader reader = new WKTReader();

            try {
                Point loc = (Point) reader.read(obj.getString("location"));
                // Y goes into Coordinates first and X second, as in JobAlertsEntry.
                result.mLocation = new Coordinates(loc.getY(), loc.getX());
            } catch (ParseException e) {
                // Bad WKT leaves the location null instead of failing the whole parse.
                result.mLocation = null;
            }
        }

        if (obj.has("jobtypes")) {
            JSONArray types = obj.getJSONArray("jobtypes");
            for (int i = 0; i < types.length(); i++) {
                // A malformed entry throws here and aborts parsing of the whole geometry.
                JobAlertsEntry entry = JobAlertsEntry.parse(types.getJSONObject(i));
                result.mEntries.add(entry);
            }
        }

        return result;
    }
}
