package de.calmetro.android.airfieldrevgeocoder.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The content provider to access the airfields database.
 */
public class AirfieldProvider extends ContentProvider implements AirfieldColumns {

	/**
	 * Match codes returned by URI_MATCHER; query, getType, delete and update all switch on them,
	 * so each must be unique.
	 */
	private static final int AIRFIELDS = 1;
	private static final int AIRFIELD_ID = 2;
	private static final int NRST_AIRFIELD = 3;
	private static final int AIRFIELD_HERE = 4;
	private static final int NRST10_AIRFIELDS = 5;
	

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.airfieldrevgeocoder.airfield";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.airfieldrevgeocoder.airfield";

	/**
	 * Used only when a whole-table query passes a null sort order. Single-id queries pass the
	 * caller's order through unchanged.
	 */
	public static final String DEFAULT_SORT = "designator DESC";

	private static final UriMatcher URI_MATCHER;

	private static final String TAG = "AirfieldProvider";

	private static final boolean DEBUG = false;

	/** Half the side, in degrees, of the boxes that rangeQuery searches for one and for ten airfields. */
	private static final double RANGE_DEGREES = 0.1;
	private static final double RANGE10_DEGREES = 0.5;

	/**
	 * The helper opens or creates the database only on the first getReadableDatabase or
	 * getWritableDatabase call, not in onCreate.
	 */
	private Database db;


	/**
	 * method to return all field names available in the airfields table.
	 * 
	 * @return a string array with all attribute names
	 */
	public static String[] allFields() {
		return AirfieldsTable.allColumnNames();
	}


	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		int count = 0;
		SQLiteDatabase dbCon;

