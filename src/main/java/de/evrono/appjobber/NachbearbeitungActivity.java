/*
 * Shows one submitted job response, loaded by the id passed in the intent extras, and lets the
 * user dispute it or accept a denial. onCreate binds the views, wires the collapsible sections and
 * calls reloadData, which shows a progress dialog and runs GenericApiTask with a
 * GetResponseDetailRequest. On a 200 result the task stores the loaded Response in mResponse and
 * calls updateUI, which fills the status, question, scan, GPS and history sections. The dispute
 * and accept-denied menu actions also go through GenericApiTask, and their success dialogs call
 * reloadData so the screen shows the new state.
 */
package de.evrono.appjobber;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.evrono.appjobber.api.AcceptDeniedRequest;
import de.evrono.appjobber.api.AcceptDeniedResponse;
import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.DisputeRequest;
import de.evrono.appjobber.api.DisputeResponse;
import de.evrono.appjobber.api.GenericRequest;
import de.evrono.appjobber.api.GenericResponse;
import de.evrono.appjobber.api.GetResponseDetailRequest;
import de.evrono.appjobber.api.GetResponseDetailResponse;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.GpsRecordingSubTask;
import de.evrono.appjobber.model.QuestionSubTask;
import de.evrono.appjobber.model.Response;
import de.evrono.appjobber.model.ScanSubTask;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Everything shown depends on mResponse, which stays null until the first detail request returns
 * status 200; handlers that read it check for null first.
 */
public class NachbearbeitungActivity extends AppCompatActivity {

    /**
     * Loaded job response; replaced on every successful reload and read by the click handlers, the
     * menu and updateUI.
     */
    private Response mResponse;
    /**
     * Id of the response to load; stays 0 when the starting intent carries no "id" extra.
     */
    private long mID = 0;

    private TextView mEditLabel;
    private TextView mStatusLabel;

    private TextView mDateLabel;

    private TextView mTitleLabel;
    private TextView mJobIdLabel;
    private TextView mRewardLabel;

    private TextView mDescriptionView;

    private LinearLayout mQuestionsLayout;
    private ImageView mQuestionsImageIcon;
    private LinearLayout mScanLayout;
    private ImageView mScanImageIcon;
    private LinearLayout mGeoLayout;
    private ImageView mGeoImageIcon;
    private LinearLayout mHistoryLayout;
    private ImageView mHistoryImageIcon;
    private ImageView mDesciptionImageIcon;

