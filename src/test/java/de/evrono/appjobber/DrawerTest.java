/*
 * Drives the navigation drawer inside a SettingsActivity started the way the drawer starts it,
 * reading the drawer back from a RecyclerView laid out at a fixed 800 by 5000 pixel size. The
 * helpers rows, titles, tap and header lay the list out again on every call, so each one sees the
 * drawer as it is after any login, logout or profile load. SCREENS pairs each item title with the
 * activity it must start and an optional URL prefix, and assertEachItemOpensItsScreen checks only
 * the titles currently shown. The tests cover the logged-out and logged-in lists, the login
 * header, logout through the email popup menu and the feedback mail chooser.
 */
package de.evrono.appjobber;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GetPermissionRequest;
import de.evrono.appjobber.api.GetPermissionResponse;
import de.evrono.appjobber.api.PushEnableRequest;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.model.SenseReport;

/** The navigation drawer, hosted by SettingsActivity: its lists, header, logout and feedback. */
public class DrawerTest extends AppTestBase {
    /**
     * The exact titles, in order, while no profile is loaded; tests compare whole lists with
     * assertEquals, so both order and count matter.
     */
    static final List<String> LOGGED_OUT = asList("Jobs finden", "Einstellungen", "Hilfe", "Feedback senden", "Neuigkeiten", "Datenschutz");
    /**
     * Nine titles once the profile has loaded; waitForLoggedIn uses only this size as its signal
     * that the list has switched, and callers then compare the exact list.
     */
    static final List<String> LOGGED_IN = asList("Jobs finden", "Meine Jobs", "Job-Alarme", "Benachrichtigungen",
            "Einstellungen", "Hilfe", "Feedback senden", "Neuigkeiten", "Datenschutz");
    /** item → the screen it opens and, for web pages, a part of the URL; Settings is the host: it only closes */
    private static final Object[][] SCREENS = {{"Jobs finden", Overview.class, null}, {"Meine Jobs", MyJobsActivity.class, null},
            {"Job-Alarme", JobAlertsActivity.class, null}, {"Benachrichtigungen", PushListActivity.class, null},
            {"Einstellungen", null, null}, {"Hilfe", Help.class, null},
            {"Neuigkeiten", CookieWebActivity.class, "/mobile/news"}, {"Datenschutz", CookieWebActivity.class, "/info/datenschutz?loc="}};

    /** SettingsActivity as the drawer starts it */
    static SettingsActivity settings() {
        // The "profile" key is put with a null value, and setup() runs create, start and resume
        // before any test reads the drawer.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("profile", (java.io.Serializable) null)).setup().get();
    }

