/*
 * Stand-in for Google Play services' LocationSettingsStatusCodes, written for this project: the two codes
 * that the stand-in settings check answers with (compile-time constants, used as switch labels).
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
