/*
 * Holds one report for a task: ids, state and its timestamps, reward, location, per-subtask JSON
 * subreports and optional device details. A report is built from a SenseTaskLong, which takes a
 * snapshot of each subtask's getSubReport, or from stored JSON through parseJSON, which reads the
 * keys toJSON writes. setState records start and finish times on certain transitions.
 * getReportSize, getPictureDocs and getVideoDocs read the stored subreports to estimate upload
 * size and collect media entries, and the size also counts a per-reservation CSV file. Two reports
 * are equal when reservation id and task id match.
 */
package de.evrono.appjobber.model;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.helper.Coordinates;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SenseReport implements Serializable{

  private static final long serialVersionUID = 4717329944277755141L;

  /**
   * Used both to write and to parse the started and finished times, with a fixed US locale so the
   * text doesn't depend on device settings.
   */
  private static final SimpleDateFormat mysqlTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

  /**
   * Each state carries the string used in JSON; toString returns it and parse maps it back.
   */
  public  enum STATE{
    NOTSTARTED("not started"), INPROGRESS("in progress"), FINISHED("finished"), UPLOADING("uploading"), UPLOADED(
        "uploaded"), VERIFIED("verified"), DENIED("denied"), VERIFIEDDISPUTE("verified-dispute"), DENIEDDISPUTE(
        "denied-dispute"), DISPUTE("dispute"), UNDERRESERVE("under-reserve"), CREATED("created");

    private final String code;

    private STATE(String code) {
      this.code = code;
    }

    @Override
    public String toString() {
      return code;
    }

    /**
     * Any unknown or null string yields CREATED instead of an exception, for example "paused"
     * parses to CREATED.
     */
    public static STATE parse(String s) {
      for (STATE state : STATE.values()) {
        if (state.toString().equals(s)) {
          return state;
        }
      }
      return STATE.CREATED;
    }
  }

  private static final String JSON_KEY_TASKID = "id";
  private static final String JSON_KEY_COMMENT = "comment";
  private static final String JSON_KEY_STATE = "state";
  private static final String JSON_KEY_PAUSED = "paused";
  private static final String JSON_KEY_SUBREPORTS = "subreports";

  private static final String JSON_KEY_FAKE_GPS = "fakegps";
  private static final String JSON_KEY_OS = "os";
  private static final String JSON_KEY_DEVICE = "device";
  private static final String JSON_KEY_GPS = "gps";

  private static final String JSON_KEY_EXPIRY = "expiry";
  private static final String JSON_KEY_RESERVATIONID = "reservationid";
  private static final String JSON_KEY_ANSWER = "answer";
  private static final String JSON_KEY_CATEGORY = "category";
  private static final String JSON_KEY_FINISHED = "finished";
  private static final String JSON_KEY_STARTED = "started";
  private static final String JSON_KEY_REWARD = "reward";
  private static final String JSON_KEY_DESCRIPTION = "description";
  private static final String JSON_KEY_CURRENCY = "currency_code";
  private static final String JSON_KEY_DB_MODE = "db_mode";

  private static final String JSON_KEY_ISSEARCH = "search";

  // location
  private static final String JSON_KEY_LAT = "location.lat";
  private static final String JSON_KEY_LON = "location.lon";

  private long mTaskId;
  private String mDbMode = null;
  private Coordinates mTaskLocation;
  private String mComment;
  private STATE mState = STATE.NOTSTARTED;
  private boolean mUploadPaused = false;
  private Date mStarted = null;
  private Date mFinished = null;
  private boolean mIsSearch;
  /**
   * Used when neither the task nor the stored JSON supplies a currency code.
   */
  private String mCurrencyCode = "EUR";
  private float mReward;
  private String mDescription;

  private long mExpiry;
  private long mReservationId;
  private String mAnswer;

  private String mCategoryId;

  private List<JSONObject> mSubreports = new LinkedList<JSONObject>();

  /**
   * These holders are written to JSON only while mFakeGps is true.
   */
  private static class ReportOS{
    String name;
    int version;
  }
  private static class ReportDevice{
    String manufacturer;
    String model;
  }
  private static class ReportGps{
    String provider;
  }

  // keys for the sense report to indicate fake gps
  private boolean mFakeGps = false;
  private ReportOS mOsVersion = new ReportOS();
  private ReportDevice mDevice = new ReportDevice();
  private ReportGps mGps = new ReportGps();

  /**
   * Used only by parseJSON, which fills the fields itself.
   */
  private SenseReport() {
    // nothing
  }

  public SenseReport(int taskId) {
    this.mTaskId = taskId;
  }

  /**
   * Subreports are taken from the subtasks now, so later subtask changes are not seen here.
   * mDbMode is still null when getSubtasks is called, and a subtask whose getSubReport throws is
   * logged and skipped, so there can be fewer subreports than subtasks.
   */
  public SenseReport(SenseTaskLong sensetask) {
    this.mTaskId = sensetask.getId();
    this.mTaskLocation = sensetask.getLocation();
    this.mIsSearch = sensetask.isSearch();
    this.mSubreports = new LinkedList<JSONObject>();
    this.mCurrencyCode = sensetask.getCurrency();
    this.mReward = sensetask.getReward();
    this.mDescription = sensetask.getShortDescription();
    for(SubTask subtask : sensetask.getSubtasks(mDbMode)) {
      try {
        mSubreports.add(subtask.getSubReport());
      } catch(JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void setTaskLocation(Coordinates location) {
    this.mTaskLocation = location;
  }

  public Coordinates getTaskLocation() {
    return mTaskLocation;
  }

  public boolean isSearch(){
    return mIsSearch;
  }

  public float getReward() {
    return mReward;
  }

  /**
   * Formats in the default locale's style with the stored currency; an unknown currency code makes
   * Currency.getInstance throw IllegalArgumentException.
   */
  public String getRewardFormatted() {
    NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
    numberFormat.setCurrency(Currency.getInstance(mCurrencyCode));
    return numberFormat.format(mReward);
  }

  public void setReward(float mReward) {
    this.mReward = mReward;
  }

  public String getDescription(){
    return mDescription;
  }

  public  void setDescription(String mDescription){
    this.mDescription = mDescription;
  }


  @Deprecated
  public String getCurrency_Code(){
    return mCurrencyCode;
  }

  public String getDbMode() {
    return mDbMode;
  }

  public void setDbMode(String dbMode) {
    this.mDbMode = dbMode;
  }

  /**
   * Optional values such as answer, category, description and the dates are only written when set;
   * the dates use the shared timestamp format.
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();

    json.put(JSON_KEY_TASKID, this.mTaskId);
    json.put(JSON_KEY_COMMENT, this.mComment);
    json.put(JSON_KEY_STATE, this.mState.toString());
    json.put(JSON_KEY_PAUSED, this.mUploadPaused);
    json.put(JSON_KEY_DB_MODE, this.mDbMode);
    json.put(JSON_KEY_EXPIRY, this.mExpiry);
    json.put(JSON_KEY_RESERVATIONID, this.mReservationId);
    json.put(JSON_KEY_REWARD, this.mReward);
    json.put(JSON_KEY_ISSEARCH, this.mIsSearch);

    if(this.mTaskLocation != null) {
      json.put(JSON_KEY_LAT, this.mTaskLocation.latitude);
      json.put(JSON_KEY_LON, this.mTaskLocation.longitude);
    }

    if (this.mAnswer != null) {
      json.put(JSON_KEY_ANSWER, this.mAnswer);
    }

    if(this.mCategoryId != null) {
      json.put(JSON_KEY_CATEGORY, this.mCategoryId);
    }

    if(this.mCurrencyCode != null) {
      json.put(JSON_KEY_CURRENCY, this.mCurrencyCode);
    }

    if(this.mDescription != null){
      json.put(JSON_KEY_DESCRIPTION, this.mDescription);
    }

    if(this.mStarted != null) {
      json.put(JSON_KEY_STARTED, mysqlTimestampFormat.format(mStarted));
    }

    if(this.mFinished != null) {
      json.put(JSON_KEY_FINISHED, mysqlTimestampFormat.format(mFinished));
    }

    JSONArray subreports = new JSONArray();
    for(JSONObject jsonObj : mSubreports) {
      // The array holds the same JSONObject instances as mSubreports, not copies.
      subreports.put(jsonObj);
    }
    json.put(JSON_KEY_SUBREPORTS, subreports);

    // The device block is written only when the flag is set, as three nested objects under
    // fakegps.
    if (this.mFakeGps) {
      JSONObject fakeGpsJson = new JSONObject();

      JSONObject osJson = new JSONObject();
      osJson.put("name", this.mOsVersion.name);
      osJson.put("version", this.mOsVersion.version);
      fakeGpsJson.put(JSON_KEY_OS, osJson);

      JSONObject deviceJson = new JSONObject();
      deviceJson.put("manufacturer", this.mDevice.manufacturer);
      deviceJson.put("model", this.mDevice.model);
      fakeGpsJson.put(JSON_KEY_DEVICE, deviceJson);

      JSONObject gpsJson = new JSONObject();
      gpsJson.put("provider", this.mGps.provider);
      fakeGpsJson.put(JSON_KEY_GPS, gpsJson);

      json.put(JSON_KEY_FAKE_GPS, fakeGpsJson);
    }

    return json;

  }

  /**
   * Only id and reward are required and throw JSONException when missing; every other key keeps
   * its default when absent.
   */
  public static SenseReport parseJSON(JSONObject json) throws JSONException {
    SenseReport report = new SenseReport();
    report.mTaskId = json.getLong(JSON_KEY_TASKID);
    report.mReward = (float) json.getDouble(JSON_KEY_REWARD);
    if(json.has(JSON_KEY_ISSEARCH)){
      report.mIsSearch = json.getBoolean(JSON_KEY_ISSEARCH);
    }

    // A location is restored only when both coordinates exist; one coordinate alone gives no
    // location.
    if (json.has(JSON_KEY_LAT) && json.has(JSON_KEY_LON)) {
      double latitude = json.getDouble(JSON_KEY_LAT);
      double longitude = json.getDouble(JSON_KEY_LON);
      report.mTaskLocation = new Coordinates(latitude, longitude);
    } else {
      report.mTaskLocation = null;
    }

    if (json.has(JSON_KEY_DB_MODE)) {
      report.mDbMode = json.getString(JSON_KEY_DB_MODE);
    }

    if (json.has(JSON_KEY_ANSWER)) {
      report.mAnswer = json.getString(JSON_KEY_ANSWER);
    }

    if (json.has(JSON_KEY_CATEGORY)) {
      report.mCategoryId = json.getString(JSON_KEY_CATEGORY);
    }

    if(json.has(JSON_KEY_COMMENT)) {
      report.mComment = json.getString(JSON_KEY_COMMENT);
    }

    if(json.has(JSON_KEY_CURRENCY)) {
      report.mCurrencyCode = json.getString(JSON_KEY_CURRENCY);
    }

    if(json.has(JSON_KEY_DESCRIPTION)){
      report.mDescription = json.getString(JSON_KEY_DESCRIPTION);
    }

    if (json.has(JSON_KEY_EXPIRY)) {
      report.mExpiry = json.getLong(JSON_KEY_EXPIRY);
    }

    if(json.has(JSON_KEY_RESERVATIONID)) {
      report.mReservationId = json.getLong(JSON_KEY_RESERVATIONID);
    }

    if(json.has(JSON_KEY_STATE)) {
      report.mState = STATE.parse(json.getString(JSON_KEY_STATE));
    }

    if(json.has(JSON_KEY_PAUSED)) {
      report.mUploadPaused = json.getBoolean(JSON_KEY_PAUSED);
    }

    if(json.has(JSON_KEY_STARTED)) {
      try {
        // A malformed timestamp leaves the date null instead of failing the whole parse.
        report.mStarted = mysqlTimestampFormat.parse(json.getString(JSON_KEY_STARTED));
      } catch (ParseException pe) {
        // leave the date unset
      } catch (NumberFormatException pe) {
        // leave the date unset
      }
    }

    if(json.has(JSON_KEY_FINISHED)) {
      try {
        report.mFinished = mysqlTimestampFormat.parse(json.getString(JSON_KEY_FINISHED));
      } catch (ParseException pe) {
        // leave the date unset
      } catch (NumberFormatException pe) {
        // leave the date unset
      }
    }

    report.mSubreports = new LinkedList<JSONObject>();
    if(json.has(JSON_KEY_SUBREPORTS)) {
      JSONArray jsonSubreports = json.getJSONArray(JSON_KEY_SUBREPORTS);
      for(int i=0; i<jsonSubreports.length(); i++) {
        report.mSubreports.add(jsonSubreports.getJSONObject(i));
      }
    }

    if (json.has(JSON_KEY_FAKE_GPS)) {
      try {
        // The flag is set before the nested fields are read, so if a part is missing it stays true
        // and only the fields read before the failure are filled.
        report.mFakeGps =true;

        JSONObject fakeGpsJson = json.getJSONObject(JSON_KEY_FAKE_GPS);

        report.mOsVersion.name = fakeGpsJson.getJSONObject(JSON_KEY_OS).getString("name");
        report.mOsVersion.version = fakeGpsJson.getJSONObject(JSON_KEY_OS).getInt("version");

        report.mDevice.model = fakeGpsJson.getJSONObject(JSON_KEY_DEVICE).getString("model");
        report.mDevice.manufacturer = fakeGpsJson.getJSONObject(JSON_KEY_DEVICE).getString("manufacturer");

        report.mGps.provider = fakeGpsJson.getJSONObject(JSON_KEY_GPS).getString("provider");
      } catch (JSONException je) {
        // we might have trouble which keys we got
      }
    }

    return report;
  }

  @Deprecated
  public Boolean isFakeGPS() {
    return this.mFakeGps;
  }

  @Deprecated
  public void setFakeGps(boolean fakeGPS, int osVersionApi, String osVersionName,
                         String deviceModel, String deviceManufacturer, String gpsProviderName) {
    this.mFakeGps = fakeGPS;

    this.mOsVersion.name = osVersionName;
    this.mOsVersion.version = osVersionApi;

    this.mDevice.model = deviceModel;
    this.mDevice.manufacturer = deviceManufacturer;

    this.mGps.provider = gpsProviderName;
  }

  public List<JSONObject> getSubreports() {
    return mSubreports;
  }

  public void setSubreports(List<JSONObject> mSubreports) {
    this.mSubreports = mSubreports;
  }

  public long getTaskId() {
    return mTaskId;
  }

  @Deprecated
  public void setComment(String comment) {
    this.mComment = comment;
  }

  @Deprecated
  public String getComment() {
    return this.mComment;
  }

  /**
   * Sums the "size" values of the subreports, the reservation's CSV file if present and the byte
   * length of this report's JSON. For example, sizes 1000 and 2000, no CSV and 300 bytes of JSON
   * give 3300. If serialising fails, 512 is used for the JSON part, and the result is at least 1.
   */
  public long getReportSize() {
    long fileSize = 0;
    for(JSONObject jsonObj : mSubreports) {
      try {
        if(jsonObj.has("size")) {
          fileSize += jsonObj.getLong("size");
        }
      } catch(JSONException je) {
        je.printStackTrace();
      }
    }

    // if there is a csv file for the reservation, add it
    AppjobberDbAdapter db = AppjobberDbAdapter.get(AppJobberApp.get());
    db.open();

    // The storage directory depends on a per-reservation version, so the CSV is looked up in the
    // directory that matches this reservation.
    int fsVersion = AppJobberApp.get().getFSVersion(mReservationId);
    File csvFile = new File(AppJobberApp.getStorageDir(fsVersion), mReservationId + ".csv");

    if(csvFile.exists()) {
      fileSize += csvFile.length();
    }


    long jsonSize;
    try {
      jsonSize = this.toJSON().toString().getBytes(Charset.defaultCharset()).length;
    } catch(JSONException e) {
      jsonSize = 512;
    }
    return Math.max(fileSize + jsonSize, 1);
  }

  public String getReportSizeText() {
    long size = getReportSize();
    // Thresholds are strict and division truncates: 1024 gives "1024 Bytes", 1536 gives "1 KB",
    // 3500000 gives "3 MB".
    if(size > (1024 * 1024)) {
      return((int)(size / (1024 * 1024))) + " MB";
    } else if(size > (1024)) {
      return((int)(size / 1024)) + " KB";
    } else {
      return(size + " Bytes");
    }
  }

  /**
   * The parameter shadows the field, so this.mState is still the old state here. mStarted is set
   * only on NOTSTARTED to INPROGRESS and mFinished only on INPROGRESS to FINISHED; other changes
   * leave both dates as they are.
   */
  public void setState(STATE mState) {
    // check for status change
    if (STATE.FINISHED == mState && STATE.INPROGRESS == this.mState) {
      mFinished = new Date();
    }
    if (STATE.INPROGRESS == mState && STATE.NOTSTARTED == this.mState) {
      mStarted = new Date();
    }
    this.mState = mState;
  }

  public STATE getState() {
    return mState;
  }

  public Date getStartedDate() {
    return mStarted;
  }

  public String getAnswer() {
    return mAnswer;
  }


  public void setAnswer(String mAnswer) {
    this.mAnswer = mAnswer;
  }

  /**
   * Collects pictures from subreports of type "photos"; a subreport without a type, or a bad
   * picture entry, is logged and skipped, and pictures added before the error are kept.
   */
  public List<PictureDoc> getPictureDocs() {

    List<PictureDoc> pictureDocs = new Vector<PictureDoc>();

    for(JSONObject subreport : mSubreports) {
      try {

        if("photos".equals(subreport.getString("type")) && subreport.has("pictures")) {
          JSONArray pictures = subreport.getJSONArray("pictures");
          for(int i=0; i<pictures.length(); i++) {
            pictureDocs.add(PictureDoc.parseJSON(pictures.getJSONObject(i)));
          }
        }

      } catch(JSONException e) {
        e.printStackTrace();
      }
    }

    return pictureDocs;

  }

  public List<VideoSubTask.VideoDoc> getVideoDocs() {

    List<VideoSubTask.VideoDoc> videoDocs = new Vector<VideoSubTask.VideoDoc>();

    for(JSONObject subreport : mSubreports) {
      try {
        // Takes at most one video per subreport, read from its "video" object.
        if("video".equals(subreport.getString("type")) && subreport.has("video")) {
          JSONObject videoDoc = subreport.getJSONObject("video");
          videoDocs.add(VideoSubTask.VideoDoc.parseJSON(videoDoc));
        }
      } catch(JSONException e) {
        e.printStackTrace();
      }
    }

    return videoDocs;

  }

  public void setExpiry(long expiry) {
    this.mExpiry = expiry;
  }

  public long getExpiry() {
    return mExpiry;
  }

  public long getReservationId() {
    return mReservationId;
  }

  public void setReservationId(long reservationId) {
    this.mReservationId = reservationId;
  }

  public boolean isUploadPaused() {
    return mUploadPaused;
  }

  public void setUploadPaused(boolean uploadPaused) {
    this.mUploadPaused = uploadPaused;
  }

  /**
   * Returns true as soon as a picture's file is missing, is not a regular file or is empty; with
   * no pictures it returns false.
   */
  public boolean checkForInvalidPictures() {
    for(PictureDoc pd : getPictureDocs()) {
      if(pd.getFile().isFile() && pd.getFile().length() != 0) {
        // OK
      } else {
        // file is not OK, end search
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if(!(obj instanceof SenseReport)) {
      return false;
    }

    // Only reservation id and task id are compared, so reports differing in state or subreports
    // still count as equal.
    return (((SenseReport) obj).getReservationId() == this.getReservationId() && ((SenseReport) obj)
        .getTaskId() == this.getTaskId());
  }

}