    /**
     * Loading dialog created by reloadData; dismissed by GenericApiTask.onPostExecute or updateUI,
     * whichever runs first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nachbearbeitung_activity);

        // getExtras can be null when the activity is started without extras; mID then keeps its
        // default of 0 and the request is still sent with that value.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mID = extras.getLong("id", 0);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is only non-null after setSupportActionBar above, so this order must
        // be kept.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }


        mEditLabel = findViewById(R.id.editLabel);
        mStatusLabel = findViewById(R.id.statusLabel);

        mDateLabel = findViewById(R.id.label_date);

        mTitleLabel = findViewById(R.id.jobtitle);
        mJobIdLabel = findViewById(R.id.jobid);
        mRewardLabel = findViewById(R.id.reward);

        mDescriptionView = findViewById(R.id.short_description);
        mDesciptionImageIcon = findViewById(R.id.info_icon);

        mQuestionsLayout = findViewById(R.id.questions_layout);
        mQuestionsImageIcon = findViewById(R.id.questions_icon);
        mScanLayout = findViewById(R.id.scan_layout);
        mScanImageIcon = findViewById(R.id.scan_icon);
        mGeoLayout = findViewById(R.id.geo_layout);
        mGeoImageIcon = findViewById(R.id.geo_icon);
        mHistoryLayout = findViewById(R.id.history_layout);
        mHistoryImageIcon = findViewById(R.id.history_icon);


        // onclick handlers
        findViewById(R.id.description_layout).setOnClickListener(v -> {
            // GONE means collapsed: expanding shows the text and divider and switches the icon to
            // the "less" arrow, collapsing reverses all three.
            if (mDescriptionView.getVisibility() == View.GONE) {
                mDesciptionImageIcon.setImageResource(R.drawable.ic_expand_less_black);
                mDescriptionView.setVisibility(View.VISIBLE);
                findViewById(R.id.description_divider).setVisibility(View.VISIBLE);
            } else {
                mDesciptionImageIcon.setImageResource(R.drawable.ic_expand_more);
                mDescriptionView.setVisibility(View.GONE);
                findViewById(R.id.description_divider).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.help_layout).setOnClickListener(v -> {
            // Help text only exists after a successful load, so taps before then are ignored.
            if (mResponse != null) {
                Intent intent = new Intent(NachbearbeitungActivity.this, JobHelp.class);
                intent.putExtra("appjobber.JobHelp.text", mResponse.help);
                intent.putExtra("appjobber.JobHelp.title", getString(R.string.hilfe));

                startActivity(intent);
            }
        });

        findViewById(R.id.photo_layout).setOnClickListener(v -> {
            if (mResponse != null) {
                Intent pictureIntent = new Intent(NachbearbeitungActivity.this, NachbearbeitungPhotoActivity.class);
                // The photo subtasks travel to the photo screen as an intent extra; this screen
                // never renders photos itself.
                pictureIntent.putExtra("subtasks", mResponse.getPhotoTasks());
                startActivity(pictureIntent);
            }
        });

        // The scan, question, GPS and history headers all use the same toggle: visibility of the
        // child layout flips between GONE and VISIBLE and the arrow icon follows it.
        findViewById(R.id.scan_view).setOnClickListener(v -> {
            if (mScanLayout.getVisibility() == View.GONE) {
                mScanImageIcon.setImageResource(R.drawable.ic_expand_less_black);
                mScanLayout.setVisibility(View.VISIBLE);
            } else {
                mScanImageIcon.setImageResource(R.drawable.ic_expand_more);
                mScanLayout.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.questions_view).setOnClickListener(v -> {
            if (mQuestionsLayout.getVisibility() == View.GONE) {
                mQuestionsImageIcon.setImageResource(R.drawable.ic_expand_less_black);
                mQuestionsLayout.setVisibility(View.VISIBLE);
            } else {
                mQuestionsImageIcon.setImageResource(R.drawable.ic_expand_more);
                mQuestionsLayout.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.geo_view).setOnClickListener(v -> {
            if (mGeoLayout.getVisibility() == View.GONE) {
                mGeoImageIcon.setImageResource(R.drawable.ic_expand_less_black);
                mGeoLayout.setVisibility(View.VISIBLE);
            } else {
                mGeoImageIcon.setImageResource(R.drawable.ic_expand_more);
                mGeoLayout.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.history_view).setOnClickListener(v -> {
            if (mHistoryLayout.getVisibility() == View.GONE) {
                mHistoryImageIcon.setImageResource(R.drawable.ic_expand_less_black);
                mHistoryLayout.setVisibility(View.VISIBLE);
            } else {
                mHistoryImageIcon.setImageResource(R.drawable.ic_expand_more);
                mHistoryLayout.setVisibility(View.GONE);
            }
        });

        // Loading starts last, after all views are bound, because updateUI writes into those
        // fields when the result arrives.
        reloadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nachbearbeitung_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While mResponse is still null both actions stay in the menu; they are removed only once
        // a loaded response has canDispute false. updateUI calls invalidateOptionsMenu so this
        // check runs again after each load.
        if (mResponse != null && !mResponse.canDispute) {
            menu.removeItem(R.id.dispute_menu_item);
            menu.removeItem(R.id.accept_denied_item);
        }
        return true;
    }

    /**
     * Runs one API request off the main thread and handles every response type this screen uses. A
     * WeakReference is held so a pending request does not keep a closed activity in memory. The
     * response class decides what happens on success.
     */
    private static class GenericApiTask extends AsyncTask<GenericRequest, Void, GenericResponse> {

