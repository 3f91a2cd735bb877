/*
 * Clusters map tasks for marker display. Each group starts from one task, takes in other groups
 * through join, and carries a dead flag that callers set with setDead and read with isAlive.
 * overlaps measures the screen-pixel distance between two groups' average positions, so the result
 * depends on the map's current projection. isReallySmall and getBounds recompute extents from the
 * task list on every call; the min and max corners kept up to date by join are read only by
 * toString.
 */
package de.evrono.appjobber.helper;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;

import de.evrono.appjobber.model.SenseTaskShort;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * class containing a group of tasks
 */
public class TaskGroup implements Serializable {
	/**
	 * The constructor adds one task, so the list is never empty, which keeps getCenter from
	 * dividing by zero.
	 */
	private final ArrayList<SenseTaskShort> mTasks = new ArrayList<SenseTaskShort>();
	private boolean mDead = false;
	private boolean mMarkedAsSmall = false;

	private final Coordinates mMinCoords;
	private final Coordinates mMaxCoords;

	/**
	 * The min and max corners start as two separate objects at the task's location, so join can
	 * move each one on its own.
	 */
	public TaskGroup(SenseTaskShort task) {
		mTasks.add(task);
		mMinCoords = new Coordinates(task.getLocation());
		mMaxCoords = new Coordinates(task.getLocation());
	}
	
	public boolean isAlive() {
		return !mDead;
	}
	
	public void setDead() {
		mDead = true;
	}
	
	public void setMarkedAsSmall(boolean markedAsSmall) {
		this.mMarkedAsSmall = markedAsSmall;
	}

	/**
	 * returns the average Coordinates of all tasks in current group.
	 * This method always returns a non-null value.
	 *
	 * @return calculated average Coordinates
	 */
	public Coordinates getCenter() {
		Coordinates center = new Coordinates(0, 0);
		for(SenseTaskShort task : mTasks) {
			center.latitude += task.getLocation().latitude;
			center.longitude += task.getLocation().longitude;
		}
		// A plain mean of the coordinates: tasks at latitudes 10 and 12 give 11.
		center.latitude /= mTasks.size();
		center.longitude /= mTasks.size();
		return center;
	}
	
	public void join(TaskGroup tg) {
		// tg's tasks are added to this group, but tg itself is neither changed nor marked dead.
		for(SenseTaskShort task : tg.getTasks()) {
			mTasks.add(task);
			
			// update min and max coordinates
			mMinCoords.latitude = Math.min(mMinCoords.latitude, task.getLocation().latitude);
			mMinCoords.longitude = Math.min(mMinCoords.longitude, task.getLocation().longitude);
			mMaxCoords.latitude = Math.max(mMaxCoords.latitude, task.getLocation().latitude);
			mMaxCoords.longitude = Math.max(mMaxCoords.longitude, task.getLocation().longitude);
		}
	}
	
	/**
	 * Returns the live list, so changes made by callers change this group.
	 */
	public ArrayList<SenseTaskShort> getTasks() {
		return mTasks;
	}

    public boolean overlaps(TaskGroup tg, double pixelDistance, GoogleMap map) {
        Coordinates myCenter = getCenter();
        Coordinates otherCenter = tg.getCenter();

        Point myPixelPos = map.getProjection().toScreenLocation(myCenter.toLatLng());
        Point otherPixelPos = map.getProjection().toScreenLocation(otherCenter.toLatLng());

        // Compares squared distances, so no square root is needed. For example, dx 30 and dy 40
        // give 2500, which equals 50 squared, so the groups overlap at 50 px.
        return (myPixelPos.x - otherPixelPos.x)*(myPixelPos.x - otherPixelPos.x) + (myPixelPos.y - otherPixelPos.y)*(myPixelPos.y - otherPixelPos.y) <= pixelDistance*pixelDistance;
    }

	@Override
	public String toString() {
		return "TaskGroup{" +
				"tasks=" + mTasks +
				", min=" + mMinCoords.latitude + "," + mMinCoords.longitude +
				", max=" + mMaxCoords.latitude + "," + mMaxCoords.longitude +
				", dead=" + mDead +
				'}';
	}

	public boolean isReallySmall() {
		// The small flag skips the extent check entirely.
		if(mMarkedAsSmall) return true;

		// The starting values of 200 and -200 lie outside every valid latitude and longitude, so
		// the first task replaces both corners.
		Coordinates min = new Coordinates(200, 200);
		Coordinates max = new Coordinates(-200, -200);

		for(SenseTaskShort task : mTasks) {
			max.latitude = Math.max(max.latitude, task.getLocation().latitude);
			max.longitude = Math.max(max.longitude, task.getLocation().longitude);
			min.latitude = Math.min(min.latitude, task.getLocation().latitude);
			min.longitude = Math.min(min.longitude, task.getLocation().longitude);
		}
		// The group counts as small when the distance between its corners is below 25.0.
		return max.distance(min) < 25.0d;
	}

	public CoordinatesBox getBounds() {
		CoordinatesBox box = new CoordinatesBox();
		for(SenseTaskShort task : mTasks) {
			box.expand(task.getLocation());
		}
		return box;
	}
}
