/*
 * Shows the push notification settings inside the navigation drawer layout, taking the current
 * profile from the "profile" intent extra so the drawer can pass it on.
 */
package de.evrono.appjobber;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import de.evrono.appjobber.fragments.PushFragment;
import de.evrono.appjobber.model.ProfileInformation;

/**
 * For now only push settings are available here.
 */
public class SettingsActivity extends NavigationDrawerActivity {

	public static final String KEY_PUSH = "push_key";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.preference_activity );
		if ( getIntent() != null && getIntent().getExtras() != null ) {
			Bundle args = getIntent().getExtras();
			if ( args.containsKey( "profile" ) ) {
				mProfile = (ProfileInformation) args.getSerializable( "profile" );
			}
		}

		createNavigationDrawer();

		// Only added on first creation; after a recreation the fragment manager restores the
		// existing fragment, so adding it again would make a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add( R.id.content, new PushFragment() ).commit();
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle( R.string.setting_title );
		}
	}

	/**
	 * Opens MyJobsActivity with the profile and the selected filter as its "page" extra.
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
}
