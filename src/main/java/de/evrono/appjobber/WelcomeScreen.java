/*
 * Shows the start screen with a swipeable set of welcome pages plus login and register buttons.
 * onCreate binds the views and starts LoadWelcomeInfoTask, which fetches the welcome info from the
 * API on a background thread. If that fails it falls back to a JSON file bundled in the assets,
 * then hands the result to showWelcomeInfos. showWelcomeInfos colours the background, sets the
 * title and fills the ViewPager2 through WelcomeScreenVPAdapter, one page per step. The login
 * button chains a login dialog and a profile fetch before opening Overview; the register button
 * opens RegisterActivity.
 */
package de.evrono.appjobber;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.squareup.picasso.Picasso;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GetWelcomeInfoRequest;
import de.evrono.appjobber.api.GetWelcomeInfoResponse;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.ProfileInformation;
import de.evrono.appjobber.model.WelcomeInfoStep;

import java.lang.ref.WeakReference;
import java.util.List;

import me.relex.circleindicator.CircleIndicator3;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeScreen extends AppCompatActivity implements View.OnClickListener {

    private CircleIndicator3 mIndicator;
    private TextView mWelcomeTitle;
    private ViewPager2 mWelcomeVp;
    private ProgressBar mLoading;
    private LinearLayout mWelcomeContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_screen);
        Toolbar toolbar = findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        mWelcomeContent = findViewById(R.id.content);
        mWelcomeVp = findViewById(R.id.welcome_steps);
        mIndicator = findViewById(R.id.indicator);
        mWelcomeTitle = findViewById(R.id.welcomeScreen_title);
        Button mBtnLogin = findViewById(R.id.btn_login);
        Button mBtnRegister = findViewById(R.id.btn_register);
        mLoading = findViewById(R.id.loading);

        mBtnLogin.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        // The task starts only after mLoading is assigned, because execute() runs onPreExecute at
        // once on this thread and that method reads mLoading.
        new LoadWelcomeInfoTask(this).execute();
    }

    /**
     * A null response leaves the layout as inflated. Each view is null-checked because
     * findViewById returns null when the layout lacks that id.
     */
    private void showWelcomeInfos(GetWelcomeInfoResponse response) {
        if (response == null)
            return;

        if (mWelcomeContent != null) {
            mWelcomeContent.setBackgroundColor(response.bgColor);
        }

        if (mWelcomeTitle != null) {
            // Html.fromHtml parses the title as HTML, so markup in the server text renders as
            // styled text instead of raw tags.
            mWelcomeTitle.setText(Html.fromHtml(response.pageTitle));
        }

        if (mWelcomeVp != null) {

            WelcomeScreenVPAdapter adapter = new WelcomeScreenVPAdapter(this, response.welcomeInfos);
            mWelcomeVp.setAdapter(adapter);
            // Keeping two pages laid out on each side of the current one lets images for
            // neighbouring pages load before the user swipes to them.
            mWelcomeVp.setOffscreenPageLimit(2);

            if (mIndicator != null) {
                // The indicator is attached only after the adapter is set, so it can take its dot
                // count from the pager's adapter.
                mIndicator.setViewPager(mWelcomeVp);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and every activity below it in the task, so Back
        // leaves the app instead of returning to an earlier screen.
        finishAffinity();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_login) {
            // Two steps in order: the dialog reports a Boolean, and only true triggers getProfile.
            // A null profile leaves the user on this screen.
            LoginManager.showLoginDialog(this, new LoginManager.Callback<Boolean>() {
                @Override
                void onCallBack(Boolean data) {
                    if (data)
                        LoginManager.getProfile(WelcomeScreen.this,
                                new LoginManager.Callback<ProfileInformation>() {
                                    @Override
                                    void onCallBack(ProfileInformation data) {
                                        if (data != null) {
                                            gotoActivity(Overview.class, data);
                                            // Finishing after starting Overview keeps Back in
                                            // Overview from returning to the welcome screen.
                                            finish();
                                        }
                                    }
                                });
                }
            });
        } else if (id == R.id.btn_register) {
            // Registration passes no profile and keeps this screen on the back stack.
            gotoActivity(RegisterActivity.class, null);
        }
    }

    /**
     * The profile goes into the intent under the key "profile" only when it is non-null, so
     * RegisterActivity receives no extra.
     */
    private void gotoActivity(Class<? extends AppCompatActivity> class_activity,
                              ProfileInformation profile) {
        Intent intentNext  = new Intent(this, class_activity);
        if (profile != null)
            intentNext.putExtra("profile", profile);
        startActivity(intentNext);
    }


    /**
     * Static nested class holding the activity only through a WeakReference, so a slow request
     * does not keep a destroyed screen alive. Each callback drops out when the reference has been
     * cleared.
     */
    static private class LoadWelcomeInfoTask extends AsyncTask<Void, Void, GetWelcomeInfoResponse> {
        private WeakReference<WelcomeScreen> wkWelcomeScreen;
        private AppJobberApi mApi;

        LoadWelcomeInfoTask(WelcomeScreen welcomeScreen) {
            wkWelcomeScreen = new WeakReference<>(welcomeScreen);
            // The API singleton is fetched in the constructor on the UI thread, so doInBackground
            // only sends the request.
            mApi = AppJobberApi.get(welcomeScreen);
        }

        @Override
        protected void onPreExecute() {
            WelcomeScreen welcomeScreen = wkWelcomeScreen.get();
            if (welcomeScreen != null && welcomeScreen.mLoading != null)
                welcomeScreen.mLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected GetWelcomeInfoResponse doInBackground(Void... voids) {
            try {
                // The cast relies on GetWelcomeInfoRequest's parser producing a
                // GetWelcomeInfoResponse. execute returns null when the reply has no body, and an
                // ApiException also becomes null; either case leads to the asset fallback.
                return (GetWelcomeInfoResponse) mApi.execute(new GetWelcomeInfoRequest());
            } catch (ApiException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(GetWelcomeInfoResponse response) {
            WelcomeScreen welcomeScreen = wkWelcomeScreen.get();
            if (welcomeScreen == null)
                return;

            if (welcomeScreen.mLoading != null)
                welcomeScreen.mLoading.setVisibility(View.GONE);

            // The fallback parses the bundled cache.json with status 0 and an empty reason phrase.
            // If that JSON cannot be parsed, response stays null and showWelcomeInfos changes
            // nothing.
            if (response == null) {
                String cache = Utils.readFileFromAsset(welcomeScreen,
                        "welcomeScreen/cache.json");
                try {
                    response = GetWelcomeInfoResponse.parse(new JSONObject(cache),0 ,"");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            welcomeScreen.showWelcomeInfos(response);
        }
    }

    /**
     * Adapter for the ViewPager2 that creates one page per WelcomeInfoStep. It keeps the list it
     * is given rather than copying it.
     */
    static private class WelcomeScreenVPAdapter extends RecyclerView.Adapter<WelcomeScreenVPAdapter.ViewHolder> {
        private List<WelcomeInfoStep> mSteps;
        private LayoutInflater mInflater;

        WelcomeScreenVPAdapter(Context context, List<WelcomeInfoStep> steps) {
            mSteps = steps;
            mInflater = LayoutInflater.from(context);
        }
        @NonNull
        @Override
        public WelcomeScreenVPAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView inside ViewPager2 attaches the page
            // itself. Passing parent still applies its layout params.
            View view = mInflater.inflate(R.layout.item_welcome_step, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WelcomeScreenVPAdapter.ViewHolder holder, int position) {
            WelcomeInfoStep step = mSteps.get(position);
            // Title and description are both parsed as HTML, like the screen title.
            holder.title.setText(Html.fromHtml(step.title));
            holder.description.setText(Html.fromHtml(step.description));
            holder.loadImage(step.imageUrl);
        }

        @Override
        public int getItemCount() {
            return mSteps.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView description;
            ImageView image;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                description = itemView.findViewById(R.id.description);
                image = itemView.findViewById(R.id.imageview);

            }

            /**
             * Picasso loads the image asynchronously into the ImageView. An empty URL skips the
             * load, and a missing ImageView in the item layout is tolerated.
             */
            private void loadImage(String imageUrl) {
                if (!imageUrl.isEmpty()) {
                    if (image != null)
                        Picasso.get().load(imageUrl).into(image);
                }
            }
        }

    }
}
