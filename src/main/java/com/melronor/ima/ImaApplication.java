/*
 * Sets up the app by putting the application context, default SharedPreferences, database and
 * ImaSupport object into static fields, then restoring saved credentials and today's territory
 * into ImaSupport. Most other members are static accessors over single preference keys, so they
 * need onCreate to have run first. Session state lives in two places, preferences and ImaSupport:
 * clearSession wipes both, and getMyselfId and getTerritoryId reset ImaSupport when their key is
 * absent. Server results go through ImaSupport into ImaDatabase, and
 * fetchTerritoryAndHceUpdateAvailable chains into updateHCE and updateSqliteHceSynckStatus, which
 * maintain the IS_SQLITE_DB_UPDATED flag.
 */
package com.melronor.ima;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.support.HCEUpdateResponse;
import com.melronor.ima.support.ImaSupport;
import com.melronor.ima.support.Profile;
import com.melronor.ima.support.TerritoryList;
import com.melronor.ima.support.TerritoyUpdateResponse;
import com.melronor.ima.util.LogUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Application class was created to share a global context and to have
 * references that can be shared accross activities.<br/>
 * <br/>
 * When the app starts this restores the stored credentials and today's
 * territory setting, if available.
 * Holds settings and session info
 */
public class ImaApplication extends Application {

    public static final String TAG = "ImaApplication";
    /**
     * This is the application context, not an Activity, so starting an activity from it needs
     * FLAG_ACTIVITY_NEW_TASK, as in showLocationAlert.
     */
    public static Context mContext;
    public static SharedPreferences mPref;
    /**
     * Wraps the application context; saveImage uses it to resolve the private imageDir directory.
     */
    public static ContextWrapper cw;

    /**
     * Shared database handle. reinitialize replaces it, and the fetch methods check it for null
     * but write through fresh ImaDatabase instances.
     */
    public static ImaDatabase mDatabase;
    public static ImaSupport mSupport;

    @Override
    public void onCreate() {
        super.onCreate();
        // Doing the setup inside onCreate fills the static fields before any activity or service
        // code of the app reads them.
        buscinessLogic();

    }

