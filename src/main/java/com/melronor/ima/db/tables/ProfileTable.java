/*
 * Schema constants for imaprofile, created and dropped by DatabaseHelper along with the other
 * tables.
 */
package com.melronor.ima.db.tables;

public class ProfileTable {

	public static final String TABLE_NAME = "imaprofile";

	public static final String PROFILE_ID = "pr_id";
	public static final String PROFILE_NAME= "pr_name";
	public static final String PROFILE_LAST_NAME = "pr_lastname";
	public static final String PROFILE_ADDRESS = "pr_address";
	public static final String PROFILE_EMAIL = "user_email";
	public static final String PROFILE_PHONE  = "user_mobile";
	public static final String PROFILE_IMAGE = "user_image";

	public static final String[] TABLE_COLUMNS = new String[] {	PROFILE_ID, PROFILE_NAME,
			PROFILE_LAST_NAME,PROFILE_ADDRESS ,PROFILE_EMAIL,PROFILE_PHONE,PROFILE_IMAGE};

	/**
	 * pr_id is a text key with ON CONFLICT REPLACE, so saving a profile whose pr_id already exists
	 * replaces the stored row; every other column is not null, so an insert with any field missing
	 * fails.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE "
			+ TABLE_NAME + " (" + PROFILE_ID
			+ " text primary key on conflict replace,"
			+ PROFILE_NAME + " text not null,"
			+ PROFILE_LAST_NAME + " text not null,"
			+ PROFILE_ADDRESS + " text not null,"
			+ PROFILE_EMAIL + " text not null,"
			+ PROFILE_PHONE + " text not null,"
			+ PROFILE_IMAGE + " text not null)";

}
