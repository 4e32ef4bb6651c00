/*
 * Lets the user look up airfields from the device's current position. Each of the three buttons
 * asks for fine-location permission if needed, picks the best enabled location provider and
 * registers a listener. The first non-null fix is turned into a content URI and queried through
 * the content resolver. The listener's flags choose whether the screen shows the single nearest
 * designator, the ten nearest ones, or the airfield at the spot itself. The fields lm and ll hold
 * the one pending location request, and every lookup removes it before querying, so each button
 * press gives one result.
 */
package de.calmetro.android.airfieldrevgeocoder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.calmetro.android.airfieldrevgeocoder.database.AirfieldColumns;
import de.calmetro.android.airfieldrevgeocoder.database.AirfieldReverseGeocoderUriBuilder;
import de.calmetro.android.airfieldrevgeocoder.database.Database;

public class AirfieldReverseGeocoderActivity extends MyActivity {

    private static final String TAG = AirfieldReverseGeocoderActivity.class.getSimpleName();
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private static final boolean SEND = DEBUG && true;

    /**
     * These request codes tie a permission dialog back to the button that opened it, and
     * onRequestPermissionsResult maps each one back to the matching initLocationService flags.
     */
    private static final int RQ_PERMISSIONS_HERE = 7600;
    private static final int RQ_PERMISSIONS_NRST = 7601;
    private static final int RQ_PERMISSIONS_10NRST = 7602;

    private TextView designatorText;
    /**
     * lm is created on the first lookup and then kept. ll is the listener of the pending lookup,
     * or null when none is waiting; stopLocationUpdates acts only when both are set.
     */
    private LocationManager lm = null;
    private LocationListener ll = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        designatorText = findViewById(R.id.designator);

        Button nearestBtn = findViewById(R.id.btn_nearest);
        nearestBtn.setOnClickListener(v -> handleNearestButton());

        Button hereBtn = findViewById(R.id.btn_here);
        hereBtn.setOnClickListener(v -> handleHereButton());

        Button nearest10Btn = findViewById(R.id.btn_nearest10);
        nearest10Btn.setOnClickListener(v -> handleNearest10Button());

        //
        //  Display the info text including the app version...
        //
        TextView info = findViewById(R.id.info);
        // Version info...
        String version = "";
        try {
            Context context = getApplicationContext();
            PackageManager manager = context.getPackageManager();
            PackageInfo pkgInfo = manager.getPackageInfo (getPackageName(), 0);

            // Joins versionName and versionCode in parentheses; for example, name 2.0 and code 5
            // give 2.0(5).
            StringBuilder sb = new StringBuilder()
                    .append (pkgInfo.versionName)
                    .append("(")
                    .append (pkgInfo.versionCode)
                    .append(")");

            version = sb.toString();

        }
        catch (PackageManager.NameNotFoundException e) {
            // Fall back to the version stored in the resources.
            version = getResources().getString(R.string.app_version);
        }

