/*
 * Displays the text of a string resource under a title, both taken from intent extras. The up
 * button acts as back.
 */
package de.evrono.appjobber;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class License extends AppCompatActivity {
	public static final String EXTRA_TEXTID = "License.textid";

	public static final String EXTRA_TITLE = "License.title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		final Toolbar appbar = findViewById(R.id.toolbar);
		setSupportActionBar(appbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// 0 means no text; getInt also returns 0 when the extra is missing, so the content view
		// then keeps its layout text.
		int license = 0;
			Bundle intentExtras = getIntent().getExtras();
			if (intentExtras != null) {
				license = intentExtras.getInt(EXTRA_TEXTID);
				if (actionBar != null)
					actionBar.setTitle(intentExtras.getString(EXTRA_TITLE,"ERROR"));
			}

		TextView content = findViewById(R.id.content);
		if (license != 0 && content != null) {
			content.setText(getString(license));
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// After going back, the item is still passed to the superclass, and its result is
			// returned.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
