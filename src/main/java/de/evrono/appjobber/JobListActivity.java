/*
 * Shows a list of jobs passed in through the launching intent, sorted nearest first when a
 * location is given and filterable by category tabs. onCreate reads the jobs, location and profile
 * from the extras, lets saved state replace the jobs and location, and collects the distinct
 * categories. It then sorts the jobs and connects the tabs and the list adapter. Selecting a tab
 * replaces mFilteredJobs and notifies the adapter, which reads count, items and ids from that
 * list. Tapping a row opens Show with the job id, the profile, the location and, for non-search
 * jobs, a reservation id from the local database.
 */
package de.evrono.appjobber;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.ProfileInformation;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskShort;

import java.util.ArrayList;
import java.util.List;

public class JobListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Key for the serialized job list, used in both the intent extras and the saved instance
	 * state.
	 */
	public static final String EXTRA_JOBS = "de.evrono.joblist.jobs";

	/**
	 * Key for the Coordinates of the user's location, used in extras, saved state and the Show
	 * intent.
	 */
	public static final String EXTRA_LOCATION = "de.evrono.joblits.location";

	private JobListAdapter mAdapter;

	/**
	 * Stays null when no location is supplied; the list then keeps its incoming order and rows
	 * hide the distance.
	 */
	private Coordinates mLocation = null;

	private ArrayList<SenseTaskShort> mJobs = new ArrayList<>();

	/**
	 * The list the adapter shows: either the same object as mJobs (all categories) or a new list
	 * built for one category tab.
	 */
	private ArrayList<SenseTaskShort> mFilteredJobs = new ArrayList<>();

	/**
	 * Distinct categories in order of first appearance; built only from the intent extras, and
	 * null when the extras hold no job list.
	 */
	private ArrayList<String> mCategories;

	private ProfileInformation mProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.joblist_activity);
		Toolbar appbar = findViewById(R.id.toolbar);
		setSupportActionBar(appbar);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.find_jobs);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(EXTRA_JOBS)) {
				//noinspection unchecked
				mJobs = (ArrayList<SenseTaskShort>) extras.getSerializable(EXTRA_JOBS);
				mCategories = new ArrayList<>();
				// Each category is added once. For example, jobs with categories [A, B] and [B, C]
				// give tabs A, B, C.
				for (SenseTaskShort job : mJobs) {
					for (String c : job.getCategories()) {
						if (!mCategories.contains(c)) {
							mCategories.add(c);
						}
					}
				}
			}
			mLocation = (Coordinates) extras.getSerializable(EXTRA_LOCATION);
			mProfile = (ProfileInformation) extras.getSerializable("profile");

		}

		// Saved state overrides the intent. The location is read even when the key is absent, so a
		// null saved location replaces the one from the intent.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EXTRA_JOBS)) {
				//noinspection unchecked
				mJobs = (ArrayList<SenseTaskShort>) savedInstanceState.getSerializable(EXTRA_JOBS);
			}
			mLocation = (Coordinates) savedInstanceState.getSerializable(EXTRA_LOCATION);
		}

		// Sorts mJobs in place by ascending distance from mLocation. For example, jobs 3 km and 1
		// km away end up in the order 1 km, 3 km.
		if (mLocation != null) {
			mJobs.sort((o1, o2) -> Double.compare(mLocation.distance(o1.getLocation()),
					mLocation.distance(o2.getLocation())));
		}

		// Starts unfiltered by sharing the same list object as mJobs.
		mFilteredJobs = mJobs;

		TabLayout tabs = findViewById(R.id.tabs);

		if (mCategories == null || mCategories.isEmpty()) {
			tabs.setVisibility(View.GONE);
		} else {
			// Position 0 is the "all categories" tab. The category tabs follow at positions 1 to n
			// in mCategories order, and onTabSelected relies on that layout.
			TabLayout.Tab tab = tabs.newTab();
			tab.setText(R.string.all_categories);
			tabs.addTab(tab);
			for (String category : mCategories) {
				tab = tabs.newTab();
				tab.setText(category);
				tabs.addTab(tab);
			}
			tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(final TabLayout.Tab tab) {
					if (tab.getPosition() == 0) {
						mFilteredJobs = mJobs;
					} else {
						final ArrayList<SenseTaskShort> filtered = new ArrayList<>();
						for (SenseTaskShort job : mJobs) {
							for (String category : job.getCategories()) {
								// Compares the tab's label with each category string exactly; a
								// job is added for every category entry that matches.
								if (tab.getText() != null && category.equals(tab.getText().toString()))
									filtered.add(job);
							}
						}
						mFilteredJobs = filtered;
					}
					//noinspection ConstantConditions
					mAdapter.notifyDataSetChanged();
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {

				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {

				}
			});
		}
		// The adapter and click listener are installed only when the layout contains the list
		// view.
		final ListView list = findViewById(R.id.list);

		if (list != null) {
			mAdapter = new JobListAdapter();
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(this);
			// The empty view is shown whenever mFilteredJobs has no items.
			list.setEmptyView(findViewById(android.R.id.empty));
		}
	}

	/**
	 * Categories and the profile are not saved here; onCreate rebuilds them from the intent
	 * extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(EXTRA_JOBS, mJobs);
		outState.putSerializable(EXTRA_LOCATION, mLocation);
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			getOnBackPressedDispatcher().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Intent showJob = new Intent(this, Show.class);
		showJob.putExtra("profile", mProfile);
		showJob.putExtra("de.evrono.show.jobID", mFilteredJobs.get(position).getId());
		if (mLocation != null) {
			showJob.putExtra(EXTRA_LOCATION, mLocation);
		}

		// For non-search jobs, looks up stored reports for the job id and passes the reservation
		// id of the first one. When there are no reports, the extra is left out.
		if (!mFilteredJobs.get(position).isSearch()) {
			final List<SenseReport> result = AppjobberDbAdapter.get(this).fetchReportsForJobId(mFilteredJobs.get(position).getId());
			if (!result.isEmpty())
				showJob.putExtra("de.evrono.show.reservationID", result.get(0).getReservationId());
		}
		startActivity(showJob);
	}

	/**
	 * Caches a row's text views in the view tag, so recycled rows skip the findViewById calls.
	 */
	private static class ViewHolder {
		TextView title;

		TextView reward;

		TextView distance;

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
		public long getItemId(int i) {
			// The row id is the job id.
			return mFilteredJobs.get(i).getId();
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			JobListActivity.ViewHolder holder;
			// A new row is inflated only when there is no recycled view to reuse.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.joblist_item, viewGroup, false);
				holder = new JobListActivity.ViewHolder();
				holder.title = view.findViewById(R.id.title);
				holder.distance = view.findViewById(R.id.distance);
				holder.reward = view.findViewById(R.id.reward);
				view.setTag(holder);
			} else {
				holder = (JobListActivity.ViewHolder) view.getTag();
			}

			final SenseTaskShort item = getItem(i);
			if (item != null) {
				holder.title.setText(item.getTitle());
				Utils.configureRewardTextView(holder.reward, item, true);
				// The distance is measured from mLocation to the job's location. Without a
				// location, the distance view is hidden.
				if (mLocation != null) {
					holder.distance.setText(AppJobberApp.formatDistanceString(getApplicationContext(), mLocation.distance(item.getLocation())));
				} else {
					holder.distance.setVisibility(View.GONE);
				}
			}

			return view;
		}
	}

}
