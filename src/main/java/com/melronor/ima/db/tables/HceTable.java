/*
 * Schema constants for hcemaster; unlike most tables here, DatabaseHelper's createTables and
 * deleteTables never touch it, so CREATE_TABLE takes effect only where some caller runs it.
 */
package com.melronor.ima.db.tables;

public class HceTable {

	public static final String TABLE_HCE = "hcemaster";

	/**
	 * The "//n" indexes follow TABLE_COLUMNS; CREATE_TABLE declares HceName before HceID, so in a
	 * SELECT * HceName is at 0 and HceID at 1, while every later column keeps its index.
	 */
	public static final String HCE_ID = "HceID";// 0
	public static final String HCE_NAME = "HceName";// 1
	public static final String AFFL = "Affiliation";// 2
	public static final String EMAIL = "Email";//3 email
	public static final String SMS = "smsMobile";//4 sms
	public static final String MOBILE = "contactPhone";//5 mobile
	public static final String TERRITORY_ID = "TerritoryId";//6 terrorrityid
	public static final String TERRITORY = "Territory";//7 territory
	public static final String ADDRESS1 = "Address1";//8 address 
	public static final String ADDRESS2 = "Address2";//9 address 2
	public static final String ADDRESS3 = "Address3";//10 address 3
	public static final String CITY = "City";// 11 city
	public static final String STATE = "State";//12 state
	public static final String PIN = "Pin";//13 pin
	public static final String GEO_LAT = "GeoLat";//14 geolat
	public static final String GEO_LNG = "GeoLng";//15 Geo lng
	public static final String UNIQUE_QR_CODE = "UniqueQRCode";//16 unique qr code
	public static final String STATUS = "Status";// 17
	public static final String HCE_BARCODE= "hce_barcode";// 18
	public static final String HCE_COLLECTIONMODE= "hce_collectionmode";// 19


	public static final String[] TABLE_COLUMNS = new String[] {HCE_ID, HCE_NAME, AFFL, EMAIL, SMS, MOBILE,TERRITORY_ID,TERRITORY, ADDRESS1, ADDRESS2,ADDRESS3, CITY, STATE, PIN, GEO_LAT, GEO_LNG,UNIQUE_QR_CODE,STATUS,HCE_BARCODE, HCE_COLLECTIONMODE};

	/**
	 * No column has a key or constraint, so SQLite adds its implicit rowid and allows repeated or
	 * null HceID values; the names are mixed case, but SQLite matches identifiers
	 * case-insensitively.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + HceTable.TABLE_HCE + " (" + HceTable.HCE_NAME + " text ," + HceTable.HCE_ID + " text ," + HceTable.AFFL + " text ," + HceTable.EMAIL + " text ," + HceTable.SMS + " text ," + HceTable.MOBILE + " text ,"+ HceTable.TERRITORY_ID + " text ,"+ HceTable.TERRITORY + " text ,"+ HceTable.ADDRESS1 + " text ,"+ HceTable.ADDRESS2 + " text ,"+ HceTable.ADDRESS3 + " text ,"+ HceTable.CITY + " text ,"+ HceTable.STATE + " text ,"+ HceTable.PIN + " text ,"+ HceTable.GEO_LAT + " text ,"+ HceTable.GEO_LNG + " text ,"+ HceTable.UNIQUE_QR_CODE + " text ,"+ HceTable.STATUS + " text ,"+ HceTable.HCE_BARCODE + " text ," + HceTable.HCE_COLLECTIONMODE + " text )";
}