        private final WeakReference<NachbearbeitungActivity> activityWeakReference;

        GenericApiTask(NachbearbeitungActivity context) {
            activityWeakReference = new WeakReference<>(context);
        }

        @Override
        protected GenericResponse doInBackground(GenericRequest... requests) {
            // If the activity is already gone, nothing is sent and null is returned; onPostExecute
            // then exits at its own activity check.
            NachbearbeitungActivity activity = activityWeakReference.get();
            if (activity == null) {
                return null;
            }

            try {
                // Only the first request is executed; every caller passes exactly one. An
                // ApiException becomes null, which onPostExecute reports as a network error.
                return AppJobberApi.get(activity).execute(requests[0]);
            } catch (ApiException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(GenericResponse genericResponse) {
            super.onPostExecute(genericResponse);

            NachbearbeitungActivity activity = activityWeakReference.get();
            // Dialogs cannot be shown on a finishing or destroyed activity, so the result is
            // dropped in that case.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                // activity is no longer valid, don't do anything!
                return;
            }

            // The loading dialog is closed before any result dialog opens. Dispute and accept
            // calls do not open one, so the isShowing check keeps this harmless for them.
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }

            if (genericResponse == null) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.network_error)
                        .setNeutralButton(R.string.dialog_ok, null)
                        .show();
                return;
            }

