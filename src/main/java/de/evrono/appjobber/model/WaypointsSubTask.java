/*
 * Models a sub task of visiting geographic waypoints. Waypoints come either from a JTS geometry
 * given to the constructor or from WKT point strings in the task JSON. addWayPoint drops a point
 * closer than 5 to an existing one and otherwise gives it the next sequential id. checkWayPoints
 * marks every waypoint within radius of a location as visited, and override marks one waypoint by
 * id as visited and overridden. The sub task is complete once at least minVisit waypoints are
 * visited. getSubReport writes the visited and overridden ids with all coordinates, and
 * parseSubReport sets those flags again by id.
 */
package de.evrono.appjobber.model;

import android.content.Context;
import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import de.evrono.appjobber.helper.Coordinates;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointsSubTask extends AbstractSubTask {

	private static final long serialVersionUID = 7325947681544431181L;
	public static final String TYPE_NAME = "waypoints";
	private String text = null;
	private float radius;
	private int minVisit = 0;
	private boolean hasMinVisit = false;
	private Vector<WayPoint> wayPoints = new Vector<WaypointsSubTask.WayPoint>();

	/* Konstruktor für aus einer Geometrie erzeugte Wegpunkte */
	WaypointsSubTask(Geometry geometry) {
		// Without a parsed min_visit, minVisit becomes the number of waypoints generated here, so
		// all of them must be visited.
		if (geometry != null && wayPoints.isEmpty()) {
			addWaypointsFromGeometry(geometry);
			if (!hasMinVisit) {
				minVisit = wayPoints.size();
			}
		}
	}

	private void addWaypointsFromGeometry(Geometry geometry) {
		if ("LineString".equals(geometry.getGeometryType())) {
			LineString tmpLine = (LineString) geometry;
			Point tmpPoint = tmpLine.getStartPoint();
			addWayPoint(new Coordinates(tmpPoint.getY(), tmpPoint.getX()));
			/* LineStrings with a length of 0 are just points */
			if (tmpLine.getLength() > 1e-12) {
				tmpPoint = tmpLine.getEndPoint();
				addWayPoint(new Coordinates(tmpPoint.getY(), tmpPoint.getX()));
			}
		} else if ("MultiLineString".equals(geometry.getGeometryType())) {
			MultiLineString mline = (MultiLineString) geometry;
			for (int i = 0; i < mline.getNumGeometries(); i++) {
				LineString tmpLine = (LineString) mline.getGeometryN(i);
				Point tmpPoint = tmpLine.getStartPoint();
				addWayPoint(new Coordinates(tmpPoint.getY(), tmpPoint.getX()));

				/* LineStrings with a length of 0 are just points */
				if (tmpLine.getLength() > 0) {
					tmpPoint = tmpLine.getEndPoint();
					addWayPoint(new Coordinates(tmpPoint.getY(), tmpPoint.getX()));
				}
			}
		} else if ("Point".equals(geometry.getGeometryType())) {
			Point tmpPoint = (Point) geometry;
			addWayPoint(new Coordinates(tmpPoint.getY(), tmpPoint.getX()));
		} else if ("GeometryCollection".equals(geometry.getGeometryType())) {
			GeometryCollection geos = (GeometryCollection) geometry;
			for (int i = 0; i < geos.getNumGeometries(); i++) {
				// Members are handled recursively, so nested collections, lines and points all
				// contribute waypoints.
				addWaypointsFromGeometry(geos.getGeometryN(i));
			}
		} else {
			// Any other geometry type, for example a polygon, adds no waypoint and is only logged.
			Log.d("appjobber", "Waypoints cannot be generated from LineString, Point or MultiLineString.");
		}

	}

	private void addWayPoint(Coordinates coordinates) {
		/* skip if there is already a point within 5m */
		for (WayPoint point : wayPoints) {
			// Example: if a new point is 3 from an existing one it is skipped. Ids come from the
			// list size, so they stay 0, 1, 2 and so on with no gaps, even after skips.
			if (point.location.distance(coordinates) < 5)
				return;
		}
		wayPoints.add(new WayPoint(wayPoints.size(), coordinates));
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	@Override
	public boolean isCompletedWithoutOptional() {
		// Example: with 4 waypoints and min_visit 2, two visits complete the sub task; with
		// min_visit 0 it is complete from the start.
		return getMinVisit() <= getVisitedCount();
	}

	@Override
	public JSONObject getSubReport() throws JSONException {
		JSONObject reportable = new JSONObject();
		reportable.put("id", id);
		reportable.put("type", TYPE_NAME);
		JSONArray visited = new JSONArray();
		for (WayPoint point : wayPoints) {
			// Overridden points are counted here as well, because override sets both flags.
			if (point.visited)
				visited.put(point.id);
		}
		reportable.put("visited", visited);

		JSONArray overridden = new JSONArray();
		for (WayPoint point : wayPoints) {
			if (point.overridden)
				overridden.put(point.id);
		}
		reportable.put("overridden", overridden);

		JSONArray locations = new JSONArray();
		for (WayPoint point : wayPoints) {
			JSONObject waypoint = new JSONObject();
			waypoint.put("id", point.id);
			// Coordinates are scaled by 1e6 and truncated to int, so a latitude of 13.5 becomes
			// 13500000.
			waypoint.put("lat", (int) (point.location.latitude * 1e6));
			waypoint.put("lon", (int) (point.location.longitude * 1e6));
			locations.put(waypoint);
		}
		reportable.put("locations", locations);

		return reportable;
	}

	@Override
	public void parseSubReport(JSONObject report) throws JSONException {
		if (wayPoints == null)
			return;
		int pointId;
		// A report for another sub task id is ignored, and unknown point ids match nothing. Flags
		// are only ever set here, never cleared.
		if (report.getInt("id") == id) {
			JSONArray visited = report.getJSONArray("visited");
			for (int i = 0; i < visited.length(); i++) {
				pointId = visited.getInt(i);
				for (WayPoint point : wayPoints)
					if (point.id == pointId)
						point.visited = true;
			}
			JSONArray overridden = report.getJSONArray("overridden");
			for (int i = 0; i < overridden.length(); i++) {
				pointId = overridden.getInt(i);
				for (WayPoint point : wayPoints)
					if (point.id == pointId)
						point.overridden = true;
			}
		}
	}

	@Override
	public void parseJSONTypeSpecific(JSONObject subJson) throws JSONException {

		if (subJson.has("radius")) {
			radius = (float) subJson.getDouble("radius");
		}
		if (subJson.has("min_visit")) {
			minVisit = subJson.getInt("min_visit");
			hasMinVisit = true;
		}
		if (subJson.has("text")) {
			text = subJson.getString("text");
		}
		// check if automatic is set
		if (subJson.has("auto") && subJson.getInt("auto") != 0) {
			return;
		}

		// "waypoints" is required once auto is off. The list is replaced, so ids restart at 0 for
		// the parsed points.
		JSONArray waypoints = subJson.getJSONArray("waypoints");

		wayPoints = new Vector<WayPoint>();
		WKTReader reader = new WKTReader();

		for (int i = 0; i < waypoints.length(); i++) {
			JSONObject waypoint = waypoints.getJSONObject(i);
			Point tmpPoint;
			try {
				// A WKT string that fails to parse is skipped, and the later points still get
				// dense ids because ids come from the list size.
				tmpPoint = (Point) reader.read(waypoint.getString("location"));
				addWayPoint(new Coordinates(tmpPoint.getY(), tmpPoint.getX()));
			} catch (ParseException e) {
				// ignore waypoint
			}
		}
	}

	public boolean checkWayPoints(Coordinates coord) {
		boolean result = false;
		// There is no early exit, so one location can mark several waypoints. Points that were
		// already visited also return true and trigger setUpdated.
		for (WayPoint point : wayPoints) {
			if (point.checkVisited(coord) == true)
				result = true;
		}
		if (result)
			setUpdated();
		return result;
	}

	public int getVisitedCount() {
		int count = 0;
		for (WayPoint point : wayPoints) {
			if (point.visited)
				count++;
		}
		return count;
	}

	public int getMinVisit() {
		return minVisit;
	}

	/*
	 * return a set of ids of already visited waypoints
	 */
	Set<Integer> getVisitedSet() {
		final Set<Integer> visited = new HashSet<Integer>();
		for (WayPoint point : wayPoints) {
			if (point.visited)
				visited.add(point.id);
		}
		return visited;
	}

	/*
	 * return a set of ids of not yet visited waypoints
	 */
	Set<Integer> getNotVisitedSet() {
		final Set<Integer> notVisited = new HashSet<Integer>();
		for (WayPoint point : wayPoints) {
			if (!point.visited)
				notVisited.add(point.id);
		}
		return notVisited;
	}

	@Override
	public void parseResponse(JSONObject response) {
	}

	public List<Coordinates> getWaypoints() {
		List<Coordinates> tmpWayPoints = new LinkedList<Coordinates>();
		if (wayPoints != null) {
			for (WayPoint point : wayPoints) {
				tmpWayPoints.add(point.location);
			}
		}
		return tmpWayPoints;
	}

	public float getRadius() {
		return radius;
	}

	public String getText() {
		return text;
	}

	/**
	 * Each id maps to exactly one location, since ids are assigned from the list size and never
	 * repeat.
	 */
	Hashtable<Integer, Coordinates> getWaypointsMap() {
		Hashtable<Integer, Coordinates> tmpWayPoints = new Hashtable<Integer, Coordinates>();
		for (WayPoint point : wayPoints) {
			tmpWayPoints.put(point.id, point.location);
		}
		return tmpWayPoints;
	}

	public boolean override(int pointId) {
		setUpdated();
		boolean result = false;
		for (WayPoint point : wayPoints) {
			// Only an unvisited waypoint with this id is changed, so an unknown id or an already
			// visited point returns false.
			if (point.visited == false && point.id == pointId) {
				result = true;
				point.visited = true;
				point.overridden = true;
			}
		}
		if (result)
			setUpdated();
		return result;
	}

	/**
	 * The class is an inner class, not static, because checkVisited reads the outer radius, so a
	 * newly parsed radius affects later checks.
	 */
	public class WayPoint implements Serializable {
		protected final int id;
		protected final Coordinates location;
		boolean visited = false;
		boolean overridden = false;

		WayPoint(int id, Coordinates location) {
			this.id = id;
			this.location = location;
		}

		boolean checkVisited(Coordinates coordinates) {
			// The comparison is strict, so a location exactly at radius does not count; visited is
			// never reset here.
			if (location.distance(coordinates) < radius) {
				visited = true;
				return true;
			}
			return false;
		}
	}

	@Override
	public String checkPhoneCapabilities(Context context) {
		return null;
	}

}
