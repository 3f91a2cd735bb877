/*
 * Shows caller-supplied HTML in a WebView under a title from the intent extras. Both are restored
 * from saved state when the activity is recreated. Link taps never load inside the view. PDFs are
 * offered to a PDF viewer, falling back to a plain view intent, and other non-asset URLs open
 * externally.
 */
package de.evrono.appjobber;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class JobHelp extends AppCompatActivity {
    
    /**
     * Each key serves both as an intent extra and as a saved-state key.
     */
    public static final String EXTRA_TEXT = "appjobber.JobHelp.text";
    
    public static final String EXTRA_TITLE = "appjobber.JobHelp.title";
    
    private String mText;
    
    private String mTitle;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.jobhelp_activity);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // Saved state takes precedence over the intent after recreation.
        if (savedInstanceState != null) {
        	mText = savedInstanceState.getString(JobHelp.EXTRA_TEXT);
        	mTitle = savedInstanceState.getString(JobHelp.EXTRA_TITLE);
        }
        else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
            	mText = extras.getString(JobHelp.EXTRA_TEXT);
                mTitle = extras.getString(JobHelp.EXTRA_TITLE);
            }
            else {
            	// Without extras the page is blank and the default title is used.
            	mText = "";
            	mTitle = null;
            }
        }
        
        // The base URL of the app's asset folder lets relative references in the HTML resolve to
        // bundled assets.
        WebView webView = findViewById(R.id.content);
        webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// PDFs first go to an app registered for application/pdf. If none exists, a
					// generic view intent on the URL is tried.
					if (url.endsWith(".pdf")) {
						Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
						pdfIntent.setDataAndType(Uri.parse(url), "application/pdf");
						try {
							startActivity(pdfIntent);
						} catch (ActivityNotFoundException e) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
				            intent.setData(Uri.parse(url));
							startActivity(intent);
						}
					} else if (!url.contains("android_asset")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
			            intent.setData(Uri.parse(url));
			            startActivity(intent);
					}

		            // Returning true for every URL keeps all navigation out of this WebView,
		            // including asset links, which are simply ignored.
		            return true;
				}
			});
        // Mark Arabic content as right-to-left
        webView.loadDataWithBaseURL("file:///android_asset/", mText.replaceAll("lang=\"ar\"",  "lang=\"ar\" dir=\"rtl\""), "text/html", "utf-8", "");
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setHomeButtonEnabled(true);
	        // Falls back to the job details title when no title was supplied.
	        if (mTitle != null)
	        	actionBar.setTitle(mTitle);
	        else
	        	actionBar.setTitle(R.string.job_details_title);
      	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) {
	        // The up arrow behaves like back.
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
    
    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
    	// Storing both values lets onCreate rebuild the page without rereading the intent.
    	bundle.putString(JobHelp.EXTRA_TEXT, mText);
    	bundle.putString(JobHelp.EXTRA_TITLE, mTitle);
    	
    	super.onSaveInstanceState(bundle);
    }
}
