/*
 * Operations the location service drives: check settings, connect, poll hasUpdate for a live fix,
 * then cancel; listeners can be given in either the platform or the Play services type.
 */
package com.melronor.ima.location_service;

import android.location.Location;

public interface ILastLocationFinder {
    void testLocationServices(ICheckResolution checkResolution);
    void connectGoogleApiClient();
    void disconnectGoogleApiClient();
    void cancel();
    void setChangedLocationListener(android.location.LocationListener locationListener);
    void setChangedLocationListener(com.google.android.gms.location.LocationListener locationListener);
    boolean hasUpdate();
    Location getLastBestLocation(int minDistance, long minTime);
}
