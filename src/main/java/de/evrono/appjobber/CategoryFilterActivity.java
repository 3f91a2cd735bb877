/*
 * Shows the stored work categories and reward thresholds as one list of switches, lets the user
 * change them, and writes them back to shared preferences when Save is pressed. onCreate first
 * loads both lists from preferences. For each list whose static download flag on AppJobberApp is
 * still false, it also starts a GetFilterTask that fetches fresh data from the server.
 * FilterAdapter shows a header, the categories, a second header and then the reward options, and
 * writes each switch change straight into mCategories and mRewardFilterOptions. Reward options
 * work as a single choice, and the Save button is enabled only while at least one category is on.
 */
package de.evrono.appjobber;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GenericRequest;
import de.evrono.appjobber.api.GenericResponse;
import de.evrono.appjobber.api.GetCategoryFilterRequest;
import de.evrono.appjobber.api.GetCategoryFilterResponse;
import de.evrono.appjobber.api.GetRewardFilterOptionsRequest;
import de.evrono.appjobber.api.GetRewardFilterOptionsResponse;
import de.evrono.appjobber.helper.Category;
import de.evrono.appjobber.helper.RewardFilterOptions;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * @brief partner activity which shows the filter options for work categories
 *
 */
public class CategoryFilterActivity extends AppCompatActivity {

    /**
     * Switch views of bound rows. The switch for category i sits at index i and the switch for
     * reward option j at mCategories.length + j, and the reward listener uses this layout to
     * uncheck the other rewards' switches.
     */
    private List<SwitchCompat> mSwitches;

    /**
     * Categories shown in rows 1 to mCategories.length; the whole array is replaced when a server
     * response arrives.
     */
    private Category[] mCategories;
    /**
     * Reward thresholds together with which one is selected; the size of its filter list sets how
     * many reward rows follow the second header.
     */
    private RewardFilterOptions mRewardFilterOptions;
    /**
     * Green and enabled while any category is on, grey and disabled otherwise; the switch
     * listeners update it.
     */
    private Button mButtonSave;

    private FilterAdapter mAdapter;

    public CategoryFilterActivity() {
        super();
        mSwitches = new Vector<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_filter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.filter_title);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView mRecyclerView = findViewById(R.id.recyleview_category);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // Preferences supply the starting state, so the list can show before a server reply
        // arrives or when none does.
        mCategories = Category.retrieveFromPrefernces(this);

        mRewardFilterOptions = RewardFilterOptions.retriveFromSharedPreference(this);

        mAdapter = new FilterAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // lets contact server
        if(!AppJobberApp.categoryDownloaded) {
            // Each list is fetched by its own task with its own progress dialog. The static flag
            // turns true only after a 200 response, so a failed download is tried again the next
            // time the screen opens.
            new GetFilterTask(this).execute(new GetCategoryFilterRequest());
        }

        if(!AppJobberApp.rewardFilterDownloaded) {
            new GetFilterTask(this).execute(new GetRewardFilterOptionsRequest());
        }

