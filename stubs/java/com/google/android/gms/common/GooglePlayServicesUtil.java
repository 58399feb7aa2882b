/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, written for this project: the stand-in
 * services are always there, so the availability check answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
