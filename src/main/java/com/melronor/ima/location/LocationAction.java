package com.melronor.ima.location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Interface for Location action
 */
interface LocationAction{
	/** enable location from resume method call */
	void enableLocationFromResume();

	/** enable location */
	void enableLocation();

	/** check the location update */
	boolean hasUpdate();

	/** return current latitude, longitude */
	LatLng getLocation();


}
