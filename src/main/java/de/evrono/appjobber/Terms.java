/*
 * Shows the terms as HTML in a WebView and records acceptance in the private "appjobber"
 * preferences. Accepting writes TERMS_VERSION under both preference keys. When the welcome flow is
 * enabled, it then checks the login and fetches the profile through nested LoginManager callbacks
 * to choose Overview (with the profile) or WelcomeScreen. Otherwise it opens Overview directly.
 * Declining only closes the screen. Every navigation goes through gotoActivity, which also
 * finishes this activity.
 */
package de.evrono.appjobber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.ProfileInformation;

public class Terms extends AppCompatActivity {

    public static final String KEY_TERMS_VERSION = "accepted_terms_version";
    public static final String KEY_UPDATED_TERMS_READ = "read_updated_terms";
    public static final int TERMS_VERSION = 2;
    public static final int ALREADY_READ_UPDATED_TERMS = 2;

    private SharedPreferences mPrefs;
    private ProgressBar mLoading;
    /**
     * Holds the activity so the anonymous callback classes can reach it, since inside them this
     * refers to the callback.
     */
    private Terms mThis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mThis = this;

        mPrefs = this.getSharedPreferences("appjobber", Context.MODE_PRIVATE);

        setContentView(R.layout.terms_activity);

        mLoading = findViewById(R.id.loading);

        WebView wv = findViewById(R.id.content);
        if(wv != null) {
            // The asset base URL lets relative references in the terms HTML resolve to files in
            // the app's assets folder.
            wv.loadDataWithBaseURL("file:///android_asset/", getString(R.string.terms_html), "text/html", "utf-8", "");
            // Returning true consumes the long press, so the WebView's default long-press handling
            // never runs.
            wv.setOnLongClickListener((View v) -> {
                wv.cancelLongPress();
                return true;
            });
            // Returning false from both overloads lets the WebView load tapped links itself rather
            // than handing them to another app.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return false;
                }

                @SuppressWarnings("deprecation") // From API level 24 onwards, this method is called instead.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
        }

        Button accept = findViewById(R.id.accept);
        if(accept != null) {
            accept.setOnClickListener((View v) -> {
                if(mLoading != null)
                    mLoading.setVisibility(View.VISIBLE);

                // Disabling the button keeps repeated taps from starting several login checks and
                // navigations.
                v.setEnabled(false);
                SharedPreferences.Editor prefed = mPrefs.edit();
                prefed.putInt(KEY_TERMS_VERSION, TERMS_VERSION);
                // Both keys get the same value, TERMS_VERSION (2).
                prefed.putInt(KEY_UPDATED_TERMS_READ, TERMS_VERSION);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the next activity already sees the accepted version.
                prefed.apply();
                if(Utils.isWelcomeEnabled(this)) {
                    LoginManager.checkLogin(mThis, new LoginManager.Callback<Boolean>() {
                        @Override
                        void onCallBack(Boolean success) {
                            // A failed login check leads to WelcomeScreen. A successful one still
                            // needs a profile, and a null profile also falls back to
                            // WelcomeScreen.
                            if (success) {
                                LoginManager.getProfile(mThis, new LoginManager.Callback<ProfileInformation>() {
                                    @Override
                                    void onCallBack(ProfileInformation data) {
                                        if (data != null) {
                                            gotoActivity(Overview.class, data);
                                        } else {
                                            gotoActivity(WelcomeScreen.class, null);
                                        }
                                    }
                                });
                            } else {
                                gotoActivity(WelcomeScreen.class, null);
                            }
                            // The spinner is hidden as soon as checkLogin answers, which can
                            // happen before the nested profile request returns.
                            if(mLoading != null)
                                mLoading.setVisibility(View.GONE);
                        }
                    });
                } else {
                    gotoActivity(Overview.class, null);
                }
            });
        }

        Button decline = findViewById(R.id.decline);
        if(decline != null) {
            decline.setOnClickListener((View v) -> {
                // Declining stores nothing, so the saved terms version stays as it was.
                finish();
            });
        }
    }

    /**
     * Starts cls and attaches data under the "profile" extra only when data is non-null. It then
     * finishes this activity, so Back does not return to the terms.
     */
    private void gotoActivity(Class<? extends AppCompatActivity> cls, ProfileInformation data) {
        Intent i = new Intent(mThis, cls);
        if(data != null) {
            i.putExtra("profile", data);
        }
        startActivity(i);
        finish();
    }
}
