/*
 * Shows the push notifications stored in the local database in a list, then checks in the
 * background whether each job a notification refers to is still available. GetPushStateTask asks
 * the API for each job's details, records the result per job id in jobStates, and refreshes the
 * adapter when it is done. While binding rows, PushNotificationAdapter reads mNotifications and
 * jobStates to pick a state label and a click action for each row. Deleting a row removes it from
 * the database and reloads the whole list.
 */
package de.evrono.appjobber;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GetTaskDetailsRequest;
import de.evrono.appjobber.api.GetTaskDetailsResponse;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.fcm.MyFirebaseMessagingService;
import de.evrono.appjobber.model.ProfileInformation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushListActivity extends NavigationDrawerActivity {
	private static final int JOBSTATE_AVAILABLE = 0;
	private static final int JOBSTATE_UNAVAILABLE = 1;

	private PushNotificationAdapter mAdapter;

	private List<MyFirebaseMessagingService.NotificationDTO> mNotifications;

	/**
	 * Synchronized because GetPushStateTask writes these maps on a background thread while rows
	 * are bound from them on the UI thread.
	 */
	private Map<Integer, Integer> jobStates = Collections.synchronizedMap( new HashMap<>() );
	private Map<Integer, String> jobNames = Collections.synchronizedMap( new HashMap<>() );
	/**
	 * Holds the activity so inner classes and lambdas can pass it as a Context, since inside them
	 * this refers to the inner object.
	 */
	private PushListActivity mThis;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.pushlist_activity );
		mThis = this;
		if ( getIntent() != null && getIntent().getExtras() != null ) {
			Bundle args = getIntent().getExtras();
			if ( args.containsKey( "profile" ) ) {
				mProfile = (ProfileInformation) args.getSerializable( "profile" );
			}
		}

		createNavigationDrawer();
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle( R.string.pushlist_title );
		}

		RecyclerView mList = findViewById( R.id.recycler_view );
		mList.setLayoutManager( new LinearLayoutManager( this ) );

		// The adapter reads this field directly, so it must be loaded before the adapter is
		// attached.
		mNotifications = AppjobberDbAdapter.get( this ).getNotifications();
		mAdapter = new PushNotificationAdapter();
		mList.setAdapter( mAdapter );

		// Started after the list is attached, so rows first appear without any state label or job
		// click action until the task finishes.
		new GetPushStateTask().execute();
	}

	/**
	 * Opens MyJobsActivity on the drawer's chosen filter, passing the current profile along.
	 */
	@Override
	public void goToMyJobs( int filterId )
	{
		closeDrawer();
		Intent myJobs = new Intent( this, MyJobsActivity.class );
		myJobs.putExtra( "profile", mProfile );
		myJobs.putExtra( "page", filterId );
		startActivity( myJobs );
	}

	private class GetPushStateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute( Void aVoid )
		{
			// Runs on the UI thread once every job has been checked, so all rows are rebound with
			// their new state labels.
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground( Void... voids )
		{
			for ( int i=0; i<mNotifications.size(); i++ ) {
				MyFirebaseMessagingService.NotificationDTO push = mNotifications.get( i );
				// A jobId of zero or less means the notification is not tied to a job, so no
				// request is made and no state is stored.
				if ( push.jobId > 0 ) {
					try {
						GetTaskDetailsResponse resp = (GetTaskDetailsResponse) AppJobberApi.get( mThis ).execute(
								new GetTaskDetailsRequest( push.jobId, null )
						);
						if ( resp.getStatus() == 200 ) {
							jobStates.put( push.jobId, JOBSTATE_AVAILABLE );
							jobNames.put( push.jobId, resp.mTask.getTitle() );
						} else {
							jobStates.put( push.jobId, JOBSTATE_UNAVAILABLE );
							// 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, or seven days, which fits
							// in an int. Only the database row is removed, so the entry stays in
							// mNotifications and on screen as unavailable until the list is
							// reloaded.
							if ( ( System.currentTimeMillis() - push.updated.getTime() ) > 1000 * 60 * 60 * 24 * 7) {
								//notifications of unavailable jobs older than one week are deleted
								AppjobberDbAdapter.get( mThis ).deleteNotification( push.jobId );
							}
						}
					} catch ( ApiException e ) {
						// A failed request only shows a toast and the loop goes on; that job gets
						// no jobStates entry, so its row keeps no state label. The toast is posted
						// to the UI thread because this code runs on a background thread.
						runOnUiThread( () ->
								Toast.makeText( mThis, e.getMessage(), Toast.LENGTH_SHORT ).show()
						);
					}
				}
			}
			return null;
		}
	}

	private class PushNotificationAdapter extends RecyclerView.Adapter<ViewHolder> {

		private static final int VIEWTYPE_EMPTY = 0;
		private static final int VIEWTYPE_ITEM = 1;

		@Override
		public int getItemViewType( int position )
		{
			// An empty list still yields one placeholder row, because getItemCount returns at
			// least 1.
			if ( mNotifications.isEmpty() )
				return VIEWTYPE_EMPTY;
			else
				return VIEWTYPE_ITEM;
		}

		@Override
		public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
		{
			View v;
			if ( viewType == VIEWTYPE_EMPTY ) {
				v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.push_list_empty, parent, false );
			} else {
				v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.push_list_item, parent, false );
			}
			return new ViewHolder( v );
		}

		@Override
		public void onBindViewHolder( ViewHolder holder, final int position )
		{
			// The placeholder row has none of the item views, so there is nothing to bind.
			if ( getItemViewType( position ) != VIEWTYPE_ITEM )
				return;

			final MyFirebaseMessagingService.NotificationDTO item = mNotifications.get( position );
			holder.message.setText( item.message );
			// The message doubles as the title when the title is empty or is just the app name.
			if ( !item.title.isEmpty() && !item.title.equals( getString( R.string.app_name ) ) ) {
				holder.title.setText( item.title );
			} else {
				holder.title.setText( item.message );
			}
			if ( item.jobId > 0 ) {
				// Reset first because holders are recycled; otherwise a row could keep the label
				// or click action of an available job bound to it earlier.
				holder.state.setVisibility( View.GONE );
				holder.root.setOnClickListener( null );
				if ( jobStates.containsKey( item.jobId ) ) {
					Integer status = jobStates.get( item.jobId );
					// 2 matches neither case, so a null state falls through to default and the
					// label stays hidden.
					if ( status == null )
						status = 2;
					switch ( status ) {
						case JOBSTATE_AVAILABLE:
							holder.state.setVisibility( View.VISIBLE );
							holder.state.setText( R.string.pushlist_state_available );
							holder.state.setTextColor( getResources().getColor( R.color.appJobberGreen ) );
							holder.root.setOnClickListener( view -> {
								Intent details = new Intent( mThis, Show.class );
								// The job id is passed as a long extra.
								details.putExtra( "de.evrono.show.jobID", (long)item.jobId );
								startActivity(details);
							});
							break;
						case JOBSTATE_UNAVAILABLE:
							holder.state.setVisibility( View.VISIBLE );
							holder.state.setText( R.string.pushlist_state_unavailable );
							holder.state.setTextColor( getResources().getColor( R.color.appJobberRed ) );
							break;
						default:
							holder.state.setVisibility( View.GONE );
							break;
					}
				}
			} else {
				// A notification without a job opens Overview; FLAG_ACTIVITY_CLEAR_TOP removes the
				// activities above an existing Overview from the back stack.
				holder.state.setVisibility( View.GONE );
				//clicking the notification will open the app
				holder.root.setOnClickListener( view -> {
					Intent overview = new Intent( mThis, Overview.class );
					overview.putExtra( "a", "b" );
					overview.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivity( overview );
				} );

			}
			// Removes the entry by job id, then reloads the full list from the database and
			// rebinds every row.
			holder.delete.setOnClickListener( view -> {
				AppjobberDbAdapter.get( mThis ).deleteNotification( item.jobId );
				mNotifications = AppjobberDbAdapter.get( mThis ).getNotifications();
				mAdapter.notifyDataSetChanged();
			});
		}

		@Override
		public int getItemCount()
		{
			// For example, 0 notifications give 1 placeholder row and 3 notifications give 3 rows.
			return Math.max( 1, mNotifications.size() );
		}
	}

	/**
	 * Holds the views of one row; for the empty placeholder layout these lookups can return null,
	 * which is harmless because onBindViewHolder returns before using them.
	 */
	private static class ViewHolder extends RecyclerView.ViewHolder {

		View root;
		TextView title;
		TextView message;
		TextView state;
		ImageButton delete;

		public ViewHolder( View itemView )
		{
			super( itemView );
			title = itemView.findViewById( R.id.title_view );
			message = itemView.findViewById( R.id.message_view );
			state = itemView.findViewById( R.id.state_view );
			delete = itemView.findViewById( R.id.delete_notification );
			root = itemView.findViewById( R.id.layout_root );
		}
	}
}
