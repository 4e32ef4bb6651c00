/*
 * Exercises the airfield content provider through the application's content resolver. It covers
 * plain table access by CONTENT_URI and by row URI, and the position URIs that
 * AirfieldReverseGeocoderUriBuilder builds for the nearest airfield, the airfield here and the ten
 * nearest. Rows are seeded with Airfields.insert and read back as designator lists by designators,
 * which also closes each cursor. The position tests use a fix at 50.0/8.0 with airfields placed at
 * chosen offsets, so the expected orders follow from distance.
 */
package de.calmetro.android.airfieldrevgeocoder.database;

import static de.calmetro.android.airfieldrevgeocoder.database.AirfieldReverseGeocoderUriBuilder.AUTHORITY_URI;
import static de.calmetro.android.airfieldrevgeocoder.database.AirfieldReverseGeocoderUriBuilder.CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.calmetro.android.airfieldrevgeocoder.Airfields;

@RunWith(RobolectricTestRunner.class)
public class AirfieldProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertQueryUpdateAndDeleteRoundTrip() {
        Uri uri = Airfields.insert("AAA", 50.0, 8.0);
        // The returned URI is CONTENT_URI with the new id appended, and a query on it yields just
        // that row.
        assertEquals(ContentUris.withAppendedId(CONTENT_URI, ContentUris.parseId(uri)), uri);
        assertEquals(List.of("AAA"), designators(resolver.query(uri, null, null, null, null)));

        ContentValues renamed = new ContentValues();
        renamed.put(AirfieldColumns.DESIGNATOR, "ZZZ");
        assertEquals(1, resolver.update(uri, renamed, null, null));
        // This cursor is opened before MMM is inserted, yet when read afterwards it is expected to
        // list MMM too and not to fail.
        Cursor openedBefore = resolver.query(CONTENT_URI, null, null, null, null);
        Airfields.insert("MMM", 1.0, 1.0);
        assertEquals(List.of("ZZZ", "MMM"), designators(resolver.query(CONTENT_URI, null, null, null, null)));
        assertEquals("an insert leaves open lists readable", List.of("ZZZ", "MMM"), designators(openedBefore));

        ContentValues moved = new ContentValues();
        moved.put(AirfieldColumns.LATITUDE, 2.0);
        // An update on CONTENT_URI with no selection changes every row, here both.
        assertEquals(2, resolver.update(CONTENT_URI, moved, null, null));
        assertEquals(1, resolver.delete(uri, null, null));
        // After the row delete only MMM is left, so the table-wide delete counts one.
        assertEquals(1, resolver.delete(CONTENT_URI, null, null));
        assertEquals(List.of(), designators(resolver.query(CONTENT_URI, null, null, null, null)));
    }

    @Test
    public void positionsFallBackToTheWholeTable() {
        // The F airfields lie 2.0 to 2.8 degrees north of 50.0/8.0 and are inserted farthest
        // first. Nearest still returns F0, so a search that finds nothing close falls back to the
        // whole table.
        for (int i = 8; i >= 0; i--) {
            Airfields.insert("F" + i, 52.0 + i * 0.1, 8.0);
        }
        Location fix = at(50.0, 8.0);
        assertEquals(List.of("F0"), designators(resolver.query(
                AirfieldReverseGeocoderUriBuilder.nearestAirfield(fix), null, null, null, null)));

        for (int i = 2; i >= 0; i--) {
            Airfields.insert("N" + i, 50.0 + i * 0.01, 8.0);
        }
        // The three N airfields within 0.02 degrees come first, and the list is then filled up to
        // ten from the F airfields, nearest first, leaving out F7 and F8.
        assertEquals(Arrays.asList("N0", "N1", "N2", "F0", "F1", "F2", "F3", "F4", "F5", "F6"),
                designators(resolver.query(AirfieldReverseGeocoderUriBuilder.nearest10Airfields(fix), null, null, null, null)));
    }

    @Test
    public void aNearerAirfieldJustOutsideTheBoxWinsOverOneInItsCorner() {
        Location fix = at(50.0, 8.0);
        // CORNER is 0.09 degrees off in both coordinates, about 0.127 in a straight line, while
        // EAST is 0.11 off in longitude only. EAST is therefore nearer, though it lies farther out
        // on one axis.
        Airfields.insert("CORNER", 50.09, 8.09);
        Airfields.insert("EAST", 50.0, 8.11);
        assertEquals(List.of("EAST"), designators(resolver.query(
                AirfieldReverseGeocoderUriBuilder.nearestAirfield(fix), null, null, null, null)));

        for (int i = 0; i < 10; i++) {
            // The ten C airfields are 0.45 degrees off in latitude and 0.36 to 0.45 off in
            // longitude, at least about 0.576 degrees away, while EAST10 is 0.51 off in longitude
            // only. EAST10 must still rank third, ahead of all ten.
            Airfields.insert("C" + i, 50.45, 7.55 + i * 0.01);
        }
        Airfields.insert("EAST10", 50.0, 8.51);
        assertEquals(List.of("EAST", "CORNER", "EAST10"), designators(resolver.query(
                AirfieldReverseGeocoderUriBuilder.nearest10Airfields(fix), null, null, null, null)).subList(0, 3));
    }

    @Test
    public void malformedPositionsGiveNoCursorAndUnknownUrisAreRefused() {
        // In each path a number between the asterisks is either not a number or missing, and the
        // query answers null rather than throwing.
        for (String path : new String[] {"airfields_nrst/*abc*8.0", "airfields_here/*50.0*", "airfields_10nrst/*50.0"}) {
            assertNull(path, resolver.query(Uri.withAppendedPath(AUTHORITY_URI, path), null, null, null, null));
        }
        Uri unknown = Uri.withAppendedPath(AUTHORITY_URI, "runways");
        // A path the provider does not know is refused with IllegalArgumentException, for insert
        // as well as query.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, new ContentValues()));

        Location fix = at(50.0, 8.0);
        // Table and ten-nearest URIs report the list type, while row, nearest and here URIs report
        // the single-item type.
        assertEquals(AirfieldProvider.CONTENT_TYPE, resolver.getType(CONTENT_URI));
        assertEquals(AirfieldProvider.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(CONTENT_URI, 1)));
        assertEquals(AirfieldProvider.CONTENT_ITEM_TYPE, resolver.getType(AirfieldReverseGeocoderUriBuilder.nearestAirfield(fix)));
        assertEquals(AirfieldProvider.CONTENT_ITEM_TYPE, resolver.getType(AirfieldReverseGeocoderUriBuilder.airfieldHere(fix)));
        assertEquals(AirfieldProvider.CONTENT_TYPE, resolver.getType(AirfieldReverseGeocoderUriBuilder.nearest10Airfields(fix)));
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static List<String> designators(Cursor cursor) {
        List<String> designators = new ArrayList<>();
        // Try-with-resources closes the cursor after the designator column of each row has been
        // read.
        try (cursor) {
            while (cursor.moveToNext()) {
                designators.add(cursor.getString(AirfieldColumns.IDX_DESIGNATOR));
            }
        }
        return designators;
    }
}
