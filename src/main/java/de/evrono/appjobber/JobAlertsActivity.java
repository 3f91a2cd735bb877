/*
 * Shows the user's job alert subscriptions as a list of places, each of which can be expanded to
 * show its alert entries and the search jobs linked to it. GetJobAlertsTask loads the data when
 * the screen is created and again after SubscribeAlertsActivity returns RESULT_OK. It stores the
 * result in mAlerts and rebuilds the adapter. A long press starts selection mode, which lives in
 * mSelected. That set drives row colours, which menu item is visible and what back does. Delete
 * sends the selected ids through EditSubscriptionsTask and then reloads the list.
 */
package de.evrono.appjobber;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.EditSubscriptionsRequest;
import de.evrono.appjobber.api.EditSubscriptionsResponse;
import de.evrono.appjobber.api.GetJobAlertsRequest;
import de.evrono.appjobber.api.GetJobAlertsResponse;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.JobAlerts;
import de.evrono.appjobber.model.JobAlertsEntry;
import de.evrono.appjobber.model.JobAlertsGeometry;
import de.evrono.appjobber.model.JobAlertsSearchJob;
import de.evrono.appjobber.model.ProfileInformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class JobAlertsActivity extends NavigationDrawerActivity {
	
	private static final int VIEWTYPE_PLACE = 0;
	private static final int VIEWTYPE_ITEM = 1;
	
	private static final int REQUEST_SEARCH = 0;
	
	private JobAlertsAdapter mAdapter;
	private JobAlerts mAlerts;
	
	/**
	 * Holds geometry ids marked for deletion. While it is non-empty, the screen is in selection
	 * mode.
	 */
	private final HashSet<Integer> mSelected = new HashSet<Integer>();
	
	@Override
	public void onBackPressed() 
	{
		// With a selection active, back only clears it. The menu is invalidated so the delete
		// action gives way to help again, and the full refresh repaints the grey rows white.
		if (mSelected.isEmpty())
			super.onBackPressed();
		else {
			mSelected.clear();
			supportInvalidateOptionsMenu();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.job_alerts_activity);
		RecyclerView recyclerView = findViewById(R.id.recycler_view);        
		recyclerView.setLayoutManager(new LinearLayoutManager(this));        
		// The adapter starts empty. reload() reads mAlerts, so it may only run after a load has
		// succeeded.
		recyclerView.setAdapter(mAdapter = new JobAlertsAdapter());
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle data = getIntent().getExtras();
    		// The profile is passed on to MyJobsActivity and Overview.
    		if (data.containsKey("profile"))
    			mProfile = (ProfileInformation) data.getSerializable("profile");
		}
		
		createNavigationDrawer();
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(R.string.subscribe_menu_title);
		
		final LinearLayout addButton = findViewById(R.id.add_button);
		if (addButton != null)
			addButton.setOnClickListener(view -> {
				Intent intent = new Intent(this, SubscribeAlertsActivity.class);
				// mAlerts is still null until the first load succeeds, so the subscribe screen
				// then gets no count extras.
				if (mAlerts != null) {
					intent.putExtra("currentSubs", mAlerts.getAlerts().size());
					intent.putExtra("maxSubs", mAlerts.getMaxSubscriptions());
				}
				startActivityForResult(intent, REQUEST_SEARCH);
			});
		
		new GetJobAlertsTask().execute(new GetJobAlertsRequest());	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			case REQUEST_SEARCH:
				if (resultCode == RESULT_OK) {
					// Only a successful result from the subscribe screen triggers a reload.
					new GetJobAlertsTask().execute(new GetJobAlertsRequest());
				}
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.job_alerts_delete, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Exactly one of the two items is visible: delete while something is selected, help
		// otherwise.
		menu.findItem(R.id.delete_action).setVisible(!mSelected.isEmpty());
		menu.findItem(R.id.delete_help).setVisible(mSelected.isEmpty());
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == R.id.delete_action) {
			// Sends the selected geometry ids as the list argument with null as the first
			// argument. On success the task reloads the list from the server.
			new EditSubscriptionsTask().execute(new EditSubscriptionsRequest(null, new ArrayList<Integer>(mSelected)));
		}
		
		if (item.getItemId() == R.id.delete_help) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete_alerts_title)
			       .setMessage(R.string.delete_alerts_message)
			       .setPositiveButton(R.string.delete_alerts_confirm, (dialog, id) -> dialog.dismiss());
			builder.show();
		}
		
		// Every item, including the two handled above, still reaches the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void goToMyJobs(int page)
	{
		closeDrawer();
		Intent intent = new Intent(this, MyJobsActivity.class);
		intent.putExtra("profile", mProfile);
		intent.putExtra("page", page);
		startActivity(intent);
	}
	
	/**
	 * reward is set only for child rows and is null for place rows.
	 */
	protected static class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView title;
		TextView subtitle;
		ImageView icon;	
		TextView reward;
		
		public ViewHolder(View itemView, TextView reward) 
		{
			super(itemView);
			this.title = itemView.findViewById(R.id.title);
			this.subtitle = itemView.findViewById(R.id.subtitle);
			this.icon = itemView.findViewById(R.id.info_icon);
			this.reward = reward;
		}
	}
	
	protected class JobAlertsAdapter extends RecyclerView.Adapter<ViewHolder>
	{
		/**
		 * Place rows in server order. jobs maps each geometry id to its children, alert entries
		 * first and then search jobs. isExpanded tracks each place's open state.
		 */
		private final ArrayList<JobAlertsGeometry> places = new ArrayList<JobAlertsGeometry>();
		private final HashMap<Integer, List<Serializable>> jobs = new HashMap<Integer, List<Serializable>>();
		private final HashMap<Integer, Boolean> isExpanded = new HashMap<Integer, Boolean>();
		
		protected JobAlertsAdapter() {}
		
		/**
		 * Rebuilds the rows from mAlerts, and every place starts collapsed after each reload.
		 */
		public void reload()
		{
			places.clear();
			for (JobAlertsGeometry geometry : mAlerts.getAlerts()) {
				places.add(geometry);
				// The list is copied so that appending search jobs leaves the geometry's own
				// entries unchanged.
				List<Serializable> data = new Vector<Serializable>(geometry.getEntries());
				
				for (JobAlertsSearchJob job : mAlerts.getSearchJobs()) {
					for (JobAlertsSearchJob.JobAlertsGeometryEntry entry : job.getGeometries()) {
						if (entry.id == geometry.getId()) {
							data.add(job);
							// The break adds a search job once per place, even if it lists the
							// same geometry more than once.
							break;
						}
					}
				}
				jobs.put(geometry.getId(), data);
				isExpanded.put(geometry.getId(), false);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
		{			
			// getItemViewType only returns the two known types, so the bare View fallback has no
			// bound fields.
			if (viewType == VIEWTYPE_PLACE) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_alerts_item, parent, false);
				return new ViewHolder(view, null);
			}
			else if (viewType == VIEWTYPE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_alerts_job_item, parent, false);
				TextView reward = view.findViewById(R.id.alert_reward);
				return new ViewHolder(view, reward);
			}
			else
				return new ViewHolder(new View(parent.getContext()), null);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) 
		{
			if (getItemViewType(position) == VIEWTYPE_PLACE) {
				final JobAlertsGeometry item = (JobAlertsGeometry) getItemAt(position);
				int jobAlertsCount = 0;
				int searchCount = 0;
				
				// Each entry adds its own count and each search job adds one. For example, entries
				// with counts 3 and 2 plus one search job give the values 6, 5 and 1 in the
				// subtitle format.
				for (Serializable child : jobs.get(item.getId()))
					if (child instanceof JobAlertsEntry)
						jobAlertsCount += ((JobAlertsEntry) child).getCount();
					else if (child instanceof JobAlertsSearchJob)
						searchCount++;
				
				int count = jobAlertsCount + searchCount;
					
				if (!mSelected.contains(item.getId()))
					holder.itemView.setBackgroundColor(Color.WHITE);
				else
					holder.itemView.setBackgroundColor(ContextCompat.getColor(JobAlertsActivity.this, R.color.dimGrey));
				
				holder.title.setText(item.getName());
				
				if (count == 0) {
					holder.subtitle.setText(R.string.no_new_jobs);
					holder.icon.setImageResource(0);
				}
				else {
					holder.subtitle.setText(String.format(getString(R.string.jobalerts_item_subtitle), jobAlertsCount + searchCount, jobAlertsCount, searchCount));	
					holder.icon.setImageResource(isExpanded.get(item.getId()) ? R.drawable.ic_expand_less_black : R.drawable.ic_expand_more);
				}
					
				holder.itemView.setOnClickListener(v -> {
						// The counts are taken again at click time because jobs may have been
						// rebuilt since this row was bound.
						int currentJobAlertsCount = 0;
						int currentSearchCount = 0;
						
						for (Serializable child : jobs.get(item.getId()))
							if (child instanceof JobAlertsEntry)
								currentJobAlertsCount += ((JobAlertsEntry) child).getCount();
							else if (child instanceof JobAlertsSearchJob)
								currentSearchCount++;
							
						// In selection mode a tap toggles selection instead of expanding. The menu
						// only needs refreshing on removal, since removing the last id must bring
						// back the help item.
						if (!mSelected.isEmpty()) {
							if (mSelected.contains(item.getId())) {
								holder.itemView.setBackgroundColor(Color.WHITE);
								mSelected.remove(item.getId());
								supportInvalidateOptionsMenu();
							}
							else {
								holder.itemView.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.dimGrey));
								mSelected.add(item.getId());
							}
							
							return;
						}
						
						// The state is flipped before notifying so that getItemCount already
						// reflects the new size. For example, a place at position 2 with 3
						// children inserts or removes positions 3 to 5.
						if (isExpanded.get(item.getId())) {
							isExpanded.put(item.getId(), false);
							if (currentJobAlertsCount + currentSearchCount != 0)
								holder.icon.setImageResource(R.drawable.ic_expand_more);
							mAdapter.notifyItemRangeRemoved(holder.getAdapterPosition() + 1, jobs.get(item.getId()).size());
						}
						else {
							isExpanded.put(item.getId(), true);
							if (currentJobAlertsCount + currentSearchCount != 0)
								holder.icon.setImageResource(R.drawable.ic_expand_less_black);
							mAdapter.notifyItemRangeInserted(holder.getAdapterPosition() + 1, jobs.get(item.getId()).size());
						}
					});
				
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				holder.itemView.setOnLongClickListener(view -> {
						holder.itemView.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.dimGrey));
						mSelected.add(item.getId());
						supportInvalidateOptionsMenu();
						return true;
					});
			}
			else if (getItemViewType(position) == VIEWTYPE_ITEM) {
				// Child row: either an alert entry or a search job, as taken from the flattened
				// position.
				final Serializable child = getItemAt(position);
				if (child instanceof JobAlertsEntry) {  // jobalerts entry
					holder.title.setText(((JobAlertsEntry) child).getName());
					holder.subtitle.setVisibility(View.VISIBLE);
					holder.subtitle.setText(getResources().getQuantityString(R.plurals.new_jobs, ((JobAlertsEntry) child).getCount(), ((JobAlertsEntry) child).getCount()));
					Utils.configureRewardTextView(holder.reward, (JobAlertsEntry) child, true);
					holder.itemView.setOnClickListener(view -> {
							Intent intent = new Intent(JobAlertsActivity.this, Overview.class);
			            	// CLEAR_TOP returns to an existing Overview in the task instead of
			            	// stacking a new one above it.
			            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            	intent.putExtra("profile", mProfile);
			            	intent.putExtra("goTo", ((JobAlertsEntry) child).getLocation());
			            	startActivity(intent);
						});
				}
				else if (child instanceof JobAlertsSearchJob) {  // search job
					holder.title.setText(((JobAlertsSearchJob) child).getDescription());
					holder.subtitle.setVisibility(View.GONE);
					Utils.configureRewardTextView(holder.reward, (JobAlertsSearchJob) child, true);
					holder.itemView.setOnClickListener(view -> {
							Intent intent = new Intent(JobAlertsActivity.this, Show.class);
							// The job id is passed as a long under this key.
							intent.putExtra("de.evrono.show.jobID", (long) ((JobAlertsSearchJob) child).getId());
							startActivity(intent);
						});
				}
			}
		}
		
		/**
		 * Walks the places in order, counting each header and then its children if expanded. For
		 * example, if A is expanded with 2 children and B follows, position 0 is A, 1 and 2 are
		 * A's children, and 3 is B. Positions past the end return a boxed 0.
		 */
		private Serializable getItemAt(int position)
		{
			int i = 0;
			for (JobAlertsGeometry item : places) {
				if (position == i)
					return item;
				else {
					i++;
					if (isExpanded.get(item.getId()))
						for (Serializable child : jobs.get(item.getId())) {
							if (position == i)
								return child;
							else
								i++;
						}
				}
			}
			return 0;
		}
		
		/**
		 * Must follow exactly the same walk as getItemAt and getItemCount, or view types and items
		 * fall out of step.
		 */
		@Override
		public int getItemViewType(int position)
		{
			int i = 0;
			for (JobAlertsGeometry item : places) {
				if (position == i)
					return VIEWTYPE_PLACE;
				else {
					i++;
					if (isExpanded.get(item.getId()))
						for (Serializable child : jobs.get(item.getId())) {
							if (position == i)
								return VIEWTYPE_ITEM;
							else
								i++;
						}
				}
			}
			return VIEWTYPE_PLACE;
		}
		
		@Override
		public long getItemId(int position)
		{
			return places.get(position).getId();
		}
		
		@Override
		public int getItemCount() 
		{
			// One row per place plus the children of every expanded place.
			int i = 0;
			for (JobAlertsGeometry item : places) {
				i++;
				if (isExpanded.get(item.getId()))
					i += jobs.get(item.getId()).size();
			}
			return i;
		}	
	}
	
	private class GetJobAlertsTask extends AsyncTask<GetJobAlertsRequest, Void, GetJobAlertsResponse>
	{
		/**
		 * Only created while the activity is running, so it is checked for null before dismissal.
		 */
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (mActivityRunning) {
				dialog = ProgressDialog.show(JobAlertsActivity.this,
						null,
						getString(R.string.loading_alerts_message));
			}
		}

		@Override
		protected GetJobAlertsResponse doInBackground(GetJobAlertsRequest... params)
		{
			try {
				return (GetJobAlertsResponse) AppJobberApi
						.get(JobAlertsActivity.this)
						.execute(params[0]);
			} catch (ApiException exc) {
				// On failure null is returned, and onPostExecute then shows nothing.
				Log.e("ApiException", exc.getMessage(), exc);
				
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(GetJobAlertsResponse response)
		{
			if (mActivityRunning && dialog != null && dialog.isShowing())
				dialog.dismiss();
			if (response != null) {
				switch (response.getStatus()) {
					case 200:
						mAlerts = response.mAlerts;
						// The adapter is reloaded before the empty-state switch. mAlerts must be
						// set first because reload() reads it.
						mAdapter.reload();
						
						if (mAlerts.getAlerts().isEmpty()) {
							// With no subscriptions the empty view replaces the list, and the
							// reverse otherwise.
							findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
							findViewById(R.id.recycler_view).setVisibility(View.GONE);
						}
						else {
							findViewById(android.R.id.empty).setVisibility(View.GONE);
							findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
						}
						break;
					case 403:
						Toast.makeText(JobAlertsActivity.this, R.string.login_expired, Toast.LENGTH_LONG).show();
						break;
					default:
						// Any other status is shown as its raw code.
						Toast.makeText(JobAlertsActivity.this, "ERROR" + response.getStatus(), Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
	}
	
	/**
	 * Runs with no progress dialog, and the rows stay selected until the server answers.
	 */
	private class EditSubscriptionsTask extends AsyncTask<EditSubscriptionsRequest, Void, EditSubscriptionsResponse>
	{
		@Override
		protected EditSubscriptionsResponse doInBackground(EditSubscriptionsRequest... params)
		{
			try {
				return (EditSubscriptionsResponse) AppJobberApi
						.get(JobAlertsActivity.this)				
						.execute(params[0]);
			} catch (ApiException exc) {
				Log.e("evrono", "EditSubscriptionsTask failed", exc);
				
				return null;
			}		
		}
		
		@Override
		protected void onPostExecute(EditSubscriptionsResponse response)
		{
			if (response != null) {
				switch (response.getStatus()) {
					case 200:
						// On success the selection is cleared and the whole list is fetched again,
						// rather than rows being removed locally.
						mSelected.clear();
						supportInvalidateOptionsMenu();
						new GetJobAlertsTask().execute(new GetJobAlertsRequest());	
						break;
					default:
						// The server's own message is shown for any non-200 status.
						Toast.makeText(JobAlertsActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
						break;
				}
			}
			else
				Toast.makeText(JobAlertsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();			
		}
	}
}
