/*
 * Contract for finding the best last known location within a distance and age limit, with a change
 * listener and cancellation.
 */
package com.melronor.ima.support;

import android.location.Location;
import android.location.LocationListener;

public interface ILastLocationFinder {

	public void setChangedLocationListener(LocationListener l);

	public void cancel();

	public Location getLastBestLocation(int locationRangeInMeters,
			long maxTimeInMillis);

}
