/*
 * Schema constants for the location table, which DatabaseHelper drops by TABLE_LOCATIONOFFLINE and
 * recreates from CREATE_TABLE.
 */
package com.melronor.ima.db.tables;

public class LocationTable {

	public static final String TABLE_LOCATIONOFFLINE = "location";

	public static final String ID = "_id";// 0
	public static final String HCE_ID = "hce_id";// 1
	public static final String LOCATION_DETAILS = "location_details";// 2
	public static final String LAST_UPDATE_TIME = "lastupdatetime";// 3
	public static final String USER_ID = "user_id";// 4
	/**
	 * user_id is a column of CREATE_TABLE but not of this projection, so a query using
	 * TABLE_COLUMNS does not return it.
	 */
	public static final String[] TABLE_COLUMNS = new String[] { ID
			,HCE_ID, LOCATION_DETAILS, LAST_UPDATE_TIME };

	/**
	 * lastupdatetime is declared LONG, a type name SQLite gives numeric affinity.
	 */
	public static final String CREATE_TABLE = "create table " + LocationTable.TABLE_LOCATIONOFFLINE + " (" + LocationTable.ID + " INTEGER primary key autoincrement, " + LocationTable.HCE_ID + " TEXT, " + LocationTable.LOCATION_DETAILS
			+ " TEXT, " + LocationTable.LAST_UPDATE_TIME + " LONG, " + LocationTable.USER_ID + " TEXT)";
}