        mButtonSave = findViewById(R.id.save_category_button);
        // Saving stores both lists and returns RESULT_OK to the caller, with a "parameters" extra
        // set to true.
        mButtonSave.setOnClickListener(view -> {
            // store filter and activate it.
            commitChanges();
            Intent back = new Intent();
            back.putExtra("parameters", true);
            setResult(RESULT_OK, back);
            finish();
        });
    }

    /**
     * Writes both the category switches and the reward selection to shared preferences.
     * GetFilterTask also calls it after a successful download, so fresh server data is stored at
     * once.
     */
    private void commitChanges() {
        Category.saveChangesToSharedPref(this,mCategories);
        mRewardFilterOptions.saveToSharedPreference(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes without calling commitChanges, so switch changes made here are not written to
     * preferences; the home button reaches this too.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * helper method to get the number of selected app job category
     * @return number of selected items
     */
    private int getSelectedCategoriesCount() {
        // Counts over the whole array on each call; the result is zero for an empty array.
        int count = 0;
        for(Category c : mCategories) {
            if (c.isEnabled) {
                count++;
            }
        }
        return count;
    }

    /**
     * @brief adapter which shows alle filter options
     */
    public class FilterAdapter extends RecyclerView.Adapter<HeaderViewHolder> {
        /**
         * View type 0 inflates the layout with a text and a switch for a FilterViewHolder; type 1,
         * used by the headers, inflates the platform single-line list item.
         */
        @Override
        public HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.category_filter_list_item, parent, false);
                return new FilterViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                return new HeaderViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(HeaderViewHolder holder, int position) {
            // Header rows are plain HeaderViewHolders and fall through to the bold-title branch at
            // the end.
            if(holder instanceof FilterViewHolder) {
                FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
                // The listener is cleared before setChecked so that a recycled view's old listener
                // does not write this row's state into another item's data.
                filterViewHolder.switchCompat.setOnCheckedChangeListener(null);
                // Rows 1 to mCategories.length are categories, and the row position minus one is
                // the array index: with 3 categories, rows 1 to 3 map to indices 0 to 2. Later
                // rows reaching this branch are reward options.
                if (position < mCategories.length+1) {
                    final Category c = mCategories[position - 1];
                    holder.textView.setText(c.name);
                    // toggle Switch on click
                    holder.itemView.setOnClickListener(view -> {
                        FilterViewHolder fholder = (FilterViewHolder) holder;
                        fholder.switchCompat.setChecked(!fholder.switchCompat.isChecked());
                    });

                    // map fields to switch
                    filterViewHolder.switchCompat.setChecked(c.isEnabled);
                    filterViewHolder.switchCompat.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        // The position is read when the event fires rather than taken from the
                        // bind, since rows can move. The bounds check skips -1 and out-of-range
                        // values and then leaves every category as it was.
                        if (holder.getAdapterPosition() - 1 < mCategories.length && holder.getAdapterPosition()-1 >= 0) {
                            mCategories[holder.getAdapterPosition() - 1].isEnabled = isChecked;
                        }
                        // The Save button depends only on the category count; with every category
                        // off it is grey and disabled.
                        if (getSelectedCategoriesCount() > 0) {
                            mButtonSave.setEnabled(true);
                            mButtonSave.setBackgroundColor(getResources().getColor(R.color.appJobberGreen));
                        } else {
                            mButtonSave.setEnabled(false);
                            mButtonSave.setBackgroundColor(Color.GRAY);
                        }
                    });
                    // put reference for later onClick methods
                    if (mSwitches.size() > position - 1) {
                        // A category's switch is kept at position - 1; when the list is still
                        // shorter than that, the switch is appended instead.
                        mSwitches.set(position - 1, filterViewHolder.switchCompat);
                    } else {
                        mSwitches.add(filterViewHolder.switchCompat);
                    }
                } else {
                    // Tapping the reward row toggles its switch, which runs the reward listener
                    // set below.
                    holder.itemView.setOnClickListener(view -> {
                        FilterViewHolder fholder = (FilterViewHolder) holder;
                        fholder.switchCompat.setChecked(!fholder.switchCompat.isChecked());
                    });

                    // a reward option.
                    holder.textView.setText(String.format(Locale.getDefault(),"%s %.2f %s",
                            getString(R.string.filter_reward_from),
                            mRewardFilterOptions.getFilter().get(position-mCategories.length-2),
                            mRewardFilterOptions.getAbbreviation()));

                    // The reward index is position - mCategories.length - 2, so with 3 categories
                    // row 5 is option 0. The row text shows the label, the threshold with two
                    // decimals in the default locale (a threshold of 5 prints as 5.00) and the
                    // abbreviation.
                    filterViewHolder.switchCompat.setOnCheckedChangeListener(null);
                    // set switch
                    filterViewHolder.switchCompat.setChecked(mRewardFilterOptions.isSelected(position-mCategories.length-2));
                    // set listener
                    filterViewHolder.switchCompat.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        // Checking a reward unselects every other selected reward and unchecks its
                        // switch, then selects this one, so at most one option stays selected.
                        // Unchecking another switch runs that switch's own listener, which only
                        // marks its option as unselected again.
                        if (isChecked) {
                            // check if there is someone else.
                            for (int i = 0; i < mRewardFilterOptions.getFilter().size(); i++) {
                                if (mRewardFilterOptions.isSelected(i)) {
                                    mRewardFilterOptions.setSelected(i, false);
                                    // Reward option i keeps its switch at mCategories.length + i;
                                    // the size check skips options whose rows have not been bound.
                                    if (mCategories.length + i < mSwitches.size()) {
                                        mSwitches.get(mCategories.length + i).setChecked(false);
                                    }
                                }
                                // Compared on each pass, so when this row's option was already
                                // selected, the deselect above is undone in the same iteration.
                                if (i == holder.getAdapterPosition() - mCategories.length-2) {
                                    mRewardFilterOptions.setSelected(i, true);
                                }
                            }
                            if (getSelectedCategoriesCount() > 0) {
                                mButtonSave.setEnabled(true);
                                mButtonSave.setBackgroundColor(getResources().getColor(R.color.appJobberGreen));
                            } else {
                                mButtonSave.setEnabled(false);
                                mButtonSave.setBackgroundColor(Color.GRAY);
                            }
                        } else {
                            // just disable the reward
                            mRewardFilterOptions.setSelected(holder.getAdapterPosition() - mCategories.length-2, false);
                            // Unchecking only clears this option, which leaves no reward selected;
                            // Save again depends only on the categories.
                            mButtonSave.setEnabled(getSelectedCategoriesCount() > 0);
                            mButtonSave.setBackgroundColor(getSelectedCategoriesCount() > 0 ? getResources().getColor(R.color.appJobberGreen) : Color.GRAY);
                        }
                    });
                    // put reference for later onClick methods
                    if (mSwitches.size() > position-2) {
                        // Reward switches go at position - 2, which equals mCategories.length plus
                        // the reward index, the same slot the listener above looks up.
                        mSwitches.set(position-2, filterViewHolder.switchCompat);
                    } else {
                        mSwitches.add(filterViewHolder.switchCompat);
                    }
                }
            } else {
                // Row 0 gets the categories title, and row mCategories.length + 1 gets the reward
                // title.
                holder.textView.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textView.setText(position == 0 ? getString(R.string.categories) : getString(R.string.reward_title));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 categories and 2 rewards, rows 0 and 4 are headers (type 1), and rows 1 to 3
            // and 5 to 6 are filter rows (type 0).
            if (position == mCategories.length + 1 || position == 0) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            // Two extra rows hold the headers, so 3 categories and 2 rewards give 7 rows.
            return mCategories.length + mRewardFilterOptions.getFilter().size() + 2;
        }
    }

    /**
     * Header rows use text1 from the platform list item; FilterViewHolder puts its own text view
     * into the same field.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
        }
    }

    private class FilterViewHolder extends HeaderViewHolder{
        SwitchCompat switchCompat;

        FilterViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.category_text);
            switchCompat = itemView.findViewById(R.id.category_switch);
        }
    }

    /**
     * Task which loads the filter options from the server and stores them.
     *
     */
    private static class GetFilterTask extends AsyncTask<GenericRequest,Void,GenericResponse> {

        /**
         * A weak reference, so a running request does not keep a closed activity in memory; each
         * callback returns early once the reference is cleared.
         */
        private WeakReference<CategoryFilterActivity> contextWeakReference;
        /**
         * Created in onPreExecute; it stays null if the activity was already gone at that point.
         */
        private ProgressDialog dialog = null;

        GetFilterTask(CategoryFilterActivity ctx) {
            super();
            contextWeakReference = new WeakReference<>(ctx);
        }

        protected void onPreExecute(){
            super.onPreExecute();

            CategoryFilterActivity ctx = contextWeakReference.get();
            if (ctx == null) {
                return;
            }
            //show a progress dialog
            dialog = ProgressDialog.show(ctx, null,
                    ctx.getString(R.string.please_wait), true, true, dialog -> {
                        // The dialog can be cancelled, and cancelling it finishes the activity.
                        CategoryFilterActivity activity = contextWeakReference.get();
                        if (activity != null) {
                            // don't even try there is something really wrong.
                            activity.finish();
                        }
                    });
        }

        @Override
        protected GenericResponse doInBackground(GenericRequest... params) {

            CategoryFilterActivity ctx = contextWeakReference.get();
            if (ctx == null) {
                return null;
            }

            try {
                // Only the first request is sent. An ApiException yields null, and onPostExecute
                // then changes nothing because null matches neither response type.
                return AppJobberApi.get(ctx).execute(params[0]);
            } catch (ApiException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(GenericResponse genericResponse) {
            CategoryFilterActivity ctx = contextWeakReference.get();
            if (ctx == null) {
                return;
            }
            // The dialog is dismissed only while the activity is neither finishing nor destroyed.
            if (!ctx.isFinishing()) {
                if (dialog.isShowing()) {
                    if(!ctx.isFinishing() && !ctx.isDestroyed()) {
                        dialog.dismiss();
                    }
                }
            }
            if (genericResponse instanceof GetCategoryFilterResponse) {
                GetCategoryFilterResponse response = (GetCategoryFilterResponse) genericResponse;
                // if status code is 200 everything fine
                if (response.getStatus() == 200) {
                    // A 200 response replaces the list, marks it as downloaded so later opens skip
                    // the request, and stores it. commitChanges also saves the reward selection
                    // held at that moment.
                    ctx.mCategories = response.categories;
                    // call or not we have the latest data
                    AppJobberApp.categoryDownloaded = true;
                    ctx.commitChanges();
                } else {
                    // On any other status the list is reloaded from preferences, which replaces
                    // any switch changes not yet saved.
                    ctx.mCategories = Category.retrieveFromPrefernces(ctx);
                }
                // The whole list is rebound because the new array can change the number of rows.
                ctx.mAdapter.notifyDataSetChanged();
            } else if(genericResponse instanceof GetRewardFilterOptionsResponse) {
                GetRewardFilterOptionsResponse response = (GetRewardFilterOptionsResponse) genericResponse;
                // if status code is 200 everything fine
                if (response.getStatus() == 200) {
                    // Reward options get the same handling; the new filter list changes how many
                    // reward rows follow the second header.
                    ctx.mRewardFilterOptions = response.filterOptions;
                    // call or not we have the latest data
                    AppJobberApp.rewardFilterDownloaded = true;
                    ctx.commitChanges();
                } else {
                    ctx.mRewardFilterOptions = RewardFilterOptions.retriveFromSharedPreference(ctx);
                }
                ctx.mAdapter.notifyDataSetChanged();
            }
        }
    }
}
