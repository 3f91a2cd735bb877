package de.evrono.appjobber;

import android.os.Bundle;

/**
 * The FAQ page of the app's web host, shown like the other in-app web pages.
 */
public class Help extends CookieWebActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        getIntent().putExtra(KEY_URL, AppJobberApp.getFAQUrl(this));
        getIntent().putExtra(KEY_TITLE, getString(R.string.hilfe));
        super.onCreate(icicle);
    }
}
