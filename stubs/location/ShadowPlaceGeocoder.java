package location;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's geocoding service, which does not answer under Robolectric: place names are looked
 * up in a list of places a test or run gives with {@link #addPlace}, matched on locality or postal code.
 * Registered in robolectric.properties; the list is emptied after each test.
 */
@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {
    private static final List<Address> places = new ArrayList<>();

    public static void addPlace(String postalCode, String locality, double latitude, double longitude) {
        Address a = new Address(Locale.GERMANY);
        a.setPostalCode(postalCode);
        a.setLocality(locality);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        places.add(a);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        String n = name.toLowerCase(Locale.ROOT);
        for (Address a : places) {
            if (found.size() < maxResults && (a.getLocality().toLowerCase(Locale.ROOT).contains(n) || a.getPostalCode().startsWith(n))) {
                found.add(a);
            }
        }
        return found;
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
