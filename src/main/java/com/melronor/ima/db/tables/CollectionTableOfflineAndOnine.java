/*
 * Holds the schema of collections_offline_and_online as constants: DatabaseHelper's createTables
 * builds the table from CREATE_TABLE, and deleteTables drops it by TABLE_NAME.
 */
package com.melronor.ima.db.tables;

public class CollectionTableOfflineAndOnine {
	public static final String TABLE_NAME = "collections_offline_and_online";
	public static final String ID = "_id";// 0
	public static final String USER_ID = "user_id";// 1
	public static final String DEVICE_ID = "dev_id";// 2
	public static final String ROUTE_ID = "route_id";// 3- route code
	public static final String HCE_ID = "hce_id";// 4-hcemasterId
	/**
	 * The constant PROCESSEDON names the column verifiedon, so queries must go through the
	 * constant rather than a column name guessed from it.
	 */
	public static final String PROCESSEDON = "verifiedon";//5-verified
	/**
	 * geo_lat, geo_lng and the bin columns are declared TEXT, so numbers stored here get text
	 * affinity and compare and sort as strings, for example "10" sorts before "9".
	 */
	public static final String GEO_LAT = "geo_lat";//6-Geolat
	public static final String GEO_LNG = "geo_lng";//7-geolng
	public static final String TIME = "time";//8-time
	public static final String BIN1 = "bin1";//9
	public static final String BIN2 = "bin2";//10
	public static final String BIN3 = "bin3";//11
	public static final String BIN4 = "bin4";//12
	public static final String BIN5= "bin5";//13
	public static final String INVOICE_STATUS= "inv_status";//14
	public static final String LAPS_TEXT= "laps_txt";//15
	public static final String CONFIRMATION_BY = "confirm_by";//16
	public static final String CONFIRMATION_ON = "confirm_on";//17
	public static final String SIGNATURE= "signature";//18
	public static final String COLLECTION_ID = "collection_id";//19
	public static final String COLLECTION_TYPE= "collection_type";//20
	/**
	 * issend is the only column declared NOT NULL, so every insert must set it, while all other
	 * columns may be left null.
	 */
	public static final String ISEND = "issend";//21
	/**
	 * The "//n" indexes match the declared column order, so they are the cursor positions of a
	 * SELECT *; this class has no TABLE_COLUMNS array. AUTOINCREMENT on _id means ids of deleted
	 * rows are not handed out again.
	 */
	public static final String CREATE_TABLE = "create table " + CollectionTableOfflineAndOnine.TABLE_NAME + " (" + CollectionTableOfflineAndOnine.ID + " INTEGER primary key autoincrement, " + CollectionTableOfflineAndOnine.USER_ID + " TEXT, " + CollectionTableOfflineAndOnine.DEVICE_ID + " TEXT, " + CollectionTableOfflineAndOnine.ROUTE_ID + " TEXT, " + CollectionTableOfflineAndOnine.HCE_ID + " TEXT, " + CollectionTableOfflineAndOnine.PROCESSEDON
			+ " TEXT, " + CollectionTableOfflineAndOnine.GEO_LAT + " TEXT, " + CollectionTableOfflineAndOnine.GEO_LNG + " TEXT, " + CollectionTableOfflineAndOnine.TIME + " TEXT, " + CollectionTableOfflineAndOnine.BIN1 + " TEXT, " + CollectionTableOfflineAndOnine.BIN2 + " TEXT, " + CollectionTableOfflineAndOnine.BIN3 + " TEXT, " + CollectionTableOfflineAndOnine.BIN4 + " TEXT, "
			+ CollectionTableOfflineAndOnine.BIN5 + " TEXT, " + CollectionTableOfflineAndOnine.INVOICE_STATUS + " TEXT, " + CollectionTableOfflineAndOnine.LAPS_TEXT + " TEXT, " + CollectionTableOfflineAndOnine.CONFIRMATION_BY+ " TEXT, " + CollectionTableOfflineAndOnine.CONFIRMATION_ON + " TEXT, " + CollectionTableOfflineAndOnine.SIGNATURE + " TEXT, " + CollectionTableOfflineAndOnine.COLLECTION_ID + " TEXT, " + CollectionTableOfflineAndOnine.COLLECTION_TYPE
			+ " TEXT, " + CollectionTableOfflineAndOnine.ISEND + " TEXT NOT NULL)";

}
