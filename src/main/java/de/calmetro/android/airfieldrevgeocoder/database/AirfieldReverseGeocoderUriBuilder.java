package de.calmetro.android.airfieldrevgeocoder.database;

import android.location.Location;
import android.net.Uri;

/**
 * that class provides easy access to the URIs supported by the airfield database.
 */
public class AirfieldReverseGeocoderUriBuilder {

	/**
	 * This URI returns the nearest airfield for a location.
	 * 
	 * AUTHORITY/airfields_nrst/*&lt;latitude>*&lt;longitude>
	 */
	public static final String NRST_AIRFIELD_PATH = "airfields_nrst/*";

	/**
	 * This URI returns the 10 nearest airfields to the location
	 * 
	 * AUTHORITY/airfields_10nrst/*&lt;latitude>*&lt;longitude>
	 */
	public static final String NRST10_AIRFIELD_PATH = "airfields_10nrst/*";

	
	/**
	 * This URI returns the airfield nearest to the given location, if one is within the search range.
	 * 
	 * AUTHORITY/airfields_here/*&lt;latitude>*&lt;longitude>
	 */
	public static final String AIRFIELD_HERE_PATH = "airfields_here/*";

	/**
	 * Path to a single airfield by its id.
	 */
	public static final String AIRFIELD_PATH = "airfields/#";

	/**
	 * This URI returns all airfields stored in database.
	 */
	public static final String AIRFIELDS_PATH = "airfields";

	/**
	 * the method to access the "airfields_nrst" path. That is just a URI builder so you don't have to create a URI for
	 * that yourself.
	 * 
	 * @param loc
	 *            the position for which the nearest airfield should be found
	 * @return the URI starting the query in AirfieldProvider
	 */
	public static Uri nearestAirfield(Location loc) {
		// Returns one row unless the table is empty, since the provider falls back to a full scan.
		return construct(loc, NRST_AIRFIELD_PATH);
	}

	
	/**
	 * the method to access the 10 nearest airfields from the airfields table.
	 * 
	 * @param loc
	 *            the position for which the nearest airfields should be found
	 * @return the URI starting the query in AirfieldProvider
	 */
	public static Uri nearest10Airfields(Location loc) {
		// Returns up to 10 rows, nearest first.
		return construct(loc, NRST10_AIRFIELD_PATH);
	}
	
	
	/**
	 * the method to access the airfield nearest to the given location. Only a small range around the location is searched, so
	 * nothing may be found; the "nearestAirfield" method searches the whole table in that case.
	 * 
	 * @param loc
	 *            the position to search around
	 * @return the URI starting the query in AirfieldProvider
	 */
	public static Uri airfieldHere(Location loc) {
		// Returns an empty cursor when nothing lies within ±0.1 degrees.
		return construct(loc, AIRFIELD_HERE_PATH);
	}

	
	/**
	 * Creates a new URI for the given path template and the position
	 */
	private static Uri construct(Location loc, String pathTemplate) {
		String pathWithLatLon = pathTemplate + Double.toString(loc.getLatitude())
				+ COORD_SEPERATOR + Double.toString(loc.getLongitude());

		// withAppendedPath takes the text as already encoded, so the '/' splits it into two path
		// segments and '*' is kept unescaped.
		return Uri.withAppendedPath(AUTHORITY_URI, pathWithLatLon);
	}

	/**
	 * The authority of the airfield provider
	 */
	public static final String AUTHORITY = "de.calmetro.android.airfieldrevgeocoder.airfieldprovider";

	/**
	 * The base URI of the airfield provider.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Uri to access all airfields in database.
	 */
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, AIRFIELDS_PATH);

	/**
	 * the positions are send as URI path, so we have to use an seperator to split them
	 */
	public static final char COORD_SEPERATOR = '*';

	/**
	 * index of the designator in a reverse Geocoder cursor
	 */
	public static final int IDX_DESIGNATOR = 1;

	/**
	 * index of the latitude in a reverse Geocoder cursor
	 */
	public static final int IDX_LAT = 2;

	/**
	 * index of the longitude in a reverse Geocoder cursor
	 */
	public static final int IDX_LON = 3;
}
