/*
 * Drives the app's secondary screens under Robolectric and checks them from outside. A drawer
 * entry, preference or footer is tapped, the intent it started is taken from the shadow activity
 * and launched, and the last load of the new web view is inspected. For pages loaded by URL,
 * served repeats that load over a real HttpURLConnection with the same extra headers, so the
 * backend's answer can be asserted. Link and login handling is tested by calling the web view
 * client directly, with hand-built requests and an HttpAuthHandler that records its answer. Tests
 * that call storeLogin expect its Basic credentials on the pages and in auth prompts.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import backend.Backend;

/** In-app web pages, Help, About with License, JobHelp. */
public class SideScreensTest extends AppTestBase {
    /**
     * Expected Authorization value: "Basic " plus the Base64 of "email:password" in UTF-8. NO_WRAP
     * keeps line breaks out, since a header value cannot carry them.
     */
    private static final String AUTH = "Basic " + Base64.encodeToString((EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    /** the page the stand-in serves for what the web view was told to load, as "status page-text" */
    private static String served(ShadowWebView web) throws Exception {
        // A shadow web view only records what it was told to load, so the page is fetched again
        // here on a fresh connection.
        HttpURLConnection c = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        // The headers are null when the URL was loaded without extra headers. Copying them lets
        // the server see the same Authorization the app would send.
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        // HttpURLConnection throws from getInputStream for status 400 and above, so error pages
        // are read from the error stream to keep their body.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The "\\A" delimiter makes the scanner return the whole stream as one token, so a good
        // page comes back as "200 <html>…".
        return c.getResponseCode() + " " + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** starts the web page the activity started last and returns its web view's shadow */
    private static ShadowWebView openPage(Activity from, String title) {
        // getNextStartedActivity removes the intent, so each call takes the next page started, in
        // order.
        Intent page = shadowOf(from).getNextStartedActivity();
        AppCompatActivity web = launch(page);
        assertEquals(title, web.getSupportActionBar().getTitle().toString());
        ShadowWebView shadow = shadowOf((WebView) web.findViewById(R.id.web_content));
        // Help is started without extras, so its expected URL comes from AppJobberApp.getFAQUrl.
        // Every other page carries its URL in the "url" extra.
        assertEquals(page.getComponent().getClassName().equals(Help.class.getName()) ? AppJobberApp.getFAQUrl(web) : page.getStringExtra("url"),
                shadow.getLastLoadedUrl());
        return shadow;
    }

    @Test
    public void webPagesOpenOnTheStandInWithTheStoredLogin() throws Exception {
        storeLogin();
        SettingsActivity s = DrawerTest.settings();
        // The drawer only reaches the logged-in entry count once the profile has loaded, so
        // tapping before that could miss an entry.
        waitFor("the profile", () -> DrawerTest.titles(s).size() == DrawerTest.LOGGED_IN.size());
        DrawerTest.tap(s, "Neuigkeiten");
        ShadowWebView news = openPage(s, "Neuigkeiten");
        // With a login stored, the news page must be requested with the Basic credentials; the
        // account-deletion page is checked the same way below.
        assertEquals(AUTH, news.getLastAdditionalHttpHeaders().get("Authorization"));
        String newsPage = served(news);
        assertTrue(newsPage.startsWith("200 ") && newsPage.contains("Neue Jobs in Berlin"));
        DrawerTest.tap(s, "Datenschutz");
        assertTrue(served(openPage(s, "Datenschutz")).contains("Wir speichern deine E-Mail-Adresse"));
        // Tapping the balance in the drawer header opens a page titled with the app name that
        // shows the account balance.
        DrawerTest.header(s).findViewById(R.id.balance_layout).performClick();
        assertTrue(served(openPage(s, "AppJobber")).contains("Guthaben: <b>13.00 EUR"));
        SettingsTest.tapPreference(s, "Was ist Push?");
        assertTrue(served(openPage(s, "AppJobber")).contains("id=\"was_ist_push\""));
        SettingsTest.tapPreference(s, "Konto löschen");
        ShadowWebView delete = openPage(s, "AppJobber");
        assertEquals(AUTH, delete.getLastAdditionalHttpHeaders().get("Authorization"));
        assertTrue(served(delete).contains("Konto endgültig löschen"));
    }

    @Test
    public void ownHostPageLoadsWithoutLogin() throws Exception {
        // No storeLogin here, so the privacy page must answer 200 even without an Authorization
        // header.
        SettingsActivity s = DrawerTest.settings();
        DrawerTest.tap(s, "Datenschutz");
        ShadowWebView privacy = openPage(s, "Datenschutz");
        assertTrue(served(privacy).startsWith("200 "));
    }

    /** a link as the web view hands it to its client */
    private static WebResourceRequest request(String url) {
        // Only getUrl is answered; every other method of the proxy returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void loginGoesOnlyToTheOwnHostAndOtherLinksToTheBrowser() {
        storeLogin();
        // The foreign link carries the own host only in its query, so only the URL's real host may
        // decide that it is foreign.
        String other = "https://example.org/umfrage?ref=" + Uri.parse(Backend.HOST).getHost();
        CookieWebActivity page = launch(new Intent(AppJobberApp.get(), CookieWebActivity.class).putExtra(CookieWebActivity.KEY_URL, other));
        WebView view = page.findViewById(R.id.web_content);
        // Null means no extra headers, so the stored login is not sent to a foreign host.
        assertNull(shadowOf(view).getLastAdditionalHttpHeaders());
        WebViewClient client = shadowOf(view).getWebViewClient();
        String[] login = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { login[0] = user + ":" + password; }
            @Override public void cancel() { login[0] = "cancelled"; }
        };
        // An auth prompt from a foreign host is cancelled; the same prompt from the backend's host
        // is answered with the stored email and password.
        client.onReceivedHttpAuthRequest(view, handler, "example.org", "AppJobber");
        assertEquals("cancelled", login[0]);
        client.onReceivedHttpAuthRequest(view, handler, Uri.parse(Backend.HOST).getHost(), "AppJobber");
        assertEquals(EMAIL + ":" + PASSWORD, login[0]);

        // False lets the web view load an own-host link itself. True means the app took the link
        // and started an activity whose data is that link.
        assertFalse(client.shouldOverrideUrlLoading(view, request(Backend.HOST + "/mobile/news")));
        assertTrue(client.shouldOverrideUrlLoading(view, request(other)));
        assertEquals(other, shadowOf(page).getNextStartedActivity().getDataString());
        // Makes Robolectric's startActivity throw when no activity resolves the intent, which the
        // app must turn into the error toast checked below.
        shadowOf(AppJobberApp.get()).checkActivities(true); // no app for the link's scheme
        assertTrue(client.shouldOverrideUrlLoading(view, request("whatsapp://send?text=Job")));
        assertEquals(page.getString(R.string.error_no_activity, "whatsapp://send?text=Job"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsTheFaqPage() throws Exception {
        SettingsActivity s = DrawerTest.settings();
        DrawerTest.tap(s, "Hilfe");
        // peek leaves the intent in place so that openPage can still take it.
        Intent help = shadowOf(s).peekNextStartedActivity();
        assertNull(help.getExtras());
        String page = served(openPage(s, "Hilfe"));
        assertTrue(page.startsWith("200 ") && page.contains("Wie finde ich Jobs?"));
    }

    @Test
    public void aboutShowsVersionAndDeviceAndOpensTermsAndLicences() throws Exception {
        SettingsActivity s = DrawerTest.settings();
        assertEquals("2.8.4", ((TextView) s.findViewById(R.id.about_footer_version)).getText().toString());
        s.findViewById(R.id.about_footer).performClick();
        Intent aboutIntent = shadowOf(s).getNextStartedActivity();
        assertNull(aboutIntent.getExtras());
        About about = launch(aboutIntent);
        assertEquals("AppJobber 2.8.4", ((TextView) about.findViewById(R.id.about_app)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_device)).getText().toString().contains("AppJobber: 266"));

        about.findViewById(R.id.about_terms).performClick();
        assertTrue(served(openPage(about, "AGB")).contains("Allgemeine Geschäftsbedingungen"));

        about.findViewById(R.id.about_licenses).performClick();
        // Built through a controller rather than launch so that recreate can be called. Recreate
        // rebuilds the activity, so the checks below show that the text and title survive it.
        ActivityController<License> c = Robolectric.buildActivity(License.class, shadowOf(about).getNextStartedActivity()).setup();
        c.recreate(); // turning the phone keeps the text and title
        TextView content = c.get().findViewById(R.id.content);
        assertTrue(content.getText().toString().startsWith("Diese App verwendet folgende Bibliotheken"));
        assertEquals("Lizenzen", c.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void jobHelpShowsTheHtmlAndHandsItsLinksOn() {
        // The Arabic paragraph is expected to come back with dir="rtl" added to its tag.
        String html = "<p lang=\"ar\">Fotografiere das Schaufenster.</p><a href=\"" + Backend.HOST + "/files/anleitung.pdf\">PDF</a>";
        // as Show's help row starts it (SubTaskListHelper.configureHelp): the job's help text only
        JobHelp help = launch(new Intent(AppJobberApp.get(), JobHelp.class).putExtra(JobHelp.EXTRA_TEXT, html));
        assertEquals("Jobdetails", help.getSupportActionBar().getTitle().toString());
        WebView view = help.findViewById(R.id.content);
        ShadowWebView web = shadowOf(view);
        // The job's HTML is loaded as data against the asset base URL, not fetched from a URL.
        assertEquals("file:///android_asset/", web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<p lang=\"ar\" dir=\"rtl\">Fotografiere"));

        WebViewClient links = web.getWebViewClient();
        // A PDF on the own host goes to an activity typed application/pdf, a foreign link to
        // ACTION_VIEW, and an asset link is taken without starting anything.
        assertTrue(links.shouldOverrideUrlLoading(view, Backend.HOST + "/files/anleitung.pdf"));
        assertEquals("application/pdf", shadowOf(help).getNextStartedActivity().getType());
        assertTrue(links.shouldOverrideUrlLoading(view, "https://example.org/mehr"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
        assertTrue(links.shouldOverrideUrlLoading(view, "file:///android_asset/bild.html"));
        assertNull(shadowOf(help).getNextStartedActivity());
    }
}
