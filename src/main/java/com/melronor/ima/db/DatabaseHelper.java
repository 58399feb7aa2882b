package com.melronor.ima.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.db.tables.BagListTable;
import com.melronor.ima.db.tables.CollectionTableOfflineAndOnine;
import com.melronor.ima.db.tables.ColorCodeListTable;
import com.melronor.ima.db.tables.LocationTable;
import com.melronor.ima.db.tables.ProfileTable;
import com.melronor.ima.db.tables.SettingsTable;
import com.melronor.ima.db.tables.TerritoryTable;
import com.melronor.ima.db.tables.VehicleListTable;
import com.melronor.ima.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * All database related operations are done here.
 * Contains createdatabase(), prepareDatabase(), opendatabase(), deleteDb()
 * methods.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    /**
     * Local Database details
     */
    public static final int DATABASE_VERSION = 3;
    /**
     * This path is never read; every file operation goes through
     * getPathToSaveDBFile(), which points into the files directory.
     */
    private static String DB_PATH = "/data/data/" + "com.windsonline.ima"
            + "/databases/";
    private static final String DATABASE_NAME = "hce.sqlite";
    /**
     * Static, so a later constructor call replaces the context that the static opendatabase() and
     * getPathToSaveDBFile() rely on.
     */
    private static Context mContext;
    /**
     * Shared static handle: close() on any instance nulls it for every user, and opendatabase()
     * reopens it while it is null or closed.
     */
    public static SQLiteDatabase myDataBase;

    /**
     * Initializes the DatabaseHelper with passing Database name and Version of
     * the Database
     */
    public DatabaseHelper(Context myContext) {
        // The helper is registered under the same file name, but onCreate and onUpgrade are empty,
        // so the schema comes only from createTables().
        super(myContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = myContext;
        LogUtils.d("entered", "called");
        // Runs inside the constructor, so creating a helper may copy the asset and drop and
        // recreate all tables before the caller gets the object.
        preparedatabase();

    }


    /**
     * Gets the path to save database file.
     *
     * @return Path to be saved
     */
    @NonNull
    private static String getPathToSaveDBFile() {
        // Resolves to the app's files directory plus "/hce.sqlite", not the databases directory
        // that SQLiteOpenHelper itself uses.
        return new StringBuffer(mContext.getFilesDir().getAbsolutePath()).append("/").append(DATABASE_NAME).toString();
    }

    /*
    * Preparing database
    */
    private void preparedatabase() {

        // The check only looks for the file, so an empty or damaged file still counts as existing
        // and is opened as is.
        boolean dbexist = checkDataBase();
        if (dbexist) {
            opendatabase();
        } else {
            LogUtils.v("println", "Database doesn't exist");
            try {
                createdatabase();
            } catch (IOException e) {
                // An IOException is only logged, which leaves myDataBase null on this path.
                LogUtils.e("Exception", e.getMessage());
            }
        }
    }

    /**
     * Creates the database file from the bundled asset if it does not exist
     * yet.
     * */
    public void createdatabase() throws IOException {

        boolean dbExist = checkDataBase();
        if (dbExist) {
            // do nothing - database already exist
        } else
        {
            // Lets SQLiteOpenHelper create its own database file before the asset is copied to the
            // files-directory path.
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (IOException e) {
                // An IOException from the copy becomes an Error, so the caller's catch of
                // IOException in preparedatabase() does not catch it.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Preparing the database.
     * Copies the Database file from the assets to the files directory
     * if it does not exist there yet.
     *
     * @throws IOException {@link IOException}
     */
    public void prepareDatabase() throws IOException {
        // Unlike createdatabase(), this copies without first calling getReadableDatabase(), and it
        // only logs a failure.
        if (!checkDataBase()) {
            try {
                copyDataBase();
            } catch (IOException e) {
                Log.e("DatabaseHelper", e.getMessage());
            }
        }
    }

    /**
     * Checks for the database is exists or not.
     *
     * @return True,if the Database exists
     */
    private boolean checkDataBase() {
        boolean checkDB = false;
        try {
            File dbFile = new File(getPathToSaveDBFile());
            checkDB = dbFile.exists();
        } catch (SQLiteException e) {
            Log.d(TAG, e.getMessage());
        }
        return checkDB;
    }

    /**
     * Copies the database from the local assets-folder to the files
     * directory, opens it and recreates the application tables.
     * */

    private void copyDataBase() throws IOException {
        // Open the target file as output and the asset db as input
        OutputStream myOutput = new FileOutputStream(getPathToSaveDBFile());
        // The asset name must match DATABASE_NAME; if the asset is missing, open() throws
        // IOException after the output file has already been created.
        InputStream myInput = mContext.getAssets().open(DATABASE_NAME);
        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Stops at the first read that returns 0 or less, and copies in 1024-byte chunks.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myInput.close();
        // The file is flushed and closed before SQLite opens it, so all copied bytes are on disk
        // first.
        myOutput.flush();
        myOutput.close();
        myDataBase = SQLiteDatabase.openDatabase(getPathToSaveDBFile(),
                null, SQLiteDatabase.OPEN_READWRITE);
        getTableList();
        // Drops the bundled tables and recreates them empty, so only tables not listed in
        // deleteTables() keep their rows from the asset.
        deleteTables(myDataBase);
        createTables();
        getTableList();
    }

    /**
     * Each statement is in its own try block, so one failing CREATE TABLE does not stop the
     * others.
     */
    private void createTables() {
        try {
            myDataBase.execSQL(ProfileTable.CREATE_TABLE);
        } catch (SQLException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        try {
            myDataBase.execSQL(LocationTable.CREATE_TABLE);
        } catch (SQLException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        try {
            myDataBase.execSQL(TerritoryTable.CREATE_TABLE);
        } catch (SQLException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        try {
            myDataBase.execSQL(SettingsTable.CREATE_TABLE);
        } catch (SQLException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        try {
            LogUtils.v("data", BagListTable.CREATE_TABLE);
            // Fails with SQLException if bag_list survived the drop, because the statement has no
            // IF NOT EXISTS.
            myDataBase.execSQL(BagListTable.CREATE_TABLE);
        } catch (SQLException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        try {
            myDataBase.execSQL(VehicleListTable.CREATE_TABLE);
        } catch (SQLException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        try {
            myDataBase.execSQL(ColorCodeListTable.CREATE_TABLE);
        } catch (SQLException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        try {
            myDataBase.execSQL(CollectionTableOfflineAndOnine.CREATE_TABLE);
        } catch (SQLException e) {
            LogUtils.e("Exception", e.getMessage());
        }
    }

    /**
     * Gets the list of tables in database
     */
    public void getTableList() {
        Cursor c = null;
        try {
            c = myDataBase.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table'", null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // c is still null here if rawQuery threw.
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                LogUtils.v(TAG, "Table Name=> " + c.getString(0));
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Deletes the existing database
     */
    public void deleteDb() {
        File file = new File(getPathToSaveDBFile());
        if (file.exists()) {
            // The result of delete() is ignored and myDataBase is not closed, so an open handle
            // can outlive its file.
            file.delete();
            Log.d(TAG, "Database deleted.");
        }
    }

    /**
     * Gets the version id of the Database.
     *
     * @return Version id of the a database
     */
    private int getVersionId() {
        // Reads only the first row of dbVersion, and getInt fails if the table is empty.
        @SuppressLint("Recycle") Cursor cursor = myDataBase.rawQuery("SELECT version_id FROM dbVersion", null);
        cursor.moveToFirst();
        int version_id = cursor.getInt(0);
        // Closes the shared database after reading, so callers must reopen it before any further
        // query.
        close();
        return version_id;
    }

    /**
     * Opens the Database of the application.
     *
     * @throws SQLException {@link SQLException} for database operations
     */
    public static void opendatabase() throws SQLException {
        LogUtils.v("DatabaseOC", "DatabaseHelper opendatabase");
        // Reopens when the handle was nulled, for example by close(), or closed directly
        // (ImaDatabase's writers call SQLiteDatabase.close() on it).
        if (myDataBase == null || !myDataBase.isOpen()) {
            myDataBase = SQLiteDatabase.openDatabase(getPathToSaveDBFile(),
                    null, SQLiteDatabase.OPEN_READWRITE);
        }

    }

    /**
     * Closes the open database instance.
     */
    @Override
    public synchronized void close() {
        LogUtils.v("DatabaseOC", "DatabaseHelper : close");
        if (myDataBase != null) {
            myDataBase.close();
            myDataBase = null;
        }

        // Also closes any handle that SQLiteOpenHelper opened, such as the one from
        // getReadableDatabase().
        super.close();

    }

    /**
     * Clears the session and application status even if no table is dropped.
     */
    public void deleteTables(SQLiteDatabase db) {
        ImaApplication.clearSession();
        ImaApplication.setApplicationStatus(0);
        try {

            db.execSQL("DROP TABLE IF EXISTS "
                    + TerritoryTable.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS "
                    + BagListTable.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS "
                    + LocationTable.TABLE_LOCATIONOFFLINE);
            db.execSQL("DROP TABLE IF EXISTS "
                    + ColorCodeListTable.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS "
                    + CollectionTableOfflineAndOnine.TABLE_NAME);

            db.execSQL("DROP TABLE IF EXISTS " + VehicleListTable.TABLE_NAME);

            // Profile and settings drops have their own try blocks, so a failure there does not
            // stop the other drop.
            try {
                db.execSQL("DROP TABLE IF EXISTS " + ProfileTable.TABLE_NAME);
            } catch (Exception e) {
                LogUtils.d("entered", "" + e);
            }
            try {
                db.execSQL("DROP TABLE IF EXISTS " + SettingsTable.TABLE_NAME);
            } catch (Exception e) {
                LogUtils.d("entered", "" + e);
            }
        } catch (Exception e) {
            LogUtils.d("entered", "" + e);
            LogUtils.e("Exception", e.getMessage());
        }
    }

    /**
     * Left empty, so the schema is built only through copyDataBase().
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Left empty, so raising DATABASE_VERSION changes no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
