package de.evrono.appjobber;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name, version and the device information; opens the terms and the licence texts.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        setTitle(R.string.about_title);
        TextView app = findViewById(R.id.about_app);
        TextView device = findViewById(R.id.about_device);
        try {
            app.setText(getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            device.setText(AppJobberApp.getDeviceInformation(this));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(R.id.about_terms).setOnClickListener(v -> {
            Intent terms = new Intent(this, CookieWebActivity.class);
            terms.putExtra(CookieWebActivity.KEY_TITLE, getString(R.string.terms_title));
            terms.putExtra(CookieWebActivity.KEY_URL, AppJobberApp.getAGBUrl(this));
            startActivity(terms);
        });
        findViewById(R.id.about_licenses).setOnClickListener(v -> {
            Intent license = new Intent(this, License.class);
            license.putExtra(License.EXTRA_TEXTID, R.string.about_licenses_text);
            license.putExtra(License.EXTRA_TITLE, getString(R.string.about_licenses_title));
            startActivity(license);
        });
    }
}