        // The version fills argument {0} of the info template, and the result is parsed as HTML so
        // the template may carry markup.
        Spanned textHtml = Html.fromHtml (getFormattedTemplate (R.string.txt_template_info, version));
        info.setText (textHtml);
    }  // End onCreate().

    @Override
    protected void onStart() {
        super.onStart();

        Database db = new Database(getApplicationContext());

        TextView dbInfo = findViewById(R.id.dbinfo);
        // This runs on every start, so the airfield count is read again each time the screen
        // returns.
        dbInfo.setText(getFormattedTemplate(R.string.tmpl_no_of_airfields, db.getNoOfAirfields()));
    }

    /*
     * Button Nearest Airfield clicked, we need to determine the nearest airfield
     */
    private void handleNearestButton() {
        // Clearing the text first means an old result never stays visible while the new fix is
        // awaited.
        designatorText.setText ("");

        initLocationService(true, false);
    }

    /*
     * Button 10 Nearest Airfields clicked, we need to determine the 10 nearest airfields
     */
    private void handleNearest10Button() {
        designatorText.setText ("");

        initLocationService(true, true);
    }

    /*
     * Button Here clicked, we need to determine at which airfield I am located
     */
    private void handleHereButton() {
        designatorText.setText ("");

        initLocationService(false, false);
    }

    private void nearestAirfield (Location l) {
        // A null fix is ignored and the listener stays registered, so the next fix gets another
        // try.
        if (l == null) {
            return;
        }

        // Updates stop before the query, which makes the lookup run once per button press.
        stopLocationUpdates();

        Cursor cur = null;

        try {
            Uri uri = AirfieldReverseGeocoderUriBuilder.nearestAirfield(l);
            cur = getContentResolver().query(uri, null, null, null, null);

            // Extract nearest airfield and display it
            displayAirfieldName (cur);
        }
        catch (Exception ex) {
            // Any failure while querying or reading shows the provider error, the same as a null
            // cursor.
            displayAirfieldName (null);
        }
        finally {
            // The cursor is closed on every path, including after an exception.
            if (cur != null) {
                cur.close();
            }
        }
    }

    private void nearest10Airfields (Location l) {
        if (l == null) {
            return;
        }

        stopLocationUpdates();

        StringBuilder sb = new StringBuilder ("");

        Cursor cur = null;
        try {
            Uri uri = AirfieldReverseGeocoderUriBuilder.nearest10Airfields(l);
            cur = getContentResolver().query(uri, null, null, null, null);

            // Extract nearest airfields and display them
            if (cur != null) {
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop body
                // never runs and the text is set to an empty string. Designators are joined with
                // two trailing spaces each; three rows A, B, C give "A  B  C  ".
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    sb.append(cur.getString(AirfieldColumns.IDX_DESIGNATOR));
                    sb.append("  ");
                }

                Log.d (TAG, "nearest airfields " + sb);

                designatorText.setText(sb.toString());
            }
       }
       catch (Exception ex) {
           // A null cursor above leaves the text blank, while an exception here shows the provider
           // error.
           displayAirfieldName (null);
       }
       finally {
            if (cur != null) {
                cur.close();
            }
       }
    }

    /**
     * Maps the cursor to one of three outcomes: null gives the provider error, no rows gives the
     * no-match text, and otherwise only the first row's designator is shown.
     */
    private void displayAirfieldName (Cursor cur) {
        if (cur == null) {
            designatorText.setText (getResources().getString(R.string.err_provider));
            return;
        }

        if (!cur.moveToFirst()) {
            designatorText.setText (getResources().getString(R.string.err_no_match));
            return;
        }

        // The designator is read by fixed column index, so the cursor must have it at position 1,
        // as AirfieldColumns defines.
        String icaoDesignator = cur.getString(AirfieldColumns.IDX_DESIGNATOR);

        designatorText.setText (icaoDesignator);
    }

    /**
     * Follows the same one-shot pattern as nearestAirfield, but builds its URI with airfieldHere.
     */
    private void airfieldHere (Location l) {
        if (l == null) {
            return;
        }

        stopLocationUpdates();

        Cursor cur = null;
        try {
            Uri uri = AirfieldReverseGeocoderUriBuilder.airfieldHere(l);
            cur = getContentResolver().query(uri, null, null, null, null);

            // Extract the airfield at this location and display it
            displayAirfieldName (cur);
        }
        catch (Exception ex) {
            displayAirfieldName (null);
        }
        finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * An inner class, so it can call the activity's lookup methods. The two flags fixed at
     * construction choose which lookup a fix triggers, and nearest10 is only consulted when
     * nearest is true.
     */
    class MyLocationListener implements LocationListener {
        private final boolean nearest;
        private final boolean nearest10;

        MyLocationListener (boolean nearest, boolean nearest10) {
            this.nearest = nearest;
            this.nearest10 = nearest10;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (nearest) {
                if (nearest10) {
                    nearest10Airfields (location);
                }
                else {
                    nearestAirfield(location);
                }
            }
            else {
                airfieldHere (location);
            }
        }

        /**
         * These provider callbacks are left empty, so a disabled provider simply delivers no fix
         * and the text stays blank.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Must be called on a thread with a Looper, as the button handlers are, because
     * requestLocationUpdates without a Looper argument delivers fixes on the calling thread's
     * looper.
     */
    private void initLocationService (boolean nearest, boolean nearest10) {
        if (lm == null) {
            lm = (LocationManager) getSystemService (Context.LOCATION_SERVICE);
        }

        // Later checks overwrite earlier ones, so nearest10 wins: the flags (true, true) move the
        // code from 7600 to 7601 to 7602.
        int requestId = RQ_PERMISSIONS_HERE;

        if (nearest) {
            requestId = RQ_PERMISSIONS_NRST;
        }

        if (nearest10) {
            requestId = RQ_PERMISSIONS_10NRST;
        }

        // Without the permission, this call only opens the dialog and returns. The lookup restarts
        // from onRequestPermissionsResult once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    requestId);

            return;
        }

        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        crit.setAltitudeRequired(false);
        crit.setBearingRequired(false);
        crit.setCostAllowed(false);
        crit.setPowerRequirement(Criteria.NO_REQUIREMENT);

        // Passing true limits the choice to enabled providers, and null means no enabled provider
        // is available.
        String provider = lm.getBestProvider(crit, true);

        if (provider == null) {
            designatorText.setText (getResources().getText (R.string.err_no_loc_avail));
            return;
        }

        // A lookup still waiting for its fix gives way to this one.
        stopLocationUpdates();
        ll = new MyLocationListener (nearest, nearest10);

        // Zero minimum time and zero minimum distance ask for fixes as often as the provider gives
        // them; the first non-null fix ends the lookup.
        lm.requestLocationUpdates (provider, 0, 0, ll);
    }

    @Override public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case RQ_PERMISSIONS_NRST:
            case RQ_PERMISSIONS_10NRST:
            case RQ_PERMISSIONS_HERE:
                // An empty result array comes from an interrupted request and is treated like a
                // cancel.
                if (grantResults.length == 0) {
                    // Request cancelled by User.  Do nothing...
                    break;
                }

                boolean permGranted = true;

                // Every entry must be granted; a single denial ends the handling without starting
                // the lookup.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permGranted = false;
                        break;  // No need to check any more...
                    }
                }

                if (!permGranted) {
                    // Request denied.  Do nothing for now...
                    break;
                }

                // Reruns the lookup with the flags that produced this request code, so the user
                // need not press the button again.
                switch (requestCode) {
                    case RQ_PERMISSIONS_NRST:
                        initLocationService(true, false);
                        break;
                    case RQ_PERMISSIONS_10NRST:
                        initLocationService(true, true);
                        break;
                    case RQ_PERMISSIONS_HERE:
                        initLocationService(false, false);
                        break;
                    default:
                        // Never happens...
                        break;
                }

                break;
            default:
                // Never happens...
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still waiting for its fix ends with the screen.
        stopLocationUpdates();
        // The listener is removed before super, so the location manager no longer holds this
        // activity's listener.
        super.onDestroy();
    }

    /**
     * Does nothing when no lookup is waiting, and clearing ll turns repeated calls into no-ops.
     */
    private void stopLocationUpdates() {
        if (lm != null && ll != null) {
            lm.removeUpdates (ll);
            ll = null;
        }
    }
}
