/*
 * Drives the launcher activity under Robolectric against three airfields entered through the
 * provider before each test: AAA at 50.0/8.0, BBB at 50.05/8.05 and CCC at 51.0/9.0. Each lookup
 * test clicks a button, then hands a fix to the shadow location manager through fix, runs the main
 * looper and reads the designator view. The tests also query the shadow location manager for its
 * registered listeners, which shows when a lookup starts and stops listening. Permission is
 * granted before opening, except in the test that checks the request itself.
 */
package de.calmetro.android.airfieldrevgeocoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.MessageFormat;

import de.calmetro.android.airfieldrevgeocoder.database.AirfieldReverseGeocoderUriBuilder;

@RunWith(RobolectricTestRunner.class)
public class AirfieldReverseGeocoderActivityTest {

    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow of the application's location manager; simulateLocation on it reaches the
        // listeners that the activity registers there.
        locations = shadowOf(app.getSystemService(LocationManager.class));
        Airfields.insert("AAA", 50.0, 8.0);
        Airfields.insert("BBB", 50.05, 8.05);
        Airfields.insert("CCC", 51.0, 9.0);
    }

    @Test
    public void opensWithVersionAndCountReadAtEachStart() {
        ActivityController<? extends Activity> main = Start.open(Start.launcherIntent());

        assertTrue(text(main.get(), R.id.info).contains("1.3.6-R(21)"));
        assertEquals(MessageFormat.format(app.getString(R.string.tmpl_no_of_airfields), 3), text(main.get(), R.id.dbinfo));

        Airfields.insert("DDD", 40.0, 2.0);
        // Stopping and starting again shows that the count in dbinfo is read on each start, not
        // once at creation, because the fourth airfield inserted in between appears.
        main.stop().restart().start();
        assertEquals(MessageFormat.format(app.getString(R.string.tmpl_no_of_airfields), 4), text(main.get(), R.id.dbinfo));
    }

    @Test
    public void nearestShowsTheNearestAirfieldInTheBoxOrFarther() {
        Activity main = openGranted();

        assertEquals("AAA", lookup(main, R.id.btn_nearest, 50.01, 8.01));
        // At 50.5/8.5 BBB is 0.45 degrees off in each coordinate and AAA and CCC are 0.5 off, so
        // the nearest button reports BBB even though none lies close.
        assertEquals("BBB", lookup(main, R.id.btn_nearest, 50.5, 8.5));

        // A delete with no selection empties the table, after which the same fix yields the
        // no-match message.
        app.getContentResolver().delete(AirfieldReverseGeocoderUriBuilder.CONTENT_URI, null, null);
        assertEquals(app.getString(R.string.err_no_match), lookup(main, R.id.btn_nearest, 50.01, 8.01));
    }

    @Test
    public void hereShowsOnlyTheAirfieldInTheBox() {
        Activity main = openGranted();

        // At 50.04/8.04 BBB is 0.01 off in each coordinate and AAA is 0.04 off, so BBB is both
        // nearer and inside the box.
        assertEquals("BBB", lookup(main, R.id.btn_here, 50.04, 8.04));
        // Here does not fall back: with nothing near 50.5/8.5 it reports no match where the
        // nearest button gave BBB.
        assertEquals(app.getString(R.string.err_no_match), lookup(main, R.id.btn_here, 50.5, 8.5));
    }

    @Test
    public void tenNearestListsUpToTenNearestFirst() {
        // N10 is inserted first, so the order shown comes from distance, not insertion order; N10
        // at 0.10 degrees is the eleventh and is cut off, and AAA lies 0.5 degrees east.
        for (int i = 10; i >= 0; i--) {
            Airfields.insert("N" + i, 50.0 + i * 0.01, 7.5);
        }
        Activity main = openGranted();

        // Designators are joined with two spaces, including after the last one.
        assertEquals("N0  N1  N2  N3  N4  N5  N6  N7  N8  N9  ", lookup(main, R.id.btn_nearest10, 50.0, 7.5));
    }

    @Test
    public void aLookupListensUntilItsFixOrUntilTheScreenIsDestroyed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<? extends Activity> main = Start.open(Start.launcherIntent());
        main.get().findViewById(R.id.btn_nearest).performClick();
        main.get().findViewById(R.id.btn_here).performClick();
        // Two clicks leave one listener, and the fix at 50.5/8.5 gives no match. That is the
        // answer of here, not the BBB that nearest would give, so the second click takes over from
        // the first.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        assertEquals(app.getString(R.string.err_no_match), fix(main.get(), 50.5, 8.5));
        // The listener is removed once its fix has been shown.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        main.get().findViewById(R.id.btn_nearest).performClick();
        // A lookup still waiting for its fix when the activity is destroyed must not leave its
        // listener registered.
        main.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void asksForThePermissionAndNeedsAnEnabledProvider() {
        Activity main = Start.open(Start.launcherIntent()).get();
        main.findViewById(R.id.btn_nearest10).performClick();
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // A denial registers no listener, so nothing waits for a fix.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The same request answered as granted, after the permission is granted to the app, starts
        // the pending ten-nearest lookup.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("AAA  BBB  CCC  ", fix(main, 50.0, 8.0));

        // With location turned off, the here click shows the no-location message in the designator
        // view instead of waiting for a fix.
        locations.setLocationEnabled(false);
        main.findViewById(R.id.btn_here).performClick();
        assertEquals(app.getString(R.string.err_no_loc_avail), text(main, R.id.designator));
    }

    private Activity openGranted() {
        // Granting before opening lets a click start listening at once, without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Start.open(Start.launcherIntent()).get();
    }

    private String lookup(Activity main, int button, double latitude, double longitude) {
        main.findViewById(button).performClick();
        return fix(main, latitude, longitude);
    }

    /** Delivers one location fix, as the device does, and gives what the screen then shows. */
    private String fix(Activity main, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        // Idling the main looper runs the work the fix caused on it, so the designator view is
        // updated before it is read.
        shadowOf(main.getMainLooper()).idle();
        return text(main, R.id.designator);
    }

    private static String text(Activity activity, int id) {
        // Assumes the view with that id is a TextView; any other view makes the cast throw
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