    private void buscinessLogic() {
        mContext = getApplicationContext();
        mSupport = new ImaSupport();

        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        mDatabase = ImaDatabase.getInstance(this);
        cw = new ContextWrapper(getApplicationContext());
        String territoryId = mPref.getString("territory_id", "");
        String username = mPref.getString("user_name",
                "");
        String password = mPref.getString("password",
                "");

        // When the stored pair passes validation, the user id comes from preferences and may be
        // the "~" marker if none was saved. getMyselfName(false) never downloads, so startup makes
        // no profile request here; it only reads the cached name.
        if (ImaSupport.isValidCredentials(username, password) == true) {
            mSupport.setCredentials(username, password);
            mSupport.setUserId(getMyselfId());

            try {
                getMyselfName(false);
            } catch (HttpException e) {
                LogUtils.e("Exception", e.getMessage());
            }
        }


        if (ImaSupport.isValidSettings(territoryId) == true) {

            // Only the first matching row supplies the territory name. With no row, today's
            // setting stays as ImaSupport left it.
            Cursor c = mDatabase.getTerritoryName(territoryId);
            if (c != null && c.moveToNext()) {

                String territoryname = c.getString(c
                        .getColumnIndex("territory_name"));

                mSupport.setTodaySetting(territoryId, territoryname);
            }
            c.close();
        }

        // Crash reporting is set up only after the session and territory have been restored.
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().build())
                .build());

    }

    /**
     * @return stored route id
     */
    public static String getRouteId() {
        return mPref.getString("route_id", "");
    }

    /**
     * Revert back to previous territory id and name
     */
    public static void getPreviousTerritory() {
        // Restores the territory from the settings row stored for the current user id. With no
        // row, both values stay empty, so today's setting and the territory_id preference become
        // empty strings. Any failure, including a null cursor, is logged and leaves the earlier
        // values in place.
        try {
            String territoryId = "";
            String territoryname = "";
            Cursor c = mDatabase.getSettings(mSupport.getUserId());
            if (c != null && c.moveToNext()) {
                territoryId = c
                        .getString(c
                                .getColumnIndex("territory_id"));
                territoryname = c.getString(c
                        .getColumnIndex("territory_name"));
            }
            c.close();
            mSupport.setTodaySetting(territoryId, territoryname);

            mPref.edit().putString("territory_id", territoryId).commit();

        } catch (Exception e) {
            LogUtils.v(TAG, e.getMessage());
        }

    }

    /**
     * Stores the server token under "token". clearSession passes "", and getsession reads that
     * back as "false".
     */
    public static void setSession(String tocken) {
        Editor editor = mPref.edit();
        editor.putString("token", tocken);
        editor.commit();
    }

    /**
     * Myself related. No need to make another network call to server for this
     * purpose
     */
    public static String getMyselfId() {
        // When user_id has never been stored or was removed, the default "~" is returned and
        // ImaSupport's credentials are cleared. "~" therefore marks a missing user id for the
        // checks in getMyselfName, getMyTerritory and fetchTerritoryAndHceUpdateAvailable.
        if (!mPref.contains("user_id")
                && mPref.getString("user_id", "~").startsWith("~")) {
            mSupport.setCredentials("", "");
        }

        return mPref.getString("user_id", "~");
    }

    /**
     * Stores the current thread state
     */
    public static void setThreadState(String threadstate) {
        Editor editor = mPref.edit();
        editor.putString("thread_state", threadstate);
        editor.commit();
    }

    /**
     * reinitialize database
     */
    public static void reinitialize() {
        // Swaps the shared handle for the one returned by getInstanceonupdate. Code holding the
        // old mDatabase reference keeps using that old object.
        mDatabase = ImaDatabase.getInstanceonupdate(mContext);
    }

    /**
     * Method for thread state
     */
    public static String getThreadState() {
        // Thread state is stored as text, and "false" is returned when nothing was saved.
        return mPref.getString("thread_state", "false");
    }


    /**
     * Method To set Sync status
     */
    public static void setSynStatus(boolean syncStatus) {
        Editor editor = mPref.edit();
        editor.putBoolean("sync_status", syncStatus);
        editor.commit();
    }

    public static boolean getSynStatus() {
        return mPref.getBoolean("sync_status", false);
    }


    public static void setServerTime(String serverTime) {
        Editor editor = mPref.edit();
        editor.putString("servertime", serverTime);
        editor.commit();

    }

    public static void setDbStatus(int dbStatus) {
        Editor editor = mPref.edit();
        editor.putInt("dbversion", dbStatus);
        editor.commit();

    }

    public static int getsetDbStatus() {
        // Returns 0 when no database version has been stored.
        return mPref.getInt("dbversion", 0);

    }

    public static String getsetServerTime() {
        return mPref.getString("servertime", "false");

    }

    /**
     * Method for session
     * getting session, if session not available then "false"
     */
    public static String getsession() {
        LogUtils.v("tocken", mPref.getString("token", "false") + "");
        LogUtils.v("println", "tocken " + mPref.getString("token", "false"));
        // A missing token defaults to "false", and an empty one, as written by clearSession, is
        // mapped to "false" too. Callers therefore test a single value for "no session".
        if (mPref.getString("token", "false").equalsIgnoreCase("")) {
            return "false";

        } else {
            return mPref.getString("token", "false");

        }

    }

    public static void setCurrentServerTime(String currentserverTime) {
        Editor editor = mPref.edit();
        editor.putString("current_servertime", currentserverTime);
        editor.commit();

    }

    public static void setSqliteUpdateStatus(boolean sqliteUpdateStatus) {
        Editor editor = mPref.edit();
        editor.putBoolean("IS_SQLITE_DB_UPDATED", sqliteUpdateStatus);
        editor.commit();
    }

    public static boolean getSqliteUpdateStatus() {
        return mPref.getBoolean("IS_SQLITE_DB_UPDATED", false);
    }

    public static String getCurrentSServerTime() {
        return mPref.getString("current_servertime", "false");

    }

    /**
     * Methods to store and retrieve the latest HCE cleared time
     */
    public static String getHceLatestClearedTime() {
        return mPref.getString("hcecleared_time", "false");

    }

    public static void setHceLatestClearedTime(String HceLatestClearedTime) {
        Editor editor = mPref.edit();
        editor.putString("hcecleared_time",
                HceLatestClearedTime);
        editor.commit();
    }

    public static void setCurrentTime(String Time) {
        Editor editor = mPref.edit();
        editor.putString("current_time", Time);
        editor.commit();
        LogUtils.v(
                "time",
                "TEST time setCurrentTime "
                        + mPref.getString("current_time",
                        "no time updated"));

    }

    public static String getCurrentTime() {
        LogUtils.v(
                "time",
                "TEST time getCurrentTime  "
                        + mPref.getString("current_time",
                        "no time updated"));

        return mPref.getString("current_time", "false");
    }

    /**
     * Formats the current device time with the given SimpleDateFormat pattern in the default
     * locale and time zone. An invalid pattern throws IllegalArgumentException.
     */
    public static String getCurrentTime(String format) {
        Calendar c = Calendar.getInstance();

        LogUtils.v("println", "Current time => " + c.getTime());
        SimpleDateFormat form = new SimpleDateFormat(format);
        return form.format(c.getTime());
    }

    /**
     * Method to get current time stamp
     */
    public static String getCurrentTimeStamp() {
        // Integer division drops the milliseconds, giving whole seconds since the epoch; for
        // example, 12,345 ms gives "12".
        return System.currentTimeMillis() / 1000 + "";
    }

    /**
     * @return return current timestamp one day before
     */
    public static String getOndayBeforeTimeStamp() {
        // 86400 is 24 × 60 × 60 seconds, a fixed offset that ignores daylight-saving changes. For
        // example, 100000 seconds gives "13600".
        long onedaybefore = (System.currentTimeMillis() / 1000) - 86400;
        LogUtils.v("oneday_prev", onedaybefore + "");
        return onedaybefore + "";
    }

    public static void setCounter(long counter) {
        Editor editor = mPref.edit();
        editor.putLong("counter", counter);
        editor.commit();
    }

    public static long getCounter() {
        return mPref.getLong("counter", 0);
    }

    public static void setPreviousRouteId(String prvRouteId) {
        Editor editor = mPref.edit();
        editor.putString("previous_routeid", prvRouteId);
        editor.commit();
    }

    public static String getPreviousRouteId() {
        // Unlike most string getters here, the default is "0", not "" or "false".
        return mPref.getString("previous_routeid", "0");
    }

    public static void setEllapsedTime(long ellapsedTime) {
        Editor editor = mPref.edit();
        editor.putLong("elapsed_time",
                ellapsedTime);
        editor.commit();
    }

    public static long getEllapsedTime() {
        return mPref.getLong("elapsed_time", 0);
    }

    /**
     * To get territory id
     */
    public static String getTerritoryId() {
        // Like getMyselfId, an absent territory_id also clears today's territory in ImaSupport
        // before "" is returned.
        if (!mPref.contains("territory_id")
                && mPref.getString("territory_id", "~").startsWith("~")) {
            mSupport.setTodaySetting("", "");
        }

        return mPref.getString("territory_id", "");
    }

    /**
     * Clear session and also logged out. Next login will requre username and pwd to login.
     */

    public static void clearSession() {
        // In-memory state is cleared first, then the sync flag and token, then the account keys in
        // one commit. Removing profilename makes getMyselfName download the name again after the
        // next login, and removing IS_SQLITE_DB_UPDATED makes getSqliteUpdateStatus return false.
        // Keys not named here, such as route_id, counter, the server times and app_status, are
        // left as they are.
        mSupport.setCredentials("", "");
        mSupport.setTodaySetting("", "");
        setSynStatus(false);
        setSession("");
        Editor editor = mPref.edit();
        editor.remove("profilename");
        editor.putString("user_name", "");
        editor.putString("user_id", "");
        editor.putString("password", "");

        editor.remove("user_id");
        editor.remove("user_name");
        editor.remove("password");
        editor.remove("territory_id");
        editor.remove("IS_SQLITE_DB_UPDATED");


        editor.commit();
    }

    /**
     * @return application username
     */
    public static String getMyselfUserName() {
        return mPref.getString("user_name", "");
    }

    /**
     * @return application userid
     */
    public static String getStoredUserId() {
        return mPref.getString("user_id", "");
    }

    /**
     * @return profile name, fetched from the server first when missing and requested
     */
    public static String getMyselfName(boolean downloadIfNotFound)
            throws HttpException {
        // The download runs only when no profilename is cached, the caller asked for it, and a
        // real user id (not the "~" marker) is stored. Otherwise the cached name, or "", is
        // returned without a server call.
        if (!mPref.contains("profilename") && downloadIfNotFound == true
                && mPref.getString("profilename", "~").startsWith("~")) {
            if (!mPref.getString("user_id", "~").startsWith("~"))
                fetchMyselfInfo();
        }

        return mPref.getString("profilename", "");
    }

    /**
     * @return profile name, fetching the full profile first when missing and requested
     */
    public static String getMyselfNameProfile(boolean downloadIfNotFound)
            throws HttpException, JSONException {
        // Uses the same gate as getMyselfName, but the fetch requests the full profile and may
        // also throw JSONException.
        if (!mPref.contains("profilename") && downloadIfNotFound == true
                && mPref.getString("profilename", "~").startsWith("~")) {
            if (!mPref.getString("user_id", "~").startsWith("~"))
                fetchMyselfInfoProfile();
        }

        return mPref.getString("profilename", "");
    }

    public static void getMyTerritory() throws HttpException, JSONException {
        // Territories are fetched only for a stored user id that is not the "~" marker; otherwise
        // nothing happens.
        if (mPref.contains("user_id")
                && !mPref.getString("user_id", "~").startsWith("~"))
            fetchMyTerritory();
    }

    public static void setApplicationStatus(int status) {
        Editor editor = mPref.edit();
        // fetchMyTerritory sets this to 1 after territory details are stored. getApplicationStatus
        // returns 0 until then.
        editor.putInt("app_status", status);
        editor.commit();
    }

    public static void setForceSynckActivityVisibleStatus(boolean status) {
        Editor editor = mPref.edit();
        editor.putBoolean("IS_FORCESYNCK_LOADED", status);
        editor.commit();
    }

    public static void setForceSynckFromServer(boolean isForceSynck) {
        Editor editor = mPref.edit();
        editor.putBoolean("IS_FORCESYNCK_FROM_SERVER", isForceSynck);
        editor.commit();
    }

    public static boolean getForceSynckFromServer() {
        return mPref.getBoolean("IS_FORCESYNCK_FROM_SERVER", false);
    }

    public static boolean getForceSynckActivityVisibleStatus() {
        return mPref.getBoolean("IS_FORCESYNCK_LOADED", false);
    }

    /**
     * to get application status
     */
    public static int getApplicationStatus() {
        return mPref.getInt("app_status", 0);
    }

    /**
     * Fetches the full user profile from the server and stores it locally
     */
    private static void fetchMyselfInfoProfile() throws HttpException,
            JSONException {
        // The id comes from ImaSupport, not preferences, and is written back to user_id after the
        // profile is stored. Saving profilename is what lets getMyselfNameProfile and
        // getMyselfName answer later calls from preferences alone. Nothing is stored while
        // mDatabase is null, even though the profile request has already been made.
        String myselfId = mSupport.getUserId();
        Profile myself = mSupport.getProfile(myselfId, true);

        mSupport.getBitmapFromURL(myself.getProfileImage());

        if (mDatabase != null) {
            ImaDatabase db2 = new ImaDatabase(mContext);

            db2.createProfileInfo(myself);

            mPref.edit().putString("user_id", myselfId).commit();
            mPref.edit().putString("profilename", myself.getsFirstName())
                    .commit();

        }
    }

    /**
     * Fetches the user profile from the server and stores it locally
     */
    private static void fetchMyselfInfo() throws HttpException {
        // Works like fetchMyselfInfoProfile, but calls the one-argument getProfile and does not
        // throw JSONException.
        String myselfId = mSupport.getUserId();
        Profile myself = mSupport.getProfile(myselfId);

        mSupport.getBitmapFromURL(myself.getProfileImage());

        if (mDatabase != null) {
            ImaDatabase db2 = new ImaDatabase(mContext);

            db2.createProfileInfo(myself);

            mPref.edit().putString("user_id", myselfId).commit();
            mPref.edit().putString("profilename", myself.getsFirstName())
                    .commit();

        }
    }

    /**
     * @return image path in application data save png
     * Save compress file
     */
    private static String saveImage(Bitmap pictureBitmap, String ImageName) {
        String filepath = String.format(ImageName);

        // The image goes into the app-private imageDir directory as a PNG at quality 100. The
        // returned path is that directory, not the file, so the file itself is found by joining it
        // with ImageName.
        File dir = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File myPath = new File(dir, filepath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myPath);
            pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        } catch (java.lang.OutOfMemoryError e) {
            pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
        }
        return dir.getAbsolutePath();
    }

    /**
     * @return true if any changes
     */
    public static boolean fetchTerritoryAndHceUpdateAvailable()
            throws HttpException, JSONException {
        // Returns true only when the territory check reports a change. HCE details are checked in
        // both branches, and their outcome never affects the return value, only the
        // IS_SQLITE_DB_UPDATED flag. Without a stored, non-"~" user id, no request is made and
        // false is returned. The territory status is trimmed and compared case-insensitively, so "
        // TRUE " counts as an update.
        boolean hasUpdates = false;
        if (mPref.contains("user_id")
                && !mPref.getString("user_id", "~").startsWith("~")) {

            String myselfId = mSupport.getUserId();
            TerritoyUpdateResponse checkTerritoryUpdate = mSupport
                    .checkTerritoryUpdate(myselfId, "0");


            if (checkTerritoryUpdate.getSyncSts().trim().equalsIgnoreCase("true")) {

                if (mDatabase != null) {
                    mDatabase.createTerritoryUpdate(checkTerritoryUpdate
                            .getSyncDataArr());

                }

                updateHCE(myselfId);
                hasUpdates = true;
            } else {
                updateHCE(myselfId);

            }

        }
        return hasUpdates;
    }

    private static void updateHCE(String userId) throws HttpException {
        // Unlike the territory check, this status must equal "true" exactly after trimming, so
        // "TRUE" is treated as no update. The flag is cleared before inserting and set again only
        // once the server acknowledges the sync, or right away when there is nothing to sync. It
        // stays false if mDatabase is null.
        HCEUpdateResponse checkHCEUpdate = mSupport.checkHCEUpdate(userId, "1");
        if (checkHCEUpdate.getSyncSts().trim().equals("true")) {
            setSqliteUpdateStatus(false);

            if (mDatabase != null) {

                try {
                    // An insert failure is logged and leaves the flag false, without reporting
                    // the sync status to the server.
                    mDatabase.createHceDetails(checkHCEUpdate.getSyncDataArr());
                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                    return;
                }
                updateSqliteHceSynckStatus(userId);
            }
        } else {
            setSqliteUpdateStatus(true);
        }
    }

    private static void updateSqliteHceSynckStatus(String userId)
            throws HttpException {
        // The current value from getsession, which is "false" when logged out, is what gets sent
        // as the status argument.
        String hcesynck_status = getsession();
        JSONObject returnStatusObject = mSupport.sqliteHceDbStatus(userId,
                hcesynck_status);

        try {

            // A missing or non-boolean return_status throws JSONException and is handled the same
            // as false.
            if (returnStatusObject.getBoolean("return_status")) {
                LogUtils.v("GET_API_SYNC_OVER", "SynckCompletListnerFromLoginCompleted  \n updateSqliteHceSynckStatus");
                setSqliteUpdateStatus(true);
            } else {

                setSqliteUpdateStatus(false);
            }

        } catch (JSONException e) {
            setSqliteUpdateStatus(false);
            LogUtils.e("Exception", e.getMessage());
        }
    }

    /**
     * Fetches the user's territories from the server and stores them locally
     */
    private static void fetchMyTerritory() throws HttpException, JSONException {
        // Stores the territory list through a new ImaDatabase instance, then records the user id
        // and sets application status to 1. While mDatabase is null, nothing is stored and the
        // status is left unchanged.
        String myselfId = mSupport.getUserId();

        TerritoryList myTerritory = mSupport.getTerritory(myselfId);

        if (mDatabase != null) {
            ImaDatabase db2 = new ImaDatabase(mContext);

            db2.createTerritoryDetails(myTerritory);

            mPref.edit().putString("user_id", myselfId).commit();

            setApplicationStatus(1);
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on devices the
        // process can end without this close running.
        mDatabase.close();
        super.onTerminate();
    }

    public static String getVerifiedOn(String sTerritoryId) {

        // Each call opens its own ImaDatabase instance instead of using mDatabase.
        ImaDatabase db = new ImaDatabase(mContext);
        return db.getVerifiedOn(sTerritoryId);
    }

    /**
     * Opens the location settings when no location provider is enabled
     */
    public static boolean showLocationAlert(LocationManager locationManager1,
                                            boolean isGpsProviderEnabled) {
        // A null manager is replaced by the system LocationManager obtained from the application
        // context.
        LocationManager locationManager = locationManager1;
        if (locationManager1 == null)
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isAnyProviderEnabled;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isAnyProviderEnabled = false;
            int locationMode = 0;
            try {
                // When the setting can't be read, locationMode stays 0, which equals
                // LOCATION_MODE_OFF, so location counts as off.
                locationMode = Settings.Secure.getInt(
                        mContext.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                LogUtils.e("Exception", e.getMessage());

            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                isAnyProviderEnabled = true;

            }
        } else {

            // Before KitKat, any non-empty list of allowed providers counts as location being on.
            String locationProviders = Settings.Secure.getString(
                    mContext.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isAnyProviderEnabled = !TextUtils.isEmpty(locationProviders);

        }
        // If location is off and isGpsProviderEnabled is false, the location settings screen is
        // opened and true is returned. Otherwise the caller's flag is returned unchanged; for
        // example, location on with the flag false returns false. NEW_TASK is required because
        // mContext is not an Activity.
        if (!isAnyProviderEnabled && !isGpsProviderEnabled) {
            Intent locationOptions = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            locationOptions.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(locationOptions);
            return true;
        }
        return isGpsProviderEnabled;
    }
}
