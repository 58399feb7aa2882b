/*
 * Collects string constants that other classes refer to by name, covering sync status, times,
 * login details, user, route and territory ids, and force-sync and database update flags.
 */
package com.melronor.ima.prefs;

public class Preferences {

    /**
     * The string value is what other code sees, not the constant name; two constants sharing a
     * string would be indistinguishable.
     */
    public static final String SYNC_STATUS = "sync_status";

    public static final String COUNTER = "counter";

    public static final String SERVER_TIME = "servertime";

    public static final String CURRENT_TIME = "current_time";

    public static final String CURRENT_SERVER_TIME = "current_servertime";

    public static final String PREVIOUS_ROUTEID = "previous_routeid";

    public static final String ELAPSED_TIME = "elapsed_time";

    public static final String APP_STATUS = "app_status";

    public static final String USER_TYPE = "user_type";

    public static final String AUTH_TOKEN = "token";

    public static final String PASSWORD_KEY = "password";

    public static final String THREAD_STATE = "thread_state";

    public static final String PROFILE_PIC = "prof";

    public static final String PROFILE_NAME = "profilename";

    public static final String HCECLEARED_TIME = "hcecleared_time";

    public static final String USER_ID = "user_id";
    public static final String ROUTE_ID = "route_id";
    public static final String TERRITORY_ID = "territory_id";
    public static final String COLLECTION_ID = "collection_id";
    public static final String USER_NAME = "user_name";

    /**
     * Holds the literal COLL rather than a lowercase key name like its neighbours.
     */
    public static final String USER_TYPE_COLL = "COLL";


    /**
     * These two, and IS_SQLITE_DB_UPDATED, use their own constant name as their string value.
     */
    public static final String IS_FORCESYNCK_FROM_SERVER = "IS_FORCESYNCK_FROM_SERVER";
    public static final String IS_FORCESYNCK_LOADED = "IS_FORCESYNCK_LOADED";

    public static final String DB_VERSION = "dbversion";
    public static final String IS_SQLITE_DB_UPDATED = "IS_SQLITE_DB_UPDATED";

}
