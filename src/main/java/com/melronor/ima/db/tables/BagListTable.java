/*
 * Defines the bag_list schema as constants: column names, a TABLE_COLUMNS projection and the
 * CREATE_TABLE statement that DatabaseHelper's createTables runs after deleteTables has dropped
 * the table by TABLE_NAME.
 */
package com.melronor.ima.db.tables;

public class BagListTable {
	public static final String TABLE_NAME = "bag_list";
	public static final String ID = "id";// 0 - idx
	public static final String CODE = "code";//1- bag code
	public static final String COLOR = "color";// 2-color code
	public static final String HOSPITAL_ID = "hospital_id";// 3- hospital id
	public static final String ROUTE_ID = "route_id";// 4- route code
	public static final String TERITORRY_ID = "teritorry_id";//5- teritory id
	// this column tells whether the code is offline submitted or not
	public static final String ISOFFLINE_SUBMITED = "isoffline_submitted";//6
	public static final String TYPE ="type";//7
	public static final String TIME = "time";//8
	public static final String MFG = "mfg";//9
	public static final String DIST_BUTOR = "dist_butor";//10
	public static final String HCE_TYPE = "hce_type";//11
	public static final String SERIAL_NUMBER = "barcode_serial_number";//12
	/**
	 * The "//n" indexes follow TABLE_COLUMNS, so they hold for a cursor queried with that
	 * projection; CREATE_TABLE declares isSynced before barcode_serial_number, so in a SELECT *
	 * isSynced is at 12 and the serial number at 13.
	 */
	public static final String ISSYNCED = "isSynced";//13

	
	public static final String[] TABLE_COLUMNS = new String[] {ID,CODE, COLOR,HOSPITAL_ID,ROUTE_ID,TERITORRY_ID,ISOFFLINE_SUBMITED,TYPE,TIME,MFG,DIST_BUTOR,HCE_TYPE,SERIAL_NUMBER,ISSYNCED };
	/**
	 * Every column except id and hce_type is not null, so an insert missing any of them fails;
	 * isSynced is declared boolean, a type name SQLite gives numeric affinity.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE "
			+ TABLE_NAME + " (" + ID
			+ " integer primary key autoincrement,"
			+ CODE + " text not null," + COLOR + " text not null,"
			+ HOSPITAL_ID + " text not null," + ROUTE_ID + " text not null,"
			+ TERITORRY_ID + " text not null," + ISOFFLINE_SUBMITED + " text not null," + TYPE + " text not null,"
			+ TIME + " text not null," + MFG + " text not null," + DIST_BUTOR + " text not null,"
			+ HCE_TYPE + " text," + ISSYNCED + " boolean not null," + SERIAL_NUMBER + " text not null)";


}
