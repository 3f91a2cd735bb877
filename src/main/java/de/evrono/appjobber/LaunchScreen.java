/*
 * Startup screen that runs several background steps at once: getting and registering the push
 * token, downloading filter options, fetching a server notification and resending saved requests.
 * When the notification task finishes, it starts the terms check. That check can show the
 * notification, open Terms, ask the user to acknowledge an updated privacy policy, or move on to
 * the login check. continueToMap and continueToWelcomeScreen move on only when the token step, the
 * login check and the notification step are all done. For that reason, the token callback calls
 * continueToLogin again if the login check finished first.
 */
package de.evrono.appjobber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GenericRequest;
import de.evrono.appjobber.api.GenericResponse;
import de.evrono.appjobber.api.GetCategoryFilterRequest;
import de.evrono.appjobber.api.GetCategoryFilterResponse;
import de.evrono.appjobber.api.GetNotificationRequest;
import de.evrono.appjobber.api.GetNotificationResponse;
import de.evrono.appjobber.api.GetRewardFilterOptionsRequest;
import de.evrono.appjobber.api.GetRewardFilterOptionsResponse;
import de.evrono.appjobber.api.PushLocationRequest;
import de.evrono.appjobber.api.PushLocationResponse;
import de.evrono.appjobber.api.tasks.SendSavedRequestsTask;
import de.evrono.appjobber.helper.Category;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.ProfileInformation;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LaunchScreen extends AppCompatActivity {
	/**
	 * Holds the activity so anonymous callbacks can pass it as a context and a target.
	 */
	private LaunchScreen mThis;

	private SharedPreferences mPrefs;

	/**
	 * Set once the notification request returns, with or without a result; checkTerms does nothing
	 * until then.
	 */
	private boolean checkNotification = false;

	/**
	 * Set after the login check resolves, and also after the profile fetch when the user is logged
	 * in.
	 */
	private boolean cehckLoginFinished = false;

	private ProfileInformation mProfile = null;

	/**
	 * True once a token is stored or fetched, once the fetch fails, or when Play services are
	 * unavailable.
	 */
	private boolean fcmFinished = false;
	private GetNotificationResponse mNotifcationResponse=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch_screen);

		mThis = this;
		mPrefs = getSharedPreferences("appjobber", MODE_PRIVATE);
		fcmFinished = mPrefs.getString("fcm_token",null)!=null;
		// A fresh token is fetched only when none is stored and Play services are available.
		if (!fcmFinished && checkPlayServices()) {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if (task.isSuccessful() && task.getResult() != null) {
					String token = task.getResult();
					mPrefs.edit().putString("fcm_token", token).apply();
					fcmFinished = true;
					sendTokenToServer(token);
				} else {
					fcmFinished = true;
				}
				if (cehckLoginFinished) continueToLogin(); // the login check finished first and waited for the token
			});
		} else {
			fcmFinished = true; // a stored token, or no Play services to fetch one
			// Re-registers the stored token on each launch unless the push preference, which
			// defaults to on, is turned off.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("push_key", true)) {
				sendTokenToServer(mPrefs.getString("fcm_token", ""));
			}
		}

		// Uses a separate task for each request because an AsyncTask instance runs once. Each
		// response is recognized by its type in onPostExecute, and the order in which they finish
		// is not fixed.
		new GetFilterTask(this).execute(new GetRewardFilterOptionsRequest());
		new GetFilterTask(this).execute(new GetCategoryFilterRequest());
		new NotifcationTask(this).execute();

		new SendSavedRequestsTask(this).execute();
	}

	/**
	 * Prüft, ob die AGB bereits akzeptiert wurde und gestartet werden kann
	 */
	private void checkTerms(boolean withNotification) {

		// Only NotifcationTask and the notification dialog call this, so it waits for the
		// notification result.
		if (!checkNotification)
			return;

		// Shows the notification text in a dialog that cannot be cancelled. OK calls
		// checkTerms(false) again after 500 ms, so the notification is not shown twice and the
		// terms check continues.
		if (mNotifcationResponse != null && mNotifcationResponse.text != null && withNotification) {
			new AlertDialog.Builder(this)
					.setMessage(mNotifcationResponse.text)
					.setPositiveButton(getString(R.string.dialog_ok), (dialog, which) -> new Handler().postDelayed(() -> checkTerms(false), 500))
					.setCancelable(false)
					.show();
			return;
		}

		// Terms version 2 or higher must be accepted, and the updated policy must be marked as
		// read (value 2). For example, accepted 2 and read 0 shows the dialog, while accepted 1
		// opens Terms and closes this screen.
		if (mPrefs.getInt("accepted_terms_version", 0) >= 2) {
			final int readUpdatedTerms = mPrefs.getInt("read_updated_terms", 0);
			if (readUpdatedTerms == 2) {
				continueToLogin();
			} else {
				showUpdatedTermsDialog();
			}
		} else {
			startActivity(new Intent(this, Terms.class));
			finish();
		}
	}

	private void sendTokenToServer(String token) {
		new TokenTask(this).execute(token);
	}

	private void showUpdatedTermsDialog() {
		final AlertDialog dialog =
				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.privacy_policy_updated))
						.setPositiveButton(getString(R.string.dialog_ok), null)
						.setNegativeButton(getString(R.string.read_privacy_policy), null)
						.setCancelable(false)
						.create();
		// The button listeners are set after the dialog is shown, which replaces the default
		// dismiss behaviour. OK stores the read marker before continuing, and the negative button
		// leaves the dialog open.
		dialog.setOnShowListener(dialogInterface -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt("read_updated_terms", 2);
				editor.apply();
				dialog.dismiss();
				continueToLogin();
			});
			// Opens the privacy policy in a browser. The URL is the web host plus the privacy path
			// formatted with the default locale.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(
							getString(R.string.api_host_web) + getString(R.string.privacy_url,
									Locale.getDefault())))));
		});
		dialog.show();
	}

	/**
	 * Logged-in users get their profile fetched before going to the map; a null profile leaves
	 * mProfile unset. Other users go to the welcome screen if it is enabled, and to the map
	 * otherwise.
	 */
	private void continueToLogin() {
		LoginManager.checkLogin(mThis, new LoginManager.Callback<Boolean>() {
			@Override
			public void onCallBack(Boolean loggedIn) {
				if (loggedIn) {
					LoginManager.getProfile(mThis, new LoginManager.Callback<ProfileInformation>() {
						@Override
						public void onCallBack(ProfileInformation profile) {
							if (profile != null) {
								mProfile = profile;
							}
							cehckLoginFinished = true;
							continueToMap();
						}
					});
				} else {
					cehckLoginFinished = true;
					if(Utils.isWelcomeEnabled(mThis)) {
						continueToWelcomeScreen();
					}else{
						continueToMap();
					}
				}
			}
		});
	}

	private void continueToWelcomeScreen() {
		// Calls that arrive before all three steps are done are dropped. The token callback calls
		// continueToLogin again, so the last step to finish still moves the screen on.
		if (!fcmFinished || !cehckLoginFinished ||  !checkNotification)
			return;
		else {
			// After a 500 ms delay, starts the next screen and finishes this one so Back does not
			// return here.
			new Handler().postDelayed(() ->
			{
				startActivity(new Intent(mThis, WelcomeScreen.class));
				finish();
			}, 500);
		}
	}

	private void continueToMap() {
		if (!fcmFinished || !cehckLoginFinished || !checkNotification)
			return;
		else {
			new Handler().postDelayed(() ->
			{
				Intent intent = new Intent(mThis, Overview.class);
				// The profile may be null when the user is not logged in or the profile fetch
				// returned nothing.
				intent.putExtra("profile", mProfile);
				startActivity(intent);
				finish();
			}, 500);
		}
	}


	/**
	 * Holds the activity weakly so a pending request does not keep a destroyed screen alive. A
	 * failed request gives null, which still marks the step done, so startup continues without a
	 * dialog.
	 */
	private static class NotifcationTask extends AsyncTask<Void, Void, GetNotificationResponse> {
		private final WeakReference<LaunchScreen> mThis;

		NotifcationTask(LaunchScreen launchScreen) {
			mThis = new WeakReference<>(launchScreen);
		}

		@Override
		protected GetNotificationResponse doInBackground(Void... voids) {
			if(mThis.get()==null) return null;
			try {
				return (GetNotificationResponse) AppJobberApi.get(mThis.get()).execute(
						new GetNotificationRequest());
			} catch (ApiException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(GetNotificationResponse getNotificationResponse) {
			super.onPostExecute(getNotificationResponse);
			final LaunchScreen mThis = this.mThis.get();
			if(mThis == null) return;
			mThis.mNotifcationResponse = getNotificationResponse;
			mThis.checkNotification = true;
			mThis.checkTerms(true);
		}
	}

	/**
	 * Returns true only when Play services are available. For errors the user can resolve, it also
	 * shows the platform's resolution dialog with request code 9000.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result, 9000).show();
			}
			return false;
		}
		return true;
	}

	private static class TokenTask extends AsyncTask<String, Void, PushLocationResponse> {
		private final WeakReference<Context> ctx;

		TokenTask(Context c) {
			ctx = new WeakReference<>(c);
		}

		@Override
		protected PushLocationResponse doInBackground(String... strings) {
			// Skips the request when the token is null or the context is gone.
			if (strings[0] == null || ctx.get() == null) {
				return null;
			}
			try {
				// Sends the token with -1 in place of latitude, longitude and accuracy.
				return (PushLocationResponse) AppJobberApi.get(ctx.get()).execute(
						new PushLocationRequest(-1, -1, -1, strings[0]));
			} catch (ApiException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(PushLocationResponse pushLocationResponse) {
			super.onPostExecute(pushLocationResponse);
		}
	}

	/**
	 * Runs one request per instance. A failed request gives null, which matches neither response
	 * type, so nothing is stored.
	 */
	private static class GetFilterTask extends AsyncTask<GenericRequest, Void, GenericResponse> {
		private final WeakReference<Context> contextWeakReference;

		GetFilterTask(Context ctx) {
			contextWeakReference = new WeakReference<>(ctx);
		}

		@Override
		protected GenericResponse doInBackground(GenericRequest... genericRequests) {

			Context app = contextWeakReference.get();
			if (app == null)
				return null;

			try {
				return AppJobberApi.get(app).execute(genericRequests[0]);
			} catch (ApiException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(GenericResponse genericResponse) {
			Context app = contextWeakReference.get();
			if (app == null)
				return;

			if (genericResponse instanceof GetCategoryFilterResponse) {
				final GetCategoryFilterResponse categoryFilterResponse = (GetCategoryFilterResponse) genericResponse;
				// Only a status of 200 saves the categories and sets the app-wide downloaded flag.
				if (categoryFilterResponse.getStatus() == 200) {
					Category.saveChangesToSharedPref(app, categoryFilterResponse.categories);
					AppJobberApp.categoryDownloaded = true;
				}
			} else if (genericResponse instanceof GetRewardFilterOptionsResponse) {
				final GetRewardFilterOptionsResponse rewardFilterOptionsResponse = (GetRewardFilterOptionsResponse) genericResponse;
				if (rewardFilterOptionsResponse.getStatus() == 200) {
					AppJobberApp.rewardFilterDownloaded = true;
					rewardFilterOptionsResponse.filterOptions.saveToSharedPreference(app);
				}
			}
		}
	}
}
