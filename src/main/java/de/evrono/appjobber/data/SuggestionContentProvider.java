/*
 * Serves location search suggestions: query geocodes the URI's last path segment into at most ten
 * addresses. It returns them as rows of an in-memory cursor that uses suggestion column names,
 * each row holding the address text and its Coordinates. Nothing is stored, so getType, insert,
 * delete and update do nothing and return null or 0.
 */
package de.evrono.appjobber.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import de.evrono.appjobber.helper.Coordinates;

import java.io.IOException;
import java.util.List;

public class SuggestionContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The segment is lower-cased; a URI without one sends an empty string to the geocoder.
        String location = "";
        if (uri.getLastPathSegment() != null) {
            location = uri.getLastPathSegment().toLowerCase();
        }

        // The names match SearchManager's _id, SUGGEST_COLUMN_TEXT_1 and
        // SUGGEST_COLUMN_INTENT_EXTRA_DATA columns.
        MatrixCursor cur =
                new MatrixCursor(new String[] { "_id", "suggest_text_1",
                        "suggest_intent_extra_data" });

        Geocoder gc = new Geocoder(getContext());

        List<Address> addresses;

        try {
            addresses = gc.getFromLocationName(location, 10);
        } catch (IOException e) {
            // return empty cursor.
            return cur;
        }

        for (int i = 0; i < addresses.size(); i++) {
            Address a = addresses.get(i);

            // Example: postal code "12345" with locality "Springfield" gives "12345 Springfield",
            // and a postal code alone gives "12345 ". An address with neither part gives an empty
            // string and no row.
            String addressString =
                    (a.getPostalCode() != null && !a.getPostalCode().isEmpty()) ? a.getPostalCode() + " " : "";
            addressString +=
                    (a.getLocality() != null && !a.getLocality().isEmpty()) ? a.getLocality() : "";

            Coordinates coord =
                    new Coordinates(a.getLatitude(), a.getLongitude());
            if (!addressString.isEmpty()) {
                // _id is the geocoder index, so skipped addresses leave gaps in the ids; the third
                // column holds the Coordinates object itself.
                cur.addRow(new Object[] { i, addressString, coord });
            }
        }

        return cur;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
