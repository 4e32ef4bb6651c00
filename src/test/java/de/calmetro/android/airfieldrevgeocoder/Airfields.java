/*
 * Inserts one airfield through the content resolver under the app's public content URI, so each
 * row passes through the provider as it would for any other caller; the tests in this document
 * seed their data with it.
 */
package de.calmetro.android.airfieldrevgeocoder;

import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import de.calmetro.android.airfieldrevgeocoder.database.AirfieldColumns;
import de.calmetro.android.airfieldrevgeocoder.database.AirfieldReverseGeocoderUriBuilder;

/** Test helper: enters an airfield through the app's provider, as a caller of its public URI does. */
public final class Airfields {

    private Airfields() {
    }

    /**
     * Returns the URI of the new row, which the provider test expects to be CONTENT_URI with the
     * row id appended.
     */
    public static Uri insert(String designator, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put(AirfieldColumns.DESIGNATOR, designator);
        values.put(AirfieldColumns.LATITUDE, latitude);
        values.put(AirfieldColumns.LONGITUDE, longitude);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(AirfieldReverseGeocoderUriBuilder.CONTENT_URI, values);
    }
}
