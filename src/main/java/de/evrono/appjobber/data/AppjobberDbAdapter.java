/*
 * Keeps the app's local SQLite store behind one shared instance: cached server task JSON, report
 * JSON per reservation with the stored task config and a file version, notifications, and a queue
 * of serialized API requests. A caller gets the instance through get, which keeps the first
 * Context it is given. The caller must then call open before any other method, because every query
 * goes through the mDb handle that open creates. fetchJob reads the job cache, falls back to the
 * task-details API and writes successful responses back. The report and notification writers query
 * by primary key, then insert or update. The nested DatabaseHelper creates the four tables and
 * moves older schema versions forward step by step.
 */
package de.evrono.appjobber.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.R;
import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GenericRequest;
import de.evrono.appjobber.api.GetTaskDetailsRequest;
import de.evrono.appjobber.api.GetTaskDetailsResponse;
import de.evrono.appjobber.fcm.MyFirebaseMessagingService;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AppjobberDbAdapter {
    public static final String KEY_ID = "id";
    public static final String KEY_BODY = "body";
    public static final String KEY_MODIFIED = "modified";
    public static final String KEY_RES_ID = "resid";
    public static final String KEY_PARAMS = "req_params";
    public static final String KEY_TYPE = "type";

    private static final String KEY_UPDATED_DATETIME = "updateddatetime";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";
    private static final String KEY_RADIUS = "r";
    public static final String KEY_WAYPOINTID = "pointid";
    public static final String KEY_LONE6 = "lone6";
    public static final String KEY_LATE6 = "late6";
    public static final String KEY_VISITED = "visited";
    public static final String KEY_TASKID = "taskid";
    public static final String KEY_JOB_ID = "jobid";
    public static final String KEY_CONFIG = "config";
    private static final String KEY_FS_VERSION = "fsver";

    private static final String TBL_API_QUEUE = "api_queue";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs; the last step of
     * onUpgrade's chain takes version 14 to this schema.
     */
    private static final int DATABASE_VERSION = 15;
    private static final String DATABASE_NAME = "appjobber_data";

    private static final String DATABASE_JOB = "jobs";
    private static final String DATABASE_REPORT = "reports";
    private static final String DATABASE_NOTIFICATION = "notifications";

    /**
     * One row per task id: body holds the raw task JSON, and modified is the timestamp whose age
     * fetchJob compares with 600000 ms.
     */
    private static final String DATABASE_CREATE_JOB = "create table "
            + DATABASE_JOB + " (" + KEY_ID + " integer primary key , "
            + KEY_BODY + " text not null, " + KEY_MODIFIED + " long not null);";

    /**
     * Keyed by reservation id, with jobid linking back to the task; config holds the task details
     * JSON returned by fetchJobDetails, and fsver is read by getFileVersion.
     */
    private static final String DATABASE_CREATE_REPORT = "create table "
            + DATABASE_REPORT + " (" + KEY_RES_ID + " integer primary key , "
            + KEY_JOB_ID + " int not null, " + KEY_BODY + " text not null, " + KEY_CONFIG + " text, " + KEY_FS_VERSION + " int);";

    /**
     * Keyed by job id; notifications without a job get zero or a negative key from
     * getFreeNegativeNotificationId.
     */
    private static final String DATABASE_CREATE_NOTIFICATIONS = "create table "
            + DATABASE_NOTIFICATION + " (" + KEY_JOB_ID + " integer primary key, "
            + KEY_TITLE + " text, " + KEY_MESSAGE + " text, "
            + KEY_UPDATED_DATETIME + " integer)";

    /**
     * "if not exists" lets the same statement serve both onCreate and the upgrade step from
     * version 14.
     */
    private static final String DATABASE_CREATE_API_REQ_QUEUE = "create table if not exists " + TBL_API_QUEUE + " ("
            + KEY_ID + " integer primary key autoincrement,"
            + KEY_TYPE + " text not null,"
            + KEY_PARAMS + " text default '[]')";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private Context mCtx;

    /**
     * Created eagerly, so mCtx, mDbHelper and mDb are shared by every caller of get.
     */
    private static final AppjobberDbAdapter mInstance = new AppjobberDbAdapter();

    private AppjobberDbAdapter() {
    }

    /**
     * Only the first non-null Context is stored, and later calls ignore their argument; if the
     * first call passes null, the next call stores its context.
     */
    public static AppjobberDbAdapter get(Context ctx) {
        if (mInstance.mCtx == null) {
            mInstance.mCtx = ctx;
        }

        return mInstance;
    }

    /**
     * Open the database, creating it if needed. Shows a toast if it cannot
     * be opened.
     *
     * @return this (self reference, allowing this to be chained in an
     * initialization call)
     */
    public AppjobberDbAdapter open() {
        try {
            // Once both handles are set, repeated calls reuse them and open nothing new.
            if (mDb == null || mDbHelper == null) {
                mDbHelper = new DatabaseHelper(mCtx);
                mDb = mDbHelper.getWritableDatabase();
            }
        } catch (SQLiteException e) {
            Toast.makeText(mCtx, "Could not open database.", Toast.LENGTH_SHORT)
                    .show();
        }
        return this;
    }

    /**
     * Fetch a job as currently displayed on the server.
     * The stored copy is used if it was modified within the last 600000ms.
     *
     * @param id
     * @param coords
     * @return
     * @throws ApiException
     */
    public SenseTaskLong fetchJob(Long id, Coordinates coords) throws ApiException {
        Cursor cursor =
                mDb.query(true, DATABASE_JOB, new String[] { KEY_ID, KEY_BODY,
                                KEY_MODIFIED }, KEY_ID + "=" + id, null, null, null, null,
                        null);

        boolean dataExists = cursor.getCount() > 0;

        if (dataExists) {
            cursor.moveToFirst();
        }

        // Takes the network path when no row exists or the row is at least 600000 ms old. Example:
        // a row modified 1000000 ms ago is refetched, one modified 300000 ms ago is read from the
        // cache. createJob stores modified as 0, so the age of a row it wrote equals the current
        // epoch time.
        if (!dataExists || System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex(KEY_MODIFIED)) >= 600000) {
            // The cast relies on the API returning a GetTaskDetailsResponse for this request type.
            GetTaskDetailsResponse response = (GetTaskDetailsResponse) AppJobberApi.get(mCtx).execute(new GetTaskDetailsRequest(id, coords));

            if (response == null) {
                cursor.close();
                throw new ApiException(mCtx.getString(R.string.network_error));
            }

            // Status 200 caches the raw task JSON and returns the already parsed mTask; 404 and
            // any other status throw an ApiException with a localized message, and the cursor is
            // closed before each throw.
            switch (response.getStatus()) {
                case 200:
                    createJob(id, response.mTaskJSON.toString());
                    break;
                case 404:
                    cursor.close();
                    throw new ApiException(mCtx.getString(R.string.task_not_found));
                default:
                    cursor.close();
                    throw new ApiException(mCtx.getString(R.string.network_error));
            }

            cursor.close();

            return response.mTask;
        }

        // Reached only when a cached row exists and is younger than 600000 ms.
        if (dataExists) {
            try {
                cursor.moveToFirst();

                SenseTaskLong task = SenseTaskLong.parseJSONLong(new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_BODY))));
                cursor.close();

                return task;
            } catch (JSONException e) {
                e.printStackTrace();
                cursor.close();
                // Unparsable cached JSON yields null instead of an exception, so callers must
                // handle a null task.
                return null;
            }
        }

        cursor.close();

        return null;
    }

    /**
     * replace inserts, or overwrites the row that has the same primary key id.
     */
    private long createJob(Long id, String jsonData) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_BODY, jsonData);
        initialValues.put(KEY_MODIFIED, 0L);

        return mDb.replace(DATABASE_JOB, null, initialValues);
    }

    /**
     * Add an API request to the queue
     *
     * @param request
     * @return
     */
    public long addRequestToQueue(GenericRequest request) {
        // The request turns itself into queue columns such as type and params; null means it is
        // not queued, and 0 is returned without a write.
        ContentValues vals = request.buildQueueEntry();

        if (vals != null) {
            if (AppJobberApp.isTestBuild()) {
                Log.v("ApiQueue", "Adding request with type : " + vals.getAsString("type"));
            }

            // insert returns the new autoincrement row id, or -1 if the insert fails.
            return mDb.insert(TBL_API_QUEUE, null, vals);
        }

        return 0;
    }

    /**
     * Get a hashmap of all queued API Requests
     *
     * @return
     */
    public Map<Integer, GenericRequest> getRequests() {
        // Keyed by queue row id, so the keys can be passed back to removeRequests once the
        // requests are sent.
        try {
            HashMap<Integer, GenericRequest> mapRequests = new HashMap<Integer, GenericRequest>();
            Cursor cursor = mDb.query(TBL_API_QUEUE, null, null, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                    // Rows the API cannot rebuild into a request are left out of the map but stay
                    // in the table.
                    GenericRequest request = AppJobberApi.requestFromCursor(cursor);

                    if (request != null) {
                        mapRequests.put(id, request);
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            }

            return mapRequests;
        } catch (SQLiteException e) {
            return new HashMap<Integer, GenericRequest>();
        }
    }

    /**
     * Delete the request with the given integer id
     *
     * @param id
     * @return Number of rows affected
     */
    @Deprecated
    public long removeRequest(int id) {
        return mDb.delete(TBL_API_QUEUE, KEY_ID + "=" + id, null);
    }

    /**
     * Delete all requests with the given id in the array
     *
     * @param args array of ids
     * @return Number of rows deleted
     */
    public long removeRequests(Integer... args) {
        // Example: args 3 and 5 give the selection "id IN (3,5)".
        String sqlList = TextUtils.join(",", args);
        return mDb.delete(TBL_API_QUEUE, KEY_ID + " IN (" + sqlList + ")", null);
    }

    public void removeAllRequests() {
        // Removes every queued row; because the queue ids use AUTOINCREMENT, SQLite does not hand
        // out earlier ids again after this.
        mDb.delete(TBL_API_QUEUE, null, null);
    }

    /**
     * Delete the job with the given integer id
     *
     * @param jobId
     * @return
     */
    public long deleteJob(Long jobId) {
        // Returns 0 or 1, because id is the primary key.
        return mDb.delete(DATABASE_JOB, KEY_ID + "=" + jobId, null);
    }

    /**
     * Fetch a data set of a report
     *
     * @param resId
     * @return
     */
    public SenseReport fetchReport(long resId) {
        Cursor cursor =
                mDb.query(true, DATABASE_REPORT, new String[] { KEY_RES_ID,
                                KEY_BODY }, KEY_RES_ID + "=" + resId, null, null, null, null,
                        null);

        // Returns null both when no report exists for the reservation and when its body is not
        // valid JSON.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        try {
            cursor.moveToFirst();
            SenseReport rep =
                    SenseReport.parseJSON(new JSONObject(cursor.getString(cursor
                            .getColumnIndex(KEY_BODY))));
            cursor.close();

            return rep;

        } catch (JSONException e) {
            cursor.close();
            return null;
        }
    }

    /**
     * @param resId reservation id
     * @return -1 if file not found
     */
    public int getFileVersion(long resId) {
        Cursor cursor =
                mDb.query(true, DATABASE_REPORT, new String[] { KEY_RES_ID,
                                KEY_FS_VERSION }, KEY_RES_ID + "=" + resId, null, null, null, null,
                        null);

        // -1 means no report row exists; createReport writes 2 into this column.
        if (cursor.getCount() == 0) {
            cursor.close();
            return -1;
        }
        cursor.moveToFirst();
        int fileVersion = cursor.getInt(cursor.getColumnIndex(KEY_FS_VERSION));
        cursor.close();

        return fileVersion;
    }

    /**
     * Picks one report for the job by state rank: UPLOADED, then UPLOADING, then FINISHED, then
     * INPROGRESS. A later report of equal rank replaces an earlier one, and a report in any other
     * state is kept only when nothing was chosen before it. Once best is set, the first UPLOADED
     * report seen is returned at once. Example: states INPROGRESS, FINISHED, INPROGRESS give the
     * FINISHED one, while UPLOADING followed by UPLOADED returns the UPLOADED one early. With no
     * reports the result is null.
     */
    public SenseReport fetchBestReportForJobId(long jobId) {
        SenseReport best = null;
        for (SenseReport report : fetchReportsForJobId(jobId)) {
            if (best != null && report.getState() == SenseReport.STATE.UPLOADED) {
                return report;
            }
            if (best == null
                    || report.getState() == SenseReport.STATE.UPLOADED
                    || (report.getState() == SenseReport.STATE.UPLOADING && best.getState() != SenseReport.STATE.UPLOADED)
                    || (report.getState() == SenseReport.STATE.FINISHED && best.getState() != SenseReport.STATE.UPLOADING && best.getState() != SenseReport.STATE.UPLOADED)
                    || (report.getState() == SenseReport.STATE.INPROGRESS && best.getState() != SenseReport.STATE.FINISHED && best.getState() != SenseReport.STATE.UPLOADING && best.getState() != SenseReport.STATE.UPLOADED)) {
                best = report;
            }
        }

        return best;
    }

    /**
     * Fetch the actual job details a report is based on
     *
     * @param resId
     * @return
     */
    public String fetchJobDetails(long resId) {
        Cursor cursor =
                mDb.query(true, DATABASE_REPORT, new String[] { KEY_RES_ID,
                                KEY_CONFIG }, KEY_RES_ID + "=" + resId, null, null, null, null,
                        null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        // A SQL NULL and the literal string "null" both count as no config; the literal is the
        // column default that the version 8 upgrade added, and the version 9 rebuild copied it.
        if (!cursor.isNull(cursor.getColumnIndex(KEY_CONFIG)) && !cursor.getString(cursor.getColumnIndex(KEY_CONFIG)).equals("null")) {
            String config =
                    cursor.getString(cursor
                            .getColumnIndex(KEY_CONFIG));
            cursor.close();
            return config;
        }

        cursor.close();

        return null;
    }

    /**
     * Inserts or updates by reservation id and always sets fsver to 2; on update the existing
     * config column is kept.
     */
    public void createReport(long taskId, long resId, String jsonData) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_JOB_ID, taskId);
        initialValues.put(KEY_RES_ID, resId);
        initialValues.put(KEY_BODY, jsonData);
        initialValues.put(KEY_FS_VERSION, 2);

        Cursor c = mDb.query(true, DATABASE_REPORT, new String[] { KEY_RES_ID }, KEY_RES_ID + "=" + resId, null,
                null, null, null, null);

        int cnt = c.getCount();

        c.close();

        if (cnt == 0) {
            mDb.insert(DATABASE_REPORT, null, initialValues);
        } else {
            mDb.update(DATABASE_REPORT, initialValues, KEY_RES_ID + "="
                    + resId, null);
        }
    }

    /**
     * Same insert-or-update as createReport, but it leaves fsver alone. A null configJson keeps
     * the stored config on update and leaves the column null on insert.
     */
    public void writeReport(long taskId, long resId, String jsonData,
                            String configJson) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_JOB_ID, taskId);
        initialValues.put(KEY_RES_ID, resId);
        initialValues.put(KEY_BODY, jsonData);

        if (configJson != null) {
            initialValues.put(KEY_CONFIG, configJson);
        }

        Cursor c = mDb.query(true, DATABASE_REPORT, new String[] { KEY_RES_ID }, KEY_RES_ID + "=" + resId, null,
                null, null, null, null);

        int cnt = c.getCount();

        c.close();

        if (cnt == 0) {
            mDb.insert(DATABASE_REPORT, null, initialValues);
        } else {
            mDb.update(DATABASE_REPORT, initialValues, KEY_RES_ID + "="
                    + resId, null);
        }
    }

    /**
     * Opens the database itself when mDb is null, unlike the other readers.
     */
    public java.util.Vector<SenseReport> fetchAllReports() {
        java.util.Vector<SenseReport> reports = new java.util.Vector<SenseReport>();

        if (mDb == null) {
            open();
        }
        Cursor cur = mDb.query(DATABASE_REPORT, new String[] { KEY_RES_ID,
                KEY_BODY }, null, null, null, null, null);

        // moveToNext from the position before the first row lands on row 0, and the loop ends
        // after the last row is handled; rows whose body fails to parse are skipped.
        if (cur.getCount() != 0) {
            do {
                cur.moveToNext();
                try {
                    SenseReport sr =
                            SenseReport.parseJSON(new JSONObject(cur.getString(cur
                                    .getColumnIndex(KEY_BODY))));
                    reports.add(sr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (!cur.isLast());
        }

        cur.close();

        return reports;
    }

    /**
     * Uses the same loop as fetchAllReports, filtered by jobid, with rows in the table's own
     * order; fetchBestReportForJobId depends on this order for ties.
     */
    public List<SenseReport> fetchReportsForJobId(long jobId) {
        Vector<SenseReport> reports = new Vector<SenseReport>();

        Cursor cur = mDb.query(DATABASE_REPORT, new String[] { KEY_RES_ID, KEY_JOB_ID,
                KEY_BODY }, KEY_JOB_ID + "=" + jobId, null, null, null, null);

        if (cur.getCount() != 0) {
            do {
                cur.moveToNext();
                try {
                    SenseReport sr =
                            SenseReport.parseJSON(new JSONObject(cur.getString(cur.getColumnIndex(KEY_BODY))));
                    reports.add(sr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (!cur.isLast());
        }

        cur.close();

        return reports;
    }

    public void deleteReport(long reservationId) {
        mDb.delete(DATABASE_REPORT, KEY_RES_ID + "=" + reservationId, null);
    }

    /**
     * Set the job details stored with the given report
     *
     * @param resId
     * @param jsonData
     */
    public void setJobDetails(long resId, String jsonData) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CONFIG, jsonData);

        Cursor c =
                mDb.query(true, DATABASE_REPORT, new String[] { KEY_RES_ID,
                        KEY_CONFIG }, KEY_RES_ID + "=" + resId, null, null, null,
                        null, null);

        int cnt = c.getCount();
        c.close();

        // Only updates an existing report; if no row has this reservation id, nothing is written.
        if (cnt != 0) {
            mDb.update(DATABASE_REPORT, initialValues, KEY_RES_ID + "="
                    + resId, null);
        }
    }

    /**
     * A jobId of 0 is replaced with a free key of zero or below, so each notification without a
     * job gets its own row. A positive id overwrites that job's row with the new title, message
     * and current time.
     */
    public void writeNotification(int jobId, String title, String message) {
        ContentValues initialValues = new ContentValues();

        if (jobId == 0) {
            jobId = getFreeNegativeNotificationId();
        }

        initialValues.put(KEY_MESSAGE, message);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_UPDATED_DATETIME, new Date().getTime());

        Cursor c =
                mDb.query(true, DATABASE_NOTIFICATION, new String[] { KEY_JOB_ID }, KEY_JOB_ID + "=" + jobId, null, null, null,
                        null, null);

        int cnt = c.getCount();
        c.close();

        if (cnt > 0) {
            mDb.update(DATABASE_NOTIFICATION, initialValues, KEY_JOB_ID + " = " + jobId, null);
        } else {
            initialValues.put(KEY_JOB_ID, jobId);
            mDb.insert(DATABASE_NOTIFICATION, null, initialValues);
        }
    }

    /**
     * Tries 0, then -1, -2 and so on, and rescans every key of zero or below for each candidate.
     * Example: stored keys 0 and -1 give -2; with no such rows the result is 0.
     */
    private int getFreeNegativeNotificationId() {
        Cursor cur = mDb.query(true, DATABASE_NOTIFICATION, new String[] { KEY_JOB_ID }, KEY_JOB_ID + "<=0", null, null, null,
                null, null);

        int currentUnusedId = 0;
        boolean idInUse = false;

        while (true) {
            cur.moveToFirst();
            idInUse = false;

            while (!cur.isAfterLast()) {
                int currJobId = cur.getInt(cur.getColumnIndex(KEY_JOB_ID));

                if (currJobId == currentUnusedId) {
                    idInUse = true;
                }

                cur.moveToNext();
            }

            if (!idInUse) {
                break;
            }

            currentUnusedId--;
        }

        cur.close();

        return currentUnusedId;
    }

    public void deleteNotification(int jobId) {
        mDb.delete(DATABASE_NOTIFICATION, KEY_JOB_ID + " = " + jobId, null);
    }

    public List<MyFirebaseMessagingService.NotificationDTO> getNotifications() {
        // Newest first, by the time writeNotification stored.
        Cursor cursor = mDb.query(DATABASE_NOTIFICATION, new String[] { KEY_JOB_ID, KEY_TITLE, KEY_MESSAGE, KEY_UPDATED_DATETIME },
                null, null, null, null, KEY_UPDATED_DATETIME + " DESC");

        List<MyFirebaseMessagingService.NotificationDTO> result = new ArrayList<>(cursor.getCount());

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int jobId = cursor.getInt(cursor.getColumnIndex(KEY_JOB_ID));
            String title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
            String message = cursor.getString(cursor.getColumnIndex(KEY_MESSAGE));
            Date updatedDatetime = new Date(cursor.getLong(cursor.getColumnIndex(KEY_UPDATED_DATETIME)));

            result.add(new MyFirebaseMessagingService.NotificationDTO(jobId, title, message, updatedDatetime));

            cursor.moveToNext();
        }

        cursor.close();

        return result;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_JOB);
            db.execSQL(DATABASE_CREATE_REPORT);
            db.execSQL(DATABASE_CREATE_NOTIFICATIONS);
            db.execSQL(DATABASE_CREATE_API_REQ_QUEUE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Each step checks one exact version and then advances oldVersion, so a single call
            // applies every step from the installed version up to the current one in order.
            if (oldVersion == 6) {
                oldVersion++;
            }

            if (oldVersion == 7) {
                // Removes a table that the current schema no longer creates.
                db.execSQL("DROP TABLE jobtypes");
                oldVersion++;
            }

            if (oldVersion == 8) {
                // The 'null' string default is what fetchJobDetails treats as having no config.
                db.execSQL("alter table reports add column config text default 'null'");
                oldVersion++;
            }

            if (oldVersion == 9) { // rebuild reports keyed by reservation id and rename the CSV files to match
                db.execSQL("create table reportstemp (resid integer primary key , jobid int not null, body text not null, config text);");

                // Rows are gathered in memory first because the reports table is dropped and
                // recreated under the same name before they are inserted again.
                List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

                Cursor allReports =
                        db.query(DATABASE_REPORT, new String[] { "id", KEY_BODY,
                                        "config" }, null, null, null, null,
                                null);
                allReports.moveToFirst();

                while (!allReports.isAfterLast()) {
                    try {
                        // The old table's id column becomes jobid, and the new key, resid, comes
                        // from the reservation id in the parsed body.
                        int jobId =
                                allReports.getInt(allReports
                                        .getColumnIndex("id"));
                        String body =
                                allReports.getString(allReports
                                        .getColumnIndex(KEY_BODY));
                        String config =
                                allReports.getString(allReports
                                        .getColumnIndex("config"));

                        SenseReport rep =
                                SenseReport.parseJSON(new JSONObject(body));

                        ContentValues values = new ContentValues();
                        values.put(KEY_RES_ID, (int) rep.getReservationId());
                        values.put(KEY_JOB_ID, jobId);
                        values.put(KEY_BODY, body);
                        values.put(KEY_CONFIG, config);

                        contentValuesList.add(values);

                        // A CSV file in storage dir 1 that is named after the task id is renamed
                        // to the reservation id, matching the new key.
                        File depMeasuredCSV =
                                new File(AppJobberApp.getStorageDir(1), rep
                                        .getTaskId() + ".csv");

                        if (depMeasuredCSV.exists()) {
                            File newFile =
                                    new File(AppJobberApp.getStorageDir(1),
                                            rep.getReservationId() + ".csv");
                            depMeasuredCSV.renameTo(newFile);
                        }
                    } catch (JSONException e) {
                        // A row whose body does not parse is logged and not added to the list, so
                        // it is not carried into the rebuilt table.
                        Log.e("appjobber.data", "JSONError:", e);
                    }
                    allReports.moveToNext();
                }

                allReports.close();

                db.execSQL("DROP TABLE reports");
                db.execSQL("create table reports (resid integer primary key , jobid int not null, body text not null, config text, fsver int);");

                Iterator<ContentValues> contentValuesIterator = contentValuesList.iterator();
                while (contentValuesIterator.hasNext()) {
                    ContentValues cur = contentValuesIterator.next();

                    long insId = db.insert(DATABASE_REPORT, null, cur);
                    Log.d("database upgrade", "inserted old job:" + insId);
                }
                oldVersion = 11; // the new table has fsver already
            }

            if (oldVersion == 10) {
                // Older reports get file version 0 here, while createReport writes 2.
                db.execSQL("alter table reports add column fsver int default 0");
                oldVersion++;
            }

            if (oldVersion == 11) {
                db.execSQL(DATABASE_CREATE_NOTIFICATIONS);
                oldVersion = 14; // created with the columns 12 and 13 add
            }

            if (oldVersion == 12) {
                db.execSQL("alter table notifications add column updateddatetime integer default 0");
                oldVersion++;
            }

            if (oldVersion == 13) {
                db.execSQL("alter table notifications add column title text default ''");
                oldVersion++;
            }

            // The last step: it adds the API request queue to reach the current schema.
            if (oldVersion == 14) {
                db.execSQL(DATABASE_CREATE_API_REQ_QUEUE);
            }
        }
    }
}
