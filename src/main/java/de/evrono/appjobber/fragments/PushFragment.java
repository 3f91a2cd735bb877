/*
 * Shows the push and alert settings screen from the alert_prefs preference XML and wires three
 * entries to actions. Toggling the push switch starts an EnablePushTask, which sends a
 * PushEnableRequest with the new state to the API on a background thread. If no response comes
 * back, the task passes the request to the database adapter's queue. It then restarts the app's
 * location service according to the stored "push_key" value. The help and delete-account entries
 * open CookieWebActivity with a URL extra, and onResume re-syncs the switch from default shared
 * preferences.
 */
package de.evrono.appjobber.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.CookieWebActivity;
import de.evrono.appjobber.R;
import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.PushEnableRequest;
import de.evrono.appjobber.api.PushEnableResponse;
import de.evrono.appjobber.data.AppjobberDbAdapter;

import java.lang.ref.WeakReference;

public class PushFragment extends PreferenceFragmentCompat {


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.alert_prefs, rootKey);

        SwitchPreference pushSwitch = findPreference("push_key");
        if (pushSwitch != null) {
            // Returning true accepts the new switch value. The server call runs in parallel and
            // does not block or veto the change.
            pushSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                // For a SwitchPreference the new value is a Boolean, so toString then parseBoolean
                // turns it back into true or false for the request.
                new EnablePushTask(PushFragment.this).execute(new PushEnableRequest(Boolean.parseBoolean(newValue.toString())));
                return true;
            });
        }

        Preference aboutPreference = findPreference("push_help");

        if (aboutPreference != null) {
            aboutPreference.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), CookieWebActivity.class);
                // One app flavor gets a fixed external FAQ page. Every other flavor gets the help
                // anchor under the configured web host, with noheader=1 appended.
                if("hmizapp".equals(AppJobberApi.get(getActivity()).APP_FLAVOR)) {
                    intent.putExtra("url", "https://cms.jobportal.example/fr/plus/faq/#was_sind_push_jobAlertes_und_wie_funktionieren_sie");
                } else {
                    intent.putExtra("url", getString(R.string.api_host_web) + "/mobile/hilfe?noheader=1#was_ist_push");
                }

                startActivity(intent);
                return true;
            });
        }

        Preference deletePreference = findPreference("delete_account");

        if (deletePreference != null) {
            deletePreference.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), CookieWebActivity.class);
                intent.putExtra("url", getString(R.string.api_host_web) + "/profile/delete_account");
                startActivity(intent);
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SwitchPreference pushSwitch = findPreference("push_key");

        // The default is true, matching onPostExecute, so a device that never stored "push_key"
        // shows the switch as on.
        if (pushSwitch != null && getActivity() != null) {
            pushSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("push_key", true));
        }
    }

    /**
     * Static with a weak reference, so a pending request does not keep a closed fragment alive. If
     * the fragment is gone, nothing is sent and nothing is done afterwards.
     */
    private static class EnablePushTask extends AsyncTask<PushEnableRequest, Void, PushEnableResponse> {
        final private WeakReference<PushFragment> weakFragment;

        /**
         * Stored in doInBackground so onPostExecute on the UI thread can queue the same request if
         * sending failed.
         */
        private PushEnableRequest mParam;

        EnablePushTask(PushFragment fragment) {
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        protected PushEnableResponse doInBackground(PushEnableRequest... params) {
            mParam = params[0];
            // Stays null when the fragment or its context is gone, or when the API throws an
            // ApiException. onPostExecute treats all of these the same way.
            PushEnableResponse response = null;
            PushFragment fragment = weakFragment.get();
            if (fragment != null) {
                Context context = fragment.getContext();
                if (context != null) {
                    try {
                        AppJobberApi api = AppJobberApi.get(context);
                        response = (PushEnableResponse) api.execute(mParam);
                    } catch (ApiException e) {
                       // no error handling
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(PushEnableResponse result) {
            PushFragment fragment = weakFragment.get();
            if (fragment != null) {
                AppJobberApp app;
                boolean pushEnabled;
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    // A null result means the request never got a response, so it goes to the
                    // database queue rather than being dropped.
                    if (result == null && mParam != null) {
                        AppjobberDbAdapter.get(activity).addRequestToQueue(mParam);
                    }
                    pushEnabled = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("push_key", true);
                    app = (AppJobberApp) activity.getApplication();
                    // The service is always stopped first and only started again while push is
                    // enabled, so turning push off leaves it stopped.
                    app.stopLocationService();
                    if (pushEnabled) {
                        app.startLocationService();
                    }
                }
            }
        }
    }
}
