/*
 * Column names, projection and CREATE_TABLE for colorlist, which DatabaseHelper's createTables
 * creates.
 */
package com.melronor.ima.db.tables;

public class ColorCodeListTable {

	public static final String TABLE_NAME = "colorlist";
	public static final String ID = "id";// 0 - DE0505
	public static final String CODE = "code";// 1- RED
	public static final String COLOR = "color";// 2- #f10505
	public static final String HEX  = "hex";//3-#f10505
    public static final String IMAGE = "image";
    public static final String FILE_PATH = "file_path";
	public static final String[] TABLE_COLUMNS = new String[] { ID, CODE, COLOR , HEX ,IMAGE,FILE_PATH};
	/**
	 * id is a text key with ON CONFLICT REPLACE, so storing a color whose id already exists
	 * overwrites that row; the other five columns are all not null.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE "
			+ TABLE_NAME + " (" + ID
			+ " text primary key on conflict replace,"
			+ CODE + " text not null," + COLOR + " text not null,"+HEX+ " text not null,"+IMAGE+" text not null,"+FILE_PATH+" text not null)";
}
