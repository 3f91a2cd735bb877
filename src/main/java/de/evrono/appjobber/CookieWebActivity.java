/*
 * Shows a single web page in a WebView and signs the user in to the app's own web host with the
 * credentials stored in AppJobberApi. The URL and title come from the starting intent, or from the
 * saved instance state after the activity is recreated. Links to that host stay inside the view,
 * links to any other host are handed to an external app, and HTTP authentication challenges from
 * that host are answered with the stored login.
 */
package de.evrono.appjobber;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.evrono.appjobber.api.AppJobberApi;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * @brief Class that contains a webview which logs in with the stored credentials
 */
public class CookieWebActivity extends AppCompatActivity {

    /**
     * These keys name both the starting intent's extras and the saved instance state entries.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";

    private String  title;
    private              String          url;
    private              boolean         isShown;
    private              ProgressBar     mProgressBar;
    /**
     * Points to the activity so the anonymous WebViewClient can use it as a context.
     */
    private              CookieWebActivity mThis;



    /**
     * @brief sets up the web view
     * @param icicle bundle may be null
     */
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mThis = this;
        isShown = false;
        setContentView(R.layout.web_without_nav_activity);
        mProgressBar = findViewById(R.id.progressBar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Saved state wins over the intent; when there is neither saved state nor intent extras,
        // url stays null.
        if (icicle != null) {
            url = icicle.getString(KEY_URL);
            title = icicle.getString(KEY_TITLE);
            isShown = icicle.getBoolean("isShown");
        } else {
            // Gets the intent that started this activity
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                url = bundle.getString(KEY_URL);
                // A missing title falls back to the app name, and a missing URL aborts with an
                // exception.
                title = (bundle.getString(KEY_TITLE) == null) ?  getString(R.string.app_name) : bundle.getString(KEY_TITLE);

                if (url == null) {
                    throw new IllegalArgumentException("WebActivity must have an URL");
                }
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(title);
        }
        // We need to remove cookies that are potentionallus wrong.
        CookieManager.getInstance().removeAllCookies(null);

        // All cookies are cleared before the first load, so the session starts only from the
        // credentials sent below.
        WebView webView = findViewById(R.id.web_content);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The error is shown in a toast and then passed to the default WebViewClient
                // handling, which cancels the load.
                Toast.makeText(mThis, R.string.network_error, Toast.LENGTH_SHORT).show();
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request ) {
                // Returning false keeps navigation to the API web host inside the WebView. Any
                // other URL goes to an ACTION_VIEW intent and returns true so the view does not
                // load it, with a toast if no app can open it. A null request or URL is blocked as
                // well.
                if (request != null && request.getUrl() != null) {
                    if (getString(R.string.api_host_web_name).equals(request.getUrl().getHost())) {
                        return false;
                    } else {
                        // open all other urls with a standard browser
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        try {
                            web.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mThis, getString(R.string.error_no_activity, request.getUrl()), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Challenges are answered only for the API web host and only when credentials are
                // stored; in every other case the default handler runs.
                if(getString(R.string.api_host_web_name).equals(host) && AppJobberApi.get(mThis).hasCredentials()) {
                    AppJobberApi.LoginCreds creds = AppJobberApi.get(mThis).getCredentials();
                    handler.proceed(creds.eMail, creds.password);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the progress bar once a page finishes loading.
                mProgressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // For the API host, the first request carries an HTTP Basic Authorization header made from
        // "email:password" in UTF-8, Base64-encoded. NO_WRAP keeps the value on one line, since a
        // line break inside a header value would split the header.
        if(getString(R.string.api_host_web_name).equals(Uri.parse(url).getHost()) && AppJobberApi.get(mThis).hasCredentials()) {
                AppJobberApi.LoginCreds creds = AppJobberApi.get(mThis).getCredentials();
                final String auth = creds.eMail + ":" + creds.password;
                // add login data to the headers that we accept login parameters
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                webView.loadUrl(url, headers);
        } else {
            // fallback to old
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores url, title and isShown under the same keys that onCreate reads back.
        outState.putString(KEY_URL, url);
        outState.putString(KEY_TITLE, title);
        outState.putBoolean("isShown", isShown);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed, and the call then still goes on to the
        // superclass and returns its result.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
