/*
 * Stores and reads the app's local SQLite data: the profile, master lists (territories, vehicles,
 * colour codes, HCEs), collected bags, collections, offline locations, daily settings and
 * verified-on times. Results come back as cursors, model objects or JSON arrays. Database access
 * goes through the static getDataBaseInstence, which reopens DatabaseHelper.myDataBase whenever it
 * is null or closed, so methods that close the database do not break the calls that follow. The
 * static singleton and helper are shared by all instances and are reset together by close. Bag and
 * collection queries read the current territory, route and user from ImaApplication at call time,
 * so those must be set first. Collections move from insertCollections (issend 'false') through the
 * offline readers to UpdateOfflineHceToSynckStatusTrue and deleteCompletedHces.
 */
package com.melronor.ima.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.db.tables.HceTable;
import com.melronor.ima.db.tables.ProfileTable;
import com.melronor.ima.db.tables.TerritoryTable;
import com.melronor.ima.pojo.BagList;
import com.melronor.ima.pojo.ColorList;
import com.melronor.ima.pojo.VehicleList;
import com.melronor.ima.support.Collection;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.support.HceList;
import com.melronor.ima.support.JSONParser;
import com.melronor.ima.support.Loc;
import com.melronor.ima.support.OfflineCollectionDetails;
import com.melronor.ima.support.Profile;
import com.melronor.ima.support.SettingsToday;
import com.melronor.ima.support.Territory;
import com.melronor.ima.support.TerritoryList;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImaDatabase {
    /**
     * Singleton handed out by getInstance. getInstanceonupdate replaces it unconditionally, and
     * close sets it back to null so the next getInstance builds a fresh object.
     */
    private static ImaDatabase mInstance;
    /**
     * Per-instance context, used here only to build the shared DatabaseHelper when none exists
     * yet.
     */
    private Context mContext = null;
    /**
     * Helper shared by every ImaDatabase instance because it is static. The constructor creates it
     * only when it is null, and close nulls it again.
     */
    private static DatabaseHelper mOpenHelper;
    private static String TAG = "ImaDatabase";

    /**
     * Keeps the context and builds the helper only if no helper exists, so a second instance
     * reuses the helper that was built with the first instance's context.
     */
    public ImaDatabase(Context context) {
        this.mContext = context;
        if (null == mOpenHelper) {
            mOpenHelper = new DatabaseHelper(mContext);
        }
    }

    /**
     * Lazy singleton guarded by the class lock. After the first call the context argument is
     * ignored until close clears mInstance.
     */
    public static synchronized ImaDatabase getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new ImaDatabase(context);
        }
        return mInstance;
    }

    /**
     * Always builds a new instance. Because mOpenHelper is static, the existing helper is kept;
     * only one cleared by close is rebuilt from this context.
     */
    public static synchronized ImaDatabase getInstanceonupdate(Context context) {
        mInstance = new ImaDatabase(context);
        return mInstance;
    }

    /**
     * Upserts one profile row into imaprofile and returns the new row id. The database is left
     * open for later calls.
     */
    public long createProfileInfo(Profile profileData) {
        // Starts at 0 so that an exception from the first insert also counts as a failure below.
        long rowsEffected = 0;
        SQLiteDatabase mDb = getDataBaseInstence();
        /*
         * Creating a content values to insert the data
		 */
        ContentValues values = new ContentValues();
        values.put("pr_id", profileData.getID());
        values.put("pr_name", profileData.getsFirstName());
        values.put("pr_address", profileData.getsAddress());
        values.put("pr_lastname", profileData.getsLastName());
        values.put("user_email", profileData.getsEmail());
        values.put("user_mobile", profileData.getsPhone());
        values.put("user_image", profileData.getProfileImage());

		/*
         * Insert the row to the profile table, retrying once if it failed
		 */
        try {
            // CONFLICT_REPLACE deletes any row that clashes on a unique key and inserts this one.
            // The call returns the new rowid, or -1 when nothing was inserted.
            rowsEffected = mDb.insertWithOnConflict("imaprofile", null,
                                                    values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            LogUtils.v("println", "" + e);
        }
        // The check covers both -1 and the 0 left behind when the first call threw. This retry is
        // not wrapped in try, so an exception here reaches the caller.
        if (rowsEffected <= 0) {
            rowsEffected = mDb.insertWithOnConflict("imaprofile", null,
                                                    values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return rowsEffected;
    }

    /**
     * This method stores the Profile Info in the database, replacing any existing row,
     * and closes the database afterwards.
     *
     * @param profileData its the object which holds Profile Info
     *
     */
    public void updateProfileInfo(Profile profileData) {
        // Unlike createProfileInfo, the return value is only checked for logging and is not handed
        // back to the caller.
        long rowsEffected = 0;
        SQLiteDatabase mDb = getDataBaseInstence();
        /*
         * Creating a content values to insert the data
		 */
        ContentValues values = new ContentValues();
        values.put("pr_id", profileData.getID());
        values.put("pr_name", profileData.getsFirstName());
        values.put("pr_address", profileData.getsAddress());
        // Last name is always written as an empty string here, while createProfileInfo copies
        // getsLastName.
        values.put("pr_lastname", "");
        values.put("user_email", profileData.getsEmail());
        values.put("user_mobile", profileData.getsPhone());
        values.put("user_image", profileData.getProfileImage());
		/*
         * Insert the row to the profile table
		 */
        rowsEffected = mDb.insertWithOnConflict("imaprofile", null,
                                                values, SQLiteDatabase.CONFLICT_REPLACE);
        if (-1 == rowsEffected) {
            LogUtils.e(TAG, "Cann't create Profile Info : ");
        }
        // Resets the shared helper and the singleton. The next call through getDataBaseInstence
        // reopens the database via DatabaseHelper.
        close();
    }

    /**
     * Reads the imaprofile row whose pr_id matches, using the ProfileTable column list.
     * String.valueOf turns a null ID into the text "null", so a null ID matches no ordinary id.
     */
    public Cursor getUserInfoById(String ID) {
        Cursor cursor = getDataBaseInstence().query("imaprofile",
                                                    ProfileTable.TABLE_COLUMNS,
                                                    "pr_id = ?", new String[] {
                                                            String.valueOf(ID)
                                                    },
                                                    null, null, null);
        // Closes the shared helper and clears the singleton before the cursor is handed back.
        close();
        return cursor;
    }

    /**
     * Same as getUserInfoById, but leaves the database open.
     * @param id
     * @return
     */
    public Cursor getUserInfoByIdMainActivity(String id) {
        Cursor cursor = getDataBaseInstence().query("imaprofile",
                                                    ProfileTable.TABLE_COLUMNS,
                                                    "pr_id = ?", new String[] {
                                                            String.valueOf(id)
                                                    },
                                                    null, null, null);
        return cursor;
    }

    /**
     * Closes and nulls the shared helper. When a singleton exists it is cleared too, so the next
     * getInstance and the next constructor both start from scratch. When both fields are already
     * null, the method only logs.
     */
    public void close() {
        LogUtils.v("DatabaseOC", " Database Close ");
        if (null != mInstance) {
            mOpenHelper.close();
            mOpenHelper = null;
            mInstance = null;
        } else if (null != mOpenHelper) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }

    /**
     * Inserts or replaces one territory_list row per Territory (id and name). Only successful row
     * ids are collected, so the result is shorter than the input when any insert returns -1, and
     * empty for an empty list.
     */
    public List<Long> createTerritoryDetails(TerritoryList hceDetailList) {
        List<Long> rowIds = new ArrayList<Long>();
        SQLiteDatabase mDb = getDataBaseInstence();
        LogUtils.e(TAG, "ENTED : ");
        for (Territory data : hceDetailList.getTerritoryList()) {
			/*
			 * Creating a content values to insert the data
			 */
            ContentValues values = new ContentValues();
            values.put("territory_id", data.getID());
            values.put("territory_name", data.getTNAME());
			/*
			 * Insert the row to the territory table
			 */
            long rowId = mDb.insertWithOnConflict("territory_list", null,
                                                  values, SQLiteDatabase.CONFLICT_REPLACE);
            if (-1 == rowId) {
                LogUtils.e(TAG, "Cann't create territory details : " + values.toString());
            } else {
                rowIds.add(rowId);
            }
        }
        return rowIds;
    }

    /**
     * Same REPLACE loop as createTerritoryDetails, writing id and name pairs into vehicles. Rows
     * that fail are only logged and are left out of the returned ids.
     */
    public List<Long> createVehicleList(ArrayList<VehicleList> list) {
        List<Long> rowIds = new ArrayList<Long>();
        SQLiteDatabase mDb = getDataBaseInstence();
        LogUtils.e(TAG, "ENTED : ");
        for (VehicleList data : list) {
			/*
			 * Creating a content values to insert the data
			 */
            ContentValues values = new ContentValues();
            values.put("id", data.getId());
            values.put("name", data.getVname());
			/*
			 * Insert the row to the vehicles table
			 */
            long rowId = mDb.insertWithOnConflict("vehicles", null,
                                                  values, SQLiteDatabase.CONFLICT_REPLACE);
            if (-1 == rowId) {
                LogUtils.e(TAG, "Cann't create Vehicle List Table : " + values.toString());
            } else {
                rowIds.add(rowId);
            }
        }
        return rowIds;
    }

    /**
     * This Table contains Color code elements
     *
     * @param list
     * @return
     */
    public List<Long> createColorCode(ArrayList<ColorList> list) {
        List<Long> rowIds = new ArrayList<Long>();
        SQLiteDatabase mDb = getDataBaseInstence();
        LogUtils.e(TAG, "ENTED : ");
        for (ColorList data : list) {
			/*
			 * Creating a content values to insert the data
			 */
            ContentValues values = new ContentValues();
            values.put("id", data.getId());
            values.put("code", data.getCode());
            values.put("color", data.getColor());
            values.put("hex", data.getHex());
            values.put("image", data.getImage());
            values.put("file_path", data.getFile_path());
			/*
			 * Insert the row to the color list table
			 */
            long rowId = mDb.insertWithOnConflict("colorlist", null,
                                                  values, SQLiteDatabase.CONFLICT_REPLACE);
            if (-1 == rowId) {
                LogUtils.e(TAG, "Cann't create Vehicle List Table : " + values.toString());
            } else {
                rowIds.add(rowId);
            }
        }
        return rowIds;
    }

    /**
     * This table used for maintain Bag Codes and related details
     *
     * @param data
     * @return
     */
    public List<Long> createBagList(BagList data) {
        List<Long> rowIds = new ArrayList<Long>();
        SQLiteDatabase mDb = getDataBaseInstence();
        LogUtils.e(TAG, "ENTED : ");
		/*
		 * Creating a content values to insert the data
		 */
        ContentValues values = new ContentValues();
        values.put("code", data.getCode());
        values.put("color", data.getColor());
        values.put("hospital_id", data.getHospital_id());
        // Route and territory come from ImaApplication at insert time. getBagList,
        // getBagListUpload and getCounbtOfSpecificBag filter on the same current values, so a bag
        // saved under another route is not listed later.
        values.put("route_id", ImaApplication.getRouteId());
        values.put("teritorry_id", ImaApplication.getTerritoryId());
        // Stored as the text 'false'. The bag queries compare against that literal, and
        // upDateBagListOfflineSynckStatusTrue later sets it to 'true'.
        values.put("isoffline_submitted", "false");
        values.put("type", data.getType());
        values.put("time", data.getTime());
        values.put("mfg", data.getMfg());
        values.put("dist_butor", data.getDist_butor());
        values.put("hce_type", data.getHce_type());
        values.put("barcode_serial_number", data.getSerial_number());
        values.put("isSynced", data.getIsSynced());
		/*
		 * Insert the row to the bag list table
		 */
        long rowId = mDb.insertWithOnConflict("bag_list", null, values,
                                              SQLiteDatabase.CONFLICT_REPLACE);
        if (-1 == rowId) {
            LogUtils.e(TAG, "Cann't create Bag List Table : " + values.toString());
        } else {
            rowIds.add(rowId);
        }
        return rowIds;
    }

    /**
     * Same insert-or-replace loop as createTerritoryDetails, taking a plain list instead of a
     * TerritoryList wrapper.
     */
    public List<Long> createTerritoryUpdate(List<Territory> territoryUpdate) {
        List<Long> rowIds = new ArrayList<Long>();
        SQLiteDatabase mDb = getDataBaseInstence();
        for (Territory data : territoryUpdate) {
			/*
			 * Creating a content values to insert the data
			 */
            ContentValues values = new ContentValues();
            values.put("territory_id", data.getID());
            values.put("territory_name", data.getTNAME());
			/*
			 * Insert the row to the territory table
			 */
            long rowId = mDb.insertWithOnConflict("territory_list", null,
                                                  values, SQLiteDatabase.CONFLICT_REPLACE);
            if (-1 == rowId) {
                LogUtils.e(TAG, "Cann't create territory details : " + values.toString());
            } else {
                rowIds.add(rowId);
            }
        }
        return rowIds;
    }

    /**
     * A null where-clause deletes every row but keeps the table and its schema. The number of rows
     * removed is only logged.
     */
    public void deleteTable(String tableName) {
        int row = getDataBaseInstence().delete(tableName, null, null);
        LogUtils.v("delete", "" + row);
    }

    /**
     * Empties the five master tables. Profile, settings, collections, location and hceverifiedon
     * rows are kept; bag_list is included even though it also holds scanned bags.
     */
    public void deleteMasterTables() {
        SQLiteDatabase db = getDataBaseInstence();
        db.delete("territory_list", null, null);
        db.delete("hcemaster", null, null);
        db.delete("vehicles", null, null);
        db.delete("bag_list", null, null);
        db.delete("colorlist", null, null);
    }

    /**
     * sqlite_master lists indexes and triggers under the tbl_name of their table, so DISTINCT
     * collapses them into one row per matching name. Any row means the table exists.
     */
    public boolean isTableExists(String tableName) {
        SQLiteDatabase db = getDataBaseInstence();
        Cursor cursor = db.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] {
                        String.valueOf(tableName)
                });
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        // Reached only when no match was found. It closes the raw handle directly rather than the
        // helper, and getDataBaseInstence sees it is closed and reopens it on the next call.
        db.close();
        return false;
    }

    /**
     * Clears only the HCE master table.
     */
    public void deleteHCETables() {
        SQLiteDatabase db = getDataBaseInstence();
        db.delete("hcemaster", null, null);
    }

    /*
     * View Hce List from here
     */
    public Cursor getTerritoryIds() {
        // Returns territories sorted by name. If the handle is still closed after
        // getDataBaseInstence, close resets the helper and singleton and a new handle is
        // requested.
        SQLiteDatabase db = getDataBaseInstence();
        if (!db.isOpen()) {
            close();
            db = getDataBaseInstence();
        }
        Cursor cursor = db.query("territory_list",
                                 TerritoryTable.TABLE_COLUMNS, null, null, null, null,
                                 "territory_name ASC");
        return cursor;
    }

    /**
     * Shared by static and instance methods. It opens through the static
     * DatabaseHelper.opendatabase and does not use mOpenHelper, so it still works after close has
     * nulled the helper.
     */
    private static SQLiteDatabase getDataBaseInstence() {
        LogUtils.v("DatabaseOC", TAG + " getDataBaseInstence open");
        if (null == DatabaseHelper.myDataBase || !DatabaseHelper.myDataBase.isOpen()) {
            DatabaseHelper.opendatabase();
        }
        return DatabaseHelper.myDataBase;
    }

    /*
     * Insert All settings while select territory from here
     */
    public void setTodaySetting(SettingsToday set) {
        // Upsert keyed by set_id: update first, then insert only when no row matched. For example,
        // an existing row for user 7 is overwritten in place, while a new user gets an inserted
        // row.
        SQLiteDatabase mDb = getDataBaseInstence();
        ContentValues values = new ContentValues();
        values.put("set_id", set.getUserId());
        // set_terittory holds the value from getRoute. getTodaySettings and getSettings match
        // against this column.
        values.put("set_terittory", set.getRoute());
        values.put("set_receipt", set.getReceiptNo());
        values.put("set_vehicl", set.getVehicle());
        values.put("set_officer", set.getIncharge());
        values.put("set_supervisor", set.getSupervisor());
        values.put("set_driver", set.getDriver());
        values.put("set_picker", set.getPicker());
        if (!updateSettings(values, set.getUserId())) {
            mDb.insertWithOnConflict("imasettings", null, values,
                                     SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * update returns the number of rows changed, so true means at least one row with this set_id
     * existed. Every row with that set_id receives the new values.
     */
    private boolean updateSettings(ContentValues valuesToUpdate, String userId) {
        String whereClause = "set_id=?";
        String[] whereArgs = new String[] {
                userId
        };
        long id = getDataBaseInstence().update("imasettings", valuesToUpdate, whereClause,
                                               whereArgs);
        if (id > 0) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * Get today's setting from here
     */
    public Cursor getTodaySettings(String whereClause, String id) {
        // whereClause is the value compared with set_terittory, not SQL text. Both values are
        // bound as parameters.
        Cursor c = getDataBaseInstence().rawQuery(
                "SELECT * FROM imasettings WHERE set_terittory = ? AND set_id = ?", new String[] {
                        String.valueOf(whereClause), String.valueOf(id)
                });
        return c;
    }

    public Cursor getTerritoryName(String id) {
        // A null projection returns every column of the territory rows with this id.
        Cursor cursor = getDataBaseInstence().query("territory_list", null,
                                                    "territory_id = ?",
                                                    new String[] {
                                                            id
                                                    }, null, null, null);
        return cursor;
    }

    public Cursor getHceIds() {
        // All HCE master rows with the HceTable columns, in no set order.
        Cursor cursor = getDataBaseInstence().query("hcemaster",
                                                    HceTable.TABLE_COLUMNS, null, null, null, null, null);
        return cursor;
    }

    public Cursor getHcesByTerritoriId(String territoryId) {
        // HCEs whose TerritoryId equals the given id, compared as bound text.
        Cursor cursor = getDataBaseInstence().query("hcemaster",
                                                    HceTable.TABLE_COLUMNS,
                                                    "TerritoryId = ?", new String[] {
                                                            String.valueOf(territoryId)
                                                    },
                                                    null, null, null);
        return cursor;
    }

    /**
     * Get Completed Hces Records from Local Database, one row per Hce (its first collection).
     *
     * @param routeId not used by the query
     *
     * @param userId  will respond for user separate
     *
     * @return
     */
    public Cursor getCompletedHces(String routeId, String userId) {
        // Joins each HCE with its collections but keeps only the row with the smallest _id per
        // HCE, and then requires that row to belong to userId. For example, with rows _id 3 (user
        // A) and _id 9 (user B) for the same HCE, asking for B returns nothing for it. Results are
        // newest time first.
        SQLiteDatabase db = getDataBaseInstence();
        String query;
        query =
                "SELECT hcemaster.HceID,hcemaster.HceName,hcemaster.Affiliation,hcemaster.Email,hcemaster.smsMobile,hcemaster.contactPhone,hcemaster.TerritoryId,hcemaster.Territory,hcemaster.Address1,hcemaster.Address2,hcemaster.Address3,hcemaster.Address3,hcemaster.GeoLat,hcemaster.GeoLng,hcemaster.Pin,hcemaster.City,hcemaster.State,hcemaster.UniqueQRCode,collections_offline_and_online.collection_id,collections_offline_and_online.hce_id,collections_offline_and_online.verifiedon,collections_offline_and_online.user_id,collections_offline_and_online.time"
                        + " FROM hcemaster INNER JOIN collections_offline_and_online"
                        + " ON hcemaster.HceID=collections_offline_and_online.hce_id"
                        + " WHERE collections_offline_and_online._id = ( SELECT MIN (_id) FROM collections_offline_and_online WHERE collections_offline_and_online.hce_id = hcemaster.HceID )"
                        + " AND collections_offline_and_online.user_id = ? "
                        + " ORDER BY DATETIME(collections_offline_and_online.time) DESC";
        // The column positions differ from getAllHces and getOfflineHces, where collection_id
        // comes before UniqueQRCode, so callers should read columns by name.
        Cursor cursor = db.rawQuery(query, new String[] {
                String.valueOf(userId)
        });
        // dumpCursorToString walks every row of the result just to log it.
        LogUtils.v("query", "getCompletedHces : " + DatabaseUtils.dumpCursorToString(cursor));
        return cursor;
    }

    /**
     * Get all collected Hces Records from Local Database.
     *
     * @return
     */
    public Cursor getAllHces() {
        // No user, route or send-state filter: an HCE collected three times appears three times,
        // newest first.
        SQLiteDatabase db = getDataBaseInstence();
        String query;
        query =
                "SELECT hcemaster.HceID,hcemaster.HceName,hcemaster.Affiliation,hcemaster.Email,hcemaster.smsMobile,hcemaster.contactPhone,hcemaster.TerritoryId,hcemaster.Territory,hcemaster.Address1,hcemaster.Address2,hcemaster.Address3,hcemaster.Address3,hcemaster.GeoLat,hcemaster.GeoLng,hcemaster.Pin,hcemaster.City,hcemaster.State,collections_offline_and_online.collection_id,hcemaster.UniqueQRCode,collections_offline_and_online.hce_id,collections_offline_and_online.verifiedon,collections_offline_and_online.user_id,collections_offline_and_online.time"
                        + " FROM hcemaster INNER JOIN collections_offline_and_online"
                        + " ON hcemaster.HceID=collections_offline_and_online.hce_id"
                        + " ORDER BY DATETIME(collections_offline_and_online.time) DESC";
        Cursor cursor = db.rawQuery(query, null);
        LogUtils.v("query", "getCompletedHces : " + DatabaseUtils.dumpCursorToString(cursor));
        return cursor;
    }

    /**
     * This Query for fetch all completed Hce Details which are Submitted by selected userId
     * on the given route.
     *
     * @param territoryId not used by the query
     *
     * @return
     */
    public Cursor getCompletedHcesWithRouteId(String territoryId, String userId, String routeId) {
        // Returns one row per collection of this user on this route. This select list has no
        // collection_id column, unlike the other joined queries.
        SQLiteDatabase db = getDataBaseInstence();
        String query;
        query =
                "SELECT hcemaster.HceID,hcemaster.HceName,hcemaster.Affiliation,hcemaster.Email,hcemaster.smsMobile,hcemaster.contactPhone,hcemaster.TerritoryId,hcemaster.Territory,hcemaster.Address1,hcemaster.Address2,hcemaster.Address3,hcemaster.Address3,hcemaster.GeoLat,hcemaster.GeoLng,hcemaster.Pin,hcemaster.City,hcemaster.State,hcemaster.UniqueQRCode,collections_offline_and_online.hce_id,collections_offline_and_online.verifiedon,collections_offline_and_online.user_id,collections_offline_and_online.time"
                        + " FROM hcemaster INNER JOIN collections_offline_and_online"
                        + " ON hcemaster.HceID=collections_offline_and_online.hce_id"
                        + " WHERE collections_offline_and_online.user_id = ? AND collections_offline_and_online.route_id = ?"
                        + " ORDER BY DATETIME(collections_offline_and_online.time) DESC";
        Cursor cursor = db.rawQuery(query, new String[] {
                String.valueOf(userId), String.valueOf(routeId)
        });
        LogUtils.v("query", "getCompletedHces : " + DatabaseUtils.dumpCursorToString(cursor));
        return cursor;
    }

    /**
     * This method for get all offline hce records which are not yet sent to server.
     *
     * @param routeId not used by the query
     *
     * @param userId  to get hce details based on user
     *
     * @return
     */
    public Cursor getOfflineHces(String routeId, String userId) {
        // One row per unsent collection (issend 'false') of the user, so an HCE with two unsent
        // collections appears twice.
        SQLiteDatabase db = getDataBaseInstence();
        String query;
        query =
                "SELECT hcemaster.HceID,hcemaster.HceName,hcemaster.Affiliation,hcemaster.Email,hcemaster.smsMobile,hcemaster.contactPhone,hcemaster.TerritoryId,hcemaster.Territory,hcemaster.Address1,hcemaster.Address2,hcemaster.Address3,hcemaster.Address3,hcemaster.GeoLat,hcemaster.GeoLng,hcemaster.Pin,hcemaster.City,hcemaster.State,collections_offline_and_online.collection_id,hcemaster.UniqueQRCode,collections_offline_and_online.hce_id,collections_offline_and_online.verifiedon,collections_offline_and_online.user_id,collections_offline_and_online.time"
                        + " FROM hcemaster INNER JOIN collections_offline_and_online"
                        + " ON hcemaster.HceID=collections_offline_and_online.hce_id"
                        + " WHERE collections_offline_and_online.user_id = ? AND collections_offline_and_online.issend = 'false'"
                        + " ORDER BY DATETIME(collections_offline_and_online.time) DESC";
        Cursor cursor = db.rawQuery(query, new String[] {
                String.valueOf(userId)
        });
        LogUtils.v("query", "getCompletedHces : " + DatabaseUtils.dumpCursorToString(cursor));
        return cursor;
    }

    /**
     * Counts the distinct Hces collected on the current route; the parameters are not used.
     *
     * @param userId
     * @param territoryId
     * @return
     */
    public int getCompletedHcesCountBasedOnRouteId(String userId, String territoryId, String routeId, boolean isSubmitted) {
        // Counts distinct hce_id values on the current route from ImaApplication, across all users
        // and both send states. For example, rows for HCEs 5, 5 and 8 give 2.
        Cursor cursor = null;
        SQLiteDatabase db = getDataBaseInstence();
        String query = "SELECT  COUNT (DISTINCT hce_id )"
                + "FROM collections_offline_and_online WHERE route_id =?";
        try {
            cursor = db.rawQuery(query, new String[] {
                    String.valueOf(ImaApplication.getRouteId())
            });
            LogUtils.v("query", "Query : " + query + " \n \n result " + DatabaseUtils.dumpCursorToString(cursor));
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
        int sum = 0;
        // COUNT always yields exactly one row, so after a successful query the count check passes
        // and the text of that number is parsed.
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            sum = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        return sum;
    }

    public Cursor getTerritoryIdsOfSelectedHce(String territoryId, String userId,
                                               boolean isSubmitted) {
        // Returns one row per territory in which this user has collections. For an inner join, the
        // user test in ON filters rows the same way a WHERE clause would.
        SQLiteDatabase db = getDataBaseInstence();
        String query =
                "SELECT hcemaster.TerritoryId AS TerritoryId,hcemaster.Territory"
                        + " FROM hcemaster "
                        + " JOIN collections_offline_and_online ON hcemaster.HceID=collections_offline_and_online.hce_id"
                        + " AND collections_offline_and_online.user_id = ? "
                        + "GROUP BY TerritoryId"
                        + " ORDER BY DATETIME(collections_offline_and_online.time) DESC";
        // Separator line that marks this query in the log.
        LogUtils.v("break", "**************************************************\n\n");
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[] {
                    String.valueOf(userId)
            });
            LogUtils.v("query", query + "\n\n  getTerritoryIdsOfSelectedHce ** \n\n  "
                    + DatabaseUtils.dumpCursorToString(cursor));
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return cursor;
    }

    public Cursor getTerritoryIdsOfSelectedOfflineHce(String territoryId, String userId,
                                                      boolean isSubmitted) {
        SQLiteDatabase db = getDataBaseInstence();
        // Same as getTerritoryIdsOfSelectedHce, but narrowed by send state. The issend literal can
        // only ever be 'true' or 'false', picked from isSubmitted.
        String query =
                "SELECT hcemaster.TerritoryId AS TerritoryId,hcemaster.Territory"
                        + " FROM hcemaster "
                        + " JOIN collections_offline_and_online ON hcemaster.HceID=collections_offline_and_online.hce_id"
                        + " AND collections_offline_and_online.user_id = ?"
                        + " AND collections_offline_and_online.issend = '" + (isSubmitted ? "true" : "false") + "' "
                        + "GROUP BY TerritoryId"
                        + " ORDER BY DATETIME(collections_offline_and_online.time) DESC";
        LogUtils.v("break", "**************************************************\n\n");
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[] {
                    String.valueOf(userId)
            });
            LogUtils.v("query", query + "\n\n  getTerritoryIdsOfSelectedHce ** \n\n  "
                    + DatabaseUtils.dumpCursorToString(cursor));
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return cursor;
    }

    public Cursor getHces(String territoryId) {
        // Returns every column of the territory's HCEs sorted by name, or null when the query
        // threw.
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDataBaseInstence();
            String query = "SELECT * FROM hcemaster WHERE TerritoryId = ? ORDER BY HceName";
            cursor = db.rawQuery(query, new String[] {
                    String.valueOf(territoryId)
            });
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
        if (cursor != null) {
            return (cursor);
        } else {
            return null;
        }
    }

    /**
     * Lists this hospital's bags on the current territory and route in every isoffline_submitted
     * state. getBagList(String) is the variant that keeps only 'false' rows.
     */
    public static Cursor getBagListUpload(String hospitalId) {
        SQLiteDatabase db = getDataBaseInstence();
        String query = "SELECT * FROM bag_list WHERE hospital_id = ? AND teritorry_id=? AND route_id=?";
        Cursor cursor = db.rawQuery(query, new String[] {
                String.valueOf(hospitalId),
                String.valueOf(ImaApplication.getTerritoryId()),
                String.valueOf(ImaApplication.getRouteId())
        });
        return cursor;
    }

    /**
     * Turns each bag row into {bag_barcode, bag_colorcode, bag_pickedon} from code, color and
     * time. A JSONException skips only that bag, and no bags gives an empty array.
     */
    public static JSONArray getBagListForUpload(String hospitalId, boolean isSubmitted) {
        JSONObject bags = null;
        JSONArray bag_array = new JSONArray();
        Cursor cursor = getBagListUpload(hospitalId);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try {
                    bags = new JSONObject();
                    bags.put("bag_barcode",
                             cursor.getString(cursor.getColumnIndex("code")));
                    bags.put("bag_colorcode", cursor.getString(cursor.getColumnIndex("color")));
                    bags.put("bag_pickedon",
                             cursor.getString(cursor.getColumnIndex("time")));

                    bag_array.put(bags);
                } catch (JSONException e) {
                    LogUtils.e("Exception", e.getMessage());
                }
            }
        }
        LogUtils.v("bags", bag_array.toString());
        return bag_array;
    }

    /**
     * Same JSON shape as getBagListForUpload, built from getBagList(String), so bags already
     * marked as offline-submitted are left out.
     */
    public static JSONArray getBagList(String hospitalId, boolean isSubmitted) {
        JSONObject bags = null;
        JSONArray bag_array = new JSONArray();
        Cursor cursor = getBagList(hospitalId);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try {
                    bags = new JSONObject();
                    bags.put("bag_barcode",
                             cursor.getString(cursor.getColumnIndex("code")));
                    bags.put("bag_colorcode", cursor.getString(cursor.getColumnIndex("color")));
                    bags.put("bag_pickedon",
                             cursor.getString(cursor.getColumnIndex("time")));
                    bag_array.put(bags);
                } catch (JSONException e) {
                    LogUtils.e("Exception", e.getMessage());
                }
            }
        }
        LogUtils.v("bags", bag_array.toString());
        return bag_array;
    }

    /**
     * Pairs count1 to count5 with the codes of the first five colorlist rows in stored order;
     * there is no ORDER BY. With only three colour rows, list.get(3) throws, the catch logs it,
     * and the array keeps the three entries already built.
     */
    public JSONArray getTotalBag(String count1, String count2, String count3, String count4, String count5) {
        JSONObject bags = null;
        JSONArray bag_array = new JSONArray();
        Cursor cursor = getColorCodeList();
        List<ColorList> list = new ArrayList<ColorList>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // Hex, file path and image are filled in too, but only the code is used below.
                ColorList codeLit = new ColorList();
                codeLit.setCode(cursor.getString(cursor.getColumnIndex("code")));
                codeLit.setHex(cursor.getString(cursor.getColumnIndex("hex")));
                codeLit.setFile_path(cursor.getString(cursor.getColumnIndex("file_path")));
                codeLit.setImage(cursor.getString(cursor.getColumnIndex("image")));
                list.add(codeLit);
            }
        }
        try {
            bags = new JSONObject();
            bags.put("bag_colorcode", list.get(0).getCode());
            bags.put("bag_total", count1);
            bag_array.put(bags);

            bags = new JSONObject();
            bags.put("bag_colorcode", list.get(1).getCode());
            bags.put("bag_total", count2);
            bag_array.put(bags);

            bags = new JSONObject();
            bags.put("bag_colorcode", list.get(2).getCode());
            bags.put("bag_total", count3);
            bag_array.put(bags);

            bags = new JSONObject();
            bags.put("bag_colorcode", list.get(3).getCode());
            bags.put("bag_total", count4);
            bag_array.put(bags);

            bags = new JSONObject();
            bags.put("bag_colorcode", list.get(4).getCode());
            bags.put("bag_total", count5);
            bag_array.put(bags);
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
        LogUtils.e("Exception", bag_array.toString());
        return bag_array;
    }

    /**
     * This method used for get Vehicle list from Local Database
     *
     * @return
     */
    public Cursor getVehicleList() {
        // Every vehicle row, in no set order.
        SQLiteDatabase db = getDataBaseInstence();
        String query = "SELECT * FROM vehicles";
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    /**
     * This method return Color code list from database
     *
     * @return
     */
    public Cursor getColorCodeList() {
        // Every colour row, in stored order. getTotalBag relies on that order.
        SQLiteDatabase db = getDataBaseInstence();
        String query = "SELECT * FROM colorlist";
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    /*
     * Creating all Hce details of the given territory
     */
    public List<Long> createHceDetails(HceList hceDetailList, int mTerritoryId) {
        // TerritoryId comes from the mTerritoryId argument, not from each detail. Because REPLACE
        // deletes the clashing row, columns not set here (hce_barcode, hce_collectionmode, Status)
        // return to their table defaults.
        List<Long> rowIds = new ArrayList<Long>();
        SQLiteDatabase mDb = getDataBaseInstence();
        for (HceDetail data : hceDetailList.getHcddetList()) {
			/*
			 * Creating a content values to insert the data
			 */
            ContentValues values = new ContentValues();
            values.put("HceID", data.getHceID());
            values.put("HceName", data.getHceName());
            values.put("Affiliation", data.getAffiliation());
            values.put("Email", data.getEmail());
            values.put("smsMobile", data.getSmsMobile());
            values.put("contactPhone", data.getContactPhone());
            values.put("TerritoryId", mTerritoryId);
            values.put("Territory", data.getTerritory());
            values.put("Address1", data.getAddress1());
            values.put("Address2", data.getAddress2());
            values.put("Address3", data.getAddress3());
            values.put("City", data.getCity());
            values.put("State", data.getState());
            values.put("Pin", data.getPin());
            values.put("GeoLat", data.getGeoLat());
            values.put("GeoLng", data.getGeoLng());
            values.put("UniqueQRCode", data.getUniqueQRCode());

			/*
			 * Insert the row to the Hce master table
			 */
            long rowId = mDb.insertWithOnConflict("hcemaster", null,
                                                  values, SQLiteDatabase.CONFLICT_REPLACE);
            if (-1 == rowId) {
                LogUtils.e(TAG, "Cann't create territory details : " + values.toString());
            } else {
                rowIds.add(rowId);
            }
        }
        return rowIds;
    }

    /**
     * Inserts or updates the given HCE details in the Local Database and closes it.
     *
     * @param hceDetailList
     *
     * @return update counts for existing HCEs, 0 for newly inserted ones.
     */
    public List<Long> createHceDetails(List<HceDetail> hceDetailList) {
        // Each HCE is updated in place when isHceAlreadyExistinMasterTable finds it, otherwise it
        // is inserted.
        List<Long> rowIds = null;
        try {
            rowIds = new ArrayList<Long>();
            SQLiteDatabase mDb = getDataBaseInstence();
            LogUtils.e("FromServer", "" + hceDetailList.size());
            for (HceDetail data : hceDetailList) {
			/*
			 * Creating a content values to insert the data
			 */
                ContentValues values = new ContentValues();

                values.put("HceName", data.getHceName());
                // A null or blank affiliation is not put into the values. On update the stored
                // affiliation is kept; on insert the column gets its default.
                if (null != data.getAffiliation() && !data.getAffiliation().equalsIgnoreCase("")) {
                    values.put("Affiliation", data.getAffiliation());
                }
                values.put("Email", data.getEmail());
                values.put("smsMobile", data.getSmsMobile());
                values.put("contactPhone", data.getContactPhone());
                values.put("TerritoryId", data.getTerritoryId());
                values.put("Territory", data.getTerritory());
                values.put("Address1", data.getAddress1());
                values.put("Address2", data.getAddress2());
                values.put("Address3", data.getAddress3());
                values.put("City", data.getCity());
                values.put("State", data.getState());
                values.put("Pin", data.getPin());
                values.put("GeoLat", data.getGeoLat());
                values.put("GeoLng", data.getGeoLng());
                values.put("UniqueQRCode", data.getUniqueQRCode());
                values.put("hce_barcode", data.getHce_barcode());
                values.put("hce_collectionmode", data.getHce_collectionmode());

                values.put("Status", data.getStatus());
                long rowId = 0;
                try {
                    // The helper returns the stored HceID read as an int, so an id that reads as 0
                    // through getInt counts as absent and goes to the insert branch.
                    if (isHceAlreadyExistinMasterTable(mDb, data.getHceID()) > 0) {
                        LogUtils.v("cursor2", "" + data.getHceID());

                        // update returns the number of rows changed, normally 1, and that number
                        // becomes this HCE's entry in the result.
                        rowId =
                                mDb.update("hcemaster", values, "HceID = ?", new String[] {
                                                   String.valueOf(data.getHceID())
                                           });
                    } else {
                        // HceID is added only for inserts, since the update already matches rows
                        // by it.
                        values.put("HceID", data.getHceID());

                        // The insert result is only logged. rowId stays 0, so new HCEs show up as
                        // 0 in the returned list.
                        LogUtils.v("cursor", "" + mDb.insert("hcemaster", null, values));
                    }
                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }
                // An exception in the try leaves rowId at 0, so the failure still adds 0 rather
                // than taking the -1 branch.
                if (-1 == rowId) {
                    LogUtils.e(TAG, "Cann't create territory details : " + values.toString());
                } else {
                    rowIds.add(rowId);
                }
            }
            // Closes the raw handle; the next getDataBaseInstence call reopens it. If anything
            // above throws, the ids gathered so far are still returned.
            mDb.close();
        } catch (Exception e) {
            LogUtils.e(TAG, "Cann't create territory details : " + e.getMessage());
        }
        LogUtils.e("ToDb", "" + rowIds.size());
        return rowIds;
    }

    public List<Long> createHceDetailsSqliteDbUpdate(List<HceDetail> hceDetailList) {
        List<Long> rowIds = null;
        // More than 1000 HCEs triggers a full reload: hcemaster is wiped and every row is
        // reinserted. Smaller lists are upserted one by one, so HCEs missing from the list stay in
        // the table. For example, 1500 items give 1500 inserts and 1500 zeros; 800 items update
        // existing rows and insert new ones.
        if (hceDetailList.size() > 1000) {
            try {
                rowIds = new ArrayList<Long>();
                // clearHce closes the database, so mDb is taken only after it, from
                // getDataBaseInstence, which reopens it.
                clearHce();
                SQLiteDatabase mDb = getDataBaseInstence();
                for (HceDetail data : hceDetailList) {
				/*
				 * Creating a content values to insert the data
				 */
                    ContentValues values = new ContentValues();
                    values.put("HceName", data.getHceName());
                    if (null != data.getAffiliation() && !data.getAffiliation().equalsIgnoreCase("")) {
                        values.put("Affiliation", data.getAffiliation());
                    }
                    values.put("Email", data.getEmail());
                    values.put("smsMobile", data.getSmsMobile());
                    values.put("contactPhone", data.getContactPhone());
                    values.put("TerritoryId", data.getTerritoryId());
                    values.put("Territory", data.getTerritory());
                    values.put("Address1", data.getAddress1());
                    values.put("Address2", data.getAddress2());
                    values.put("Address3", data.getAddress3());
                    values.put("City", data.getCity());
                    values.put("State", data.getState());
                    values.put("Pin", data.getPin());
                    values.put("GeoLat", data.getGeoLat());
                    values.put("GeoLng", data.getGeoLng());
                    values.put("UniqueQRCode", data.getUniqueQRCode());
                    values.put("hce_barcode", data.getHce_barcode());
                    values.put("hce_collectionmode", data.getHce_collectionmode());

                    values.put("Status", data.getStatus());
                    try {
                        values.put("HceID", data.getHceID());
                        long rowId;

                        // The table was just emptied, so REPLACE normally inserts outright. It
                        // still resolves a duplicate HceID inside the list by keeping the later
                        // entry.
                        rowId =
                                mDb.insertWithOnConflict("hcemaster", null, values,
                                                         SQLiteDatabase.CONFLICT_REPLACE);

                        LogUtils.v("cursor", "" + rowId);
                    } catch (Exception e) {
                        LogUtils.e("Exception", e.getMessage());
                    }

                    // Adds 0 for every item, including ones whose insert threw, so the result's
                    // size equals the input size.
                    rowIds.add((long) 0);
                }
                mDb.close();
            } catch (Exception e) {
                LogUtils.e(TAG, "Cann't create territory details : " + e.getMessage());
            }
        } else {
            try {
                rowIds = new ArrayList<Long>();
                SQLiteDatabase mDb = getDataBaseInstence();
                for (HceDetail data : hceDetailList) {
				/*
				 * Creating a content values to insert the data
				 */
                    ContentValues values = new ContentValues();

                    values.put("HceName", data.getHceName());
                    if (null != data.getAffiliation() && !data.getAffiliation().equalsIgnoreCase("")) {
                        values.put("Affiliation", data.getAffiliation());
                    }
                    values.put("Email", data.getEmail());
                    values.put("smsMobile", data.getSmsMobile());
                    values.put("contactPhone", data.getContactPhone());
                    values.put("TerritoryId", data.getTerritoryId());
                    values.put("Territory", data.getTerritory());
                    values.put("Address1", data.getAddress1());
                    values.put("Address2", data.getAddress2());
                    values.put("Address3", data.getAddress3());
                    values.put("City", data.getCity());
                    values.put("State", data.getState());
                    values.put("Pin", data.getPin());
                    values.put("GeoLat", data.getGeoLat());
                    values.put("GeoLng", data.getGeoLng());
                    values.put("UniqueQRCode", data.getUniqueQRCode());
                    values.put("hce_barcode", data.getHce_barcode());
                    values.put("hce_collectionmode", data.getHce_collectionmode());

                    values.put("Status", data.getStatus());
                    long rowId = 0;
                    try {
                        // Same update-or-insert rule as createHceDetails(List): existing HCEs
                        // report their update count, new ones report 0.
                        if (isHceAlreadyExistinMasterTable(mDb, data.getHceID()) > 0) {

                            rowId =
                                    mDb.update("hcemaster", values,
                                               "HceID = ?", new String[] {
                                                       String.valueOf(data.getHceID())
                                               });
                        } else {
                            values.put("HceID", data.getHceID());

                            LogUtils.v("cursor", "" + mDb.insert("hcemaster", null, values));
                        }
                    } catch (Exception e) {
                        LogUtils.e("Exception", e.getMessage());
                    }
                    if (-1 == rowId) {
                        LogUtils.e(TAG, "Cann't create territory details : " + values.toString());
                    } else {
                        rowIds.add(rowId);
                    }
                }
                // Closes the raw handle after the small-batch path; the next access reopens it.
                mDb.close();
            } catch (Exception e) {
                LogUtils.e(TAG, "Cann't create territory details : " + e.getMessage());
            }

        }
        return rowIds;
    }

    public HceDetail getQRCodeDetails(String qrCode) {
        // Returns the HCE whose UniqueQRCode matches, or null when no row matches. When several
        // rows match, the same object is overwritten, so the last row's values win. Coordinates,
        // address lines beyond three and city are not read.
        SQLiteDatabase db = getDataBaseInstence();
        Cursor cursor;
        String query = "Select * from hcemaster where UniqueQRCode=?";
        HceDetail hceDetail = null;
        try {
            cursor = db.rawQuery(query, new String[] {
                    String.valueOf(qrCode)
            });

            if (null != cursor) {
                // The moveToFirst below resets the position, so this first move does not change
                // which rows are read.
                cursor.moveToNext();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    LogUtils.v("cursor", DatabaseUtils.dumpCurrentRowToString(cursor));
                    hceDetail = new HceDetail();
                    do {
                        hceDetail.setHceID(cursor.getString(cursor
                                                                    .getColumnIndex("HceID")));
                        hceDetail.setSmsMobile(cursor.getString(cursor
                                                                        .getColumnIndex("smsMobile")));
                        hceDetail.setEmail(cursor.getString(cursor
                                                                    .getColumnIndex("Email")));
                        hceDetail.setContactPhone(cursor.getString(cursor
                                                                           .getColumnIndex("contactPhone")));
                        hceDetail.setHceName(cursor.getString(cursor
                                                                      .getColumnIndex("HceName")));
                        hceDetail.setAddress1(cursor.getString(cursor
                                                                       .getColumnIndex("Address1")));
                        hceDetail.setAddress2(cursor.getString(cursor
                                                                       .getColumnIndex("Address2")));
                        hceDetail.setAddress3(cursor.getString(cursor
                                                                       .getColumnIndex("Address3")));
                        hceDetail.setAffiliation(cursor.getString(cursor
                                                                          .getColumnIndex("Affiliation")));

                        hceDetail.setHce_barcode(cursor.getString(cursor
                                                                          .getColumnIndex("hce_barcode")));
                        hceDetail.setTerritoryId(cursor.getString(cursor
                                                                          .getColumnIndex("TerritoryId")));
                        hceDetail
                                .setHce_collectionmode(cursor.getString(cursor
                                                                                .getColumnIndex("hce_collectionmode")));
                        hceDetail
                                .setAffiliation(cursor.getString(cursor
                                                                         .getColumnIndex("Affiliation")));
                        // Status is read inside its own try, so a failure there is logged and the
                        // loop goes on to the next row. An exception earlier in the row is caught
                        // by the outer catch instead, which returns the partly filled object.
                        try {
                            LogUtils.v("println", hceDetail.getHceID());
                            hceDetail
                                    .setStatus(cursor.getString(cursor
                                                                       .getColumnIndex("Status")));

                        } catch (Exception e) {
                            LogUtils.e("Exception", e.getMessage());
                        }
                    } while (cursor.moveToNext());

                } else {
                    hceDetail = null;
                }

            } else {
                hceDetail = null;
            }
        } catch (Exception e) {
            LogUtils.v("println", "exception " + e);
        }
        return hceDetail;
    }

    /**
     * This method inserts or updates the collection details in the Local Database.
     *
     * @param collection Data object holds Collection details
     *
     * @param isSent     true if already sent to server, otherwise false
     *
     * @param collectionTypePickUpDelivery the collection type
     */
    public void insertCollections(Collection collection, boolean isSent, String collectionTypePickUpDelivery) {
        long rowsEffected = 0;
        SQLiteDatabase db = getDataBaseInstence();
        // collection_id comes from the default shared preferences and is an empty string when it
        // was never stored.
        String collection_id =
                PreferenceManager.getDefaultSharedPreferences(ImaApplication.mContext).getString(
                        "collection_id", "");
        String send = "false";
        if (isSent == true) {
            send = "true";
        }

        // The lookup matches on the logged-in user from ImaApplication.mSupport, while the
        // inserted user_id is taken from the collection object.
        int id = isHceCompletedCollection(collection, db, isSent, collectionTypePickUpDelivery);
        // An id of 0 becomes "0". Otherwise the _id found is what the update branch uses in its
        // where-clause.
        collection.setId(id + "");
        collection.setCollection_type(collectionTypePickUpDelivery);
        if (id == 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("user_id", collection.getUserId());
            initialValues.put("route_id", collection.getRouteId());
            initialValues.put("hce_id", collection.getHceID());
            // Copied from hceverifiedon through getVerifiedOn, and null when that table has no row
            // for the HCE.
            initialValues.put("verifiedon", getVerifiedOn(collection.getHceID()));
            initialValues.put("issend", send);
            initialValues.put("geo_lat", collection.getGEO_lat());
            initialValues.put("geo_lng", collection.getGEO_lng());
            initialValues.put("dev_id", collection.getDeviceId());
            initialValues
                    .put("time", ImaApplication.getCurrentTimeStamp());
            initialValues.put("issend", send);
            initialValues.put("bin1", collection.getBin1());
            initialValues.put("bin2", collection.getBin2());
            initialValues.put("bin3", collection.getBin3());
            initialValues.put("bin4", collection.getBin4());
            initialValues.put("bin5", collection.getBin5());
            initialValues.put("inv_status", collection.getInvoiceSts());
            initialValues.put("laps_txt", collection.getLapseText());
            initialValues.put("confirm_by", collection.getConfirmationby());
            initialValues.put("collection_id", collection_id);
            initialValues.put("confirm_on", collection.getConfirmedOn());
            initialValues.put("signature", collection.getDigisignature());
            initialValues.put("collection_type", collection.getCollection_type());
            rowsEffected =
                    db.insert("collections_offline_and_online", null,
                              initialValues);
            LogUtils.v(TAG, " mDb.insert(CollectionTableOfflineAndOnine.TABLE_NAME, "
                    + rowsEffected);
        } else {
            // Updates keep the stored user, route, HCE, invoice status, lapse text and confirm_by.
            // Only the fields below are rewritten.
            ContentValues initialValues = new ContentValues();
            initialValues.put("verifiedon", getVerifiedOn(collection.getHceID()));
            initialValues.put("issend", send);
            initialValues.put("geo_lat", collection.getGEO_lat());
            initialValues.put("geo_lng", collection.getGEO_lng());
            initialValues.put("dev_id", collection.getDeviceId());
            initialValues
                    .put("time", ImaApplication.getCurrentTimeStamp());

            initialValues.put("issend", send);
            initialValues.put("bin1", collection.getBin1());
            initialValues.put("bin2", collection.getBin2());
            initialValues.put("bin3", collection.getBin3());
            initialValues.put("bin4", collection.getBin4());
            initialValues.put("bin5", collection.getBin5());
            initialValues.put("collection_id", collection_id);

            initialValues.put("confirm_on", collection.getConfirmedOn());
            initialValues.put("signature", collection.getDigisignature());


            initialValues.put("collection_type", collection.getCollection_type());

            rowsEffected =
                    db.update("collections_offline_and_online", initialValues,
                              "_id=?", new String[] {
                                      collection.getId()
                              });
            LogUtils.v(TAG, " mDb.update(CollectionTableOfflineAndOnine.TABLE_NAME, "
                    + rowsEffected);
        }
    }

    /**
     * This method will return _id of Collection table, based on selected
     * HceDetail.getHceID()
     *
     * @param collection Data object which holds HceId
     *
     * @param mDb        SQLiteDatabase Object
     *
     * @param isSubmit   not used by the query
     *
     * @return _id of the last collection with the same HCE, route, collection type and user,
     * other wise it will be 0.
     */
    private int isHceCompletedCollection(Collection collection, SQLiteDatabase mDb, boolean isSubmit, String collectionTypePickUpOrDelivery) {
        GetDateTime.currentTime();
        Cursor cursor = null;
        String que = "SELECT _id FROM collections_offline_and_online where "

                + "hce_id=? AND "

                + "route_id=? AND "

                + "collection_type=? AND "

                + "user_id=?";


        int id = 0;
        try {
            LogUtils.v("query", "  isHceCompletedCollection with condition :" + que);
            cursor = mDb.rawQuery(que, new String[] {
                    String.valueOf(collection.getHceID()),
                    String.valueOf(collection.getRouteId()),
                    String.valueOf(collectionTypePickUpOrDelivery),
                    String.valueOf(ImaApplication.mSupport.getUserId())
            });

            LogUtils.v("result", " isHceCompletedCollection with condition : "
                    + DatabaseUtils.dumpCursorToString(cursor));

            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtils.v("println", "exception" + e);
        } finally {

            cursor.close();
        }
        LogUtils.v("query", "  isHceCompletedCollection with condition : output or count " + id);

        return id;
    }

    /**
     * This method will check whether HCE already exists in the hcemaster table.
     *
     * @param mDb   SQLiteDatabase Object
     *
     * @param hceId is selected HceId
     *
     * @return the stored HceID as int, or 0 if not found
     */
    private int isHceAlreadyExistinMasterTable(SQLiteDatabase mDb, String hceId) {
        LogUtils.d("HCEID", "" + hceId);
        Cursor cursor = null;
        String que =
                "SELECT HceID FROM hcemaster where HceID=? ";
        int count = 0;
        try {
            LogUtils.v("query", "  isHceAlreadyExistinMasterTable with condition :" + que);
            cursor = mDb.rawQuery(que, new String[] {
                    String.valueOf(hceId)
            });
            LogUtils.v("result", " isHceAlreadyExistinMasterTable with condition : "
                    + DatabaseUtils.dumpCursorToString(cursor));
            if (null != cursor && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            LogUtils.v("println", "exception" + e);
        } finally {
            try {
                if (null != cursor) {
                    cursor.close();
                }
            } catch (Exception e) {
                LogUtils.e("Exception", e.getMessage());
            }
        }
        LogUtils.v("query", "  isHceAlreadyExistinMasterTable with condition : output or count "
                + count);

        return count;
    }

    /**
     * This method for update bag count after insertion of Collection details
     *
     * @param b      Bag count value
     *
     * @param hceId  selected hceId
     *
     * @param isSend send to server is done or not.
     *
     * @param bin    which bag need to be updated
     */
    public void updateCollectionBagCount(int b, String hceId, boolean isSend,
                                         String bin) {
        SQLiteDatabase db = getDataBaseInstence();
        try {
            db.execSQL("UPDATE collections_offline_and_online" + " SET " + bin + " =?"
                               + " WHERE hce_id =?", new Object[] {
                    String.valueOf(b), String.valueOf(hceId)
            });

        } catch (Exception e) {
            LogUtils.v("println", "exception " + e);
        }

    }

    /**
     * Returns the signature column of the last matching collection row, or an empty string when
     * the HCE has none or the query threw.
     */
    public String getFilePath(String hceId) {
        SQLiteDatabase mDb = getDataBaseInstence();
        String path = "";
        Cursor cur = null;
        try {
            cur =
                    mDb.rawQuery("Select signature from collections_offline_and_online where hce_id= ?",
                                 new String[] {
                                         String.valueOf(hceId)
                                 });

            if (cur.moveToFirst()) {
                do {
                    path =
                            cur.getString(cur
                                                  .getColumnIndex("signature"));
                } while (cur.moveToNext());
            }
        } catch (Exception exc) {
            LogUtils.d("Exception", "" + exc);
        } finally {
            cur.close();
        }
        return path;
    }

    /**
     * This method check whether Qr code is already Submitted is or not while
     * insertion or bags
     *
     * @param qrcode    Selected QR-Code
     *
     * @param hospitalId is based on user
     *
     * @return true if qr code is already found other wise please it will return
     * false.
     */
    public boolean isBagSubmitted(String qrcode, String hospitalId) {

        SQLiteDatabase mDb = getDataBaseInstence();
        GetDateTime.currentTime();
        Cursor cursor = null;
        boolean isAvailable = false;
        String que = "SELECT 1 FROM bag_list WHERE code =? AND hospital_id =?";
        int count = 0;
        try {
            cursor = mDb.rawQuery(que, new String[] {
                    String.valueOf(qrcode), String.valueOf(hospitalId)
            });

            if (cursor.moveToFirst()) {
                do {
                    count = cursor.getInt(0);

                    LogUtils.v("println", "count is " + count);
                    if (count == 0) {
                        isAvailable = false;
                        LogUtils.v("repetqrcode", "false :" + qrcode);
                    } else {
                        isAvailable = true;
                        LogUtils.v("repetqrcode", "true :" + qrcode);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            LogUtils.v("println", "exception" + e);
        }
        return isAvailable;

    }

    /**
     * This method used for insert Location details in offline mode
     *
     * @param location Loc is data object holds location details of selected HCE
     */
    public void insertOflineLocation(Loc location) {
        long rowsEffected = 0;
        JSONObject routes = null;
        try {
            Gson gson = new Gson();
            String json = gson.toJson(location);
            routes = new JSONObject(json);
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        SQLiteDatabase db = getDataBaseInstence();

		/*
         * Creating a content values to insert the data
		 */

        if (isOfflineLocationAlreadyEntered(location)) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("location_details", routes.toString());
            initialValues.put("lastupdatetime", GetDateTime.currentTime());
            initialValues.put("user_id", ImaApplication.mSupport.getUserId());
            // The HCE id is concatenated into the where-clause instead of being bound, so it is
            // compared as a raw SQL expression.
            String whereClause = "hce_id="
                    + location.getHceId();
            int update =
                    db.update("location", initialValues, whereClause, null);

            LogUtils.v(TAG, "Location Offline saved successfully update " + update);
        } else {
            try {
                // hce_id and user_id are the keys that isOfflineLocationAlreadyEntered and
                // deleteOfflineLocations look rows up by.
                ContentValues initialValues = new ContentValues();
                initialValues.put("hce_id", location.getHceId());
                initialValues.put("location_details", routes.toString());
                initialValues.put("lastupdatetime",
                                  GetDateTime.currentTime());
                initialValues.put("user_id", ImaApplication.mSupport.getUserId());
                rowsEffected =
                        db.insert("location", null, initialValues);
                LogUtils.v(TAG, "Location Offline saved successfully insert " + rowsEffected);
            } catch (Exception e) {
                LogUtils.v("println", "exception " + e);

            }

        }
    }

    /**
     * This method check whether location details is already inserted or not
     * based on HCEId.
     *
     * @param location is data object holds location details of selected HCE.
     *
     * @return true if already entered, otherwise it will return false.
     */
    private boolean isOfflineLocationAlreadyEntered(Loc location) {
        SQLiteDatabase mDb = getDataBaseInstence();
        GetDateTime.currentTime();
        Cursor cursor = null;
        boolean isAvialable = false;
        String que =
                "select count(*) from location where hce_id=?";

        int count = 0;
        try {
            cursor = mDb.rawQuery(que, new String[] {
                    String.valueOf(location.getHceId())
            });

            if (cursor.moveToFirst()) {
                do {
                    count = cursor.getInt(0);
                    LogUtils.v("println", "count is " + count);
                    if (count == 0) {
                        isAvialable = false;
                    } else {
                        return true;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtils.v("println", "exception" + e);
        } finally {
            cursor.close();
        }
        return isAvialable;
    }

    /**
     * This method for get Collection details from Collection Table
     *
     * @param hceId to get hcear collection details
     *
     * @return Collection object.
     */
    public Collection getOfflineDataOfHCE(String hceId) {
        // Returns the current user's first unsent collection for the HCE. When none exists it
        // returns an empty Collection, never null. Id and collection type are not filled.
        Collection collection = new Collection();
        SQLiteDatabase mDb = getDataBaseInstence();
        Cursor cur = null;
        try {
            cur =
                    mDb.rawQuery("Select * from collections_offline_and_online WHERE "
                                         + "user_id=? AND "
                                         + "issend ='false' AND "
                                         + "hce_id =?", new String[] {
                                         String.valueOf(ImaApplication.mSupport.getUserId()),
                                         String.valueOf(hceId)
                                 });

            if (cur.moveToFirst()) {
                collection = new Collection();
                collection
                        .setHceID(cur.getString(cur
                                                        .getColumnIndex("hce_id")));
                collection.setDeviceId(cur.getString(cur
                                                             .getColumnIndex("dev_id")));
                collection.setRouteId(cur.getString(cur
                                                            .getColumnIndex("route_id")));
                collection.setBin1(cur.getString(cur.getColumnIndex("bin1")));
                collection.setBin2(cur.getString(cur.getColumnIndex("bin2")));
                collection.setBin3(cur.getString(cur.getColumnIndex("bin3")));
                collection.setBin4(cur.getString(cur.getColumnIndex("bin4")));
                collection.setBin5(cur.getString(cur.getColumnIndex("bin5")));
                // Integer.parseInt throws NumberFormatException on a null or non-numeric
                // inv_status. Nothing here catches it, so it propagates after finally closes the
                // cursor.
                collection
                        .setInvoiceSts(Integer.parseInt(cur.getString(cur
                                                                              .getColumnIndex("inv_status"))));
                collection
                        .setLapseText(cur.getString(cur
                                                            .getColumnIndex("laps_txt")));
                collection
                        .setConfirmationby(cur.getString(cur
                                                                 .getColumnIndex("confirm_by")));
                collection.setConfirmedOn(cur.getString(cur
                                                                .getColumnIndex("confirm_on")));
                collection
                        .setGEO_lng(cur.getString(cur
                                                          .getColumnIndex("geo_lng")));
                collection
                        .setGEO_lat(cur.getString(cur
                                                          .getColumnIndex("geo_lat")));
                collection
                        .setDigisignature(cur.getString(cur
                                                                .getColumnIndex("signature")));
                collection
                        .setUserId(cur.getString(cur.getColumnIndex("user_id")));
                collection.setProcessedOn(cur.getString(cur
                                                                .getColumnIndex("verifiedon")));
            }
        } finally {
            if (null != cur) {
                cur.close();
            }
        }
        return collection;

    }

    /**
     * This method for get list of Hces which are offline mode
     *
     * @return list of Hces
     */
    public List<OfflineCollectionDetails> readOfflineHces() {
        // Builds one entry per unsent collection of the current user, keyed by HCE id, so an HCE
        // can appear more than once. Unlike readOfflineCollections, it sets neither the row id nor
        // the collection type.
        List<OfflineCollectionDetails> list = new ArrayList<OfflineCollectionDetails>();
        SQLiteDatabase mDb = getDataBaseInstence();
        Cursor cur = null;
        try {
            cur =
                    mDb.rawQuery("Select * from collections_offline_and_online WHERE "
                                         + "user_id=? AND "
                                         + "issend ='false'", new String[] {
                                         String.valueOf(ImaApplication.mSupport.getUserId())
                                 });

            if (cur.moveToFirst()) {
                do {
                    Collection collection = new Collection();
                    collection
                            .setHceID(cur.getString(cur
                                                            .getColumnIndex("hce_id")));
                    collection.setDeviceId(cur.getString(cur
                                                                 .getColumnIndex("dev_id")));
                    collection.setRouteId(cur.getString(cur
                                                                .getColumnIndex("route_id")));
                    collection.setBin1(cur.getString(cur.getColumnIndex("bin1")));
                    collection.setBin2(cur.getString(cur.getColumnIndex("bin2")));
                    collection.setBin3(cur.getString(cur.getColumnIndex("bin3")));
                    collection.setBin4(cur.getString(cur.getColumnIndex("bin4")));
                    collection.setBin5(cur.getString(cur.getColumnIndex("bin5")));
                    collection
                            .setInvoiceSts(Integer.parseInt(cur.getString(cur
                                                                                  .getColumnIndex("inv_status"))));
                    collection
                            .setLapseText(cur.getString(cur
                                                                .getColumnIndex("laps_txt")));
                    collection
                            .setConfirmationby(cur.getString(cur
                                                                     .getColumnIndex("confirm_by")));
                    collection.setConfirmedOn(cur.getString(cur
                                                                    .getColumnIndex("confirm_on")));
                    collection
                            .setGEO_lng(cur.getString(cur
                                                              .getColumnIndex("geo_lng")));
                    collection
                            .setGEO_lat(cur.getString(cur
                                                              .getColumnIndex("geo_lat")));
                    collection
                            .setDigisignature(cur.getString(cur
                                                                    .getColumnIndex("signature")));
                    collection
                            .setUserId(cur.getString(cur.getColumnIndex("user_id")));
                    collection.setProcessedOn(cur.getString(cur
                                                                    .getColumnIndex("verifiedon")));

                    list.add(new OfflineCollectionDetails(collection.getHceID(), collection));
                } while (cur.moveToNext());
            }
        } finally {
            cur.close();
        }
        return list;
    }

    /**
     * This method reads all Offline mode Collections Details and return all
     * Details to a List
     *
     * @return it will return List<OfflineCollectionDetails> have all information
     * about Offline Collection details
     */
    public List<OfflineCollectionDetails> readOfflineCollections() {
        // Reads every unsent collection of every user, including _id and collection type, so
        // callers can act on individual rows. An inv_status that is not numeric makes parseInt
        // throw out of this method.
        List<OfflineCollectionDetails> list = new ArrayList<OfflineCollectionDetails>();
        String query = "SELECT * FROM collections_offline_and_online WHERE issend ='false'";
        SQLiteDatabase db = getDataBaseInstence();
        Cursor cursor = db.rawQuery(query, null);
        if (null != cursor && cursor.getCount() > 0) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Collection collection = new Collection();
                        collection.setId((cursor.getString(cursor.getColumnIndex("_id"))));
                        collection.setHceID((cursor.getString(cursor.getColumnIndex("hce_id"))));
                        collection.setDeviceId((cursor.getString(cursor.getColumnIndex("dev_id"))));
                        collection.setRouteId((cursor.getString(cursor.getColumnIndex("route_id"))));
                        collection.setBin1((cursor.getString(cursor.getColumnIndex("bin1"))));
                        collection.setBin2((cursor.getString(cursor.getColumnIndex("bin2"))));
                        collection.setBin3((cursor.getString(cursor.getColumnIndex("bin3"))));
                        collection.setBin4((cursor.getString(cursor.getColumnIndex("bin4"))));
                        collection.setBin5((cursor.getString(cursor.getColumnIndex("bin5"))));
                        collection.setInvoiceSts(Integer.parseInt((cursor.getString(cursor.getColumnIndex("inv_status")))));
                        collection.setLapseText((cursor.getString(cursor.getColumnIndex("laps_txt"))));
                        collection.setConfirmationby((cursor.getString(cursor.getColumnIndex("confirm_by"))));
                        collection.setConfirmedOn((cursor.getString(cursor.getColumnIndex("confirm_on"))));
                        collection.setGEO_lng((cursor.getString(cursor.getColumnIndex("geo_lng"))));
                        collection.setGEO_lat((cursor.getString(cursor.getColumnIndex("geo_lat"))));
                        collection.setDigisignature((cursor.getString(cursor.getColumnIndex("signature"))));
                        collection.setUserId((cursor.getString(cursor.getColumnIndex("user_id"))));
                        collection.setProcessedOn((cursor.getString(cursor.getColumnIndex("verifiedon"))));
                        collection.setCollection_type((cursor.getString(cursor.getColumnIndex("collection_type"))));
                        list.add(new OfflineCollectionDetails(collection.getHceID(), collection));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * This method reads all Offline Mode Locations All details.
     *
     * @return List<Loc> all Location details.
     */
    public List<Loc> readOfflineLocation() {
        // Reads every stored location of every user and rebuilds each Loc from its
        // location_details JSON through JSONParser, using a fresh Loc as the target.
        List<Loc> list = new ArrayList<Loc>();
        SQLiteDatabase db = getDataBaseInstence();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM location", null);
            // moveToFirst below resets the position, so this move affects only nothing but the
            // logged count's timing.
            cursor.moveToNext();
            LogUtils.v(TAG, "Location table item count " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {

                    String jsonObject =
                            cursor.getString(cursor
                                                     .getColumnIndex("location_details"));
                    LogUtils.v("println", "location  " + jsonObject + " hceid "
                            + cursor.getString(cursor.getColumnIndex("hce_id")));
                    Loc l = new Loc();
                    Loc m = (Loc) JSONParser.parseJSONResponse(l, jsonObject);
                    list.add(m);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /*
     * After successfully sync of all Offline Hce to server update that hce based
     * on value of "hce_id" from that Offline mode
     */
    public void UpdateOfflineHceToSynckStatusTrue(String hceId) {
        // Marks every collection of the HCE as sent, across users, routes and collection types.
        // After this, deleteCompletedHces removes those rows and the offline readers skip them.
        SQLiteDatabase db = getDataBaseInstence();
        ContentValues values = new ContentValues();
        values.put("issend", "true");
        db.update("collections_offline_and_online", values, "hce_id=?",
                  new String[] {
                          hceId
                  });
    }

    /*
     * This method used to delete Selected bag from bag_list table based on Bag's
     * value of "id"
     */
    public void deletBag(String id) {
        // Deletes a single bag by its row id. The id is bound as text.
        final String tableName = "bag_list";
        SQLiteDatabase db = getDataBaseInstence();
        db.execSQL("Delete from " + tableName
                           + " where id=?", new Object[] {
                String.valueOf(id)
        });
    }

    /**
     * This method used for delete already submitted Bags based on Hospital Id
     *
     * @param hospitalId
     */
    public void deletBagsSyncCompleted(String hospitalId) {
        // Deletes every bag of the hospital, whatever its route, territory or submitted state.
        final String tableName = "bag_list";
        SQLiteDatabase db = getDataBaseInstence();
        db.execSQL("Delete from " + tableName + " where hospital_id=?", new Object[] {
                String.valueOf(hospitalId)
        });
    }

    /**
     * Deletes the HCE's location row only when it belongs to the current user.
     * insertOflineLocation writes user_id on both insert and update, so the last writer owns the
     * row.
     */
    public void deleteOfflineLocations(String hceId) {
        final String tablename = "location";
        SQLiteDatabase db = getDataBaseInstence();
        db.execSQL("Delete from " + tablename
                           + " where hce_id=? " +
                           "AND user_id=?", new Object[] {
                String.valueOf(hceId),
                String.valueOf(ImaApplication.mSupport.getUserId())
        });
    }

    public HceDetail readHCEDetailsByID(String hceId) {
        // Fills only the name and the three address lines. It returns an empty HceDetail when the
        // HCE is missing, and the last row wins when several match.
        HceDetail hce = new HceDetail();
        SQLiteDatabase db = getDataBaseInstence();
        Cursor cur = null;
        try {
            cur = db.rawQuery("Select * from hcemaster  where HceID=?", new String[] {
                    String.valueOf(hceId)
            });
            if (cur.moveToFirst()) {
                do {
                    hce.setHceName(cur.getString(cur
                                                         .getColumnIndex("HceName")));
                    hce.setAddress1(cur.getString(cur
                                                          .getColumnIndex("Address1")));
                    hce.setAddress2(cur.getString(cur
                                                          .getColumnIndex("Address2")));
                    hce.setAddress3(cur.getString(cur
                                                          .getColumnIndex("Address3")));

                } while (cur.moveToNext());
            }

        } finally {
            cur.close();
        }
        return hce;
    }

    /**
     * This method will give completed number of Hces Count based on Verified On
     * time stamp
     *
     * @return all HCE Count
     */
    public int getComletedHCECount() {
        // Counts the user's collections whose verifiedon equals GetDateTime.currentTime() as an
        // exact string. Only rows stamped with exactly that text are counted.
        SQLiteDatabase db = getDataBaseInstence();
        Cursor cur = null;
        int total = 0;
        try {
            cur =
                    db.rawQuery(
                            "Select count(*) from collections_offline_and_online where "
                                    + "verifiedon=? AND "
                                    + "user_id=?", new String[] {
                                    String.valueOf(GetDateTime.currentTime()),
                                    String.valueOf(ImaApplication.mSupport.getUserId())
                            });

            if (cur.moveToFirst()) {
                do {
                    total = cur.getInt(0);
                } while (cur.moveToNext());
            }
        } finally {
            cur.close();
        }
        return total;
    }

    /**
     * Runs the same query as getComletedHCECount with the same arguments, so both return the same
     * number.
     */
    public int selectOfflineCount() {
        SQLiteDatabase db = getDataBaseInstence();
        Cursor cur = null;
        int total = 0;
        try {
            cur =
                    db.rawQuery(
                            "Select count(*) from collections_offline_and_online where "
                                    + "verifiedon=? AND "
                                    + "user_id=?", new String[] {
                                    String.valueOf(GetDateTime.currentTime()),
                                    String.valueOf(ImaApplication.mSupport.getUserId())
                            });

            if (cur.moveToFirst()) {
                do {
                    total = cur.getInt(0);
                } while (cur.moveToNext());
            }
        } finally {
            cur.close();
        }
        return total;
    }

    /**
     * Checks whether the Hce belongs to the current territory.
     *
     * @param hceId
     *
     * @return
     */
    public boolean checkHceUnderTerritory(String hceId) {
        // True when hcemaster has this HCE under the territory currently set in ImaApplication. A
        // query error is logged and gives false.
        boolean isExist = false;
        String teritoryId = ImaApplication.getTerritoryId();
        SQLiteDatabase db = getDataBaseInstence();
        Cursor cur = null;
        try {
            cur =
                    db.rawQuery(
                            "Select HceID from hcemaster where TerritoryId=? and HceID=?",
                            new String[] {
                                    String.valueOf(teritoryId), String.valueOf(hceId)
                            });

            if (cur.moveToFirst()) {
                do {
                    isExist = true;

                } while (cur.moveToNext());
            }
        } catch (Exception exc) {
            LogUtils.d("exception", "" + exc);
        } finally {
            cur.close();
        }
        return isExist;
    }

    public boolean checkHceStatus(String hceId) {
        // True when the last matching row's Status is exactly "1". A null Status throws inside
        // equals; that is logged and the value from earlier rows is kept, which is false for the
        // first row.
        boolean isExist = false;
        String teritoryId = ImaApplication.getTerritoryId();
        SQLiteDatabase db = getDataBaseInstence();
        Cursor cur = null;
        try {
            String query =
                    "Select Status from hcemaster where TerritoryId=? and HceID=?";
            LogUtils.v("println", "hce query  " + query);
            cur = db.rawQuery(query, new String[] {
                    String.valueOf(teritoryId), String.valueOf(hceId)
            });

            if (cur.moveToFirst()) {
                do {
                    String status =
                            cur.getString(0);
                    LogUtils.v("println", "hce status  " + status);
                    isExist = status.equals("1");

                } while (cur.moveToNext());
            }
        } catch (Exception exc) {
            LogUtils.d("exception", "" + exc);
        } finally {
            cur.close();
        }
        return isExist;
    }

    /**
     * True when the last matching row has both GeoLat and GeoLng non-empty. A null coordinate
     * throws in equals, and the catch keeps the earlier result.
     */
    public boolean checkLocationAvailable(String hceId) {

        SQLiteDatabase db = getDataBaseInstence();
        Cursor cur = null;
        boolean isExist = false;
        try {
            cur =
                    db.rawQuery("Select GeoLat,GeoLng from hcemaster where HceID=?", new String[] {
                            String.valueOf(hceId)
                    });

            if (cur.moveToFirst()) {
                do {

                    String lat = cur.getString(cur.getColumnIndex("GeoLat"));
                    String lon = cur.getString(cur.getColumnIndex("GeoLng"));
                    isExist = !lat.equals("") && !lon.equals("");

                } while (cur.moveToNext());
            }
        } catch (Exception exc) {
            // a missing coordinate keeps the last result
        } finally {
            cur.close();

        }
        return isExist;
    }

    /**
     * Empties the per-day tables: collections, bags, offline locations and verified-on times.
     * Master tables, profile and settings are kept.
     */
    public void clearDB() {
        SQLiteDatabase db = getDataBaseInstence();
        db.execSQL("Delete from collections_offline_and_online");
        db.execSQL("Delete from bag_list");
        db.execSQL("Delete from location");
        db.execSQL("Delete from hceverifiedon");
    }

    public void clearVehicleList() {
        SQLiteDatabase db = getDataBaseInstence();
        db.execSQL("Delete from vehicles");
    }

    /**
     * Empties hcemaster and then closes the raw handle. createHceDetailsSqliteDbUpdate therefore
     * fetches its handle only after this call.
     */
    public void clearHce() {
        SQLiteDatabase db = getDataBaseInstence();
        db.execSQL("Delete from hcemaster");
        if (db != null) {
            db.close();
        }
    }

    /*
     * Select location
     */

    public ArrayList<String> selectLocation(String hceId) {
        // Returns [lat, lon] when both are non-empty, and an empty list for a missing HCE, blank
        // coordinates or a null value, which throws and is caught. Several matching rows would
        // append further pairs.
        ArrayList<String> list = new ArrayList<String>();
        SQLiteDatabase db = getDataBaseInstence();
        Cursor cur = null;
        try {
            cur =
                    db.rawQuery("Select GeoLat,GeoLng from hcemaster where HceID=?", new String[] {
                            String.valueOf(hceId)
                    });

            if (cur.moveToFirst()) {
                do {

                    String lat = cur.getString(cur.getColumnIndex("GeoLat"));
                    String lon = cur.getString(cur.getColumnIndex("GeoLng"));
                    if (!lat.equals("") && !lon.equals("")) {
                        list.add(lat);
                        list.add(lon);
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception exc) {
            LogUtils.d("exception", "" + exc);
        } finally {
            cur.close();
        }
        return list;
    }

    /*
     * Save Location
     */
    public int saveLocation(String hceId, String lat, String lon) {
        // Writes the coordinates onto the HCE and returns the number of rows updated, which is 0
        // when the HCE is not stored. It returns -1 without touching the database when either
        // value is null or empty.
        SQLiteDatabase db = getDataBaseInstence();
        if (null != lat && !lat.equals("") && null != lon && !lon.equals("")) {
            ContentValues cv = new ContentValues();
            cv.put("GeoLat", lat);
            cv.put("GeoLng", lon);
            int input = db.update("hcemaster", cv, "HceID=?", new String[] {
                    hceId
            });

            return input;
        }
        return -1;
    }

    public void deleteSettings(String id) {
        final String tableName = "imasettings";
        SQLiteDatabase db = getDataBaseInstence();
        // Deletes every settings row of the user id.
        db.execSQL("Delete from " + tableName + " where set_id=?", new Object[] {
                String.valueOf(id)
        });
    }

    /**
     * This method get all Territory which are user based.
     *
     * @param id
     *
     * @return
     */
    public Cursor getSettings(String id) {
        // Returns the territory rows whose id appears as set_terittory in any of this user's
        // settings rows. setTodaySetting filled that column from SettingsToday.getRoute().
        Cursor c =
                getDataBaseInstence().
                        rawQuery(
                                "SELECT * FROM territory_list " +
                                        "WHERE territory_id  IN  (SELECT set_terittory" +
                                        " FROM imasettings WHERE set_id = ?)", new String[] {
                                        String.valueOf(id)
                                });

        return c;
    }

    public void write() {
        try {
            // Asks the shared helper for a writable database and discards it. If close has nulled
            // the helper, the resulting NullPointerException is caught and logged.
            mOpenHelper.getWritableDatabase();
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
    }

    public DatabaseHelper getOpenHelper() {
        // The shared helper, or null after close until a new ImaDatabase is constructed.
        return mOpenHelper;
    }

    public void createTable(String query) {
        SQLiteDatabase db = getDataBaseInstence();
        // Executes whatever SQL statement the caller passes, without checks.
        db.execSQL(query);
    }

    /*
     * Get Collections details
     */
    public Cursor getCollections(String hceId) {
        // Returns every collection row of the HCE, for all users, routes and send states.
        String query =
                "SELECT * FROM collections_offline_and_online WHERE "
                        + "hce_id = ? ";
        Cursor c = getDataBaseInstence().rawQuery(query, new String[] {
                String.valueOf(hceId)
        });
        return c;
    }

    /*
     * Get bag Details from Local Database based on Hospital Id.
     *
     * @param id is based on hospital Id
     */
    public static Cursor getBagList(String id) {
        // Lists the hospital's bags on the current territory and route that are not yet
        // offline-submitted. getBagList(String, boolean) and upDateBagListOfflineSynckStatusTrue
        // work on this result.
        Cursor cursor;
        SQLiteDatabase db = getDataBaseInstence();
        String query =
                "SELECT * FROM bag_list WHERE hospital_id"
                        + " = ? AND "
                        + "teritorry_id=? AND "
                        + "isoffline_submitted='false' AND "
                        + "route_id=?";
        cursor = db.rawQuery(query, new String[] {
                String.valueOf(id),
                String.valueOf(ImaApplication.getTerritoryId()),
                String.valueOf(ImaApplication.getRouteId())
        });
        return cursor;
    }

    /**
     * Getting bag details of a specific bag
     *
     * @param id    is based on hospital Id
     *
     * @param color is color of hospital id based on
     *
     * @return
     */
    public String getSpecificBagCount(String id, String color) {
        // Counts the hospital's bags of one colour in every route, territory and state, and
        // returns the count as text, for example "3".
        Cursor cursor =
                getDataBaseInstence().rawQuery(
                        "SELECT COUNT (*) FROM bag_list"
                                + " WHERE hospital_id = ?"
                                + " AND color = ?", new String[] {
                                String.valueOf(id), String.valueOf(color)
                        });
        cursor.moveToFirst();
        int c = cursor.getInt(0);
        cursor.close();
        return "" + c;
    }

    /**
     * This method used for get count of bags from local database
     *
     * @param color specific bag color
     *
     * @param id    based on Hospital Id
     */
    public int getCounbtOfSpecificBag(String id, String color) {
        // Narrower than getSpecificBagCount: counts only bags that are not yet submitted on the
        // current territory and route, and returns an int.
        Cursor cursor = null;
        SQLiteDatabase db = getDataBaseInstence();
        String query =
                "SELECT COUNT (*) FROM bag_list WHERE hospital_id"
                        + " = ? AND "
                        + "teritorry_id=? AND "
                        + "isoffline_submitted='false' AND "
                        + "color=? AND "
                        + "route_id=?";
        try {
            cursor = db.rawQuery(query, new String[] {
                    String.valueOf(id),
                    String.valueOf(ImaApplication.getTerritoryId()),
                    String.valueOf(color),
                    String.valueOf(ImaApplication.getRouteId())
            });
            LogUtils.v("COUNT",
                       "BAGS : " + query + " \n \n result " + DatabaseUtils.dumpCursorToString(cursor));
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }

        int sum = 0;
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            sum = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        return sum;
    }

    /**
     * This method will update Verified on time of an HCE based on HCE Id.
     *
     * @param hceId
     *
     * @param time  Current Time (Stamp)
     */
    public void updateVerifiedOnInTable(String hceId, String time) {
        // Changes the time of an existing verified-on row of the HCE for every user. It inserts
        // nothing when no row exists; insertVerifiedOnInTable does that.
        SQLiteDatabase db = getDataBaseInstence();
        ContentValues cv = new ContentValues();
        cv.put("time", time);
        db.update("hceverifiedon", cv, "hce_id=?", new String[] {
                hceId
        });
    }

    public void insertVerifiedOnInTable(String hceId, String time) {
        SQLiteDatabase db = getDataBaseInstence();
        ContentValues cv = new ContentValues();
        cv.put("hce_id", hceId);
        cv.put("user_id", ImaApplication.getStoredUserId());
        cv.put("time", time);
        // REPLACE keeps one row per unique key of hceverifiedon. The user comes from
        // ImaApplication.getStoredUserId, not from mSupport.
        db.insertWithOnConflict("hceverifiedon", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the first stored time for the HCE, or null when none exists. insertCollections
     * copies this value into verifiedon.
     */
    public String getVerifiedOn(String hceId) {
        String query =
                "SELECT time FROM hceverifiedon WHERE hce_id =?";
        Cursor cursor = getDataBaseInstence().rawQuery(query, new String[] {
                String.valueOf(hceId)
        });
        String vrifiedOn;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            vrifiedOn = cursor.getString(cursor.getColumnIndex("time"));
        } else {
            vrifiedOn = null;
        }
        return vrifiedOn;
    }

    /**
     * A null hceId returns false without querying. The hcemaster lookup only logs the HCE. The
     * answer comes from whether hceverifiedon has a row, fetched with LIMIT 1. Any exception
     * returns false.
     */
    public boolean isVrifiedOnExcist(String hceId) {
        SQLiteDatabase db = getDataBaseInstence();
        String[] columns = {
                "hce_id"
        };
        String[] args = {
                hceId
        };
        Cursor cursor;
        boolean isExists = false;
        if (null != hceId) {
            try {
                String hcequery = "SELECT * FROM hcemaster WHERE HceID=?";
                cursor = db.rawQuery(hcequery, new String[] {
                        hceId
                });
                if (cursor.getCount() > 0) {
                    try {
                        // dumpCurrentRowToString on a cursor that has not been moved can throw, so
                        // each logging call has its own try.
                        LogUtils.v("cursor", "Verified ON "
                                + DatabaseUtils.dumpCurrentRowToString(cursor));
                    } catch (Exception e) {
                        LogUtils.e("Exception", e.getMessage());
                    }
                }

                cursor =
                        db.query("hceverifiedon", columns, "hce_id =?", args, null, null, null, "1");
                try {
                    LogUtils.v("cursor", "Verified ON "
                            + DatabaseUtils.dumpCurrentRowToString(cursor));
                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }
                if (cursor.getCount() > 0) {
                    try {
                        LogUtils.v("cursor", "Verified ON "
                                + DatabaseUtils.dumpCurrentRowToString(cursor));
                    } catch (Exception e) {
                        LogUtils.e("Exception", e.getMessage());
                    }
                    isExists = true;
                } else {
                    isExists = false;
                }
                cursor.close();
            } catch (Exception e) {
                LogUtils.e("Exception", e.getMessage());
                return false;
            }
        }

        return isExists;
    }

    /**
     * This method used for get all columns from Bags Based on Bag Code
     *
     * @param id
     *
     * @param b
     *
     * @return
     */
    public static BagList getSpecificBag(String id, BagList b) {
        // Looks up by b.getCode() and returns the last matching row as a new BagList, or an empty
        // BagList when no bag has that code.
        Cursor cursor =
                getDataBaseInstence()
                        .rawQuery(
                                "SELECT * FROM bag_list"
                                        + " WHERE code = ?",
                                new String[] {
                                        String.valueOf(b.getCode())
                                });
        BagList bag = new BagList();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                bag = new BagList();
                bag.setId(cursor.getString(cursor.getColumnIndex("id")));
                bag.setCode(cursor.getString(cursor.getColumnIndex("code")));
                bag.setColor(cursor.getString(cursor.getColumnIndex("color")));
                bag.setHospital_id(cursor.getString(cursor
                                                            .getColumnIndex("hospital_id")));
                bag.setType(cursor.getString(cursor.getColumnIndex("type")));
                bag.setTime(cursor.getString(cursor.getColumnIndex("time")));
                bag.setMfg(cursor.getString(cursor.getColumnIndex("mfg")));
                bag.setDist_butor(cursor.getString(cursor.getColumnIndex("dist_butor")));
                bag.setHce_type(cursor.getString(cursor.getColumnIndex("hce_type")));
                bag.setSerial_number(cursor.getString(cursor.getColumnIndex("barcode_serial_number")));
                bag.setIsSynced(cursor.getString(cursor.getColumnIndex("isSynced")));
            }
        }
        cursor.close();
        return bag;
    }

    /**
     * Delete completed HCE ones are succesfully sent.
     */
    public void deleteCompletedHces() {

        // Removes every collection already marked as sent, as set by
        // UpdateOfflineHceToSynckStatusTrue. SQL errors are logged, not thrown.
        try {

            SQLiteDatabase db = getDataBaseInstence();
            db.execSQL("DELETE FROM collections_offline_and_online WHERE issend='true'");
        } catch (SQLException exc) {
            LogUtils.e("Exception", exc.getMessage());
        } catch (Exception exc) {
            LogUtils.e("Exception", exc.getMessage());
        }
    }

    /*
     * After successful sync of all Bags, mark them as offline submitted.
     *
     * @param cursor all bags which are not yet synced
     */
    public void upDateBagListOfflineSynckStatusTrue(Cursor cursor) {
        if (cursor.getCount() > 0) {
            SQLiteDatabase db = getDataBaseInstence();
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("isoffline_submitted", "true");
                db.update("bag_list", values, "id=?", new String[] {
                        cursor.getString(cursor.getColumnIndex("id"))
                });
            }
        }
        cursor.close();
    }

    /**
     * Drops the given table if it exists.
     *
     * @param tableName Name of Table
     */
    public void dropTable(String tableName) {
        // IF EXISTS makes a missing table a no-op. A SQLException from the drop is logged rather
        // than thrown.
        try {
            SQLiteDatabase db = getDataBaseInstence();
            db.execSQL("DROP TABLE IF EXISTS " + "'" + tableName + "'");
        } catch (SQLException exc) {
            LogUtils.e("Exception", exc.getMessage());
            LogUtils.e("Exception", exc.getMessage());
        }
    }
}
