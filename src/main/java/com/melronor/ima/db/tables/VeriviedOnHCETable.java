/*
 * Schema constants for hceverifiedon; DatabaseHelper's createTables does not run this
 * CREATE_TABLE.
 */
package com.melronor.ima.db.tables;

public class VeriviedOnHCETable {

	public static final String TABLE_NAME = "hceverifiedon";
	public static final String ID = "_id";// 0
	public static final String HCE_ID = "hce_id";// 1
	public static final String USER_ID = "user_id";// 2
	public static final String TIME = "time";//3
	/**
	 * hce_id is NOT NULL UNIQUE with SQLite's default ABORT, so a second row for the same hce_id
	 * is rejected rather than replaced.
	 */
	public static final String CREATE_TABLE = "create table " + VeriviedOnHCETable.TABLE_NAME + " (" + VeriviedOnHCETable.ID + " INTEGER primary key autoincrement, " + VeriviedOnHCETable.HCE_ID + " TEXT NOT NULL UNIQUE, " + VeriviedOnHCETable.USER_ID + " TEXT, " + VeriviedOnHCETable.TIME
			+ " TEXT)";

}
