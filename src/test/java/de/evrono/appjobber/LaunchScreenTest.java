/*
 * Starts LaunchScreen under Robolectric and checks which screen it hands over to: Terms on a fresh
 * install or when the accepted terms version is older, WelcomeScreen after the privacy-update
 * dialog or when nobody is logged in, and the overview with a loaded profile when a login is
 * stored. The tests write the "appjobber" preferences (accepted_terms_version, read_updated_terms)
 * and the request queue before building the activity, because the launch screen reads them during
 * setup. Where the server's notice dialog appears, the test answers it before waiting for the next
 * started screen.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import playservices.ShadowGoogleApiAvailability;

import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.PushEnableRequest;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.model.ProfileInformation;

public class LaunchScreenTest extends StartTestBase {

    /**
     * The same preferences file the app reads, so any edits here must be applied before the
     * activity is built.
     */
    private static SharedPreferences prefs() {
        return AppJobberApp.get().getSharedPreferences("appjobber", Context.MODE_PRIVATE);
    }

    @Test
    public void freshInstallGoesToTerms() {
        AppJobberApp app = AppJobberApp.get();
        // The app's own startup, before any activity exists, sets the phone id to "AN" followed by
        // the device UUID, initialises Firebase and creates the notification channel.
        assertEquals("AN" + new DeviceUuidFactory(app).getDeviceUuid(), AppJobberApi.get(app).PHONE_ID);
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("appjobber_not_sound_channel"));

        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        answerDialog("Berlin-Mitte", DialogInterface.BUTTON_POSITIVE); // the server's notice
        assertEquals(Terms.class.getName(), waitForStarted(launch).getComponent().getClassName());
        // Once it has handed over, the launch screen finishes itself, so Back does not return to
        // it.
        assertTrue(launch.isFinishing());
    }

    @Test
    public void oldTermsVersionGoesToTerms() {
        // A read marker of 2 does not count as acceptance: with accepted version 1 the app still
        // goes to Terms.
        prefs().edit().putInt("accepted_terms_version", 1).putInt("read_updated_terms", 2).apply();
        assertEquals(Terms.class.getName(), startApp(true).getComponent().getClassName());
    }

    @Test
    public void privacyUpdatedDialogReadsAndContinues() {
        // Accepted version 2 with no read marker brings up the privacy-update dialog after the
        // notice instead of Terms.
        prefs().edit().putInt("accepted_terms_version", 2).apply();
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        answerDialog("Berlin-Mitte", DialogInterface.BUTTON_POSITIVE);
        // Reading opens the policy as a view intent on the backend host with a loc parameter, and
        // the dialog stays open so the user can still continue.
        answerDialog(launch.getString(R.string.privacy_policy_updated), DialogInterface.BUTTON_NEGATIVE); // "Lesen"
        Intent read = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertTrue(read.getDataString().startsWith(Backend.HOST + "/info/datenschutz?loc="));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Continuing stores the read marker, which goes from 0 before to 2 after, and opens the
        // welcome screen.
        answerDialog(launch.getString(R.string.privacy_policy_updated), DialogInterface.BUTTON_POSITIVE);
        assertEquals(WelcomeScreen.class.getName(), waitForStarted(launch).getComponent().getClassName());
        assertEquals(2, prefs().getInt("read_updated_terms", 0));
    }

    @Test
    public void loggedInGoesToOverviewWithProfileAndReplaysQueuedRequests() {
        acceptTerms();
        storeLogin();
        // After the launch the queued push switch must have reached the server as false and the
        // queue must be empty, so queued requests are replayed at start.
        AppjobberDbAdapter.get(AppJobberApp.get()).addRequestToQueue(new PushEnableRequest(false)); // made offline
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        answerDialog("Berlin-Mitte", DialogInterface.BUTTON_POSITIVE);
        ProfileInformation profile = (ProfileInformation) startedOverviewProfile(launch);
        assertTrue(profile.getAccountValue().endsWith(" EUR"));
        assertEquals(Boolean.FALSE, backend.pushEnabled(EMAIL));
        assertTrue(AppjobberDbAdapter.get(AppJobberApp.get()).getRequests().isEmpty());
    }

    @Test
    public void phoneWithoutPlayServicesGoesOn() {
        acceptTerms();
        // The shadow's result is static, so it is reset in finally; otherwise every later test
        // would run without Play services.
        ShadowGoogleApiAvailability.result = ConnectionResult.SERVICE_MISSING;
        try {
            assertEquals(WelcomeScreen.class.getName(), startApp(true).getComponent().getClassName());
        } finally {
            ShadowGoogleApiAvailability.result = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void notLoggedInGoesToWelcomeScreenOnEveryLaunch() {
        acceptTerms();
        assertEquals(WelcomeScreen.class.getName(), startApp(true).getComponent().getClassName());
        // the second launch: no notice again, no push token either (the fetch failed without a network)
        assertEquals(WelcomeScreen.class.getName(), startApp(false).getComponent().getClassName());
    }
}