    /** lays the drawer's list out in full and returns the views of its rows shown, from the top (header first) */
    static List<View> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.RecyclerView);
        // Drains queued main-looper work first, so adapter changes the activity has posted are
        // applied before measuring.
        shadowOf(a.getMainLooper()).idle();
        // The exact 5000-pixel height is far taller than a phone screen, so the list binds as many
        // rows as fit, and tests can then index rows by position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) { // the login header fills the drawer: no rows below it
            // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
            // such items are skipped instead of failing.
            RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(i);
            if (row != null) rows.add(row.itemView);
        }
        return rows;
    }

    /**
     * Collects the text of each row's R.id.text view and leaves out rows without one, which is why
     * the header row never appears in the title lists compared against LOGGED_OUT or LOGGED_IN.
     */
    static List<String> titles(Activity a) {
        List<String> t = new ArrayList<>();
        for (View row : rows(a)) {
            TextView text = row.findViewById(R.id.text);
            if (text != null) t.add(text.getText().toString());
        }
        return t;
    }

    /**
     * Clicks the text view, not the row, of the first row whose title matches exactly, and throws
     * an AssertionError naming the title when no shown row matches, so a missing item fails the
     * test instead of passing silently.
     */
    static void tap(Activity a, String title) {
        for (View row : rows(a)) {
            TextView text = row.findViewById(R.id.text);
            if (text != null && text.getText().toString().equals(title)) {
                text.performClick();
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** the list of the popup menu shown last */
    private static ListView popupList(Activity a) {
        // A popup is added to the window manager as its own root view, so the last view added is
        // taken to be the newest popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        return findList(windows.get(windows.size() - 1));
    }

    /**
     * Depth-first search that returns the first ListView met in child order, or null; for a view
     * that is not a ViewGroup the loop condition fails at once.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Takes the first row collected, which the tests treat as the header; it throws an index error
     * when no row is laid out.
     */
    static View header(Activity a) {
        return rows(a).get(0);
    }

    /**
     * For each SCREENS entry whose title is shown, taps it and reads the next started intent: a
     * null class means the tap must start nothing; otherwise the component must match and, for web
     * pages, the url extra must begin with Backend.HOST plus the path, e.g. Datenschutz needs HOST
     * + "/info/datenschutz?loc=".
     */
    private static void assertEachItemOpensItsScreen(Activity a) {
        for (Object[] s : SCREENS) {
            // titles is read again on each pass because a tap can change the list; skipping hidden
            // items lets the same check serve the logged-out list and the logged-in one.
            if (!titles(a).contains((String) s[0])) continue;
            tap(a, (String) s[0]);
            // getNextStartedActivity removes the intent from the queue, so each check sees only
            // the intent its own tap started.
            Intent next = shadowOf(a).getNextStartedActivity();
            if (s[1] == null) {
                assertNull(s[0] + " is this screen", next);
                continue;
            }
            assertEquals((String) s[0], ((Class<?>) s[1]).getName(), next.getComponent().getClassName());
            // The failure message is the actual url, so a mismatch shows what was sent.
            if (s[2] != null) assertTrue(next.getStringExtra("url"), next.getStringExtra("url").startsWith(Backend.HOST + s[2]));
        }
    }

    private static void waitForLoggedIn(Activity a) {
        waitFor("the logged-in drawer", () -> titles(a).size() == LOGGED_IN.size());
    }

    @Test
    public void loggedOutDrawerListsItsItemsEachOpeningItsScreen() {
        SettingsActivity s = settings();
        assertEquals(LOGGED_OUT, titles(s));
        assertEachItemOpensItsScreen(s);
        // Tapping Jobs finden again gives an intent of its own for the flag check; the bitwise
        // test passes when FLAG_ACTIVITY_CLEAR_TOP is among the flags set.
        tap(s, "Jobs finden");
        assertTrue((shadowOf(s).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void loggedInDrawerListsAllItemsEachOpeningItsScreen() {
        // The login is stored before the activity is built, so the drawer loads the profile and
        // switches to the logged-in list.
        storeLogin();
        SettingsActivity s = settings();
        waitForLoggedIn(s);
        assertEquals(LOGGED_IN, titles(s));
        // rows counts the header as index 0, so index 4 is the fourth item: Jobs finden 1, Meine
        // Jobs 2, Job-Alarme 3, Benachrichtigungen 4.
        assertEquals(View.VISIBLE, rows(s).get(4).findViewById(R.id.divider).getVisibility()); // under Benachrichtigungen
        assertEachItemOpensItsScreen(s);
        tap(s, "Meine Jobs");
        // Meine Jobs must pass on the loaded profile, unlike the null profile that settings()
        // gives the host.
        assertTrue(shadowOf(s).getNextStartedActivity().getSerializableExtra("profile") != null);
    }

    /** PushListActivity gets no profile: until it arrives the list is the logged-out one, and so must the actions be */
    @Test
    public void itemsMapToTheListShownWhileTheProfileLoads() {
        storeLogin();
        SettingsActivity s;
        synchronized (backend) { // the stand-in answers nothing meanwhile
            s = settings();
            // While the block runs, the drawer still shows the logged-out list, and each tap must
            // start that list's screen.
            assertEquals(LOGGED_OUT, titles(s));
            assertEachItemOpensItsScreen(s);
        }
        // Once the lock is released the profile load completes, and the second check proves the
        // actions follow the new list.
        waitForLoggedIn(s);
        assertEachItemOpensItsScreen(s);
    }

    @Test
    public void headerLogsInAndShowsTheProfile() {
        SettingsActivity s = settings();
        // The login button replaces the header with the login form, so header(s) is fetched again
        // afterwards.
        header(s).findViewById(R.id.login_button).performClick();
        View login = header(s);
        // The about footer is hidden while the form is open and is back once logged in.
        assertEquals(View.GONE, s.findViewById(R.id.about_footer).getVisibility());
        ((EditText) login.findViewById(R.id.input_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.input_password)).setText(PASSWORD);
        ((EditText) login.findViewById(R.id.input_password)).onEditorAction(EditorInfo.IME_ACTION_GO);
        waitForLoggedIn(s);
        View h = header(s);
        assertEquals(View.VISIBLE, h.findViewById(R.id.loged_in).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.about_footer).getVisibility());
        // The amount is formatted with a comma as the decimal mark and an EUR suffix.
        assertEquals("13,00 EUR", ((TextView) h.findViewById(R.id.moneyText)).getText().toString()); // seed 12.50 + job 112
        assertEquals("1", ((TextView) h.findViewById(R.id.acceptedText)).getText().toString()); // response 4001 verified
        assertEquals("0", ((TextView) h.findViewById(R.id.runningText)).getText().toString());
        assertEquals(EMAIL, ((TextView) h.findViewById(R.id.email_text)).getText().toString());

        // Each header figure opens its own target: the balance opens a web page under
        // /jobber/balance, accepted jobs open page 2 and waiting jobs page 1 of MyJobsActivity; -1
        // as the default makes a missing page extra fail.
        h.findViewById(R.id.balance_layout).performClick();
        assertTrue(shadowOf(s).getNextStartedActivity().getStringExtra("url").startsWith(Backend.HOST + "/jobber/balance?loc="));
        h.findViewById(R.id.accepted_layout).performClick();
        assertEquals(2, shadowOf(s).getNextStartedActivity().getIntExtra("page", -1));
        h.findViewById(R.id.waiting_layout).performClick();
        Intent waiting = shadowOf(s).getNextStartedActivity();
        assertEquals(MyJobsActivity.class.getName(), waiting.getComponent().getClassName());
        assertEquals(1, waiting.getIntExtra("page", -1));
    }

    @Test
    public void headerLoginRefusedOffersForgotAndBackAndRegister() {
        SettingsActivity s = settings();
        header(s).findViewById(R.id.login_button).performClick();
        View login = header(s);
        ((EditText) login.findViewById(R.id.input_email)).setText("kein-mail");
        login.findViewById(R.id.login_button).performClick();
        // The malformed address is rejected on the email field with an error that quotes the
        // entered text.
        assertTrue(((EditText) login.findViewById(R.id.input_email)).getError().toString().contains("kein-mail"));

        ((EditText) login.findViewById(R.id.input_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.input_password)).setText("falsch");
        login.findViewById(R.id.login_button).performClick();
        // The refusal arrives asynchronously, so the test polls until the forgot button becomes
        // visible before checking the toast.
        waitFor("the forgot button", () -> header(s).findViewById(R.id.forgot_button).getVisibility() == View.VISIBLE);
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", ShadowToast.getTextOfLatestToast());
        // A refused login must leave no stored credentials behind.
        assertFalse(AppJobberApi.get(s).hasCredentials());
        header(s).findViewById(R.id.forgot_button).performClick();
        assertEquals(NewPassRequestActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        header(s).findViewById(R.id.register_button).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // back_drawer leaves the form for the logged-out header, and the list is still the
        // logged-out one.
        header(s).findViewById(R.id.back_drawer).performClick();
        assertEquals(View.VISIBLE, header(s).findViewById(R.id.not_loged_in).getVisibility());
        assertEquals(LOGGED_OUT, titles(s));
    }

    @Test
    public void logoutCancelsReportsForgetsLoginAndGoesToWelcome() throws Exception {
        storeLogin();
        // Reserves job 102 through the API to get a reservation id and stores a report tied to it,
        // so logout has a report to delete and a reservation to cancel.
        long resId = ((GetPermissionResponse) AppJobberApi.get(AppJobberApp.get()).execute(new GetPermissionRequest(102, false))).reservationId;
        SenseReport report = new SenseReport(102);
        report.setReservationId(resId);
        AppJobberApp.get().createReport(report, 102);
        SettingsActivity s = settings();
        waitForLoggedIn(s);

        // The email row opens a popup menu; position 0 is clicked with no view.
        header(s).findViewById(R.id.email_layout).performClick();
        ListView menu = popupList(s);
        menu.performItemClick(null, 0, 0); // Abmelden
        answerDialog("Wirklich abmelden?", DialogInterface.BUTTON_POSITIVE);

        // With the default flavour, logout starts WelcomeScreen and finishes this activity.
        assertEquals(WelcomeScreen.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
        assertFalse(AppJobberApi.get(s).hasCredentials());
        // Stored reports are already gone here, while the cancellation reaches the backend later
        // and is polled for.
        assertTrue(AppjobberDbAdapter.get(s).fetchAllReports().isEmpty());
        waitFor("the reservation cancelled", () -> "cancelled".equals(backend.reservationState(resId)));
        assertEquals(View.VISIBLE, header(s).findViewById(R.id.not_loged_in).getVisibility());
        assertEquals(LOGGED_OUT, titles(s));
        // The drawer itself is reset as well, and its items open the logged-out screens.
        assertEachItemOpensItsScreen(s);
    }

    /** a flavour without the welcome screen stays on the screen after the logout: its header opens the login form again */
    @Test
    public void loginFormOpensAfterLogoutWithoutWelcome() {
        storeLogin();
        SettingsActivity s = settings();
        // The flavour is set on the API object after the activity is built; it only has to be in
        // place before the logout.
        AppJobberApi.get(s).APP_FLAVOR = "cpmgo";
        waitForLoggedIn(s);
        header(s).findViewById(R.id.email_layout).performClick();
        popupList(s).performItemClick(null, 0, 0); // Abmelden
        answerDialog("Wirklich abmelden?", DialogInterface.BUTTON_POSITIVE);
        // No screen is started, so the user stays here and the header offers the login form.
        assertNull(shadowOf(s).getNextStartedActivity());
        header(s).findViewById(R.id.login_button).performClick();
        assertNotNull(header(s).findViewById(R.id.input_email));
    }

    @Test
    public void feedbackOffersTheQueueLogToTheMailApps() throws Exception {
        grantPermissions();
        // Registers one activity in the package manager that accepts SENDTO intents with mailto
        // data, so the feedback code has a mail app to target.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose"); // the device's mail app
        shadowOf(AppJobberApp.get().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter sendto = new IntentFilter(Intent.ACTION_SENDTO);
        sendto.addCategory(Intent.CATEGORY_DEFAULT);
        sendto.addDataScheme("mailto");
        shadowOf(AppJobberApp.get().getPackageManager()).addIntentFilterForActivity(mail, sendto);
        // One queued PushEnableRequest(false) gives the exported queue log exactly one data line.
        AppjobberDbAdapter.get(AppJobberApp.get()).open().addRequestToQueue(new PushEnableRequest(false));
        SettingsActivity s = settings();

        tap(s, "Feedback senden");
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Feedback senden", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps a send intent addressed to the registered mail component, with the log
        // attached as a content URI in EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mail, send.getComponent());
        assertEquals("support@jobapp.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        try (Cursor c = s.getContentResolver().query(log, null, null, null, null)) { // as the mail app asks the provider
            c.moveToFirst();
            // DISPLAY_NAME is the column a receiving app reads for the file name.
            assertEquals("apiqueue.csv", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        // The CSV in the cache's logs folder holds a header line and then one semicolon-separated
        // line per queued request: id 1, method user/push, params enable=false.
        assertEquals("id;method;params\n1;user/push;enable=false\n",
                new String(Files.readAllBytes(new File(s.getCacheDir(), "logs/apiqueue.csv").toPath()), StandardCharsets.UTF_8));
    }
}
