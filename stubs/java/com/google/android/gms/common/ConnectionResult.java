/*
 * Stand-in for Google Play services' ConnectionResult, written for this project: only the SUCCESS code
 * that callers compare against (the stand-in GoogleApiClient never fails to connect).
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
