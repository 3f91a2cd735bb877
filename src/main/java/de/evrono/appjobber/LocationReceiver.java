/*
 * Receives fused location result broadcasts and pushes a location together with the push token to
 * the server. Fixes more accurate than 200 m are sent directly. Otherwise the last known GPS fix
 * is sent, but only if it is newer than the last send. When no token is stored, a token is fetched
 * and the GPS fix is sent with it. updateRemote records the send time and hands the request to a
 * background task.
 */
package de.evrono.appjobber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.FirebaseMessaging;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.PushLocationRequest;
import de.evrono.appjobber.api.PushLocationResponse;

import java.lang.ref.WeakReference;

public class LocationReceiver extends BroadcastReceiver {

	/**
	 * Context from the latest broadcast, used later by the token callback and by updateRemote.
	 */
	private Context ctx;

	/**
	 * Starts at the time the receiver is created, so GPS fixes older than that are never sent.
	 */
	private long lastSentTime = System.currentTimeMillis();

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		// Broadcasts that carry no location result are ignored.
		if (!LocationResult.hasResult(intent)) {
			return;

		}

		LocationResult result = LocationResult.extractResult(intent);
		Location latest = result.getLastLocation();

		String token = context.getSharedPreferences("appjobber", Context.MODE_PRIVATE).getString(
				"fcm_token", "");

		Log.e("PUSH", "Received:" + latest.getLatitude() + "," + latest.getLongitude());
		if (token.isEmpty()) {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if (task.isSuccessful() && task.getResult() != null) {

					// The fetched token is used only for this send and is not stored here.
					String localToken = task.getResult();

					try {
						LocationManager locMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
						Location gps = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						// Sends the GPS fix only if it is newer than the last send. Missing
						// location permission raises SecurityException, which is ignored, and then
						// nothing is sent.
						if (gps != null && gps.getTime() > lastSentTime)
							updateRemote(gps, localToken);
					} catch (SecurityException ignored) {
					}
				}
			});
		} else if (latest.getAccuracy() < 200) {
			// Reached with a stored token and an accuracy under 200 m. For example, a 50 m fix is
			// sent, while a 350 m fix falls through to the GPS fallback.
			updateRemote(latest, token);
		} else {
			try {
				LocationManager locMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
				Location gps = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (gps != null && gps.getTime() > lastSentTime)
					updateRemote(gps, token);
			} catch (SecurityException ignored) {
			}

		}

	}

	private void updateRemote(Location loc, String token) {
		// The time is recorded before the background send, so a send that later fails still counts
		// as the last send.
		lastSentTime = System.currentTimeMillis();
		PushLocationRequest request = new PushLocationRequest(loc.getLatitude(), loc.getLongitude(),
				loc.getAccuracy(), token);
		new SendLocationTask(ctx).execute(request);
	}

	private static class SendLocationTask extends AsyncTask<PushLocationRequest, Void, PushLocationResponse> {
		private WeakReference<Context> ctx;

		SendLocationTask(Context ctx) {
			this.ctx = new WeakReference<>(ctx);
		}

		@Override
		protected PushLocationResponse doInBackground(PushLocationRequest... pushLocationRequests) {
			try {
				// An ApiException gives null, and onPostExecute logs only a response with status
				// 200.
				return (PushLocationResponse) AppJobberApi.get(ctx.get()).execute(pushLocationRequests[0]);
			} catch (ApiException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(PushLocationResponse pushLocationResponse) {
			if (pushLocationResponse != null && pushLocationResponse.getStatus() == 200) {
				Log.d("PUSH", "Send:location");
			}
		}
	}
}
