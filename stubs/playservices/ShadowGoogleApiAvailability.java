package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Google Play services app of a phone, which Robolectric has not: GoogleApiAvailability reports
 * Play services present (SUCCESS). Everything else (Firebase, the token fetch) runs the libraries' own code.
 * Registered in src/test/resources/robolectric.properties; used by the tests and the start (StartApp).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    /** what the phone reports; a test of a phone without Play services sets another code, and back */
    public static int result = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return result;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return result;
    }
}
