/*
 * Uploads queued reports to the server one at a time from a started and bound Android service,
 * sending each report's pictures, videos, trace CSV and JSON response data and then asking the
 * server to complete the report. addToQueue records an ID, unpauses the report and, while no task
 * runs, enters the foreground and starts an UploadTask on a background thread. Every task, when it
 * finishes or is cancelled, drops its ID and starts the next queued ID or stops the service.
 * Progress is shared through the task's byte counters and the synchronized progress map, and
 * changes are announced by a bare broadcast and by the foreground notification with id 81547.
 * Before uploading, the task asks the server which file names it already holds, so a resumed
 * upload skips them.
 */
package de.evrono.appjobber;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.CheckUploadProgressRequest;
import de.evrono.appjobber.api.CheckUploadProgressResponse;
import de.evrono.appjobber.api.CompleteReportRequest;
import de.evrono.appjobber.api.CompleteReportResponse;
import de.evrono.appjobber.api.CountingMultipartEntity;
import de.evrono.appjobber.api.UploadFileRequest;
import de.evrono.appjobber.api.UploadFileResponse;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.model.PictureDoc;
import de.evrono.appjobber.model.ProfileInformation;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.VideoSubTask;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class UploadBoundService extends Service {

	/**
	 * Report IDs that are waiting or uploading; the running ID stays in the list until its task
	 * ends, and startNextOrStop always takes the first remaining entry.
	 */
	private final List<Long> mTasks = Collections.synchronizedList(new ArrayList<Long>());
	/**
	 * The one running upload, or null when idle; addToQueue starts a task only while this is null,
	 * and startNextOrStop sets it back to null only when the queue is empty.
	 */
	private UploadTask mTask = null;
	/**
	 * Last known percentage per report ID, written on the background thread by getUploadedFiles
	 * and the byte listener and read by getProgress; -1 marks an ID with no known progress.
	 */
	private final Map<Long, Integer> progress = Collections.synchronizedMap(new HashMap<Long, Integer>());
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private NotificationManager mNotificationManager;
	private final IBinder mBinder = new UploadServiceBinder();
	/**
	 * Decides in stopSelfIfNotBound whether the service stops at once or keeps polling until
	 * clients unbind.
	 */
	private boolean mIsBound = false;
	/**
	 * Taken from the latest start intent that carries an ID, and put into the intents of the
	 * success and failure notifications.
	 */
	private ProfileInformation mProfile;
	public static final String EXTRA_RESID = "de.evrono.partsense.resid";
	public static final String UPDATE_ACTION = "de.evrono.partsense.update";
	private static final String TRACENAME = "trace";
	private static final String TRACETYPE = "trace/csv";
	private static final String VIDEOTYPE = "video/avi";
	private static final String IMAGETYPE = "image/jpeg";
	private static final String REPORTTYPE = "x-application/appjobber-response-data";
	private NotificationCompat.Builder mForegroundNot;

	private Intent mNotificationIntent;
	private PendingIntent contentIntent;

	@Override
	public void onCreate() {
		super.onCreate();

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Log.d("Upload", "Service created!");
	}

	@Override
	public IBinder onBind(final Intent intent) {
		mIsBound = true;
		return mBinder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		mIsBound = false;
		return true;
	}

	@Override
	public void onRebind(final Intent intent) {
		mIsBound = true;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Only intents with EXTRA_RESID enqueue anything; START_STICKY lets the system restart the
		// service with a null intent, which this check ignores.
		if (intent != null && intent.hasExtra(EXTRA_RESID)) {
			mProfile = (ProfileInformation)intent.getSerializableExtra("profile");
			addToQueue(intent.getLongExtra(EXTRA_RESID, 0));
		}
		return START_STICKY;
	}

	/**
	 * The builder is kept in mForegroundNot so the task can add a progress bar to the same
	 * notification id 81547 that stopSelfIfNotBound cancels.
	 */
	private void startForeground() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "appjobber_not_channel");
		builder.setSmallIcon(R.drawable.ic_file_upload_white);
		builder.setContentTitle(getString(R.string.job_upload));
		builder.setContentText(getString(R.string.upload_service_uploading));
		Intent notificationIntent = new Intent(this, MyJobsActivity.class);
		notificationIntent.putExtra("page", 0);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);
		builder.setOngoing(true);
		mForegroundNot = builder;
		// From Android Q a foreground service type is passed along with the notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(81547, builder.build(),
				ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		}
		else {
			startForeground(81547, builder.build());
		}
	}

	public boolean isInQueue(final long resId) {
		return mTasks.contains(resId);
	}

	/**
	 * resId is a primitive long, so remove boxes it and removes the element rather than an index.
	 * If it is the running report, cancel(true) interrupts the task and its onCancelled moves on
	 * to the next queued ID.
	 */
	public void removeFromQueue(final long resId) {
		mTasks.remove(resId);
		pauseReport(resId, true);
		if (mTask != null && mTask.resid == resId) {
			mTask.cancel(true);
		}
	}

	public void addToQueue(final long resId) {
		// Duplicate IDs are ignored, so a report is never queued twice.
		if (mTasks.contains(resId)) {
			return;
		}
		mTasks.add(resId);
		pauseReport(resId, false);
		if (mTask == null) {
			startForeground();
			mTask = new UploadTask();
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resId);
		}
	}

	/**
	 * The running report reads live byte counts; any other ID uses the cached map. Map values can
	 * exceed 100 because uploaded bytes may pass totalSize, for example 300 of 201 bytes gives
	 * 149, which is clamped to 100.
	 */
	public int getProgress(final long resId) {
		if (mTask != null && mTask.resid == resId) {
			return Math.min(100, mTask.getProgress());
		} else if (progress.containsKey(resId)) {
			return Math.min(100, progress.get(resId));
		} else {
			progress.put(resId, -1);
			return -1;
		}
	}

	private void sendUpdateBroadcast() {
		// Carries no extras; receivers must call getProgress or isInQueue to learn what changed.
		final Intent update = new Intent(UPDATE_ACTION);
		sendBroadcast(update);
	}

	/**
	 * Loads the report, sets its paused flag and writes it back through the app; an ID without a
	 * stored report is ignored.
	 */
	public void pauseReport(final long resid, final boolean pause) {
		final AppjobberDbAdapter db = AppjobberDbAdapter.get(getApplicationContext()).open();
		final SenseReport sr = db.fetchReport(resid);
		if (sr != null) {
			sr.setUploadPaused(pause);
			AppJobberApp.get().writeReport(sr, sr.getTaskId());
		}
	}

	public class UploadServiceBinder extends Binder {
		/**
		 * Hands same-process clients the service instance so they can call the queue methods
		 * directly.
		 */
		public UploadBoundService getService() {
			return UploadBoundService.this;
		}
	}

	private void stopSelfIfNotBound() {
		// Leaving the foreground removes its notification in every case. While a client is bound,
		// a check runs every 10 seconds; once unbound it stops the service only if no new task has
		// started, otherwise that task's own startNextOrStop handles stopping later.
		stopForeground(true);
		if (!mIsBound) {
			mNotificationManager.cancel(81547);
			Log.d("Upload", "Service stoped!");
			stopSelf();
		} else {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Wait around, maybe somebody else binds us again.
					if (!mIsBound) {
						if (mTask == null) {
							Log.d("Upload", "Service stoped!");
							mNotificationManager.cancel(81547);
							stopSelf();
						}
					} else {
						mHandler.postDelayed(this, 10000);
					}
				}
			}, 10000);
		}
	}

	/**
	 * Uploads one report per instance; the result is true only when every needed file was sent and
	 * the server accepted completion.
	 */
	private class UploadTask extends AsyncTask<Long, Integer, Boolean> {
		public long resid = 0;
		/**
		 * Set to the report size plus one, so the divisions below never divide by zero: an empty
		 * report gives 1.
		 */
		private long totalSize = 0;
		private long currentSize = 0;
		private String failureMessage = null;

		public int getProgress() {
			// Before totalSize is set, or when bytes overshoot it, this reports 100; otherwise for
			// example 50 of 201 bytes gives 24.
			if (totalSize != 0 && currentSize <= totalSize) {
				return (int) ((currentSize * 100) / totalSize);
			} else {
				return 100;
			}
		}

		@Override
		protected Boolean doInBackground(final Long... params) {
			boolean uploadSuccessful = false;

			resid = params[0];
			final AppJobberApp app = (AppJobberApp) getApplication();
			final SenseReport sr = app.readReport(resid);
			if (AppJobberApp.isTestBuild()){
				Log.d("upload", "uploading resid:" + resid);
			}
			if (sr == null) return false;
			totalSize = sr.getReportSize() + 1;

			// totalSize must already be set here because getUploadedFiles divides by it; on an API
			// error every file is treated as not yet uploaded.
			final String[] uploadedFiles = getUploadedFiles(resid);

			final List<PictureDoc> pictureDocs = sr.getPictureDocs();
			final List<VideoSubTask.VideoDoc> videoDocs = sr.getVideoDocs();

			createUploadNotification(resid, totalSize, currentSize);
			// Files go in a fixed order: pictures, videos, trace, data, then completion, with
			// cancellation checked between files. The first failed file aborts the whole report,
			// and failureMessage keeps any more specific message such as a missing file.
			for (final PictureDoc pictureDoc : pictureDocs) {
				if (isCancelled()) return false;
				final String filename = "picture" + pictureDoc.getId();
				if (needsToBeUploaded(uploadedFiles, filename)) {
					uploadSuccessful = upload_file(pictureDoc.getFile(), filename, "jpg", IMAGETYPE, resid);
					if (!uploadSuccessful) {
						if (failureMessage == null) failureMessage = getString(R.string.upload_service_failed);
						return false;
					}

				}
			}
			for (final VideoSubTask.VideoDoc videoDoc : videoDocs) {
				if (isCancelled()) return false;
				final String filename = "video" + videoDoc.getId();
				if (needsToBeUploaded(uploadedFiles, filename)) {
					uploadSuccessful = upload_file(videoDoc.getFile(), filename, "avi", VIDEOTYPE, resid);
					if (!uploadSuccessful) {
						if (failureMessage == null) failureMessage = getString(R.string.upload_service_failed);
						return false;
					}
				}
			}
			if (isCancelled()) return false;
			// The storage version picks the directory that holds this report's trace file.
			final int fsVersion = app.getFSVersion(resid);

			if (needsToBeUploaded(uploadedFiles, TRACENAME)) {
				uploadSuccessful = tracefile_upload(resid, fsVersion);
			} else {
				uploadSuccessful = true;
			}
			if (!isCancelled() && uploadSuccessful) {
				// When the server already has "data", uploadSuccessful stays true from the trace
				// step and completion proceeds.
				if (needsToBeUploaded(uploadedFiles, "data")) {
					uploadSuccessful = response_upload(resid, sr);
				}
				if (uploadSuccessful) {
					// The local report is deleted only after the server confirms completion with
					// status 200.
					if (complete_report()) {
						AppJobberApp.get().deleteReport(sr, false);
						createUploadSuccessfullNotification(resid);
						return true;
					}
				}
			}
			return false;

		}

		private String[] getUploadedFiles(final long resid) {
			final CheckUploadProgressRequest recheckRequest = new CheckUploadProgressRequest(resid);

			Log.e("bla", "" + resid);
			CheckUploadProgressResponse response;
			try {
				response = (CheckUploadProgressResponse) AppJobberApi.get(UploadBoundService.this).execute(recheckRequest, null);
			} catch (final ApiException e) {
				e.printStackTrace();
				return new String[] {};
			}
			// Seeds the byte counter with what the server already holds, for example 100 of 401
			// bytes stores 24 in the map.
			currentSize = response.uploadedBytes;
			progress.put(resid, (int) ((currentSize * 100 / totalSize)));


			return response.getFilenames();
		}

		private boolean complete_report() {
			CompleteReportRequest completeRequest = new CompleteReportRequest(resid);
			boolean complete = false;
			try {
				CompleteReportResponse completeResponse = (CompleteReportResponse) AppJobberApi.get(UploadBoundService.this).execute(completeRequest);
				if (completeResponse != null) {
					final int statusCode = completeResponse.getStatus();

					if (statusCode == 200) {
						complete = true;
					} else {
						// A non-200 status replaces any earlier message with the server's reason;
						// an ApiException yields false with the message unchanged.
						failureMessage = completeResponse.reason;
					}
				}
			} catch (ApiException e){
			}
			return complete;
		}

		private boolean upload_file(final File file, final String filename, final String ending, final String contenttype, final long resid) {
			// A missing file fails with its own message before any request is sent.
			if (!file.exists()){
				failureMessage = getString(R.string.upload_service_failed_missing_files);
				Log.e("appjobber", "trying to upload file not existing");
				return false;
			}
			final UploadFileRequest request = new UploadFileRequest(file, filename, ending, contenttype, resid);

			UploadFileResponse response;
			try {
				response = (UploadFileResponse) AppJobberApi.get(UploadBoundService.this).execute(request, new CountingMultipartEntity.ProgressListener() {
					long lastTime = 0;
					// Captured when the listener is made, so byte counts accumulate across files:
					// 1000 bytes from earlier files plus 250 reported gives 1250.
					final long sizeOffset = currentSize;

					@Override
					public void transferred(final long num) {
						currentSize = sizeOffset + num;
						progress.put(resid, (int) ((currentSize * 100 / totalSize)));
						// Notification and broadcast updates are throttled to one per 100 ms,
						// while the progress map is updated on every callback.
						if ((lastTime + 100) < System.currentTimeMillis()) {
							updateNotification(resid, totalSize, currentSize);
							sendUpdateBroadcast();
							lastTime = System.currentTimeMillis();
						}
					}
				});
			} catch (ApiException e) {
				Log.e("appjobber", "Error Uploading file", e);
				return false;
			}
			if (response != null) {
				final int statusCode = response.getStatus();

				if (statusCode == 200) {
					// everything went fine!
					updateNotification(resid, totalSize, currentSize);
					sendUpdateBroadcast();
					return true;
				}
			}
			else{
				Log.d("appjobber", "File Upload fehler");
			}
			return false;
		}

		private boolean response_upload(final long resid, final SenseReport sr) {
			// The report is serialized as UTF-8 JSON to a file named after the ID in storage
			// directory 2, then sent under the name "data"; JSON or I/O errors return false.
			final File f = new File(AppJobberApp.getStorageDir(2), resid + ".json");
			try {
				final PrintWriter pw = new PrintWriter(f, "UTF-8");
				pw.print(sr.toJSON().toString());
				pw.close();

				if (AppJobberApp.isTestBuild()){
					Log.d("appjobber", sr.toJSON().toString(2));
				}
				return upload_file(f, "data", "json", REPORTTYPE, resid);
			}
			catch (JSONException | IOException e){
				Log.e("appjobber", "error saving report", e);
			}
			return false;
		}

		private boolean tracefile_upload(final long resid, final int fsVersion) {
			final File f = new File(AppJobberApp.getStorageDir(fsVersion), resid + ".csv");
			// An empty trace file is created when none exists so the upload can still go ahead; if
			// creation fails, upload_file reports the missing file.
			if(!f.exists()){
				try {
					f.createNewFile();
					Log.d("appjobber", "had to create trace file on upload, because it did not exist. " + f);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return upload_file(f, TRACENAME, "csv", TRACETYPE, resid);
		}

		private boolean needsToBeUploaded(final String[] uploadedFiles, final String filename) {
			// A null list means the server holds nothing, so every file is sent; otherwise an
			// exact name match skips the file.
			if (uploadedFiles == null) return true;
			for (String uploadname : uploadedFiles) {
				if (filename.equals(uploadname)) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if (result) {
				mTasks.remove(resid);
				startNextOrStop();
			} else {
				if (failureMessage != null) {
					Toast.makeText(UploadBoundService.this, failureMessage, Toast.LENGTH_SHORT).show();
				}
				createFailedNotification(resid);
				mTasks.remove(resid);
				pauseReport(resid, true);
				startNextOrStop();
			}
			sendUpdateBroadcast();
		}

		@Override
		protected void onCancelled() {
			// resume as task handler;
			mTasks.remove(resid);
			pauseReport(resid, true);
			startNextOrStop();

			sendUpdateBroadcast();
		}

		// the next queued report goes on, or the service stops when none is left
		private void startNextOrStop() {
			// The finished ID has already been removed, so the first entry is the next report.
			if (mTasks.isEmpty()) {
				mTask = null;
				stopSelfIfNotBound();
			} else {
				mTask = new UploadTask();
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mTasks.get(0));
			}
		}

		/**
		 * Uses the report ID as notification id, separate from the foreground id 81547. With
		 * request code 0 and FLAG_UPDATE_CURRENT, this and the success notification share one
		 * PendingIntent, whose latest extras apply to both.
		 */
		private void createFailedNotification(final long resid) {
			Context context = getApplicationContext();
			NotificationCompat.Builder n = new NotificationCompat.Builder(context, "appjobber_not_channel");
			n.setContentTitle(getString(R.string.upload_service_failed)).setContentText(getString(R.string.upload_service_failed_long)).setSmallIcon(R.drawable.ic_error_white);
			n.setColor(Color.RED);
			mNotificationIntent = new Intent(UploadBoundService.this, MyJobsActivity.class);
			mNotificationIntent.putExtra("page", 0);
			mNotificationIntent.putExtra("profile", mProfile);

			int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			contentIntent = PendingIntent.getActivity(UploadBoundService.this, 0, mNotificationIntent, flags);
			n.setContentIntent(contentIntent);

			mNotificationManager.notify((int) resid, n.build());
		}

		private void createUploadNotification(final long resid, final long totalSize, final long currentSize) {
			// The bar's maximum is the byte total cast to int, so the bar fills as currentSize
			// approaches totalSize.
			mForegroundNot.setProgress((int) totalSize, (int) currentSize, false);
			mNotificationManager.notify(81547, mForegroundNot.build());
		}

		private void updateNotification(final long resid, final long totalSize, final long currentSize) {
			// Also resets the small icon on the shared foreground builder before reposting it
			// under id 81547.
			mForegroundNot.setProgress((int) totalSize, (int) currentSize, false);
			mForegroundNot.setSmallIcon(R.drawable.ic_file_upload_white);
			mNotificationManager.notify(81547, mForegroundNot.build());
		}

		/**
		 * Keyed by report ID; it opens page 1 and disappears when tapped because auto-cancel is
		 * set.
		 */
		private void createUploadSuccessfullNotification(final long resid) {
			Context context = getApplicationContext();

			NotificationCompat.Builder n = new NotificationCompat.Builder(context, "appjobber_not_channel");
			n.setSmallIcon(R.drawable.ic_check);
			n.setContentTitle(getString(R.string.upload_service_success));
			n.setColor(ResourcesCompat.getColor(getResources(), R.color.appJobberGreen, null));

			mNotificationIntent = new Intent(UploadBoundService.this, MyJobsActivity.class);
			mNotificationIntent.putExtra("page", 1);
			mNotificationIntent.putExtra("profile", mProfile);

			int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			contentIntent = PendingIntent.getActivity(UploadBoundService.this, 0, mNotificationIntent, flags);
			n.setContentIntent(contentIntent);

			n.setAutoCancel(true);
			n.setOnlyAlertOnce(true);
			mNotificationManager.notify((int) resid, n.build());
		}
	}
}
