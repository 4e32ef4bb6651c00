/*
 * Names the airfield table's columns and their fixed positions. The activity reads cursors by
 * these positions, so the IDX values must match the returned column order.
 */
package de.calmetro.android.airfieldrevgeocoder.database;

public interface AirfieldColumns {
    public static final String ID = "_id";

    public static final String DESIGNATOR = "designator";

    public static final String LATITUDE = "latitude";

    public static final String LONGITUDE = "longitude";

    public static final int IDX_ID = 0;

    public static final int IDX_DESIGNATOR = 1;

    public static final int IDX_LATITUDE = 2;

    public static final int IDX_LONGITUDE = 3;
}
