package com.melronor.ima.support;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.melronor.ima.util.LogUtils;

/**
 * Finds the best last known location among all of LocationManager's providers. When that fix is
 * too old or too coarse, it asks the best enabled provider for one new fix and hands it to the
 * listener set with setChangedLocationListener.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {

    private static final String TAG = "LegacyLastLocationFinder";

    private LocationManager locationManager;
    private LocationListener changedLocationListener;
    private boolean updateRequested;

    public LegacyLastLocationFinder(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @param minDistance accuracy in metres a fix must reach to be good enough
     * @param minTime     absolute time in milliseconds; only fixes taken after it are recent
     * @return the most accurate recent fix, else the newest older fix, else null
     */
    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        Location bestResult = null;
        // MAX_VALUE marks that no recent fix has been chosen yet; MIN_VALUE lets any older fix
        // beat the start value.
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            float accuracy = location.getAccuracy();
            long time = location.getTime();
            // A fix newer than minTime wins on accuracy, fewer metres being better. With minTime
            // 1000, a fix at 1200 of 50 m beats one at 900 of 5 m.
            if (time > minTime && accuracy < bestAccuracy) {
                bestResult = location;
                bestAccuracy = accuracy;
                bestTime = time;
            } else if (time <= minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                bestResult = location;
                bestTime = time;
            }
        }

        // A stale or coarse fix asks for one fresh update, which goes to the listener.
        if (changedLocationListener != null && (bestTime <= minTime || bestAccuracy > minDistance)) {
            // With no fix at all bestTime is still Long.MIN_VALUE, so a null result also asks for
            // an update.
            requestSingleUpdate();
        }
        return bestResult;
    }

    private void requestSingleUpdate() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            LogUtils.v(TAG, "no enabled location provider");
            return;
        }
        // Drops any earlier request first, so repeated calls never stack registrations.
        locationManager.removeUpdates(singleUpdateListener);
        // Zero time and distance take the first fix the provider gives; callbacks run on the main
        // looper.
        locationManager.requestLocationUpdates(provider, 0, 0, singleUpdateListener,
                Looper.getMainLooper());
        updateRequested = true;
    }

    private final LocationListener singleUpdateListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Cancelled before forwarding, so only one fix reaches the listener even if more
            // arrive.
            cancel();
            if (changedLocationListener != null && location != null) {
                changedLocationListener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void setChangedLocationListener(LocationListener l) {
        changedLocationListener = l;
    }

    @Override
    public void cancel() {
        if (updateRequested) {
            locationManager.removeUpdates(singleUpdateListener);
            updateRequested = false;
        }
    }
}
