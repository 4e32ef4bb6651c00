package de.calmetro.android.airfieldrevgeocoder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

/**
 * This class handles database creations and update to new versions. It is in public scope, since it can also be used to change the
 * airfields available.
 */

public final class Database extends SQLiteOpenHelper {

	/**
	 * The name of the database to be used in subsequent database queries.
	 */
	private static final String DATABASE_NAME = "airfields.db";

	/**
	 * The version of the database being used.
	 */
	private static final int DATABASE_VERSION = 1;

	// debugging support
	private static final String TAG = "Database";
	private static final boolean DEBUG = false;


	@Override
	public void onCreate(SQLiteDatabase db) {

		// createSchemaForUpdate ignores the version arguments.
		createSchemaForUpdate(db, 0, 0);

	}

	/**
	 * Drops the old tables and creates the new ones; old data is not kept.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The drop must run first, because SQL_CREATE has no IF NOT EXISTS and fails on an
		// existing table. Every stored airfield is lost on a version change.
		dropForUpdate(db, oldVersion, newVersion);

		createSchemaForUpdate(db, oldVersion, newVersion);
	}

	/**
	 * Drop old data.
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	private void dropForUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL(AirfieldsTable.SQL_DROP);

	}

	/**
	 * create tables for version of db.
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	private void createSchemaForUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL(AirfieldsTable.SQL_CREATE);
	}

	/**
	 * Creates a new database or reads an existing one.
	 * 
	 * @param context
	 */
	public Database(Context context) {

		// Raising DATABASE_VERSION makes the helper call onUpgrade on the next open, which empties
		// the table.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * Checks the airfield count.
	 * 
	 * @return the no of airfields in the table.
	 */
	public long getNoOfAirfields() {
		SQLiteDatabase db = getReadableDatabase();

		// The table name is written out here rather than taken from TABLE_NAME.
		SQLiteStatement sql = db.compileStatement("SELECT count(*) FROM airfields");

		long noOfAirfields = sql.simpleQueryForLong();

		// Only the compiled statement is closed; the database stays open under this helper.
		sql.close();

		return noOfAirfields;
	}

	/**
	 * remove all airfields
	 * 
	 * @param db
	 *            the database to work on
	 */
	public int dropAllAirfield(SQLiteDatabase db) {
		// The where clause "1" matches every row, so all rows are removed and counted.
		return db.delete(AirfieldsTable.TABLE_NAME, "1", null); // gives number of deleted rows
	}

	/**
	 * Writes one airfield into the database.
	 * 
	 * @param db
	 *            the database to work on
	 * @param designator
	 *            the airfield title
	 * @param lat
	 *            the airfield latitude
	 * @param lon
	 *            the airfield longitude
	 * @return the ROWID of new registered row, -1 on error
	 */
	public long writeAirfield(SQLiteDatabase db, String designator, double lat, double lon) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("designator", designator);
		initialValues.put("latitude", lat);
		initialValues.put("longitude", lon);

		// Unlike the provider's insertOrThrow, insert returns -1 on failure, e.g. a null
		// designator breaking NOT NULL.
		return db.insert(AirfieldsTable.TABLE_NAME, null, initialValues);

	}
}
