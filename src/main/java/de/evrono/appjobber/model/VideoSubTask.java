/*
 * Models a sub task that is fulfilled by one recorded video. The task text and the optional size
 * and duration limits are read from the task JSON. setVideo attaches a VideoDoc, and the sub task
 * counts as completed once one is attached. getSubReport and parseSubReport carry that document
 * through JSON, so a saved report can restore it. checkFileSize and checkDuration treat a limit of
 * zero or less as no limit.
 */
package de.evrono.appjobber.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSubTask extends AbstractSubTask {

	public final static int REQUEST_VIDEO = 4660;
	public final static int REQUEST_SD_VIDEO = 4661;
	public static final String TYPE_NAME = "video";
	private static final long serialVersionUID = 1170081419862228044L;
	
	private String text;
	/**
	 * Stays 0 when "size_limit" is absent, which checkFileSize treats as unlimited; durationLimit
	 * behaves the same way.
	 */
	private long sizeLimit;
	private int durationLimit;
	private VideoDoc videodoc = null;

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	@Override
	public boolean isCompletedWithoutOptional() {
		return videodoc != null;
	}

	@Override
	public JSONObject getSubReport() throws JSONException {
		JSONObject reportable = new JSONObject();
		reportable.put("id", id);
		reportable.put("type", TYPE_NAME);
		// Without a video the report holds only id and type, so parseSubReport on it leaves the
		// current document unchanged.
		if(this.videodoc != null) {
			reportable.put("video", this.videodoc.toJSON());
			// The size is the file length measured when the report is built; File.length gives 0
			// for a file that no longer exists.
			reportable.put("size", getSize());
		}

		return reportable;
	}

	@Override
	public void parseSubReport(JSONObject report) throws JSONException {
		// The document is replaced only when the report's id equals this sub task's id and a
		// "video" entry exists; otherwise the current one is kept.
		if(report.has("id") && report.getInt("id") == id &&	report.has("video"))
			this.videodoc = VideoDoc.parseJSON(report.getJSONObject("video"));
	}

	@Override
	public void parseJSONTypeSpecific(JSONObject subJson) throws JSONException {
		// "text" is required and getString throws JSONException without it, while both limits are
		// optional.
		text = subJson.getString("text");	
		if(subJson.has("size_limit")) {
			sizeLimit = subJson.getLong("size_limit");
		}
		if(subJson.has("duration_limit")) {
			durationLimit  = subJson.getInt("duration_limit");
		}
	}

	public String getText() {
		return text;
	}

	public long getRecordedTime() {
		if(this.videodoc != null)
			return this.videodoc.recordTime;
		else
			return 0;
	}
	
	public void setVideo(long time, String path) {
		// Replaces any earlier video, and the new document takes this sub task's id.
		this.videodoc = new VideoDoc(time, path, id);
	}

	public void RemoveVideo() {
		this.videodoc = null;
	}

	public int getDurationLimit() {
		return durationLimit;
	}

	public long getSizeLimit() {
		return sizeLimit;
	}
	
	public VideoDoc getVideoDoc() {
		return videodoc;
	}
	
	private long getSize() {
		if(this.videodoc != null) {
			return this.videodoc.getFile().length();
		} else
			return 0;
	}

	public boolean checkFileSize(long number) {
		Log.d("babi", number+" von "+sizeLimit);
		// Example: with sizeLimit 0 any size passes; with sizeLimit 1000, 1000 passes and 1001
		// fails.
		return sizeLimit<=0 || number<=sizeLimit;
	}
	
	public boolean checkDuration(int duration) {
		Log.d("babi", duration+" von "+durationLimit+"s");
		// Example: with durationLimit 30, durations up to 30 pass and 31 fails; 0 or below accepts
		// any duration.
		return durationLimit<=0 || duration<=durationLimit;
	}

	/**
	 * Holds the record time and file path of one attached video, and implements Serializable so it
	 * can be stored with Java serialization.
	 */
	public static class VideoDoc implements Serializable {
		private static final long serialVersionUID = -7071625948686239710L;
		public final long recordTime;
		public final String filePath;
		private int id;

		public VideoDoc(long recordTime, String filePath, int id) {
			this.recordTime = recordTime;
			this.filePath = filePath;
			this.id=id;
		}
		public static VideoDoc parseJSON(JSONObject json) throws JSONException {
			// Reads the same keys that toJSON writes; a missing key throws JSONException.
			return new VideoDoc(json.getLong("recorded"), json.getString("path"), json.getInt("id"));
		}

		public JSONObject toJSON() throws JSONException {
			JSONObject object = new JSONObject();
			object.put("recorded", recordTime);
			object.put("path", filePath);
			object.put("id", this.id);
			return object;
		}
		public File getFile() {
			return new File(filePath);
		}
		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
	}

	@Override
	public void parseResponse(JSONObject response) {
		// on Video Responses, nothing to do
	}

	@Override
	public String checkPhoneCapabilities(Context context) {
		return null;
	}



}
