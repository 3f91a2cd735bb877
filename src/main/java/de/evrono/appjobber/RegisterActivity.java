/*
 * Builds a registration form from field definitions sent by the backend, checks the input, and
 * posts it back. GetRegistrationFieldsTask loads the page, adds a required-info element and passes
 * the result to showRegistrationFields, which stores it in mResp and rebuilds the options menu
 * from its context menu links. On submit, isFormValid collects a key-value map from mResp's
 * fields, and PostRegistrationDataTask sends it. A success response opens a dialog that closes the
 * activity; any failure re-enables the form. Both tasks hold the activity through a WeakReference
 * and do nothing once it is gone.
 */
package de.evrono.appjobber;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GetRegistrationPageRequest;
import de.evrono.appjobber.api.GetRegistrationPageResponse;
import de.evrono.appjobber.api.PostRegistrationRequest;
import de.evrono.appjobber.api.PostRegistrationResponse;
import de.evrono.appjobber.model.pageelems.registration.RegistrationCheckbox;
import de.evrono.appjobber.model.pageelems.registration.RegistrationInfo;
import de.evrono.appjobber.model.pageelems.registration.RegistrationPageElem;
import de.evrono.appjobber.model.pageelems.registration.RegistrationValueList;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

	private Button mBtnRegister;
	private LinearLayout mRegElems;
	private ProgressBar mInitLoading;
	//the progress wheel to be shown when sending registration to backend
	private ProgressBar mLoading;
	private TextView mMessage;
	/**
	 * Stays null until the fields have loaded; while it is null, validation returns null and the
	 * options menu keeps its inflated items.
	 */
	private GetRegistrationPageResponse mResp;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.register_activity );
		Toolbar mToolbar = findViewById( R.id.toolbar );

		setSupportActionBar( mToolbar );
		ActionBar ab = getSupportActionBar();
		if ( ab != null ) {
			ab.setTitle( R.string.register_button_title );
		}

		mBtnRegister = findViewById( R.id.btn_submit_reg );
		mLoading = findViewById( R.id.loading );
		mInitLoading = findViewById( R.id.progress );
		mRegElems = findViewById( R.id.reg_elems );
		mMessage = findViewById( R.id.message );
		mBtnRegister.setOnClickListener( this );
		new GetRegistrationFieldsTask( this).execute();
	}

	/**
	 * Show the input fields received from backend on activity.
	 *
	 * @param resp the registration page response
	 */
	private void showRegistrationFields( GetRegistrationPageResponse resp )
	{
		// A null response means loading failed, so the container stays empty and mResp stays null.
		if ( resp == null || mRegElems == null )
			return;

		// Cleared first so a repeated call does not add the fields twice.
		mRegElems.removeAllViews();
		mResp = resp;
		float scale = getResources().getDisplayMetrics().density;
		for ( RegistrationPageElem item : resp.fields ) {
			View v = item.getView( this, mRegElems );
			v.setBackgroundColor( Color.WHITE );
			// Converts 5 dp to pixels; at a density of 2.0 this gives 10 px on each side.
			int padding = (int) ( 5 * scale );
			v.setPadding( padding, padding, padding, padding );
			mRegElems.addView( v );
		}
		// Makes onPrepareOptionsMenu run again, now that mResp holds the context menu links.
		invalidateOptionsMenu();
	}

	@Override
	public void onClick( View view )
	{
		if ( view.getId() == R.id.btn_submit_reg ) {
			// Clears the old text first, because isFormValid appends its error lines to the
			// message.
			showMessage( null, false, Color.TRANSPARENT );
			// The button is disabled and the spinner shown before validation; the else branch
			// undoes both when validation fails.
			mBtnRegister.setEnabled( false );
			mLoading.setVisibility( View.VISIBLE );

			InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
			View focus = getCurrentFocus();
			if ( focus != null && imm != null ) {
				imm.hideSoftInputFromWindow( focus.getWindowToken(), 0 );
			}
			HashMap<String, String> datagram = isFormValid();

			if ( datagram != null ) {
				new PostRegistrationDataTask( datagram, this).execute();
			} else {
				mBtnRegister.setEnabled( true );
				mLoading.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * A null or empty msg clears and hides the view. Otherwise the text replaces or extends the
	 * current text, and color applies to all of it.
	 */
	private void showMessage( String msg, boolean append, int color )
	{
		if ( mMessage == null )
			return;
		if ( msg != null && !msg.isEmpty() ) {
			if ( mMessage.getVisibility() == View.GONE ) {
				mMessage.setVisibility( View.VISIBLE );
			}
			if ( !append ) {
				mMessage.setText( msg );
			} else {
				mMessage.append( msg );
			}
			mMessage.setTextColor( color );
		} else {
			mMessage.setText( "" );
			mMessage.setVisibility( View.GONE );
		}
	}

	private void showSuccessfulRegDialog( PostRegistrationResponse resp )
	{
		// Not cancelable, so only the OK button closes it, and that also finishes the activity.
		AlertDialog d = new AlertDialog.Builder( this )
				.setIcon( R.drawable.ic_success )
				.setTitle( R.string.register_activity_title )
				.setMessage( resp.message )
				.setCancelable( false )
				.setPositiveButton( R.string.dialog_ok,
						( dialogInterface, i ) -> finish() )
				.create();
		// Skips showing a dialog for an activity that is finishing or already destroyed.
		if ( !isFinishing() && !isDestroyed() )
			d.show();
	}

	/**
	 * Checks if all required form fields are set and correct input was made.
	 *
	 * @return <code>null</code> if form invalid, a HashMap with
	 * fields and values otherwise
	 */
	private HashMap<String, String> isFormValid()
	{
		// No loaded form means there is nothing to check, which the caller treats like an invalid
		// form.
		if ( mResp == null )
			return null;

		HashMap<String, String> data = new HashMap<>();
		boolean isFormValid = true;
		boolean passwordValid = true;
		boolean emailValid = true;
		String password = "";

		RegistrationPageElem elem;
		for ( int i = 0; i < mResp.fields.size(); i++ ) {
			elem = mResp.fields.get( i );
			// A missing required field is flagged with an empty error, is left out of the map, and
			// skips the key checks below.
			if ( elem.required && !elem.isFilledOut() ) {
				elem.setError( "" );
				isFormValid = false;
			} else {
				//extra handling depending on field
				switch ( elem.key ) {
					case "password":
						// password_repeat is compared with this value, so it only matches if
						// password comes earlier in the field list; otherwise the comparison is
						// made against an empty string.
						password = elem.getValue().toString();
						break;
					case "password_repeat":
						if ( !password.equals( elem.getValue().toString() ) ) {
							elem.setError( getString( R.string.register_password_not_equal ) );
							passwordValid = false;
						} else {
							elem.setError( null );
						}
						break;
					case "email":
						// The error text is built from a format string with the entered value
						// filled in. An invalid email gets only this field error and no summary
						// line.
						if ( !Patterns.EMAIL_ADDRESS.matcher( elem.getValue().toString() ).matches() ) {
							elem.setError( String.format( Locale.getDefault(),
									getString( R.string.login_no_valid_email ),
									elem.getValue().toString() ) );
							emailValid = false;
						} else {
							elem.setError( null );
						}
						break;
					default:
						elem.setError( null );
						break;
				}
				// Value lists send the first part of their selected pair, and checkboxes send "1"
				// or "0". Other fields are sent as text, or left out when their value is null.
				if ( elem instanceof RegistrationValueList ) {
					Pair<String, String> value = ( (RegistrationValueList) elem ).getValue();
					data.put( elem.key, value.first );
				} else if ( elem instanceof RegistrationCheckbox ) {
					data.put( elem.key,
							( (RegistrationCheckbox) elem ).getValue() ? "1" : "0" );
				} else if ( elem.getValue() != null ) {
					data.put( elem.key, elem.getValue().toString() );
				}
			}
		}
		// Each failed check appends its own line, starting with a newline and a dash, to the
		// message cleared in onClick.
		if ( !isFormValid ) {
			showMessage( "\n- " + getString( R.string.register_missing_field ), true, Color.RED );
		}
		if ( !passwordValid ) {
			showMessage( "\n- " + getString( R.string.register_password_not_equal ), true, Color.RED );
		}
		// Any failed check discards the whole map, even though the valid fields were already put
		// in it.
		return isFormValid && passwordValid && emailValid ? data : null;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.registration_menu, menu );
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Replaces the inflated items with one item per backend link, using the list index as both
		// item id and order, so ids 0 and 1 are handled in onOptionsItemSelected.
		if ( mResp != null && !mResp.contextMenus.isEmpty() ) {
			menu.clear();
			for ( int i = 0; i < mResp.contextMenus.size(); i++ ) {
				menu.add( Menu.NONE,
						i,
						i,
						mResp.contextMenus.get( i ).first );
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Index-based ids come from the backend menu and the R.id actions from the inflated menu;
		// either way, entry 0 opens the privacy link and entry 1 the second link. Without a loaded
		// response these items do nothing.
		switch ( item.getItemId() ) {
			case android.R.id.home:
				onBackPressed();
				return super.onOptionsItemSelected( item );
			case 0:
				//privacy link
			case R.id.action_privacy:
				if ( mResp != null && !mResp.contextMenus.isEmpty() ) {
					openBrowser( mResp.contextMenus.get( 0 ).second );
				}
				return super.onOptionsItemSelected( item );
			case 1:
			case R.id.action_agb:
				//agb link
				if ( mResp != null && mResp.contextMenus.size() > 1 ) {
					openBrowser( mResp.contextMenus.get( 1 ).second );
				}
				return super.onOptionsItemSelected( item );
			default:
				return super.onOptionsItemSelected( item );
		}
	}

	private void openBrowser( String link )
	{
		// Hands the link to any app that can view the parsed URI.
		Intent browser = new Intent( Intent.ACTION_VIEW,
				Uri.parse( link ) );
		startActivity( browser );
	}

	//----------------- AsyncTasks ------------------//
	private static class GetRegistrationFieldsTask extends AsyncTask<Void, Void, GetRegistrationPageResponse> {

		/**
		 * A weak reference lets the activity be collected while the request runs; each callback
		 * returns early once it is gone.
		 */
		private WeakReference<RegisterActivity> mContext;
		private AppJobberApi mApi;

		GetRegistrationFieldsTask( RegisterActivity context )
		{
			mApi = AppJobberApi.get( context );
			mContext = new WeakReference<>( context );
		}

		@Override
		protected void onPreExecute()
		{
			if ( mContext.get() == null )
				return;
			if ( mContext.get().mInitLoading != null ) {
				mContext.get().mInitLoading.setVisibility( View.VISIBLE );
			}
		}

		@Override
		protected GetRegistrationPageResponse doInBackground( Void... voids )
		{
			try {
				// An ApiException makes the result null, which onPostExecute reports as a network
				// error.
				return (GetRegistrationPageResponse) mApi.execute( new GetRegistrationPageRequest() );
			} catch ( ApiException e ) {
				//toasts aren't shown in background threads
			}
			return null;
		}

		@Override
		protected void onPostExecute( GetRegistrationPageResponse resp )
		{
			if ( mContext.get() == null )
				return;
			if ( mContext.get().mInitLoading != null )
				mContext.get().mInitLoading.setVisibility( View.GONE );
			// The required-info element is appended as the last field of a successful response.
			RegistrationInfo info = new RegistrationInfo();
			info.title = mContext.get().getString( R.string.register_required_info );
			if (resp != null && resp.fields != null)
				resp.fields.add( info );
			else
				mContext.get().showMessage( mContext.get().getString( R.string.network_error ), false, Color.RED );
			// Called even on failure; a null response makes it return without drawing anything.
			mContext.get().showRegistrationFields( resp );
		}
	}

	private static class PostRegistrationDataTask extends AsyncTask<Void, Void, PostRegistrationResponse> {

		private PostRegistrationRequest mReq;
		private WeakReference<RegisterActivity> mContext;
		private AppJobberApi mApi;

		PostRegistrationDataTask( Map<String, String> data, RegisterActivity context )
		{
			// The request is built from the validated map when the task is created.
			mReq = new PostRegistrationRequest( data );
			mContext = new WeakReference<>( context );
			mApi = AppJobberApi.get( context );
		}

		@Override
		protected void onPreExecute()
		{
			if ( mContext.get() == null )
				return;
			if ( mContext.get().mLoading != null )
				mContext.get().mLoading.setVisibility( View.VISIBLE );
			if ( mContext.get().mBtnRegister != null )
				mContext.get().mBtnRegister.setEnabled( false );

			// Clears any earlier message before the request is sent.
			mContext.get().showMessage( null, false, Color.TRANSPARENT );
		}

		@Override
		protected PostRegistrationResponse doInBackground( Void... voids )
		{
			try {
				return (PostRegistrationResponse) mApi.execute( mReq );
			} catch ( ApiException e ) {
				//a null response re-enables the form
			}
			return null;
		}

		@Override
		protected void onPostExecute( PostRegistrationResponse resp )
		{
			if ( mContext.get() == null ) {
				return;
			}
			if ( resp != null ) {
				// On success the spinner stays visible and the button stays disabled, since the
				// dialog's OK button closes the activity.
				if ( resp.status == 200 ) {
					mContext.get().showSuccessfulRegDialog( resp );
				} else {
					// The server's own message is shown, and the form is re-enabled so the user
					// can correct it and send again.
					mContext.get().showMessage( resp.message, false, Color.RED );
					if ( mContext.get().mLoading != null )
						mContext.get().mLoading.setVisibility( View.GONE );
					if ( mContext.get().mBtnRegister != null )
						mContext.get().mBtnRegister.setEnabled( true );
				}
			} else {
				// A null result comes from an ApiException in doInBackground.
				mContext.get().showMessage( mContext.get().getString( R.string.network_error ), false, Color.RED );
				if ( mContext.get().mLoading != null )
					mContext.get().mLoading.setVisibility( View.GONE );
				if ( mContext.get().mBtnRegister != null )
					mContext.get().mBtnRegister.setEnabled( true );
			}
		}
	}
}
