/*
 * Runs the account calls (checking stored credentials, logging in, loading the profile) as
 * AsyncTasks that call AppJobberApi on a worker thread and hand the outcome to a Callback from
 * onPostExecute on the main thread. Each task holds its Activity weakly and yields a null result
 * if it is gone. The login dialog and its forgot-password button live in static fields, so
 * LoginTask can dismiss the dialog after a 200 or reveal the button after a 403. A 200 login
 * stores the credentials, while every login attempt clears them first.
 */
package de.evrono.appjobber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.CheckLoginRequest;
import de.evrono.appjobber.api.CheckLoginResponse;
import de.evrono.appjobber.api.LoginRequest;
import de.evrono.appjobber.api.LoginResponse;
import de.evrono.appjobber.api.ProfileRequest;
import de.evrono.appjobber.api.ProfileResponse;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.ProfileInformation;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Helper class to handle login and give some call back when login is successful or not
 *
 */
public class LoginManager {
    /**
     * Last dialog built by showLoginDialog; shared with LoginTask, which dismisses it after a
     * successful login.
     */
    private static Dialog mLoginDialog;
    /**
     * Forgot-password button of that dialog; LoginTask makes it visible after a 403.
     */
    private static Button mForgotButton;

    public static void checkLogin(Activity activity, Callback<Boolean> callback) {
        new CheckLoginTask(activity, callback).execute();
    }

    public static void login(Activity activity, String user, String pw, Callback<Boolean> callback) {
        // The credentials go both into the request and into the task, which stores them only after
        // a 200 response.
        new LoginTask(activity, callback, user, pw).execute(new LoginRequest(user, pw));
    }

    public static void getProfile(Activity activity, Callback<ProfileInformation> callback) {
        new GetProfileTask(activity, callback).execute();
    }


