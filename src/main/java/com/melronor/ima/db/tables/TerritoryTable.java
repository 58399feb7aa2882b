/*
 * Schema constants for territory_list, created and dropped by DatabaseHelper.
 */
package com.melronor.ima.db.tables;

public class TerritoryTable {
	public static final String TABLE_NAME = "territory_list";
	public static final String TERRIRORY_ID = "territory_id";
	public static final String TERRIRORY_NAME = "territory_name";
	public static final String[] TABLE_COLUMNS = new String[] { TERRIRORY_ID,TERRIRORY_NAME
		 };
	/**
	 * territory_id replaces on conflict, so there is one row per id; territory_name may be null.
	 */
	public static final String CREATE_TABLE = "create table " + TerritoryTable.TABLE_NAME
			+ " (" + TerritoryTable.TERRIRORY_ID + " text primary key on conflict replace, " + TerritoryTable.TERRIRORY_NAME + " TEXT)";

}