		// handling deletion
		switch (URI_MATCHER.match(uri)) {
		case AIRFIELDS:
			count = db.getWritableDatabase().delete(AirfieldsTable.TABLE_NAME, where, whereArgs);
			break;

		case AIRFIELD_ID:

			// UriMatcher's '#' matches digits only, so segment 1 of "airfields/#" is the numeric
			// row id. The caller's where clause is put in parentheses so that its ORs cannot widen
			// the match beyond that id.
			String segment = uri.getPathSegments().get(1);

			dbCon = db.getWritableDatabase();

			count = dbCon.delete(AirfieldsTable.TABLE_NAME,
					ID
							+ "="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);

			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);

		}
		// Listeners are notified with the URI as given, even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		// These URIs yield at most one row, so they report the item type.
		case AIRFIELD_HERE:
		case NRST_AIRFIELD:
		case AIRFIELD_ID:
			return CONTENT_ITEM_TYPE;

		case AIRFIELDS:
		case NRST10_AIRFIELDS:
			return CONTENT_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		switch (URI_MATCHER.match(uri)) {
		case AIRFIELDS:

			// The helper's database stays open, as for query, update and delete, which share it.
			SQLiteDatabase dbCon = db.getWritableDatabase();
			// insertOrThrow throws SQLException on failure instead of returning -1, so newUri
			// always names a stored row.
			long rowID = dbCon.insertOrThrow(AirfieldsTable.TABLE_NAME, null, initialValues);

			// For example, rowID 42 gives CONTENT_URI/42, which matches AIRFIELD_ID.
			Uri newUri = ContentUris.withAppendedId(AirfieldReverseGeocoderUriBuilder.CONTENT_URI, rowID);

			getContext().getContentResolver().notifyChange(newUri, null);

			return newUri;

		default:
			throw new IllegalArgumentException("Insert not possible for this URI: " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		db = new Database(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(AirfieldsTable.TABLE_NAME);
		Cursor cu;
		// For table queries the returned Cursor belongs to the caller. The position paths close
		// their own cursors and return MatrixCursors.
		SQLiteDatabase dbCon = db.getReadableDatabase();

		switch (URI_MATCHER.match(uri)) {

		// whole list of airfields
		case AIRFIELDS:
			String orderBy;

			if (sortOrder == null) {
				orderBy = DEFAULT_SORT;
			} else {
				orderBy = sortOrder;
			}

			// The projection argument is not used. Every URI returns allFields(), so all results
			// share one column layout for the IDX_* constants.
			cu = qb.query(dbCon, // The database to query
					allFields(), // The columns to return from the query
					selection, // The columns for the where clause
					selectionArgs, // The values for the where clause
					null, // don't group the rows
					null, // don't filter by row groups
					orderBy // The sort order
			);
			return cu;

			// one specific airfield from table
		case AIRFIELD_ID:
			qb.appendWhere(ID + "=" + uri.getPathSegments().get(1));
			cu = qb.query(dbCon, // The database to query
					allFields(), // The columns to return from the query
					selection, // The columns for the where clause
					selectionArgs, // The values for the where clause
					null, // don't group the rows
					null, // don't filter by row groups
					sortOrder // The sort order
			);

			return cu;

			// query for nearest airfield based on {latitude, longitude}
		case NRST_AIRFIELD:

			Location loc1 = parsePosition(uri.getPathSegments().get(1));

			// A malformed position yields a null Cursor, not an empty one, so callers must check
			// for null.
			if (loc1 == null)
				return null;

			// This first searches a box of ±0.1 degrees. The whole table is scanned when the box is
			// empty or its nearest row lies beyond the box's nearest edge, so the result is empty
			// only for an empty table.
			Object[] arrayResult = rangeQuery(dbCon, loc1.getLatitude(), loc1.getLongitude());

			// could not find anything in range, or a row outside it may be nearer - do a brute
			// force result gathering
			if (arrayResult == null || beyondBoxEdge(loc1, (Double) arrayResult[IDX_LATITUDE], (Double) arrayResult[IDX_LONGITUDE], RANGE_DEGREES)) {
				return nearestBruteForce(dbCon, loc1.getLatitude(), loc1.getLongitude());
			}

			else {
				// return it as Cursor so it can be accessed by all clients in the same way.
				MatrixCursor mCu = new MatrixCursor(allFields());
				mCu.addRow(arrayResult);

				return mCu;
			}

			// queries for airfield nearest to {latitude, longitude}, only within the search range
		case AIRFIELD_HERE:
			Location loc2 = parsePosition(uri.getPathSegments().get(1));

			if (loc2 == null)
				return null;

			// this is the same as for nrst_airfield - so reuse
			Object[] arrayResult2 = rangeQuery(dbCon, loc2.getLatitude(), loc2.getLongitude());

			// Unlike NRST_AIRFIELD there is no fallback. Nothing inside the box gives an empty
			// cursor.
			MatrixCursor mCu2 = new MatrixCursor(allFields());
			if (arrayResult2 != null)
				mCu2.addRow(arrayResult2);

			return mCu2;
			
		case NRST10_AIRFIELDS:
			Location loc10 = parsePosition(uri.getPathSegments().get(1));

			if (loc10 == null)
				return null;
			
			// This uses a box of ±0.5 degrees. With fewer than 10 hits, or a 10th beyond the box's
			// nearest edge, the whole table is scanned, so the cursor holds min(10, table rows) rows.
			List<AirfieldRow> arrayResult10 = rangeQuery(dbCon, loc10.getLatitude(), loc10.getLongitude(), 10);
			
			if (arrayResult10 == null || arrayResult10.size() < 10
					|| beyondBoxEdge(loc10, arrayResult10.get(9).lat, arrayResult10.get(9).lon, RANGE10_DEGREES)) {
				return nearestBruteForce(dbCon, loc10.getLatitude(), loc10.getLongitude(), 10);
			}

			else {
				MatrixCursor mCu10 = new MatrixCursor(allFields());
				// The rows are already sorted nearest first by scanForNearest.
				for (AirfieldRow row : arrayResult10) {
					mCu10.addRow(row.toObjectArray());
				}
				return mCu10;
			}
			
			

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

	}

	/**
	 * This method runs a query on the database using a SQL where clause which defines the range for the latitude and longitude to search
	 * for airfields in their range. Only the nearest airfield found in that range is returned.
	 * 
	 * @param dbCon
	 *            - the database to query
	 * @param lat
	 *            - latitude value
	 * @param lon
	 *            - longitude value
	 * @return the row of the nearest airfield in range. Returns null if no results where found.
	 */
	private Object[] rangeQuery(SQLiteDatabase dbCon, double lat, double lon) {

		
		// lat +/- 0.1 degrees, lon +/- 0.1 degrees
		

		SQLiteQueryBuilder qbTemp = new SQLiteQueryBuilder();

		qbTemp.setTables(AirfieldsTable.TABLE_NAME);

		// The values must follow RANGE_CLAUSE order: low lat, high lat, low lon, high lon. For
		// example, lat 50.0 gives 49.9 to 50.1, about 22 km north-south but only about 14 km
		// east-west at that latitude. They are bound as text, and the REAL affinity of the columns
		// makes SQLite compare them as numbers.
		String[] whereValues = { Double.toString(lat - RANGE_DEGREES),
				Double.toString(lat + RANGE_DEGREES), Double.toString(lon - RANGE_DEGREES),
				Double.toString(lon + RANGE_DEGREES), };

		Cursor localQuery = qbTemp.query(dbCon, allFields(), AirfieldsTable.RANGE_CLAUSE, whereValues, null, null, null);

		Object[] lastResultRow = scanForNearest(localQuery, lat, lon);

		// we don't need the cursor anymore, so close it - we have the result row
		localQuery.close();

		// null if nothing is in range, the caller decides about a brute force fallback
		return lastResultRow;

	}

	/**
	 * This method runs a query on the database using a SQL where clause which defines the range for the latitude and longitude to search
	 * for airfields in their range. The nearest airfields found in that range are returned.
	 * 
	 * @param dbCon
	 *            - the database to query
	 * @param lat
	 *            - latitude value
	 * @param lon
	 *            - longitude value
	 * @param limit - the number of values to return
	 * @return - a list containing the closest airfields to the requested value, or null if nothing was found.
	 */
	private List<AirfieldRow> rangeQuery(SQLiteDatabase dbCon, double lat, double lon, int limit) {

		
		// lat +/- 0.5 degrees, lon +/- 0.5 degrees
		

		SQLiteQueryBuilder qbTemp = new SQLiteQueryBuilder();

		qbTemp.setTables(AirfieldsTable.TABLE_NAME);

		// For example, lat 50.0 gives 49.5 to 50.5, about 111 km north-south and about 72 km
		// east-west at that latitude.
		String[] whereValues = { Double.toString(lat - RANGE10_DEGREES),
				Double.toString(lat + RANGE10_DEGREES), Double.toString(lon - RANGE10_DEGREES),
				Double.toString(lon + RANGE10_DEGREES), };

		Cursor localQuery = qbTemp.query(dbCon, allFields(), AirfieldsTable.RANGE_CLAUSE, whereValues, null, null, null);

		List<AirfieldRow> lastResultRow = scanForNearest(localQuery, lat, lon, limit);

		// we don't need the cursor anymore, so close it - we have the result row
		localQuery.close();

		// null if nothing is in range, the caller decides about a brute force fallback
		return lastResultRow;

	}

	/**
	 * A box of ±degrees is narrower east-west than north-south and reaches farther at its corners,
	 * so its rows are surely nearer than every row outside only within the distance from its
	 * centre to its nearest edge. Returns whether the row at rowLat/rowLon lies beyond that.
	 */
	private static boolean beyondBoxEdge(Location centre, double rowLat, double rowLon, double degrees) {
		float[] row = new float[1];
		float[] northSouth = new float[1];
		float[] eastWest = new float[1];
		Location.distanceBetween(centre.getLatitude(), centre.getLongitude(), rowLat, rowLon, row);
		// The edge toward the equator is the nearer one, since a degree of latitude is shortest there.
		Location.distanceBetween(centre.getLatitude(), centre.getLongitude(),
				centre.getLatitude() - Math.copySign(degrees, centre.getLatitude()), centre.getLongitude(), northSouth);
		Location.distanceBetween(centre.getLatitude(), centre.getLongitude(), centre.getLatitude(), centre.getLongitude() + degrees, eastWest);
		return row[0] > Math.min(northSouth[0], eastWest[0]);
	}

	
	/**
	 * Parses a segment built by construct, e.g. "*51.5*7.25". Its first char is the separator, so
	 * splitting gives ["", "51.5", "7.25"]. Returns null unless there are exactly three parts and
	 * both numbers parse. "*51.5*" gives only two parts, because split drops trailing empty
	 * strings.
	 */
	private Location parsePosition(String pathSegment) {
		Location result;

		// see AirfieldReverseGeocoderUriBuilder.construct for the data segment
		String[] parts = pathSegment.split("\\" + pathSegment.charAt(0)); // split and remove separator. Separator is the
																			// first char in the string so use this to
																			// split

		if (parts.length != 3) {
			// The backslash above makes the separator literal, since '*' is a regex quantifier.
			Log.e(TAG, "Error in path for nearest airfield, path=" + pathSegment);
			result = null;
		}

		else {
			// The provider name only labels the Location.
			result = new Location(TAG);
			try {
				result.setLatitude(Double.parseDouble(parts[1]));
				result.setLongitude(Double.parseDouble(parts[2]));
			} catch (NumberFormatException e) {
				Log.e(TAG, "Error in path for nearest airfield, path=" + pathSegment);
				result = null;
			}

		}

		return result;
	}
	

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		int count = 0;

		switch (URI_MATCHER.match(uri)) {
		case AIRFIELDS:
			count = db.getWritableDatabase().update(AirfieldsTable.TABLE_NAME, values, where, whereArgs);
			break;

		case AIRFIELD_ID:
			String segment = uri.getPathSegments().get(1);

			// This composes the id and the where clause the same way as delete.
			count = db.getWritableDatabase().update(AirfieldsTable.TABLE_NAME, values,
					ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND ("
							+ where + ')' : ""), whereArgs);

			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * this method runs a brute force search for the nearest airfield in the database to the given latitude/longitude Location
	 * 
	 * @param dbCon
	 *            the database to query.
	 * @param longitude the longitude coordinate
	 * @param latitude the latitude coordinate
	 */
	private Cursor nearestBruteForce(SQLiteDatabase dbCon, double latitude, double longitude) {
		// "brute force" - scan all rows and find the nearest airfield.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(AirfieldsTable.TABLE_NAME);

		// Reads every row, so the cost grows with table size. It runs only after the box search
		// found nothing.
		Cursor result = qb.query(dbCon, allFields(), null, null, null, null, null);

		Object[] arrayResult = scanForNearest(result, latitude, longitude);

		// need to close the query
		result.close();

		// return it as Cursor so it can be accessed by all clients in the same way.
		MatrixCursor mCu = new MatrixCursor(allFields());
		// An empty table gives an empty cursor here, not null.
		if (arrayResult != null)
			mCu.addRow(arrayResult);

		return mCu;
	}

	/**
	 * This method runs a brute force method to find the nearest airfields to the given location. It processes the rows in the table
	 * and returns the nearest airfields from it.
	 * 
	 * @param dbCon
	 *            the database connection.
	 * @param latitude
	 *            the latitude to find nearby airfields
	 * @param longitude
	 *            the longitude to find nearby airfields
	 * @param limit
	 *            the number of airfields to return
	 * @return - a Cursor with the data of the nearest airfields
	 */
	private Cursor nearestBruteForce(SQLiteDatabase dbCon, double latitude,
			double longitude, int limit) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(AirfieldsTable.TABLE_NAME);

		Cursor result = qb.query(dbCon, allFields(), null, null, null, null, null);

		// Same full scan; the result holds min(limit, rows) entries, nearest first.
		List<AirfieldRow> arrayResult = scanForNearest(result, latitude, longitude, limit);

		// need to close the query
		result.close();

		// return it as Cursor so it can be accessed by all clients in the same way.
		MatrixCursor mCu = new MatrixCursor(allFields());
		
		if (arrayResult != null) {
			for (AirfieldRow row : arrayResult) {
				mCu.addRow(row.toObjectArray());
			}
		}
		
		return mCu;
	}

	/**
	 * This method scans the result for the nearest airfield to the received position. It does it row by row, starting
	 * with the first row and processing all rows in the result.
	 * 
	 * 
	 * @param cursor
	 *            the airfields which should be processed
	 * @param lat latitude
	 * @param lon longitude
	 * @return an object array with the final results, or null if the cursor is empty. Each array field holds one of the columns
	 *         defined in AirfieldsTable.allColumnNames().
	 * 
	 * @see AirfieldsTable#allColumnNames()
	 */
	private Object[] scanForNearest(Cursor cursor, double lat, double lon) {
		// Expects the allFields() layout: _id at 0, then designator, latitude and longitude at the
		// IDX_* positions.
		long _ID = -1;
		double latFinal = 0;
		double lonFinal = 0;
		String designatorFinal = null;

		// distance in meters
		float distanceFinal = Float.MAX_VALUE;

		if (cursor.moveToFirst()) {
			do {
				double latTemp = cursor.getDouble(AirfieldReverseGeocoderUriBuilder.IDX_LAT);
				double lonTemp = cursor.getDouble(AirfieldReverseGeocoderUriBuilder.IDX_LON);

				float[] dist = new float[1];
				// distanceBetween writes the distance in meters into dist[0].
				Location.distanceBetween(latTemp, lonTemp, lat, lon, dist);
				float distanceTmp = dist[0];

				// Starting from Float.MAX_VALUE, the first row always wins. The strict < keeps the
				// earliest row when distances tie.
				if (distanceTmp < distanceFinal) {
					designatorFinal = cursor.getString(AirfieldReverseGeocoderUriBuilder.IDX_DESIGNATOR);
					_ID = cursor.getLong(IDX_ID);
					lonFinal = lonTemp;
					latFinal = latTemp;
					distanceFinal = distanceTmp;
				}

			} while (cursor.moveToNext());
		} else
			return null;

		// Same order as allColumnNames, so it fits a MatrixCursor built on allFields().
		return new Object[] { _ID, designatorFinal, latFinal, lonFinal };

	}
	
	
	
	/**
	 * This method scans the result for the nearest airfields to the received position. It does it row by row, starting
	 * with the first row and processing all rows in the result.
	 * 
	 * 
	 * @param cursor
	 *            the airfields which should be processed
	 * @param lat latitude
	 * @param lon longitude
	 * @param limit - the number of nearby airfields to find (from low to high distance)
	 * @return a list of the nearest airfields sorted by distance, or null if the cursor is empty.
	 * 
	 */
	private List<AirfieldRow> scanForNearest(Cursor cursor, double lat, double lon, int limit) {
		// Kept sorted ascending and never longer than limit, so once full, index limit-1 is the
		// farthest kept row.
		List<AirfieldRow> result = new ArrayList<>();
		Comparator<AirfieldRow> comparator = new AirfieldRowComparator();
		
		double latTemp;
		double lonTemp;
		// One array is reused; each distanceBetween call overwrites dist[0].
		float[] dist = new float[1];
		
		if (cursor.moveToFirst()) {
			do {
			     latTemp = cursor.getDouble(AirfieldReverseGeocoderUriBuilder.IDX_LAT);
			     lonTemp = cursor.getDouble(AirfieldReverseGeocoderUriBuilder.IDX_LON);
			     Location.distanceBetween(latTemp, lonTemp, lat, lon, dist);
			     float distanceTmp = dist[0];
			     String designatorTemp = cursor.getString(AirfieldReverseGeocoderUriBuilder.IDX_DESIGNATOR);
			     long idTemp = cursor.getLong(IDX_ID);
			    
			     // Until the list is full, every row is taken.
			     if (result.size() < limit) { 
			    	 result.add( new AirfieldRow(designatorTemp, idTemp, latTemp, lonTemp,distanceTmp));
			    	 Collections.sort(result, comparator);
			     }
			    	
			     else if (distanceTmp < result.get(limit-1).dist) {
			    	 // A row replaces the farthest only when strictly nearer, so ties keep earlier
			    	 // rows. For example, limit 3 with [1, 2, 5] km and a new 4 km gives [1, 2,
			    	 // 4].
			    	 result.remove(limit-1); // remove the highest
			    	 result.add(new AirfieldRow(designatorTemp, idTemp, latTemp, lonTemp,distanceTmp));
			    	 Collections.sort(result, comparator);
			     }
			    	 
			} while (cursor.moveToNext());
		} else
			return null;

		return result;

	}
	
	
	static {
		// The patterns differ in first segment or segment count, so each URI maps to one code. '*'
		// matches any single segment, and unmatched URIs give NO_MATCH and reach the default
		// branches.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AirfieldReverseGeocoderUriBuilder.AUTHORITY, AirfieldReverseGeocoderUriBuilder.AIRFIELDS_PATH, AIRFIELDS);
		URI_MATCHER.addURI(AirfieldReverseGeocoderUriBuilder.AUTHORITY, AirfieldReverseGeocoderUriBuilder.AIRFIELD_PATH, AIRFIELD_ID);
		URI_MATCHER.addURI(AirfieldReverseGeocoderUriBuilder.AUTHORITY, AirfieldReverseGeocoderUriBuilder.NRST_AIRFIELD_PATH, NRST_AIRFIELD);
		URI_MATCHER.addURI(AirfieldReverseGeocoderUriBuilder.AUTHORITY, AirfieldReverseGeocoderUriBuilder.AIRFIELD_HERE_PATH, AIRFIELD_HERE);
		URI_MATCHER.addURI(AirfieldReverseGeocoderUriBuilder.AUTHORITY, AirfieldReverseGeocoderUriBuilder.NRST10_AIRFIELD_PATH, NRST10_AIRFIELDS);
	}


	
	/**
	 * One candidate with its distance in meters. dist is used only for ordering and toString.
	 */
	static class AirfieldRow {
		final String designator;
		final long id;
		final double lat;
		final double lon;
		final float dist;
		
		AirfieldRow(String designator, long id, double lat, double lon, float dist) {
			super();
			this.id = id;
			this.lat = lat;
			this.lon = lon;
			this.dist = dist;
			this.designator = designator;
		}
		
		Object[] toObjectArray() {
			// Same order as allColumnNames. dist is left out so the row fits a MatrixCursor on
			// allFields().
			return new Object[] { id, designator, lat, lon };
		}
		
		@Override
		public String toString() {
			return designator + ", " + dist;
			
		}
		
		  
	}
	
	static class AirfieldRowComparator implements Comparator<AirfieldRow> {

		@Override
		public int compare(AirfieldRow o1, AirfieldRow o2) {
			// Ascending distance, nearest first.
			return Float.compare(o1.dist, o2.dist);
		}

		
		
	}

}
