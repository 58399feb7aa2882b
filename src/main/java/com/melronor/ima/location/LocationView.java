/*
 * Callbacks a screen implements for LocationPresenter, which takes the dialog's activity from
 * getViewActivity and reports provider state through locationEnabled.
 */
package com.melronor.ima.location;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;

public interface LocationView {

	/** location enabled call method */
	void locationEnabled(boolean enabled);




	Fragment getViewFragment();
	FragmentActivity getViewActivity();
	void showWait(int messageID);

	void showSnackBar(int messageid);

	void setAddress(LatLng location);

	void setLocation(LatLng mLocation);
}
