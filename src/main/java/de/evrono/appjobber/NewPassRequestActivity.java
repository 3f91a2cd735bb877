package de.evrono.appjobber;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.PostPassResetRequest;
import de.evrono.appjobber.api.PostPassResetResponse;

import java.lang.ref.WeakReference;

/**
 * Asks the server for a new password (v2/request_password) for the entered e-mail address and shows its answer.
 * Started without extras from the "forgot" buttons of the login dialog and the drawer.
 */
public class NewPassRequestActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText mEmail;
    private Button mSend;
    private ProgressBar mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_pass_request_activity);
        setTitle(R.string.forgot_password);
        mEmail = findViewById(R.id.input_email);
        mSend = findViewById(R.id.send_button);
        mLoading = findViewById(R.id.loading);
        mSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String email = mEmail.getText().toString();
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mSend.setEnabled(false);
            mLoading.setVisibility(View.VISIBLE);
            new PassResetTask(this).execute(new PostPassResetRequest(email));
        } else {
            mEmail.setError(String.format(getString(R.string.login_no_valid_email), email));
            mEmail.requestFocus();
        }
    }

    /**
     * Sends the request; the server's message is shown, and on success the screen closes.
     */
    private static class PassResetTask extends AsyncTask<PostPassResetRequest, Void, PostPassResetResponse> {
        private final WeakReference<NewPassRequestActivity> ctx;

        PassResetTask(NewPassRequestActivity activity) {
            ctx = new WeakReference<>(activity);
        }

        @Override
        protected PostPassResetResponse doInBackground(PostPassResetRequest... requests) {
            NewPassRequestActivity activity = ctx.get();
            if (activity == null)
                return null;
            try {
                return (PostPassResetResponse) AppJobberApi.get(activity).execute(requests[0]);
            } catch (ApiException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(PostPassResetResponse response) {
            NewPassRequestActivity activity = ctx.get();
            if (activity == null || activity.isFinishing())
                return;
            activity.mLoading.setVisibility(View.GONE);
            activity.mSend.setEnabled(true);
            if (response == null) {
                Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
                if (response.getStatus() == 200 && response.success)
                    activity.finish();
            }
        }
    }
}