            // Only status 200 counts as success; any other status shows the server's message text
            // in a dialog.
            switch (genericResponse.getStatus()) {
                case 200:
                    // Success is dispatched by the concrete response class. A 200 response of any
                    // other type is silently ignored.
                    if (genericResponse instanceof GetResponseDetailResponse) {
                        activity.mResponse = ((GetResponseDetailResponse) genericResponse).response;
                        activity.updateUI();
                    } else if (genericResponse instanceof AcceptDeniedResponse) {
                        // After an accepted denial or a filed dispute, pressing OK reloads the
                        // detail so the status, history and menu reflect the server's new state.
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.accept_denied_success)
                                .setNeutralButton(R.string.dialog_ok, (dialog, which) -> activity.reloadData())
                                .show();
                    } else if (genericResponse instanceof DisputeResponse) {
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.dispute_success)
                                .setNeutralButton(R.string.dialog_ok, (dialog, which) -> activity.reloadData())
                                .show();
                    }
                    return;
                default:
                    new AlertDialog.Builder(activity)
                            .setMessage(genericResponse.getMessage())
                            .setNeutralButton(R.string.dialog_ok, null)
                            .show();
                    return;
            }
        }
    }

    /**
     * Rebuilds the whole screen from mResponse. It can run more than once, after each reload, so
     * every dynamic section clears its children before adding rows. The deprecation suppression
     * covers the single-argument Html.fromHtml calls.
     */
    @SuppressWarnings("deprecation")
    private void updateUI() {
        // The dialog is dismissed only while the activity is alive, because dismissing it on a
        // destroyed window can throw.
        if (progressDialog != null && progressDialog.isShowing() && !this.isDestroyed() && !this.isFinishing()) {
            progressDialog.dismiss();
        }
        if (mResponse == null) {
            return;
        }

        // Forces onPrepareOptionsMenu to run again now that canDispute is known.
        invalidateOptionsMenu();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(String.format(Locale.getDefault(), getString(R.string.job_number_title), mResponse.jobID));
        }

        // The edit notice is only made visible here; when canEdit is false its visibility is left
        // as the layout set it.
        if (mResponse.canEdit()) {
            mEditLabel.setVisibility(View.VISIBLE);
            mEditLabel.setText(String.format(Locale.getDefault(), "%s\n\n%s", mResponse.editText, mResponse.editReason));
            mEditLabel.setBackgroundColor(0xffd9edf7);
            mEditLabel.setTextColor(0xff31708f);
        }

        // Each group of states gets its own background and text colour pair, given as opaque ARGB
        // literals. CREATED and any other unlisted state share the same fallback colours.
        switch (mResponse.state) {
            case VERIFIED:
            case VERIFIEDDISPUTE:
                mStatusLabel.setBackgroundColor(0xffdff0d8);
                mStatusLabel.setTextColor(0xff3c763d);

                // Comments are appended below the state text, one per line. For example, stateText
                // "S" with comments ["a", "b"] gives "S\n\na\nb".
                if (mResponse.comments.isEmpty()) {
                    mStatusLabel.setText(mResponse.stateText);
                } else {
                    mStatusLabel.setText(String.format(Locale.getDefault(), "%s\n\n%s",
                            mResponse.stateText, TextUtils.join("\n", mResponse.comments)));
                }
                break;
            case DISPUTE:
            case DENIED:
            case DENIEDDISPUTE:
                mStatusLabel.setBackgroundColor(0xfff2dede);
                mStatusLabel.setTextColor(0xffa94442);

                if (mResponse.comments.isEmpty()) {
                    mStatusLabel.setText(mResponse.stateText);
                } else {
                    // All variants start with the denied heading. The "hmizapp" flavor puts the
                    // joined comments before the state text, and every other flavor puts them
                    // after it. Both format with the app's locale from Utils rather than the
                    // device default.
                    if ("hmizapp".equals(AppJobberApi.get(this).APP_FLAVOR)) {
                        mStatusLabel.setText(String.format(Utils.getLocaleForApp(this), "%s\n\n%s\n\n%s", getString(R.string.response_denied_text), TextUtils.join("\n", mResponse.comments), mResponse.stateText));
                    } else {
                        mStatusLabel.setText(String.format(Utils.getLocaleForApp(this), "%s\n\n%s\n\n%s", getString(R.string.response_denied_text), mResponse.stateText, TextUtils.join("\n", mResponse.comments)));
                    }
                }
                break;
            case UNDERRESERVE:
                mStatusLabel.setBackgroundColor(0xffd9edf7);
                mStatusLabel.setTextColor(0xff31708f);
                mStatusLabel.setText(mResponse.stateText);
                break;
            case CREATED:
                mStatusLabel.setBackgroundColor(Color.WHITE);
                mStatusLabel.setTextColor(0xffaaaaaa);
                // CREATED ignores stateText and shows two fixed strings joined by an en dash.
                mStatusLabel.setText(String.format(Locale.getDefault(), "%s – %s", getString(R.string.response_state_created), getString(R.string.myjobs_fragment_checking)));
                break;
            default:
                mStatusLabel.setBackgroundColor(Color.WHITE);
                mStatusLabel.setTextColor(0xffaaaaaa);
                mStatusLabel.setText(mResponse.stateText);
        }

        mTitleLabel.setText(mResponse.name);
        // The job number is formatted into the same string resource used for the toolbar title.
        mJobIdLabel.setText(getString(R.string.job_number_title, String.valueOf(mResponse.jobID)));

        // The pattern starts with a space, and that space becomes part of the text passed into the
        // uploaded_at string.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(" dd.MM.yyyy HH:mm", Locale.getDefault());
        mDateLabel.setText(getString(R.string.uploaded_at, mSimpleDateFormat.format(mResponse.created)));

        mDescriptionView.setText(Html.fromHtml(mResponse.shortDescription));

        Utils.configureRewardTextView(mRewardLabel, mResponse, false);

        // The photo row is only hidden here and never shown again, so it stays hidden across later
        // reloads once a response without photos has been displayed.
        if (mResponse.getPhotoTasks().isEmpty()) {
            findViewById(R.id.photo_layout).setVisibility(View.GONE);
        }

        // Questions
        if (mResponse.getQuestions().isEmpty()) {
            findViewById(R.id.questions_view).setVisibility(View.GONE);
        } else {
            // Clearing first keeps a reload from appending a second copy of every question.
            mQuestionsLayout.removeAllViews();

            // dpToPx converts density-independent units to pixels, so padding scales with screen
            // density. The answer's bottom padding of 5 below is passed as raw pixels.
            int padding = Utils.dpToPx(10, this);

            // Each question adds three children in order: the HTML-rendered question, the grey
            // answer line and a 1dp divider.
            for (QuestionSubTask question : mResponse.getQuestions()) {
                TextView questionTextView = new TextView(this);
                questionTextView.setPadding(padding, padding, padding, 0);
                questionTextView.setText(Html.fromHtml(question.getQuestion()));
                mQuestionsLayout.addView(questionTextView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView answerTextView = new TextView(this);
                answerTextView.setPadding(padding, 0, padding, 5);
                // getAnswerDisplay is given the localized "no answer" string along with the
                // question.
                answerTextView.setText(question.getAnswerDisplay(getString(R.string.no_answer_response)));
                answerTextView.setTextColor(0xffaaaaaa);
                mQuestionsLayout.addView(answerTextView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                View view = new View(this);
                view.setBackgroundColor(0xffaaaaaa);
                mQuestionsLayout.addView(view, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Utils.dpToPx(1, this)));
            }
        }

        // Scanned Codes
        if (mResponse.getScanTasks().isEmpty()) {
            findViewById(R.id.scan_view).setVisibility(View.GONE);
        } else {
            mScanLayout.removeAllViews();

            int padding = Utils.dpToPx(5, this);

            // One row is built per scanned code across all scan tasks, so a task with no codes
            // adds nothing. The header is shown as long as the task list itself is not empty.
            for (ScanSubTask task : mResponse.getScanTasks()) {
                for (ScanSubTask.ScannedCode code : task.getScannedCodes()) {
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    TextView valueTextView = new TextView(this);
                    valueTextView.setTextSize(14);
                    // Left padding is doubled (10dp against 5dp) so the code lines up with the
                    // section indent.
                    valueTextView.setPadding(padding * 2, padding, padding, padding);
                    valueTextView.setText(code.code);
                    layout.addView(valueTextView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

                    TextView timeTextView = new TextView(this);
                    timeTextView.setTextSize(14);
                    timeTextView.setPadding(padding, padding, padding * 2, padding);
                    // scannedTime is passed to Date unchanged, so it is treated as milliseconds
                    // since the epoch.
                    timeTextView.setText(sdf.format(new Date(code.scannedTime)));
                    timeTextView.setGravity(Gravity.END);
                    // Weight 1 lets the time view take the remaining row width, and END gravity
                    // pushes its text to the right edge.
                    layout.addView(timeTextView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.0f
                    ));

                    mScanLayout.addView(layout);

                    View view = new View(this);
                    view.setBackgroundColor(0xffaaaaaa);
                    mScanLayout.addView(view, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            Utils.dpToPx(1, this)));
                }
            }
        }

        // GPS codes
        if (mResponse.getGeoTasks().isEmpty()) {
            findViewById(R.id.geo_view).setVisibility(View.GONE);
        } else {
            mGeoLayout.removeAllViews();

            int padding = Utils.dpToPx(5, this);
            for (GpsRecordingSubTask subTask : mResponse.getGeoTasks()) {
                // Each recorded location becomes one row with latitude, longitude and the recorded
                // answer, followed by a divider.
                for (GpsRecordingSubTask.AnswerLocation answerLocation : subTask.getAnswerLocations()) {
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    TextView lat = new TextView(this);
                    lat.setTextSize(14);
                    lat.setPadding(padding * 2, padding, padding, padding);
                    lat.setText(String.valueOf(answerLocation.latitude));
                    layout.addView(lat, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));

                    TextView lon = new TextView(this);
                    lon.setTextSize(14);
                    lon.setPadding(padding, padding, padding, padding);
                    lon.setText(String.valueOf(answerLocation.longitude));
                    layout.addView(lon, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));

                    TextView value = new TextView(this);
                    value.setTextSize(14);
                    value.setPadding(padding, padding, padding, padding * 2);
                    value.setText(String.valueOf(answerLocation.answer));
                    value.setGravity(Gravity.END);
                    layout.addView(value, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.0f
                    ));

                    mGeoLayout.addView(layout);

                    View view = new View(this);
                    view.setBackgroundColor(0xffaaaaaa);
                    mGeoLayout.addView(view, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            Utils.dpToPx(1, this)));
                }
            }
        }

        // history
        mHistoryLayout.removeAllViews();
        {
            int padding = Utils.dpToPx(5, this);
            for (Response.HistoryEntry entry : mResponse.history) {
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

                TextView date = new TextView(this);
                date.setTextSize(14);
                date.setPadding(padding * 2, padding, padding, padding);
                // entry.time is in seconds and is converted to milliseconds. The long literal
                // forces 64-bit multiplication; an int product would overflow above 2147483
                // seconds. For example, 1000 seconds becomes 1000000 ms.
                date.setText(sdf.format(new Date(entry.time * 1000L)));
                // Width 0 with weight 1 on all three cells splits the row into three equal columns
                // regardless of text length.
                layout.addView(date, new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f));


                TextView state = new TextView(this);
                state.setTextSize(14);
                state.setMinWidth(Utils.dpToPx(50, this));
                state.setPadding(padding, padding, padding, padding);
                // The state name is mapped to a string resource by replacing dashes with
                // underscores and lowercasing it, so "Denied-Dispute" looks up
                // response_state_denied_dispute. getIdentifier returns 0 when no such resource
                // exists, and the raw state text is shown instead.
                int stateId = getResources().getIdentifier(String.format(Locale.getDefault(), "response_state_%s", entry.state.replace('-', '_').toLowerCase()), "string", getPackageName());
                state.setText(stateId != 0 ? getString(stateId) : entry.state);
                layout.addView(state, new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f));

                TextView value = new TextView(this);
                value.setTextSize(14);
                value.setPadding(padding, padding, padding, padding * 2);
                value.setText(entry.comment);
                value.setGravity(Gravity.END);
                layout.addView(value, new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                ));

                mHistoryLayout.addView(layout);

                View view = new View(this);
                view.setBackgroundColor(0xffaaaaaa);
                mHistoryLayout.addView(view, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Utils.dpToPx(1, this)));
            }
        }
    }

    /**
     * Starts a fresh detail load. Each call replaces progressDialog with a new indeterminate,
     * cancelable dialog.
     */
    private void reloadData() {
        // Cancelling the loading dialog finishes the activity, because without data the screen has
        // nothing to show.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading_task), true, true, dialog -> NachbearbeitungActivity.this.finish());
        GenericApiTask apiTask = new GenericApiTask(NachbearbeitungActivity.this);
        // Results arrive in GenericApiTask.onPostExecute, which sets mResponse and calls updateUI.
        apiTask.execute(new GetResponseDetailRequest(mID));
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button and returns to whatever screen is below on the
        // stack.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.dispute_menu_item:
                // The 20dp margin goes on the EditText's layout params inside a wrapper layout, so
                // the input is inset from the dialog edges.
                int padding = Utils.dpToPx(20, this);
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutparams.setMargins(padding, 0, padding, 0);
                EditText editText = new EditText(this);
                editText.setHint(R.string.file_dispute_placeholder);
                // Autofill is excluded for the free-text dispute reason and anything inside it.
                editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                layout.addView(editText, layoutparams);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.make_dispute_button)
                        .setView(layout)
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .setPositiveButton(R.string.make_dispute_button, (dialog, which) -> {
                            GenericApiTask apiTask = new GenericApiTask(NachbearbeitungActivity.this);
                            // The dispute is sent with the loaded response's own id, not mID,
                            // together with whatever text was typed, which may be empty. No
                            // progress dialog is shown for this request.
                            apiTask.execute(new DisputeRequest(mResponse.id, editText.getText().toString()));
                        })
                        .show();
                return true;
            case R.id.accept_denied_item:
                // Accepting the denial is sent immediately, without a confirmation dialog; the
                // success dialog then triggers a reload.
                GenericApiTask apiTask = new GenericApiTask(NachbearbeitungActivity.this);
                apiTask.execute(new AcceptDeniedRequest(mResponse.id));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
