/*
 * Process-wide singleton wrapping one Apache DefaultHttpClient for all API calls. get creates it
 * once, setting timeouts, user agent, schemes and target host, and restoring any credentials kept
 * in the "appjobber" shared preferences. execute builds a POST or GET from a GenericRequest or
 * GenericRequestV2 and adds the Basic Authorization header. On a 403 it logs in again once with
 * the stored credentials and repeats the call, then passes the body to the request's own parser.
 * The static default-parameter helpers read sInstance, so get must have run before any request
 * entity is built.
 */
package de.evrono.appjobber.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.LocaleList;
import android.util.Base64;
import android.util.Log;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class AppJobberApi {
    /**
     * Value sent as the "client" parameter with every request.
     */
    private static final String API_CLIENT = "android";

    /**
     * Feature level of this client, sent with every request.
     */
    public static final int API_FEATURE_LEVEL = 12;
    /**
     * 60000 ms, i.e. 60 seconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int SOCKET_OPERATION_TIMEOUT = 60000;
    private static AppJobberApi sInstance;
    /**
     * Sent as the "phone" parameter. It stays "AndroidUnset" until some caller assigns this public
     * field.
     */
    public String PHONE_ID = "AndroidUnset";
    /**
     * Read from a resource. It decides which locale source the default parameters use and is sent
     * as "app".
     */
    public String APP_FLAVOR;
    private HttpHost mHttpHost;
    private DefaultHttpClient mClient;
    /**
     * A single context is reused for every call, so any state the client stores in it carries over
     * between requests.
     */
    private HttpContext mHttpContext;
    /**
     * Null until setCredentials runs; after that it holds "Basic " followed by the Base64 of
     * "email:password".
     */
    private String mAuthorizationString;
  
    private AppJobberApi(Context context) {
        // Set up connection parameters
        BasicHttpParams params = new BasicHttpParams();
        // With stale checking off, a pooled connection is reused without a probe read first.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Don't handle redirects -- return them to the caller.
        HttpClientParams.setRedirecting(params, false);

        mHttpContext = new BasicHttpContext();

        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
        }
        // The user agent is "AppJobber/" plus the app's versionCode, for example "AppJobber/57".
        // It falls back to 0 if the package info cannot be read.
        HttpProtocolParams.setUserAgent(params, "AppJobber/" + (pi != null ? pi.versionCode : 0));

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe connection manager lets the single shared client serve several
        // background threads at once.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);

        final String hostName = context.getString(R.string.api_host_name);
        if (AppJobberApp.isTestBuild())
            Log.v("AppJobberAPI", "host = " + hostName);

        // Two literal host names are checked. The second one uses plain HTTP on port 1024, while
        // the first and every other name use HTTPS on 443.
        if (hostName.equals("appjobber.com")) {
            mHttpHost = new HttpHost(hostName, 443, "https");
        } else if (hostName.equals("127.0.0.1")) {
            mHttpHost = new HttpHost(hostName, 1024, "http");
        } else {
            mHttpHost = new HttpHost(hostName, 443, "https");
        }

        mClient = new DefaultHttpClient(manager, params);
        SharedPreferences prefs = loadPrefs();
        // Stored credentials are restored at startup. setCredentials writes the same values back
        // and, more importantly, builds the preemptive Authorization header.
        if (hasCredentials()) {
            final String email = prefs.getString("loginemail", null);
            final String password = prefs.getString("loginpassword", null);
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(email, password));
            mClient.setCredentialsProvider(credentialsProvider);
            setCredentials(email, password);
        }
        // APP_FLAVOR is set last, but addDefaultParams can only run after get has returned, so it
        // is set by then.
        APP_FLAVOR = context.getString(R.string.app_flavor);
    }

    /**
     * synchronized so that concurrent first calls create only one instance. Using the application
     * context keeps the singleton from holding an activity.
     */
    public static synchronized AppJobberApi get(Context context) {
        if (sInstance == null) {
            sInstance = new AppJobberApi(context.getApplicationContext());
        }
        return sInstance;
    }

    private SharedPreferences loadPrefs() {
        return AppJobberApp.get().getSharedPreferences("appjobber", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds a queued request from a row with a "type" column and a JSON "req_params" column.
     * Any read or parse failure, or an unknown type, returns null. For example, type "cancel_job"
     * with {"reservation_id":7} gives CancelJobRequest(7), and a missing ID defaults to 0.
     */
    public static GenericRequest requestFromCursor(Cursor cursor) {
        GenericRequest request = null;
        JSONObject params = null;
        String type;

        try {
            type = cursor.getString(cursor.getColumnIndex("type"));
            params = new JSONObject(cursor.getString(cursor.getColumnIndex("req_params")));
        } catch (Exception ex) {
            type = "";
        }
        if (type != null && params != null && !type.isEmpty()) {
            if ("cancel_job".equals(type)) {
                long reservationID = params.optLong("reservation_id", 0);
                request = new CancelJobRequest(reservationID);
            } else if ("push_enable".equals(type)) {
                boolean enable = params.optBoolean("enable", false);
                request = new PushEnableRequest(enable);
            }
        }
        return request;
    }

    /**
     * Adds five text parts: lang, phone, feature_level, client and app. It throws
     * UnsupportedEncodingException, used here as a plain signal, when get has never been called.
     */
    public static void addDefaultParams(MultipartEntity entity) throws UnsupportedEncodingException {
        if (sInstance == null) {
            throw new UnsupportedEncodingException("AppJobberApi is not yet created");
        }

        Locale locale;

        // The "appjobber" flavor takes the first entry of the user's locale list, and any
        // exception there falls back to Locale.getDefault(). Other flavors use Locale.getDefault()
        // directly.
        if (sInstance.APP_FLAVOR.equals("appjobber")) {
            try {
                locale = LocaleList.getDefault().get(0);
            } catch (Exception ex) {
                locale = Locale.getDefault();
            }
        }
        else locale = Locale.getDefault();

        // Only the language code is sent, for example "de" for a German locale, without the
        // country.
        entity.addPart("lang", new UTF8Body(locale.getLanguage()));
        entity.addPart("phone", new UTF8Body(String.valueOf(sInstance.PHONE_ID)));
        entity.addPart("feature_level", new UTF8Body(String.valueOf(AppJobberApi.API_FEATURE_LEVEL)));
        entity.addPart("client", new UTF8Body(API_CLIENT));
        entity.addPart("app", new UTF8Body(String.valueOf(sInstance.APP_FLAVOR)));
    }

    /**
     * Returns the same five values as addDefaultParams as a map instead of multipart parts.
     */
    public static Map<String, String> getDefaultParams() throws UnsupportedEncodingException {
        if (sInstance == null) {
            throw new UnsupportedEncodingException("AppJobberApi is not yet created");
        }

        Locale locale;

        if (sInstance.APP_FLAVOR.equals("appjobber")) {
            try {
                locale = LocaleList.getDefault().get(0);
            } catch (Exception ex) {
                locale = Locale.getDefault();
            }
        }
        else locale = Locale.getDefault();

        Map<String, String> params = new HashMap<>();
        params.put("lang", locale.getLanguage());
        params.put("phone", String.valueOf(sInstance.PHONE_ID));
        params.put("feature_level", String.valueOf(AppJobberApi.API_FEATURE_LEVEL));
        params.put("client", API_CLIENT);
        params.put("app", String.valueOf(sInstance.APP_FLAVOR));

        return params;
    }

    /**
     * Sends the given request to the API and parses the server's answer with the request's own parser.
     *
     * @param request Request object defining the request to send to the methodname specified in said request object.
     * @return the parsed response, or null if the server sent no body.
     * @throws ApiException on network or parsing failures.
     */
    public GenericResponse execute(GenericRequest request) throws ApiException {
        return executeRecurse(request, null, true);
    }

    /**
     * The listener is passed to getRequestEntity for upload progress, so GenericRequestV2 requests
     * never use it.
     */
    public GenericResponse execute(GenericRequest request, CountingMultipartEntity.ProgressListener listener) throws ApiException {
        return executeRecurse(request, listener, true);
    }

    /**
     * @param request the request object describing the request itself.
     * @param retry if true, it means we are allowed to perform a server-side login in case we are not already logged in.
     * @return the parsed response. null if an empty result (from server) was received.
     * @throws ApiException
     */
    private GenericResponse executeRecurse(GenericRequest request, CountingMultipartEntity.ProgressListener listener, boolean retry) throws ApiException {
        final String METHOD_URL = "/api/";
        HttpRequest method;
        // For example, method name "profile/acceptagb" gives the path "/api/profile/acceptagb",
        // relative to mHttpHost.
        String path = METHOD_URL + request.getMethodName();

        final boolean isTestBuild = AppJobberApp.isTestBuild();

        // V2 requests put their params into an encoded query string, for example {"page":"2"}
        // gives "?page=2". POST adds the optional body; any other METHOD value becomes a GET.
        if (request instanceof GenericRequestV2) {
            GenericRequestV2 request_v2 = (GenericRequestV2) request;
            GenericRequestV2.METHOD req_method = request_v2.getApiMethod();
            Uri.Builder builder = new Uri.Builder();

            Map<String, String> api_params = request_v2.getParams();
            if (api_params != null)
                for (Map.Entry<String, String> param : api_params.entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            String params = builder.build().getEncodedQuery();
            if (req_method == GenericRequestV2.METHOD.POST) {
                HttpPost method_post = new HttpPost(path + "?" + params);
                HttpEntity entity = request_v2.getBody();
                if (entity != null)
                    method_post.setEntity(entity);
                method = method_post;
            } else {
                method = new HttpGet(path + "?" + params);
            }
        } else {
            // Requests of the older kind are always a POST carrying their multipart entity.
            HttpPost methodPost = new HttpPost(path);
            methodPost.setEntity(request.getRequestEntity(listener));
            method = methodPost;
        }

        // prepare the HTTP header, authenticate us
        method.setHeader("Authorization", mAuthorizationString);
        if (isTestBuild) {
            Log.v("AppJobberAPI", "method = " + method.getRequestLine().toString());
        }

        try {

            // execute API method and handle any API or authentication failure
            SharedPreferences prefs = loadPrefs();
            HttpResponse resp = mClient.execute(mHttpHost, method, mHttpContext);
            HttpEntity respEntity = resp.getEntity();
            int statusCode = resp.getStatusLine().getStatusCode();
            String reasonPhrase = resp.getStatusLine().getReasonPhrase();

            // A reply without an entity is only logged, and the method then returns null.
            if (respEntity != null) {
                String responseStr = convertStreamToString(respEntity.getContent());

                if (AppJobberApp.isTestBuild()) {
                    // Test builds log the body in 1000-character chunks; for example, 2500
                    // characters give chunks 0–1000, 1000–2000 and 2000–2500.
                    int offset = 0;
                    // Log the response in chunks of 1000 characters.

                    while(offset < responseStr.length()) {
                        Log.v("AppJobberAPI", "JSON RESPONSE:");
                        Log.v("AppJobberAPI", responseStr.substring(offset,
                                Math.min(responseStr.length(), offset+1000)));
                        offset += 1000;
                    }
                }

                // A 403 triggers one re-login with the stored credentials, followed by a repeat of
                // the original request. Both recursive calls pass retry=false, so this cannot
                // loop, and a login request never retries itself. If the login fails, the original
                // 403 body is parsed below. The repeat sends no progress listener.
                if (statusCode == 403 && retry) {
                    if (!(request instanceof LoginRequest) && hasCredentials()) {
                        // Our access token appears to have gone bad - try logging
                        // in again and re-issue the original request
                        final String email = prefs.getString("loginemail", null);
                        final String password = prefs.getString("loginpassword", null);

                        LoginResponse loginResp = (LoginResponse)executeRecurse(new LoginRequest(email, password), null, false);
                        if (loginResp != null && loginResp.getStatus() == 200 && loginResp.success) {
                            // Refreshing the credentials rebuilds mAuthorizationString before the
                            // original request is sent again.
                            setCredentials(email, password);
                            return executeRecurse(request, null, false);
                        }
                    }
                }
                // Each request parses its own reply from the body, status code and reason phrase.
                // A JSONException from the parser becomes an ApiException below.
                return request.parseResponse(responseStr, statusCode, reasonPhrase);
            } else {
                Log.d("partsense", "API: execute : resentity == null");
            }
        } catch (ClientProtocolException e) {
            // Protocol, I/O and JSON failures all become an ApiException that keeps only the
            // message, not the cause.
            Log.d("partsense", "API: execute : ClientProtocolException", e);
            throw new ApiException(e.getMessage());
        } catch (IOException e) {
            Log.d("partsense", "API: execute : IOException", e);
            throw new ApiException(e.getMessage());
        } catch (JSONException e) {
            Log.d("partsense", "API: execute : JSONException", e);
            throw new ApiException(e.getMessage());
        }

        return null;
    }

    /**
     * Reads the stream line by line and appends "\n" after each line, so "\r\n" becomes "\n" and a
     * final newline is always added. The stream is closed even if reading fails, and a null stream
     * gives "".
     */
    private String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8));
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * These deprecated getters read their host string from resources on every call.
     */
    @Deprecated
    public String getHost() {
        return AppJobberApp.get().getString(R.string.api_host);
    }

    @Deprecated
    public String getWebHost() {
        return AppJobberApp.get().getString(R.string.api_host_web);
    }

    @Deprecated
    public String getWebHostInternal() {
        return AppJobberApp.get().getString(R.string.api_host_web_internal);
    }

    /**
     * Stores the login in three places: the shared preferences, a credentials provider for
     * challenge-based auth, and the preemptive Basic header. getBytes() uses the platform charset.
     * NO_WRAP should leave no newline, and the check strips one if it is there anyway.
     */
    public void setCredentials(String eMail, String password) {
        loadPrefs().edit().putString("loginemail", eMail).putString("loginpassword", password).apply();
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(eMail, password));
        mClient.setCredentialsProvider(credentialsProvider);

        String auth_string = eMail + ":" + password;
        String auth_basic = "Basic " + Base64.encodeToString(auth_string.getBytes(), Base64.NO_WRAP);
        if (auth_basic.lastIndexOf('\n') == auth_basic.length()-1)
            auth_basic = auth_basic.substring(0, auth_basic.length()-1);

        mAuthorizationString = auth_basic;
    }

    /**
     * Removes the stored login, the credentials provider and all cookies from the shared client.
     */
    public void clearCredentials() {
        loadPrefs().edit().remove("loginemail").remove("loginpassword").apply();
        mClient.setCredentialsProvider(null);
        mClient.getCookieStore().clear();
    }

    /**
     * Counts as logged in only when both the email and password keys are present.
     */
    public boolean hasCredentials() {
        SharedPreferences prefs = loadPrefs();
        return prefs.contains("loginemail") && prefs.contains("loginpassword");
    }

    /**
     * Returns null unless both keys exist, in the same way as hasCredentials.
     */
    public LoginCreds getCredentials() {
        final SharedPreferences prefs = loadPrefs();
        if (prefs.contains("loginemail") && prefs.contains("loginpassword")) {
            final String email = prefs.getString("loginemail", null);
            final String password = prefs.getString("loginpassword", null);
            return new LoginCreds(email, password);
        }
        return null;
    }

    /**
     * Simple holder for an email and password pair as read from the preferences.
     */
    public static class LoginCreds {
        public String eMail;
        public String password;

        LoginCreds(String eMail, String password) {
            this.eMail = eMail;
            this.password = password;
        }
    }
}
