/*
 * Drives a RecyclerView drawer list made of a header at position 0, one row per title and icon
 * entry, and a social footer at the last position. A status field (not logged in, login form,
 * logged in) picks the header layout. Through setStatus, the status also inserts or removes three
 * signed-in rows in both lists together, so their indices stay paired. Login and logout run from
 * header click handlers: login calls LoginManager and then loads the profile, while logout deletes
 * stored reports and clears credentials. User actions are passed to the hosting
 * NavigationDrawerListener.
 */
package de.evrono.appjobber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.ProfileInformation;
import de.evrono.appjobber.model.SenseReport;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adapter for the Navigation Drawer on the left side of the screen. Displays Email and Profile
 * of the JobBerber on top. When not signed in, show sign in fields or button to sign up.
 */
public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder>{
    /**
     * View type codes returned by getItemViewType. TYPE_LOGIN selects the login-form layout for
     * position 0, which is then bound through a header holder.
     */
    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on IF the view at position 0 (zero) or not
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_LOGIN = 3;

    /**
     * Codes passed to showSocialMedia to say which footer button was pressed.
     */
    static final int SOCIAL_FACEBOOK = 0;
    static final int SOCIAL_TWITTER = 1;
    static final int SOCIAL_INSTAGRAM = 2;

    private final NavigationDrawerListener mListener;
    private Activity mContext;
    /**
     * Menu titles and their icon resource ids, kept index-aligned. List index i is drawn at
     * adapter position i + 1 because the header takes position 0.
     */
    private ArrayList<String> mNavTitles;
    private ArrayList<Integer> mIcons;

    /**
     * Typed credentials held between the button press and the login callback. The password is set
     * back to null once the callback runs.
     */
    private String mEmail;
    private String mPassword;
    private ProfileInformation mProfile;
    private SharedPreferences mPrefs;

    /**
     * Views of the last bound header, kept so updateHeader and the login callback can reach them
     * outside onBindViewHolder. They stay null until a header has been bound.
     */
    private RelativeLayout mNotLoggedInlayout;
    private RelativeLayout mLoggedInLayout;
    private View mDarkShadow;
    private ProgressBar mProgressBar;
    private Button mLoginButton;
    private Button mForgotButton;
    private EditText mEmailText;
    private EditText mPasswordText;

    public enum Status{ NOT_LOGGED_IN, LOGIN, LOGGED_IN}
    /**
     * Starts as NOT_LOGGED_IN and changes only through setStatus, which also keeps the list
     * contents in step.
     */
    private Status status = Status.NOT_LOGGED_IN;

    /**
     * Loads the signed-out icons and titles from resources. It moves to LOGGED_IN at once when a
     * profile is given, or after an asynchronous profile fetch when stored credentials exist.
     * Otherwise it stays NOT_LOGGED_IN with no rows added.
     */
    NavigationDrawerAdapter(NavigationDrawerListener listener, Activity context, ProfileInformation profile) {
        mListener = listener;
        mContext = context;
        mPrefs = mContext.getSharedPreferences("appjobber", Context.MODE_PRIVATE);

        // Each icon's resource id is copied into a plain list because the TypedArray is recycled
        // right after.
        TypedArray ar = mContext.getResources().obtainTypedArray(R.array.navigation_array_not_logged_in_icons);
        int len = ar.length();
        mIcons = new ArrayList<>(len);
        for(int i = 0; i < len; i++) mIcons.add(ar.getResourceId(i, 0));
        ar.recycle();
        // initialize text arrays
        mNavTitles = new ArrayList<>(Arrays.asList(mContext.getResources().getStringArray(R.array.navigation_array_not_logged_in)));

        mProfile = profile;
        if (mProfile != null) {
            this.setStatus(Status.LOGGED_IN);
        }else if (AppJobberApi.get(mContext).hasCredentials()) {
            // Load profile information
            LoginManager.getProfile(mContext, new LoginManager.Callback<ProfileInformation>() {
                @Override
                void onCallBack(ProfileInformation result) {
                    mProfile = result;
                    mListener.updateProfileInformation(mProfile);
                    setStatus(Status.LOGGED_IN);
                }
            });
        }
    }

    public Status getStatus() { return status; }

    @Override
    public NavigationDrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_item, parent, false);

            return new ViewHolder(v, viewType);
        } else if (viewType == TYPE_HEADER || viewType == TYPE_LOGIN) {
            if (viewType == TYPE_LOGIN){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_header_login_view, parent, false);
            } else{
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer, parent, false);
            }

            return new ViewHolder(v, TYPE_HEADER);
        } else if (viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_social_footer, parent, false);

            return new ViewHolder(v, viewType);
        } else {
            v = new View(parent.getContext());

            return new ViewHolder(v, -1);
        }
    }

    /**
     * Switches the state and mirrors it in the list. An unchanged state returns early, so rows are
     * never inserted twice. LOGGED_IN adds the reports, subscribe and push-list rows at list
     * indices 1 to 3, notified at adapter positions 2 to 4 because the header shifts every row by
     * one.
     */
    private void setStatus(final Status newStatus){
        if (status == newStatus) return;
        Status oldStatus = status;
        status = newStatus;

        if (status == Status.LOGIN){
            notifyItemChanged(0);
        } else if (status == Status.LOGGED_IN){
            // The header at 0 is redrawn so getItemViewType can switch from the login layout back
            // to the header layout.
            mListener.showAbout();
            notifyItemChanged(0);
            mNavTitles.add(1, mContext.getString(R.string.reports_menu_title));
            mIcons.add(1, R.drawable.trunk);
            notifyItemInserted(2);
            mNavTitles.add(2, mContext.getString(R.string.subscribe_menu_title));
            mIcons.add(2, R.drawable.alert);
            notifyItemInserted(3);
            mNavTitles.add(3, mContext.getString(R.string.pushlist_title));
            mIcons.add(3, R.drawable.message);
            notifyItemInserted(4);
        }else if (status == Status.NOT_LOGGED_IN){
            // Only the LOGGED_IN path added the three rows, so only it removes them. Removal runs
            // from index 3 down to 1 so each remaining index is still valid.
            if (oldStatus == Status.LOGGED_IN){
                mNavTitles.remove(3);
                mIcons.remove(3);
                notifyItemRemoved(4);
                mNavTitles.remove(2);
                mIcons.remove(2);
                notifyItemRemoved(3);
                mNavTitles.remove(1);
                mIcons.remove(1);
                notifyItemRemoved(2);
                // Here the header sections are toggled in place through the stored layout
                // references rather than by rebinding position 0.
                updateHeader();
            }else {
                // Coming back from the login form, position 0 is rebound so the plain header
                // replaces the form.
                mListener.showAbout();
                notifyItemChanged(0);
            }
        }
    }
    /**
     * Shows either the logged-in or the signed-out section of the last bound header. It does
     * nothing in LOGIN state or before any header has been bound.
     */
    private void updateHeader(){
        if (status == Status.LOGGED_IN && mLoggedInLayout != null && mNotLoggedInlayout != null) {
            mLoggedInLayout.setVisibility(View.VISIBLE);
            mNotLoggedInlayout.setVisibility(View.GONE);
        }else if (status == Status.NOT_LOGGED_IN && mLoggedInLayout != null && mNotLoggedInlayout != null){
            mLoggedInLayout.setVisibility(View.GONE);
            mNotLoggedInlayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds according to Holderid: menu rows, the header or login form, or the footer. Views are
     * recycled, so every visual property is set explicitly on each bind.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (holder.Holderid == TYPE_ITEM) {  // as the list view is going to be called after the header view so we decrement the
            // position by 1 and pass it to the holder while setting the text and image
            holder.textView.setText(mNavTitles.get(position-1));
            // Title and icon are read from the same index, which is why both lists always change
            // together.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(mIcons.get(position - 1), 0, 0, 0);
            // For one build flavor, the FAQ row is aligned to the view start.
            if ("hmizapp".equals(AppJobberApi.get(mContext).APP_FLAVOR) &&
                    "FAQ".equals(mNavTitles.get(position - 1))) {
                holder.textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }
            // The active row gets the highlight color, and its icon is replaced by the selected
            // variant that matches the hosting activity type.
            if (isActiveMenuItem(position)){
                holder.textView.setTextColor(ContextCompat.getColor(mContext, R.color.menuTextSelected));
                if (mContext instanceof Overview){
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_selected, 0, 0, 0);
                }else if (mContext instanceof MyJobsActivity){
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trunk_selected, 0, 0, 0);
                }else if (mContext instanceof JobAlertsActivity){
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alert_selected, 0, 0, 0);
                } else if (mContext instanceof PushListActivity){
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.message_selected, 0, 0, 0);
                }else if (mContext instanceof SettingsActivity) {
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings_selected, 0, 0, 0);
                }
            }else{
                holder.textView.setTextColor(Color.BLACK);
            }
            // getAdapterPosition is read at click time rather than the bound position, since rows
            // shift when the signed-in entries are inserted or removed.
            holder.textView.setOnClickListener(view -> {
                mListener.onNavigationItemClicked(holder.getAdapterPosition());
                mListener.closeDrawer();
            });
            // Adapter position 4 is list index 3, the last signed-in row. With a profile loaded,
            // only that row shows its divider.
            if (position == 4 && mProfile != null){
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        } else if (holder.Holderid == TYPE_HEADER) {
            // Stored so updateHeader and setStatus can toggle the sections later without a rebind.
            mLoggedInLayout = holder.loggedInLayout;
            mNotLoggedInlayout = holder.notLoggedInlayout;
            updateHeader();
            // Profile figures are filled only when a profile is loaded and the bound layout
            // contains those views. The login-form layout may lack them.
            if (mProfile != null && holder.moneyText != null){
                holder.moneyText.setText(mProfile.getAccountValue());
                holder.itemView.findViewById(R.id.balance_layout).setOnClickListener(view -> {
                    mListener.openBalanceWebsite();
                });
            }
            if (mProfile != null && holder.acceptedText != null){
                holder.acceptedText.setText(mProfile.getJobsAccepted());
                holder.itemView.findViewById(R.id.accepted_layout).setOnClickListener(v ->
                        mListener.goToMyJobs(2));
            }
            if (mProfile != null && holder.waitingText != null){
                holder.waitingText.setText(mProfile.getJobsWaiting());
                holder.itemView.findViewById(R.id.waiting_layout).setOnClickListener(v ->
                        mListener.goToMyJobs(1));
            }
            if (holder.emailTextView != null && mProfile != null){
                // Shows the stored login email, or empty text if none is stored.
                holder.emailTextView.setText(mPrefs.getString("loginemail", ""));
            }
            if (holder.loginButton != null) {

                // The first press opens the login form. A press while the form is shown validates
                // the email and starts the login.
                holder.loginButton.setOnClickListener(v -> {
                    if (status != Status.LOGIN) {
                        setStatus(Status.LOGIN);
                        mListener.hideAbout();
                    } else if (holder.emailText != null) {
                        // Hides the soft keyboard of the focused view before the request.
                        View view = mContext.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        mEmailText = holder.emailText;
                        mPasswordText = holder.passwordText;
                        mEmail = holder.emailText.getText().toString();
                        int index = mEmail.lastIndexOf('@');
                        if (index != -1 && index < mEmail.lastIndexOf('.')) {
                            mPassword = holder.passwordText.getText().toString();
                            // The overlay and spinner appear and the button is disabled so a
                            // second tap cannot start a parallel login. The views are saved to
                            // fields so the callback can restore them.
                            holder.darkShadow.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.loginButton.setEnabled(false);
                            mDarkShadow = holder.darkShadow;
                            mProgressBar = holder.progressBar;
                            mLoginButton = holder.loginButton;
                            mForgotButton = holder.forgotButton;
                            // The callback hides the overlay and re-enables the button whether
                            // login succeeded or not. On success the profile is fetched and status
                            // becomes LOGGED_IN only once it arrives. On failure the
                            // forgot-password button is shown.
                            LoginManager.login(mContext, mEmail, mPassword, new LoginManager.Callback<Boolean>() {
                                @Override
                                void onCallBack(Boolean result) {
                                    mDarkShadow.setVisibility(View.GONE);
                                    mProgressBar.setVisibility(View.GONE);
                                    mLoginButton.setEnabled(true);
                                    if (result) {
                                        LoginManager.getProfile(mContext, new LoginManager.Callback<ProfileInformation>() {
                                            @Override
                                            void onCallBack(ProfileInformation result) {
                                                mProfile = result;
                                                mListener.updateProfileInformation(mProfile);
                                                setStatus(Status.LOGGED_IN);
                                            }
                                        });
                                        mForgotButton.setVisibility(View.GONE);
                                    }else{
                                        mForgotButton.setVisibility(View.VISIBLE);
                                    }
                                    // The typed password is dropped after each attempt.
                                    mPassword = null;
                                }
                            });
                        } else {
                            // For an invalid email, the error message is formatted with the typed
                            // text and focus goes back to the field.
                            holder.emailText.setError(String.format(mContext.getString(R.string.login_no_valid_email), mEmail));
                            holder.emailText.requestFocus();
                        }
                    }
                });
            }
            if (holder.forgotButton != null) {
                holder.forgotButton.setOnClickListener(v -> {
                    mListener.showForgotPassword();
                });
            }
            // Used without a null check, so every header layout is expected to contain the close
            // button.
            holder.closeDrawerButton.setOnClickListener(v -> {
                mListener.closeDrawer();
            });
            if (holder.backInDrawerButton != null){
                holder.backInDrawerButton.setOnClickListener(v -> {
                    // Returns from the login form to the plain header.
                    setStatus(Status.NOT_LOGGED_IN);
                });
            }
            if (holder.registerButton != null) {
                holder.registerButton.setOnClickListener(v ->
                    mListener.openRegisterActivity());
            }
            if (holder.emailLayout != null) {
                holder.emailLayout.setOnClickListener(v -> {
                    // The popup is anchored at the dropdown arrow. Any of its menu items opens the
                    // logout confirmation.
                    PopupMenu popupMenu = new PopupMenu(mContext, holder.dropdownArrow);
                    popupMenu.inflate(R.menu.logout_menu);
                    popupMenu.setOnMenuItemClickListener(item -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(R.string.delete_jobs_to_logout)
                                .setPositiveButton(R.string.yes_log_out, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // A confirmed logout deletes every locally stored report,
                                        // clears the profile on the host and the adapter, and
                                        // removes credentials. It then sets NOT_LOGGED_IN, which
                                        // removes the signed-in rows.
                                        for (SenseReport report : AppjobberDbAdapter.get(mContext).fetchAllReports()){
                                            AppJobberApp.get().deleteReport(report, true);
                                        }
                                        mListener.updateProfileInformation(null);
                                        mProfile = null;
                                        AppJobberApi.get(mContext).clearCredentials();
                                        setStatus(Status.NOT_LOGGED_IN);
                                        // Fields from the last login attempt are emptied so
                                        // nothing typed remains.
                                        if (mEmailText != null) mEmailText.setText("");
                                        if (mPasswordText != null) mPasswordText.setText("");

                                        // If the welcome screen is enabled, it is started and this
                                        // activity is finished.
                                        if (Utils.isWelcomeEnabled(mContext)){
                                            Intent newAct = new Intent(mContext, WelcomeScreen.class);
                                            mContext.startActivity(newAct);
                                            mContext.finish();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.dialog_cancel, null);
                        builder.show();
                        // Returning true marks the menu click as handled.
                        return true;
                    });
                    popupMenu.show();
                });
            }

        } else if (holder.Holderid == TYPE_FOOTER) {
            // Social media buttons
            if (AppJobberApi.get(mContext).APP_FLAVOR.equals("cpmgo")) {
                // Footer buttons vary by build flavor: one flavor hides all three, another shows
                // Facebook and Instagram, and every other flavor shows only Facebook. Twitter is
                // hidden in every case.
                holder.twitter.setVisibility(View.GONE);
                holder.facebook.setVisibility(View.GONE);
                holder.instagram.setVisibility(View.GONE);
            }else if (AppJobberApi.get(mContext).APP_FLAVOR.equals("hmizapp")){
                holder.twitter.setVisibility(View.GONE);
                holder.facebook.setVisibility(View.VISIBLE);
                holder.instagram.setVisibility(View.VISIBLE);
            } else {
                holder.twitter.setVisibility(View.GONE);
                holder.facebook.setVisibility(View.VISIBLE);
                holder.instagram.setVisibility(View.GONE);
            }
            // Listeners are set on all three buttons even when hidden. Each one passes its SOCIAL_
            // code.
            holder.twitter.setOnClickListener(v -> {
                mListener.showSocialMedia(NavigationDrawerAdapter.SOCIAL_TWITTER);
            });
            holder.facebook.setOnClickListener(v -> {
                mListener.showSocialMedia(NavigationDrawerAdapter.SOCIAL_FACEBOOK);
            });
            holder.instagram.setOnClickListener(view -> {
                mListener.showSocialMedia(NavigationDrawerAdapter.SOCIAL_INSTAGRAM);
            });
        }
    }

    /**
     * True when the row's title equals the menu title belonging to the hosting activity type. The
     * position is an adapter position, so index position - 1 is read. Matching is by text, so
     * titles must equal those string resources.
     */
    boolean isActiveMenuItem(int position){
        return (mContext instanceof Overview && mNavTitles.get(position - 1).equals(mContext.getString(R.string.find_jobs))) ||
                (mContext instanceof MyJobsActivity && mNavTitles.get(position - 1).equals(mContext.getString(R.string.reports_menu_title))) ||
                (mContext instanceof JobAlertsActivity && mNavTitles.get(position - 1).equals(mContext.getString(R.string.subscribe_menu_title))) ||
                (mContext instanceof PushListActivity && mNavTitles.get(position - 1).equals(mContext.getString(R.string.pushlist_title))) ||
                (mContext instanceof SettingsActivity && mNavTitles.get(position - 1).equals(mContext.getString(R.string.setting_title)));
    }

    @Override
    public int getItemCount() {
        // The header and footer add two rows. With 5 titles, position 0 is the header, 1 to 5 are
        // items, and 6 is the footer.
        return mNavTitles.size()+2; // We have to increment size of the array by 2
        // because there are additional views - the Header and the Footer Layout
    }

    // With the following method we check what type of view is being passed
    @Override
    public int getItemViewType(int position) {
        // Position 0 becomes the login form while status is LOGIN and the header otherwise, so a
        // status change plus notifyItemChanged(0) swaps the layout.
        if (isPositionHeader(position)) return status == Status.LOGIN ? TYPE_LOGIN : TYPE_HEADER;
        else if (isPositionSocial(position)) return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    private boolean isPositionSocial(int position) {
        // The footer sits right after the last title, at size + 1.
        return position == mNavTitles.size() + 1;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Looks up views for the given type. Holderid records which binding path onBindViewHolder
     * takes. Header lookups return null when an id is absent from the inflated layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        int Holderid;
        // Declaring Variables
        TextView textView;
        View divider;
        //Header ids
        RelativeLayout notLoggedInlayout;
        RelativeLayout loggedInLayout;
        Button loginButton;
        Button forgotButton;
        ImageButton closeDrawerButton;
        ImageButton backInDrawerButton;
        Button registerButton;
        EditText emailText;
        EditText passwordText;
        TextView acceptedText;
        TextView waitingText;
        TextView moneyText;
        TextView emailTextView;
        LinearLayout emailLayout;
        View dropdownArrow;
        ProgressBar progressBar;
        View darkShadow;
        //Footer ids
        ImageButton twitter;
        ImageButton instagram;
        ImageButton facebook;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == TYPE_ITEM) {
                textView = itemView.findViewById(R.id.text);
                divider = itemView.findViewById(R.id.divider);
                Holderid = TYPE_ITEM; //as the view passed is the list item view
            } else if (viewType == TYPE_HEADER) {
                notLoggedInlayout = itemView.findViewById(R.id.not_loged_in);
                loggedInLayout = itemView.findViewById(R.id.loged_in);
                loginButton = itemView.findViewById(R.id.login_button);
                forgotButton = itemView.findViewById(R.id.forgot_button);
                closeDrawerButton = itemView.findViewById(R.id.close_drawer);
                backInDrawerButton = itemView.findViewById(R.id.back_drawer);
                registerButton = itemView.findViewById(R.id.register_button);
                emailText = itemView.findViewById(R.id.input_email);
                passwordText = itemView.findViewById(R.id.input_password);
                acceptedText = itemView.findViewById(R.id.acceptedText);
                waitingText = itemView.findViewById(R.id.runningText);
                moneyText = itemView.findViewById(R.id.moneyText);
                emailTextView = itemView.findViewById(R.id.email_text);
                emailLayout = itemView.findViewById(R.id.email_layout);
                dropdownArrow = itemView.findViewById(R.id.dropdown_arrow);
                progressBar  = itemView.findViewById(R.id.progressBar);
                darkShadow = itemView.findViewById(R.id.dark_shadow);

                // Pressing the keyboard's Go action in the password field runs the login button's
                // click handler.
                if (passwordText != null) {
                    passwordText.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            loginButton.callOnClick();
                            return true;
                        }
                        return false;
                    });
                }

                Holderid = TYPE_HEADER;//as the view being passed in the constructor is Header
            }else if (viewType == TYPE_FOOTER){
                twitter = itemView.findViewById(R.id.twitter);
                instagram = itemView.findViewById(R.id.insta);
                facebook = itemView.findViewById(R.id.facebook);
                Holderid = TYPE_FOOTER;
            }else{
                // Any other type gets Holderid 3, which onBindViewHolder has no branch for, so
                // nothing is bound.
                Holderid = 3;
            }


        }
    }

}
