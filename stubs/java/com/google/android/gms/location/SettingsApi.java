/*
 * Stand-in for Google Play services' SettingsApi, written for this project: answers the location-settings
 * check from the framework providers' enabled state: SUCCESS when GPS or network location is on,
 * otherwise RESOLUTION_REQUIRED. The answer is delivered on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // The request is ignored here, where the real check weighs the requested priorities
        // against the settings.
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        int code = gps || network ? LocationSettingsStatusCodes.SUCCESS
                : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        return new PendingResult<LocationSettingsResult>(
                new LocationSettingsResult(new Status(code), new LocationSettingsStates()));
    }
}
