/*
 * A reported map entry, with an id, a reported value, a point location, a message, a marker type
 * and a thumbnail URL. parseJSON builds all of these from one JSON object. Fields are public and
 * can be changed by callers.
 */
package de.evrono.appjobber.model;

import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import de.evrono.appjobber.helper.Coordinates;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class KnownEntry implements Serializable {

    private static final long serialVersionUID = 1547274162416860997L;

    public long id;
    public long reported;
    public Coordinates loc;
    public String message;
    public String marker_type;
    public String fileUrlThumbnail;

    /**
     * Never throws. Parsing stops at the first missing key or bad WKT, and the entry is returned
     * with only the fields set so far. Because location is read first, bad WKT leaves every field
     * at its default.
     */
    public static KnownEntry parseJSON(JSONObject json) {
        KnownEntry e = new KnownEntry();
        try {
            WKTReader reader = new WKTReader();
            Point geometry = (Point) reader.read(json.getString("location"));
            // Y before X, as elsewhere in the model.
            e.loc = new Coordinates(geometry.getY(), geometry.getX());
            e.id = json.getLong("id");
            e.reported = json.getLong("reported");
            e.message = json.getString("message");
            e.marker_type = json.getString("marker_type");
            // Cuts from the last dot onward, e.g. "pin.red.png" becomes "pin.red"; a value with no
            // dot stays as it is.
            if (e.marker_type.lastIndexOf('.') >= 0)
                e.marker_type = e.marker_type.substring(0, e.marker_type.lastIndexOf('.'));
            e.fileUrlThumbnail = json.getString("file_url_thumbnail");
        } catch (JSONException | ParseException ignored) {
        }

        return e;
    }

}
