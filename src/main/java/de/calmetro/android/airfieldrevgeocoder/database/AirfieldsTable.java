package de.calmetro.android.airfieldrevgeocoder.database;

/**
 * Defines constants (like table name) of the airfields table.
 */
final class AirfieldsTable implements AirfieldColumns {

	/**
	 * The name of this table:<br />
	 * <code>airfields</code>
	 */
	static final String TABLE_NAME = "airfields";

	/**
	 * Creates the table airfields in database:<br />
	 * 
	 * <code>CREATE TABLE airfields (<br/>
	 * _id			INTEGER 	PRIMARY KEY AUTOINCREMENT,<br/>
	 * designator	TEXT		NOT NULL,<br/>
	 * latitude 		REAL	NOT NULL,<br/>
	 * longitude		REAL NOT NULL<br/>
	 * );
	 * </code>
	 */
	static final String SQL_CREATE = "CREATE TABLE airfields (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "designator TEXT NOT NULL,latitude REAL NOT NULL,longitude REAL NOT NULL);";

	/**
	 * drops the complete table
	 */
	static final String SQL_DROP = "DROP TABLE IF EXISTS " + AirfieldsTable.TABLE_NAME;

	/**
	 * this is an sql where clause used to find airfields around the given coordinates. Value order is:<br />
	 * 
	 * <code>[0] -- lowest latitude<br/>
	 * [1] -- highest latitude<br/>
	 * [2] -- lowest longitude<br/>
	 * [3] -- highest longitude</code>
	 */
	static final String RANGE_CLAUSE = "(latitude BETWEEN ? AND ?) AND (longitude BETWEEN ? AND ?)";

	/**
	 * This order is a contract: _id at 0, then designator, latitude and longitude at
	 * IDX_DESIGNATOR, IDX_LAT and IDX_LON. The provider builds its row arrays in the same order.
	 */
	static String[] allColumnNames() {
		return new String[] { "_id", "designator", "latitude", "longitude" };
	}

}