    /**
     * Builds a dialog only when none is showing, so calls while one is open do nothing; callback
     * receives the result of every LoginTask started from its login button.
     */
    public static void showLoginDialog(final Activity activity, final Callback<Boolean> callback) {
        if(mLoginDialog == null || !mLoginDialog.isShowing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.login_menu_title);

            LayoutInflater li = activity.getLayoutInflater();
            View view = li.inflate(R.layout.login_dialog, null);
            final ProgressBar progressBar = view.findViewById(R.id.login_progress);
            EditText emailEdit = view.findViewById(R.id.input_email);
            final EditText passwordEdit = view.findViewById(R.id.input_password);
            Button loginButton = view.findViewById(R.id.login_button);
            mForgotButton = view.findViewById(R.id.forgot_button);

            loginButton.setOnClickListener(v -> {
                if(progressBar!=null)
                    progressBar.setVisibility(View.VISIBLE);
                // The button stays disabled while a login runs, so a second tap cannot start a
                // parallel LoginTask; both branches below enable it again.
                v.setEnabled(false);
                String user = emailEdit.getText().toString();
                // Only a well-formed e-mail address is sent to the server; input without an @, for
                // example, is rejected here.
                if (Patterns.EMAIL_ADDRESS.matcher(user).matches()) {
                    String password = passwordEdit.getText().toString();
                    new LoginTask(activity, new Callback<Boolean>() {
                        @Override
                        void onCallBack(Boolean result) {
                            if(progressBar!=null)
                                progressBar.setVisibility(View.GONE);
                            v.setEnabled(true);
                            callback.onCallBack(result);
                        }
                    }, user, password).execute(new LoginRequest(user, password));

                } else {
                    // The error text embeds the value the user typed.
                    emailEdit.setError(String.format(activity.getString(R.string.login_no_valid_email), user));
                    emailEdit.requestFocus();
                    v.setEnabled(true);
                    if(progressBar!=null)
                        progressBar.setVisibility(View.GONE);
                }
            });

            mForgotButton.setOnClickListener(v -> {
                Intent i = new Intent(activity, NewPassRequestActivity.class);
                activity.startActivity(i);
            });
            Button registerButton = view.findViewById(R.id.register_button);
            registerButton.setOnClickListener(v -> {
                Intent i;
                if(Utils.isWelcomeEnabled(activity))
                    i = new Intent(activity, RegisterActivity.class);
                else{
                    i = new Intent(activity, CookieWebActivity.class);
                    // URL is web host plus registration path plus a loc query holding the default
                    // locale, e.g. "?loc=de_DE".
                    i.putExtra(CookieWebActivity.KEY_URL, activity.getString(R.string.api_host_web) + activity.getString(R.string.register_url) + "?loc=" + Locale.getDefault());
                    i.putExtra(CookieWebActivity.KEY_TITLE, activity.getString(R.string.app_name));
                }
                activity.startActivity(i);
            });

            builder.setView(view);
            mLoginDialog = builder.create();
            // The dialog is stored even when it is not shown because the activity is finishing.
            if (!activity.isFinishing())
                mLoginDialog.show();

        }
    }



    /**
     * Async task to check if the stored login credentials are still valid
     */
    private static class CheckLoginTask extends AsyncTask<Void, Void, CheckLoginResponse> {
        private Callback<Boolean> cb;
        private WeakReference<Activity> ctx;

        public CheckLoginTask(Activity ctx, Callback<Boolean> cb) {
            this.cb = cb;
            this.ctx = new WeakReference<Activity>(ctx);
        }

        @Override
        protected CheckLoginResponse doInBackground(Void... voids) {
            Activity ctx = this.ctx.get();
            if(ctx == null)
                return null;

            // In case credentials are entered we try if the account is still valid
            if(AppJobberApi.get(ctx).hasCredentials()){
                try{
                    return (CheckLoginResponse) AppJobberApi.get(ctx).execute(new CheckLoginRequest());
                }catch(ApiException e){
                    // The toast is posted to the UI thread because doInBackground runs on a
                    // worker; the method then returns null, which is reported as false.
                    ctx.runOnUiThread(() -> Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
            else{
                CheckLoginResponse response = new CheckLoginResponse();
                response.status = 403;
                return response;
            }
            return null;
        }

        @Override
        protected void onPostExecute(CheckLoginResponse response) {
            // server will return 200 when login is ok, otherwise return 403
            if(response != null && response.status == 200){
                cb.onCallBack(true);
            }
            else{
                cb.onCallBack(false);
            }
        }
    }

    /**
     * Async task that tries to login by the entered info of the login in the dialog
     */
    private static class LoginTask extends AsyncTask<LoginRequest, Void, LoginResponse> {
        private WeakReference<Activity> ctx;
        private Callback<Boolean> cb;
        private String mail, pw;

        LoginTask(Activity ctx, Callback<Boolean> cb, String mail, String pw) {
            this.ctx = new WeakReference<Activity>(ctx);
            this.cb = cb;
            this.mail = mail;
            this.pw = pw;
        }

        @Override
        protected LoginResponse doInBackground(LoginRequest... requests) {
            Context ctx = this.ctx.get();
            if(ctx == null)
                return null;

            // Old credentials are cleared before the request, so a failed attempt leaves none
            // stored; they are written again only on a 200.
            AppJobberApi.get(ctx).clearCredentials();
            try{
                return (LoginResponse) AppJobberApi.get(ctx).execute(requests[0]);
            } catch (ApiException e){
                // A null result is treated in onPostExecute as a network error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(LoginResponse response) {
            Activity ctx = this.ctx.get();
            if(ctx == null)
                return;

            // in case we receive a positive response (status 200) we store the credentials and tell that the login was successful
            if(response != null){
                // Only 200 and 403 are handled; for any other status no callback is made and the
                // credentials stay cleared from doInBackground.
                switch (response.getStatus()){
                    case 200: {
                        AppJobberApi.get(ctx).setCredentials(mail, pw);
                        if(mLoginDialog != null && mLoginDialog.isShowing()) {
                            // Dismissing is skipped while the activity is finishing or destroyed.
                            if (!(ctx.isFinishing()) && !(ctx.isDestroyed()))
                                mLoginDialog.dismiss();
                        }
                        cb.onCallBack(true);
                        break;
                    }
                    case 403:{
                        Toast.makeText(ctx, response.getMessage(), Toast.LENGTH_LONG).show();
                        AppJobberApi.get(ctx).clearCredentials();
                        cb.onCallBack(false);
                        // Null until showLoginDialog has run at least once.
                        if(mForgotButton != null)
                            mForgotButton.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            else{
                Toast.makeText(ctx, ctx.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                AppJobberApi.get(ctx).clearCredentials();
                cb.onCallBack(false);
            }
        }
    }

    /**
     * Async task that loads the profile of the logged in user
     */
    private static class GetProfileTask extends AsyncTask<Void, Void, ProfileResponse> {
        private WeakReference<Activity> ctx;
        private Callback<ProfileInformation> cb;

        public GetProfileTask(Activity ctx, Callback<ProfileInformation> cb) {
            this.ctx = new WeakReference<Activity>(ctx);
            this.cb = cb;
        }

        @Override
        protected ProfileResponse doInBackground(Void... voids) {
            Activity ctx = this.ctx.get();
            if(ctx == null)
                return null;
            try{
                return (ProfileResponse) AppJobberApi.get(ctx).execute(new ProfileRequest());
            } catch (ApiException e){
                return null;
            }

        }

        @Override
        protected void onPostExecute(ProfileResponse response) {
            if(response != null){
                // The callback gets the profile on 200 and null on 403 or on error; other statuses
                // produce no callback.
                switch (response.getStatus()){
                    case 200: {
                        cb.onCallBack(response.profile);
                        break;
                    }
                    case 403:{
                        cb.onCallBack(null);
                        break;
                    }
                }
            }
            else{
                cb.onCallBack(null);
            }
        }
    }

    /**
     * onCallBack is package-private, so subclasses that implement it must live in this package.
     */
    public abstract static class Callback<T>{
        abstract void onCallBack(T result);
    }

}
