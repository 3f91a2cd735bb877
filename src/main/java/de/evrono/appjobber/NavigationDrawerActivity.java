/*
 * Base for screens that carry the app's navigation drawer, covering the drawer menu, login-state
 * handling and an about footer. createNavigationDrawer wires up the toolbar, a
 * NavigationDrawerAdapter built with the current profile, and the drawer toggle. onResume calls it
 * while no profile is held and credentials exist, and closeDrawer, isDrawerOpen and the click
 * routing need the adapter and drawer fields it fills. Clicks arrive as positions, which are
 * mapped to actions through one of two tables chosen by login state, then turned into screen
 * starts, web pages or a feedback mail. That mail attaches a log of the API requests queued in the
 * local database.
 */
package de.evrono.appjobber;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.CancelJobRequest;
import de.evrono.appjobber.api.GenericRequest;
import de.evrono.appjobber.api.PushEnableRequest;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.helper.LoggerUtils;
import de.evrono.appjobber.helper.PermissionHelper;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.ProfileInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class NavigationDrawerActivity extends AppCompatActivity implements NavigationDrawerListener {

    /**
     * Passed as the "profile" extra to several screens and into the drawer adapter; it stays null
     * until updateProfileInformation sets it, and while it is null each onResume rebuilds the
     * drawer if credentials exist.
     */
    protected ProfileInformation mProfile = null;
    private NavigationDrawerAdapter mAdapter;
    private DrawerLayout mDrawerlayout;
    /**
     * True between onResume and onPause, so subclasses can tell whether this screen is in the
     * foreground.
     */
    protected boolean mActivityRunning;
    private View mAbout;

    /**
     * IDs of the drawer menu items, depends on the index of the menu item in the RecyclerView
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_MAP = 1;
    private static final int ACTION_MYJOBS = 2;
    private static final int ACTION_BADGES = 3;
    private static final int ACTION_ALERTS = 4;
    private static final int ACTION_NOTIFICATIONS = 5;
    private static final int ACTION_SETTINGS = 6;
    private static final int ACTION_HELP = 7;
    private static final int ACTION_FEEDBACK = 8;
    private static final int ACTION_NEWS = 9;
    private static final int ACTION_PRIVACY = 10;

    /**
     * The index into each table is the drawer position, so one position can mean different actions
     * depending on login state. Position 2 is ACTION_MYJOBS when logged in and ACTION_SETTINGS
     * otherwise, and position 3 when logged in is ACTION_ALERTS. Position 0 is ACTION_NONE in both
     * tables.
     */
    private static final int[] LOGGED_IN_ACTIONS = {ACTION_NONE, ACTION_MAP, ACTION_MYJOBS, ACTION_ALERTS, ACTION_NOTIFICATIONS, ACTION_SETTINGS, ACTION_HELP, ACTION_FEEDBACK, ACTION_NEWS, ACTION_PRIVACY};
    private static final int[] NOT_LOGGED_IN_ACTIONS = {ACTION_NONE, ACTION_MAP, ACTION_SETTINGS, ACTION_HELP, ACTION_FEEDBACK, ACTION_NEWS,ACTION_PRIVACY};

    @Override
    abstract public void goToMyJobs(int position);

    /**
     * Looks up its views by id, so it must run after the subclass has set a layout containing
     * them; if the RecyclerView is not found, mAdapter and mDrawerlayout stay unset.
     */
    protected void createNavigationDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final RecyclerView view = findViewById(R.id.RecyclerView);

        if (view != null) {
            mAdapter = new NavigationDrawerAdapter(this, this, mProfile);
            view.setAdapter(mAdapter);
            // Vertical scrolling is turned off while the adapter is in its LOGIN status, which
            // keeps the drawer list fixed during login.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this) {
                @Override
                public boolean canScrollVertically() {
                    return mAdapter.getStatus() != NavigationDrawerAdapter.Status.LOGIN;
                }
            };// Creating a layout Manager
            view.setLayoutManager(mLayoutManager);// Setting the layout Manager

            mDrawerlayout = findViewById(R.id.drawer_layout);// Drawer object Assigned to the view
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerlayout, toolbar, R.string.openDrawer, R.string.closeDrawer);// Drawer Toggle Object Made
            mDrawerlayout.addDrawerListener(mDrawerToggle); // Drawer Listener set to the Drawer toggle
            // Calling syncState after adding the listener makes the toolbar icon match the
            // drawer's current open or closed state.
            mDrawerToggle.syncState();               // Finally we set the drawer toggle sync State
        }

        mAbout = findViewById(R.id.about_footer);
        if (mAbout != null) {
            mAbout.setOnClickListener(v -> startActivity(new Intent(this, About.class)));
            TextView versionTextView = findViewById(R.id.about_footer_version);
            if (versionTextView != null) {
                try {
                    // The footer shows the app's versionName; if the lookup fails, the stack trace
                    // is printed and the text stays as laid out.
                    versionTextView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public ProfileInformation getProfile() {
        return mProfile;
    }

    @Override
    public void hideAbout() {
        if (mAbout != null) {
            mAbout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAbout() {
        if (mAbout != null) {
            mAbout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showForgotPassword() {
        startActivity(new Intent(this, NewPassRequestActivity.class));
    }

    @Override
    public void closeDrawer() {
        // Needs createNavigationDrawer to have found the drawer layout first, since mDrawerlayout
        // is only assigned there.
        mDrawerlayout.closeDrawers();
    }

    @Override
    public void openRegisterActivity() {
        Intent registerIntent;
        // With the welcome flow enabled, registration uses RegisterActivity; otherwise the web
        // registration page opens with the default locale appended, for example "?loc=de_DE".
        if (Utils.isWelcomeEnabled(this)) {
            registerIntent = new Intent(this, RegisterActivity.class);
        } else {
            registerIntent = new Intent(this, CookieWebActivity.class);
            registerIntent.putExtra("url", getString(R.string.api_host_web) + getString(R.string.register_url) + "?loc=" + Locale.getDefault());
            registerIntent.putExtra("title", getString(R.string.app_name));
        }
        startActivity(registerIntent);
    }

    /**
     * Being final, this routing cannot be overridden by subclasses. Only ACTION_NONE closes the
     * drawer; every other action starts a screen or, for ACTION_FEEDBACK, builds the support mail.
     */
    @Override
    public final void onNavigationItemClicked(int position) {
        switch (getNavigationAction(position)) {
            case ACTION_NONE:
                closeDrawer();
                break;
            case ACTION_MAP:
                Intent overview = new Intent(this, Overview.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if an Overview already sits in the task, the
                // activities above it are closed, so it returns to the top instead of being
                // stacked again.
                overview.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                overview.putExtra("profile", mProfile);
                startActivity(overview);
                break;
            case ACTION_MYJOBS:
                Intent myjobsAlertsIntent = new Intent(this, MyJobsActivity.class);
                myjobsAlertsIntent.putExtra("profile", mProfile);
                startActivity(myjobsAlertsIntent);
                break;
            case ACTION_BADGES:
                Intent badgesIntent = new Intent(this, CookieWebActivity.class);
                badgesIntent.putExtra("title", getString(R.string.badge_menu_title));
                badgesIntent.putExtra("url", AppJobberApp.getBadgeURL(this));
                startActivity(badgesIntent);
                break;
            case ACTION_ALERTS:
                Intent jobAlertsIntent = new Intent(this, JobAlertsActivity.class);
                jobAlertsIntent.putExtra("profile", mProfile);
                startActivity(jobAlertsIntent);
                break;
            case ACTION_NOTIFICATIONS:
                Intent historyIntent = new Intent(this, PushListActivity.class);
                startActivity(historyIntent);
                break;
            case ACTION_SETTINGS:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.putExtra("profile", mProfile);
                startActivity(settingsIntent);
                break;
            case ACTION_HELP:
                Intent helpIntent = new Intent(this, Help.class);
                startActivity(helpIntent);
                break;
            case ACTION_FEEDBACK:
                sendFeedbackEmail();
                break;
            case ACTION_NEWS:
                Intent newsIntent = new Intent(this, CookieWebActivity.class);
                newsIntent.putExtra("title", getString(R.string.news_menu_title));
                newsIntent.putExtra("url", AppJobberApp.getNewsURL(this));
                startActivity(newsIntent);
                break;
            case ACTION_PRIVACY:
                Intent privacyIntent = new Intent(this, CookieWebActivity.class);
                privacyIntent.putExtra("title", getString(R.string.privacy_policy));
                privacyIntent.putExtra("url", AppJobberApp.getPrivacyUrl(this));
                startActivity(privacyIntent);
                break;
        }
    }

    /**
     * Tapping the menu item that is already active resolves to ACTION_NONE, which only closes the
     * drawer. A position past the end of the chosen table also gives ACTION_NONE. When not logged
     * in, position 2 resolves to ACTION_SETTINGS.
     */
    private int getNavigationAction(int position) {
        if (mAdapter.isActiveMenuItem(position)) {
            return ACTION_NONE;
        }
        int action = ACTION_NONE;
        boolean loggedIn = mAdapter.getStatus() == NavigationDrawerAdapter.Status.LOGGED_IN;
        if (loggedIn && LOGGED_IN_ACTIONS.length > position) {
            action = LOGGED_IN_ACTIONS[position];
        }
        if (!loggedIn && NOT_LOGGED_IN_ACTIONS.length > position) {
            action = NOT_LOGGED_IN_ACTIONS[position];
        }
        return action;
    }

    @Override
    public void openBalanceWebsite() {
        Intent balanceIntent = new Intent(this, CookieWebActivity.class);
        balanceIntent.putExtra("url", getString(R.string.api_host_web) + getString(R.string.balance_url) + "?loc=" + Locale.getDefault());
        startActivity(balanceIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityRunning = true;
        // Once a profile has been set, resuming no longer rebuilds the drawer.
        if (mProfile == null) {
            if (AppJobberApi.get(this).hasCredentials()) {
                createNavigationDrawer();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        mActivityRunning = false;
    }

    @Override
    public void updateProfileInformation(ProfileInformation info) {
        mProfile = info;
    }

    /**
     * Writes the queued API requests as semicolon-separated lines under the header
     * "id;method;params". Each line holds the database key and the method name, plus a third field
     * only for push-enable requests (enable=true or false) and job cancellations
     * (reservation_id=…). Any other request type gets just the first two fields.
     */
    private LoggerUtils.OnLogFileCreated mApiQueueWriter = outfile -> {
        Map<Integer, GenericRequest> requests = AppjobberDbAdapter.get(this).getRequests();
        outfile.write("id;method;params\n");
        GenericRequest request;
        for (Map.Entry<Integer, GenericRequest> action : requests.entrySet()) {
            request = action.getValue();
            String output = action.getKey() + ";" + action.getValue().getMethodName();
            if (request instanceof PushEnableRequest) {
                output += ";enable=" + ((PushEnableRequest) request).isPushEnabled();
            } else if (request instanceof CancelJobRequest) {
                output += ";reservation_id=" + ((CancelJobRequest) request).getReservationId();
            }
            outfile.write(output + "\n");
        }
    };

    protected void sendFeedbackEmail() {
        PermissionHelper permissionHelper = new PermissionHelper(this);
        boolean allPermissionsGranted = permissionHelper.areAllPermissionsGranted(true);
        // If any permission is missing, this requests them and returns without building the mail.
        if (!allPermissionsGranted) {
            permissionHelper.requestPermisions(false);
            return;
        }

        ArrayList<Uri> uris = new ArrayList<>();
        Uri logfileUri = LoggerUtils.createLogFile(this, "apiqueue", mApiQueueWriter);
        // The queue log is attached only when LoggerUtils returns a Uri for it; otherwise the mail
        // goes out with an empty attachment list.
        if (logfileUri != null) {
            uris.add(logfileUri);
        }
        // Get installed apps that have a mail activity in their intent_filter
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", AppJobberApp.getSupportMail(this), null)), 0);
        List<LabeledIntent> mailintents = new ArrayList<>();
        // The SENDTO query with a mailto address only matches mail apps. Each match then gets an
        // explicit SEND_MULTIPLE intent, which can carry the attachment list, labelled with that
        // app's name and icon.
        for (ResolveInfo item : apps) {
            Intent mail = new Intent(Intent.ACTION_SEND_MULTIPLE);
            mail.setComponent(new ComponentName(item.activityInfo.packageName, item.activityInfo.name));
            mail.putExtra(Intent.EXTRA_EMAIL, new String[]{AppJobberApp.getSupportMail(this)}); // String[] addresses
            mail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            mailintents.add(new LabeledIntent(mail, item.activityInfo.packageName, item.loadLabel
                    (getPackageManager()), item.icon));
        }
        // With no mail app found, a dialog reports that no Mail activity exists.
        if (mailintents.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.error_no_activity, "Mail"));
            builder.setNeutralButton(R.string.dialog_ok, null);
            builder.show();
        } else {
            // The last app's intent becomes the chooser's base, and the remaining ones are offered
            // as initial intents, so each found app appears once; three apps give one base intent
            // and two extras.
            Intent openInChooser = Intent.createChooser(mailintents.remove(mailintents.size() - 1), getString(R.string.send_feedback_menu_title));
            LabeledIntent[] extraIntents = mailintents.toArray(new LabeledIntent[0]);
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            startActivity(openInChooser);
        }
    }


    protected boolean isDrawerOpen() {
        return mDrawerlayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * This checks stored API credentials, whereas the drawer menu and getNavigationAction go by
     * the adapter's status.
     */
    protected boolean isLoggedIn() {
        return AppJobberApi.get(this).hasCredentials();
    }

    @Override
    public void showSocialMedia(int type) {
        String account;
        // Twitter and unknown types leave account empty, so nothing opens; Facebook and Instagram
        // open their resource URL with ACTION_VIEW.
        switch (type) {
            case NavigationDrawerAdapter.SOCIAL_FACEBOOK:
                account = getString(R.string.fb_url);
                break;
            case NavigationDrawerAdapter.SOCIAL_TWITTER:
                account = "";
                break;
            case NavigationDrawerAdapter.SOCIAL_INSTAGRAM:
                account = getString(R.string.instagram_url);
                break;
            default:
                account = "";
                break;
        }
        if (account.isEmpty()) {
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(account)));
    }
}
