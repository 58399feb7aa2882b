/*
 * Schema constants for vehicles, created and dropped by DatabaseHelper.
 */
package com.melronor.ima.db.tables;

public class VehicleListTable {

    public static final String TABLE_NAME = "vehicles";
    public static final String ID = "id";// 0
    public static final String NAME = "name";// 1
    public static final String[] TABLE_COLUMNS = new String[] { ID, NAME };
    /**
     * Storing an id that already exists replaces its row; name must not be null.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + " (" + ID
            + " text primary key on conflict replace,"
            + NAME + " text not null)";
}
