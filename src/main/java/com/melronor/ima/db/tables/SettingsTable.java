/*
 * Schema constants for imasettings, created and dropped by DatabaseHelper along with the other
 * tables.
 */
package com.melronor.ima.db.tables;

public class SettingsTable {
    public static final String TABLE_NAME = "imasettings";

    public static final String SETTINGS_ID = "set_id";
    public static final String SETTINGS_TERRITORY = "set_terittory";
    public static final String SETTINGS_RECEIPT = "set_receipt";
    public static final String SETTINGS_VEHICLE = "set_vehicl";
    public static final String SETTINGS_OFFICER = "set_officer";
    public static final String SETTINGS_SUPERVISOR = "set_supervisor";
    public static final String SETTINGS_DRIVER = "set_driver";
    public static final String SETTINGS_PICKER= "set_picker";
    public static final String[] TABLE_COLUMNS = new String[] {    SETTINGS_ID, SETTINGS_TERRITORY,
            SETTINGS_RECEIPT, SETTINGS_VEHICLE,SETTINGS_OFFICER,SETTINGS_SUPERVISOR,SETTINGS_DRIVER,SETTINGS_PICKER };

    /**
     * The key is set_terittory, not set_id, so the table keeps one row per territory: inserting
     * settings for territory "T1" again replaces the earlier T1 row even with a different set_id,
     * while set_id itself may repeat. All columns are not null.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + " (" + SETTINGS_ID
            + " text not null,"
            + SETTINGS_TERRITORY + " text primary key on conflict replace,"
            + SETTINGS_RECEIPT + " text not null,"
            + SETTINGS_VEHICLE + " text not null,"
            + SETTINGS_OFFICER + " text not null,"
            + SETTINGS_SUPERVISOR + " text not null,"
            + SETTINGS_DRIVER + " text not null,"
            + SETTINGS_PICKER + " text not null)";


}
