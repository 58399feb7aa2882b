/*
 * Checks whether the GPS or network location provider is switched on each time a screen loads or
 * resumes. If either is on, it tells the LocationView that location is enabled. If both are off,
 * it shows a modal dialog that sends the user to the system location settings. Each constructor
 * pairs a LocationView, which supplies the dialog's context and receives locationEnabled, with a
 * Fragment used for strings, system services and starting activities. The dialog is built once and
 * kept in DialogueGps, so repeated calls reuse and refill the same window.
 */
package com.melronor.ima.location;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.model.LatLng;
import com.melronor.ima.fragments.HCECompleteProcessFragment;
import com.melronor.ima.fragments.HCECompleteProcessFromBulkCollectionFragment;
import com.melronor.ima.fragments.HCELocationForBulkFragment;
import com.melronor.ima.fragments.HCELocationFragment;
import com.melronor.ima.fragments.MapViewFragment;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

public class LocationPresenter implements LocationAction {
	LatLng mLocation;
	private FusedLocationProviderClient mFusedLocationClient;
	Dialog DialogueGps=null;
	Fragment mActivity;
	private static final String TAG = "LocationP";
	LocationView mView;

	@Override
	public LatLng getLocation() {
		return mLocation;
	}

	/**
	 * The first argument becomes the view and the second the fragment, even though both have the
	 * same type.
	 */
	public LocationPresenter(MapViewFragment mapViewFragment,
							 MapViewFragment mapViewFragment1) {
		this.mActivity = mapViewFragment1;
		this.mView = mapViewFragment;
	}

	public LocationPresenter(HCELocationFragment hceLocationFragment,
							 HCELocationFragment hceLocationFragment1) {
		this.mActivity = hceLocationFragment1;
		this.mView = hceLocationFragment;
	}

	public LocationPresenter(HCELocationForBulkFragment hceLocationForBulkFragment,
							 HCELocationForBulkFragment hceLocationForBulkFragment1) {

		this.mActivity = hceLocationForBulkFragment1;
		this.mView = hceLocationForBulkFragment;
	}

	public LocationPresenter(HCECompleteProcessFromBulkCollectionFragment hceCompleteProcessFromBulkCollectionFragment,
							 HCECompleteProcessFromBulkCollectionFragment hceCompleteProcessFromBulkCollectionFragment1) {

		this.mActivity = hceCompleteProcessFromBulkCollectionFragment1;
		this.mView = hceCompleteProcessFromBulkCollectionFragment;
	}

	/**
	 * Unlike the other constructors, the fragment here may be any Fragment, not only the view's
	 * own type.
	 */
	public LocationPresenter(HCECompleteProcessFragment hceCompleteProcessFragment,
							 Fragment hceCompleteProcessFragment1) {
		this.mActivity = hceCompleteProcessFragment1;
		this.mView = hceCompleteProcessFragment;
	}

	@Override
	public void enableLocation() {
		enableLocationFromResumeAndPageLoad();
	}

	@Override
	public void enableLocationFromResume() {
		enableLocationFromResumeAndPageLoad();
	}

	public void enableLocationFromResumeAndPageLoad() {
		LogUtils.d(TAG, "Location loading");
		// Fragment.getActivity returns null when the fragment is detached, so this must only run
		// while the fragment is attached.
		LocationManager lm = (LocationManager) mActivity.getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		// If a provider check throws, its flag stays false and that provider counts as off.
		try {
			gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		// The dialog appears only when both providers are off; for example, GPS off with network
		// on takes the else branch and reports true.
		if (!gpsEnabled && !networkEnabled) {

			// The window is built only on the first call; the texts and listeners below are set
			// again on every call.
			if(DialogueGps==null){
				DialogueGps = new Dialog(mView.getViewActivity());
				DialogueGps.requestWindowFeature(Window.FEATURE_NO_TITLE);


				DialogueGps.getWindow().setGravity(Gravity.CENTER);
				DialogueGps.setContentView(R.layout.dialogue_message_with_positive_and_negative_button);
				DialogueGps.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

			}
			TextView tvTitle = (TextView)DialogueGps.findViewById(R.id.TVtitle);
			TextView tvMessage = (TextView)DialogueGps.findViewById(R.id.TVmessage);
			Button buttonClose = (Button) DialogueGps.findViewById(R.id.BTNclose);
			Button buttonOk = (Button) DialogueGps.findViewById(R.id.BTNok);

			// Close is hidden and OK is stretched to full width, and setCancelable(false) below
			// blocks the back key, so OK is the only way to leave the dialog.
			buttonClose.setVisibility(View.GONE);
			buttonOk.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			buttonOk.setPadding(100,30,100,30);
			buttonOk.setGravity(Gravity.CENTER_HORIZONTAL);
			buttonOk.setText(mActivity.getString(R.string.ok));
			tvTitle.setText(mActivity.getString(R.string.enable_gps));
			tvMessage.setText(mActivity.getString(R.string.you_gps_seems_to_be_disabled));
			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The view is not told anything here; the new provider state is reported only
					// when this method runs again.
					DialogueGps.dismiss();
					final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mActivity.startActivity(intent);
				}
			});

			buttonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogueGps.dismiss();
					mView.locationEnabled(false);
				}
			});
			DialogueGps.setCancelable(false);
			DialogueGps.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The isShowing check keeps repeated resumes from stacking a second show on the same
			// dialog.
			if (DialogueGps != null && !DialogueGps.isShowing()) {
				DialogueGps.show();
				LogUtils.d(TAG, " remove Location loading");
			}

		} else{
			// Both branches report true; the first also dismisses a dialog still on screen from an
			// earlier call.
			if(DialogueGps!=null && DialogueGps.isShowing()){
				DialogueGps.dismiss();
				mView.locationEnabled(true);
			}
			else
				mView.locationEnabled(true);
		}
	}

	@Override
	public boolean hasUpdate() {
		return false;
	}
}
