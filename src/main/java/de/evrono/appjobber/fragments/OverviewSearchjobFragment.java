/*
 * Shows a list of available jobs handed in through setJobs, sorted by reward and filterable by
 * category tabs. setJobs rebuilds the category list and the TabLayout; selecting a tab rebuilds
 * mFilteredJobs, which JobListAdapter draws and onItemClick indexes, so both work on the same
 * list. setJobs needs the view and adapter created by onCreateView, and the hosting activity must
 * be an Overview for getLocation and a NavigationDrawerActivity for onItemClick. Only mJobs is
 * saved across recreation; categories and tabs are built again only by the next setJobs call.
 */
package de.evrono.appjobber.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import de.evrono.appjobber.NavigationDrawerActivity;
import de.evrono.appjobber.Overview;
import de.evrono.appjobber.R;
import de.evrono.appjobber.Show;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.SenseTaskShort;

import java.util.ArrayList;
import java.util.Collection;

public class OverviewSearchjobFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Full job list in reward order; mFilteredJobs either points at this same list (all tab) or
     * holds a filtered copy.
     */
    private ArrayList<SenseTaskShort> mJobs = new ArrayList<>();
    private ArrayList<SenseTaskShort> mFilteredJobs = new ArrayList<>();
    private ArrayList<String> mCategories = new ArrayList<>();

    private JobListAdapter mAdapter;

    /**
     * Returns null while detached; otherwise casts the activity to Overview and asks it for the
     * location.
     */
    public Coordinates getLocation() {
        if (getActivity() != null) {
            return ((Overview) getActivity()).getLocation();
        }
        return null;
    }

    public void setJobs(Collection<SenseTaskShort> jobs) {
        mJobs.clear();
        mJobs.addAll(jobs);
        // Highest reward first, e.g. rewards 2.5, 10 and 4 end up as 10, 4, 2.5.
        mJobs.sort((a, b) -> Double.compare(b.getReward(), a.getReward()));
        mCategories = new ArrayList<>();
        // Collects distinct categories in first-seen order; e.g. jobs with [A, B], [B] and [C]
        // yield tabs all, A, B, C.
        for (SenseTaskShort job : mJobs) {
            String[] categories = job.getCategories();
            for (String category : categories) {
                if (!mCategories.contains(category))
                    mCategories.add(category);
            }
        }
        // Resets the filter to the full list, matching the all tab that is added first.
        mFilteredJobs = mJobs;
        TabLayout tabLayout = getView().findViewById(R.id.tabs);
        // Old listeners are removed first, so only the listener added below stays attached to the
        // rebuilt tabs.
        tabLayout.clearOnTabSelectedListeners(); // the tabs of the last list go
        tabLayout.removeAllTabs();
        if (mCategories != null && !mCategories.isEmpty()) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.all_categories)); // init "all" category watch
            for (String s : mCategories) {
                tabLayout.addTab(tabLayout.newTab().setText(s));
            }
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Position 0 is the all tab; any other tab keeps each job listing a category
                    // equal to the tab text, e.g. tab B in the example above keeps the first two
                    // jobs.
                    if (tab.getPosition() == 0) {
                        mFilteredJobs = mJobs;
                    } else {
                        mFilteredJobs = new ArrayList<>();
                        for (SenseTaskShort j : mJobs) {
                            String[] categories = j.getCategories();
                            for (String category : categories) {
                                if (category.equals(tab.getText().toString())) {
                                    mFilteredJobs.add(j);
                                }
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } else {
            // With no categories the tab bar is hidden.
            tabLayout.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.overview_searchjob_fragment, container, false);
        //noinspection unchecked
        if (savedInstanceState != null) {
            // Restores the jobs saved in onSaveInstanceState and shows them unfiltered.
            mJobs = (ArrayList<SenseTaskShort>) savedInstanceState.get("jobs");
            mFilteredJobs = mJobs;
        }
        ListView listView = v.findViewById(R.id.list);
        mAdapter = new JobListAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(v.findViewById(android.R.id.empty));

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("jobs", mJobs);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position comes from the adapter over mFilteredJobs, so the job is looked up in that
        // list; the current location and the activity's profile are passed along.
        Intent showTaskIntent = new Intent(getActivity(), Show.class);
        showTaskIntent.putExtra("de.evrono.show.jobID", mFilteredJobs.get(position).getId());
        showTaskIntent.putExtra("de.evrono.joblits.location", getLocation());
        showTaskIntent.putExtra("profile", ((NavigationDrawerActivity) getActivity()).getProfile());
        startActivity(showTaskIntent);
    }

    private class JobListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFilteredJobs.size();
        }

        @Override
        public SenseTaskShort getItem(int position) {
            return mFilteredJobs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (mFilteredJobs.get(position).getId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A row is inflated and its TextViews cached in a ViewHolder tag only when no view is
            // recycled; recycled rows reuse the cached holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.joblist_item, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.title);
                holder.distance = convertView.findViewById(R.id.distance);
                holder.reward = convertView.findViewById(R.id.reward);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SenseTaskShort job = getItem(position);
            if (job != null) {
                holder.title.setText(job.getTitle());
                Utils.configureRewardTextView(holder.reward, job, true);

                // The distance field is hidden on every row.
                holder.distance.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    private static class ViewHolder {
        TextView title;
        TextView distance;
        TextView reward;
    }
}
