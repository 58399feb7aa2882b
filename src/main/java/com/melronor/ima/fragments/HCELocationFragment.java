/*
 * Shows one HCE's name and address with a read-only latitude and longitude pair, fills that pair
 * from several location sources, and uploads it when the user saves, or cancels while value is 0.
 * Coordinates come from a platform LocationManager listener set up in getLocationNew, from a
 * "com.melronor.ima.location_changed" broadcast carrying a "loc" extra, and from coordinates
 * stored locally for the HCE when no fix is available; once the broadcast delivers a fix,
 * apiActive makes the platform listener remove itself. Both buttons run connectivity checks and
 * the upload on a worker thread and post every result back to the UI thread, saving the pair
 * locally on success or storing it offline when the user accepts the no-internet dialog. onResume
 * registers the receiver and starts provider updates, and onPause undoes both, because the
 * receiver lives on the application context and outlives this fragment.
 */
package com.melronor.ima.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.melronor.ima.Authentication;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.http.ResponseException;
import com.melronor.ima.location.LocationPresenter;
import com.melronor.ima.location.LocationView;
import com.melronor.ima.location_service.GoogleLocationService;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.support.Loc;
import com.melronor.ima.support.LocationResponse;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.util.ArrayList;

/**
 * Fragment for HCE location
 */
public class HCELocationFragment extends Fragment implements LocationView {

    private TextView text_hce;
    private TextView text_address;
    private ImageView save, cancel;
    /**
     * Disabled right after inflation, so its text only changes through location callbacks or
     * stored coordinates; the upload, the offline store and the bag details screen all read the
     * coordinates from these two fields.
     */
    private EditText EDTlatitude;
    private EditText EDTlongitude;

    /**
     * Read from the "details" argument; its HCE ID keys the upload, the local save and the
     * stored-location lookup, so both buttons and getLocationNew need it to be set.
     */
    private HceDetail details;
    /**
     * Read from the "value" argument: 0 makes cancel upload too and sends a successful save on to
     * the bag details screen, while any other value makes both buttons end with onBackPressed
     * instead.
     */
    private int value;
    private Loc loc;
    private LocationManager locationManager;
    /**
     * The "Fetching Location" dialog shown once when the view is created; it is dismissed by the
     * first result getLocationNew or its provider listener handles, and shown again when that
     * listener is handed a null location.
     */
    private ProgressDialog progress_bar;

    /**
     * Set together with mgr in getLocationNew; stopRceiver only removes updates when this is
     * non-null, and by then mgr has also been set.
     */
    private LocationListener listener;
    private LocationManager mgr;
    /**
     * Passed into ImaApplication.showLocationAlert and replaced by its return value on every call,
     * so the alert helper decides from this flag across repeated calls.
     */
    private boolean isShowed = false;

    public LocationPresenter mLocationPresenter;
    /**
     * Written by both setLocation and setAddress with whatever LatLng the presenter hands over.
     */
    private LatLng mLocation;
    /**
     * Request code given to requestPermissions; the outcome comes back to the activity's
     * permission callback under this code.
     */
    public static final int REQUEST_PERMISSIONS_LOCATION = 6;
    /**
     * String copies of the latest coordinates, set by the receiver, by setLocation, and to "0.0"
     * when location is reported off; they are kept apart from the two edit fields.
     */
    protected String latitude, longitude;
    /**
     * Wait dialog shared by several paths: each button creates a new one here, showWait reuses
     * whatever is stored, and removeWaite dismisses it, so a worker thread that finishes dismisses
     * the dialog the field holds at that moment.
     */
    protected ProgressDialog progress;

    /**
     * Set true only by the broadcast receiver and reset in stopRceiver; while true the platform
     * listener stops itself instead of writing the fields.
     */
    protected boolean apiActive = false;
    private TextView text_date, text_hcecount, text_territory;
    private String mTerritory;
    private String userId;

    private View mainView;

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mainView = inflater.inflate(R.layout.fragment_geosettings, container, false);

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Shown at once so the screen waits until a location source fills the fields.
        progress_bar = new ProgressDialog(getActivity());
        progress_bar.setMessage("Fetching Location......");
        progress_bar.show();


        EDTlatitude = (EditText) mainView.findViewById(R.id.editText1);
        EDTlongitude = (EditText) mainView.findViewById(R.id.editText2);

        // The user cannot type coordinates; only the location sources below can fill these fields.
        EDTlatitude.setEnabled(false);
        EDTlongitude.setEnabled(false);

        text_hce = (TextView) mainView.findViewById(R.id.textView1);
        text_address = (TextView) mainView.findViewById(R.id.textView2);
        save = (ImageView) mainView.findViewById(R.id.imageView1);
        cancel = (ImageView) mainView.findViewById(R.id.cancel);

        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a screen opened with value 0 uploads on cancel; any other value just goes
                // back.
                if (value == 0) {
                    progress = new ProgressDialog(getActivity());
                    progress.setMessage(getResources().getString(R.string.updating_dailycollection));
                    progress.setCancelable(false);
                    progress.show();
                    // Connectivity checks and the upload run off the UI thread, so every dialog,
                    // toast and navigation below is posted back with runOnUiThread.
                    new Thread(new Runnable() {
                        private LocationResponse response;

                        @Override
                        public void run() {
                            // The upload goes ahead when at least one field has text; only when
                            // both are empty does cancel skip it and go straight to the bag
                            // details screen.
                            if (!TextUtils.isEmpty(EDTlatitude.getText().toString())
                                    || !TextUtils.isEmpty(EDTlongitude.getText().toString())) {
                                if (NetworkStatus.isInternetConnectionActive(getActivity())) {
                                    if (NetworkStatus.isServerActive(getActivity())) {
                                        // Built once and kept final so the UI-thread runnable can
                                        // save the same latitude and longitude that were sent.
                                        final Loc loc = new Loc(details.getHceID(), EDTlatitude
                                                .getText().toString(), EDTlongitude.getText()
                                                .toString(), ImaApplication.mSupport
                                                .getUserId());
                                        try {

                                            // Blocks this worker thread until the server answers
                                            // or one of the caught exceptions is thrown.
                                            response = ImaApplication.mSupport
                                                    .updateLocation(loc);
                                            // Left while the request ran: nothing to show.
                                            if (getActivity() == null) return;
                                            getActivity().runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    progress.dismiss();
                                                    Toast.makeText(getActivity(),
                                                            response.getUpdateMsg(),
                                                            Toast.LENGTH_LONG).show();

                                                    // Only the exact status string "true" stores the
                                                    // pair and moves on; any other status shows the
                                                    // server's message and leaves the user on this
                                                    // screen.
                                                    if (response.getUpdateSts().equals(
                                                            "true")) {

                                                        // Stores the uploaded pair under this HCE's ID, the
                                                        // same store getLocationNew reads from when no fix
                                                        // is available.
                                                        new ImaDatabase(getActivity())
                                                                .saveLocation(details.getHceID(),
                                                                        loc.getGEO_lat(),
                                                                        loc.getGEO_lng());

                                                        fragmentTransaction();
                                                    }
                                                }
                                            });

                                        } catch (ResponseException e) {
                                            // A ResponseException opens the authentication view
                                            // instead of an error dialog.
                                            if (getActivity() == null) return;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.cancel();
                                                    new Authentication(getActivity()).showView();
                                                }
                                            });
                                        } catch (HttpException e) {
                                            // An HttpException shows the single-button "server not
                                            // responding" dialog; the user stays here and can try
                                            // again.
                                            if (getActivity() == null) return;
                                            getActivity().runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    progress.dismiss();
                                                    final Dialog dialo = new Dialog(
                                                            getActivity());
                                                    dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    dialo.setContentView(R.layout.customalert_two);
                                                    dialo.show();
                                                    ((TextView) dialo
                                                            .findViewById(R.id.text_subject))
                                                            .setText(R.string.server_not_responding);
                                                    Button but_ok = (Button) dialo
                                                            .findViewById(R.id.but_ok);
                                                    but_ok.setOnClickListener(new OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialo.cancel();
                                                        }
                                                    });
                                                }
                                            });
                                            // Logged on the worker thread after the dialog has
                                            // been posted to the UI thread.
                                            LogUtils.e("Exception", e.getMessage());
                                        }
                                    } else {
                                        // Internet is up but the server check failed, so the same
                                        // "server not responding" dialog is shown without calling
                                        // updateLocation.
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progress.dismiss();
                                                final Dialog dialo = new Dialog(getActivity());
                                                dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialo.setContentView(R.layout.customalert_two);
                                                dialo.show();
                                                ((TextView) dialo
                                                        .findViewById(R.id.text_subject))
                                                        .setText(R.string.server_not_responding);
                                                Button but_ok = (Button) dialo
                                                        .findViewById(R.id.but_ok);
                                                but_ok.setOnClickListener(new OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialo.cancel();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                } else {
                                    // No internet: the two-button dialog lets the user choose
                                    // between storing the pair locally and staying on the screen.
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            progress.dismiss();
                                            final Dialog dialo = new Dialog(getActivity());
                                            dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialo.setContentView(R.layout.custom_alert);
                                            ((TextView) dialo.findViewById(R.id.text_subject))
                                                    .setText(R.string.internet_connection_unavailable);
                                            Button but_ok = (Button) dialo
                                                    .findViewById(R.id.but_ok);
                                            Button but_cancel = (Button) dialo
                                                    .findViewById(R.id.but_cancel);
                                            // Stores the entered pair through insertOflineLocation
                                            // and also through saveLocation, the same call a
                                            // successful upload makes, then moves on just as after
                                            // a successful upload.
                                            but_ok.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialo.cancel();
                                                    ImaDatabase db = new ImaDatabase(getActivity());
                                                    Loc loc = new Loc(details.getHceID(),
                                                            EDTlatitude.getText().toString(),
                                                            EDTlongitude.getText().toString(),
                                                            ImaApplication.mSupport.getUserId());

                                                    db.insertOflineLocation(loc);
                                                    new ImaDatabase(getActivity()).saveLocation(
                                                            details.getHceID(), loc.getGEO_lat(),
                                                            loc.getGEO_lng());
                                                    fragmentTransaction();

                                                }
                                            });
                                            // Cancelling stores nothing and leaves the user on
                                            // this screen with the wait dialog already dismissed.
                                            but_cancel.setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View arg0) {
                                                    dialo.cancel();

                                                }
                                            });
                                            // Shown only after both listeners are attached, unlike
                                            // the single-button dialogs which show before finding
                                            // their views.
                                            dialo.show();
                                        }
                                    });
                                }

                            } else {
                                // Both fields empty: cancel moves on with empty "lat" and "lng"
                                // strings rather than blocking the user.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        fragmentTransaction();
                                    }
                                });
                            }

                        }
                    }).start();

                } else {
                    ((MainActivity) getActivity()).onBackPressed();
                }
            }
        });

        // Without arguments, details stays null and value stays 0.
        if (getArguments() != null) {

            details = (HceDetail) getArguments().getSerializable("details");
            value = getArguments().getInt("value");

            if (details != null) {

                // Title joins name and affiliation with a dash, for example "City Clinic-Private".
                text_hce.setText(details.getHceName() + "-" + details.getAffiliation());

                // Optional lines are appended with commas only when not exactly empty, so address
                // lines "12 Main St", "" and "Northtown" show as "12 Main St,Northtown".
                String address = details.getAddress1();
                if (!details.getAddress2().equals(""))
                    address = address + "," + details.getAddress2();
                if (!details.getAddress3().equals(""))
                    address = address + "," + details.getAddress3();
                text_address.setText(address);
            }

        }

        // Reads the subheader views, which exist only after mainView has been inflated above.
        showSubheader();

        save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fresh dialog replaces whatever progress held, so the UI-thread runnables below
                // dismiss this one.
                progress = new ProgressDialog(getActivity());
                progress.setMessage(getResources().getString(R.string.updating_dailycollection));
                progress.setCancelable(false);
                progress.show();

                new Thread(new Runnable() {

                    private LocationResponse response;

                    @Override
                    public void run() {
                        // Same rule as cancel: at least one non-empty field lets the upload go
                        // ahead; here two empty fields only produce a toast.
                        if (!TextUtils.isEmpty(EDTlatitude.getText().toString())
                                || !TextUtils.isEmpty(EDTlongitude.getText().toString())) {
                            if (NetworkStatus.isInternetConnectionActive(getActivity())) {
                                if (NetworkStatus.isServerActive(getActivity())) {
                                    final Loc loc = new Loc(details.getHceID(), EDTlatitude
                                            .getText().toString(), EDTlongitude.getText()
                                            .toString(), ImaApplication.mSupport
                                            .getUserId());
                                    try {

                                        response = ImaApplication.mSupport
                                                .updateLocation(loc);
                                        // Left while the request ran: nothing to show.
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                progress.dismiss();
                                                Toast.makeText(
                                                        getActivity(),
                                                        response.getUpdateMsg(),
                                                        Toast.LENGTH_LONG).show();

                                                if (response.getUpdateSts().equals("true")) {

                                                    new ImaDatabase(getActivity())
                                                            .saveLocation(details.getHceID(),
                                                                    loc.getGEO_lat(),
                                                                    loc.getGEO_lng());

                                                    // Same value rule as the cancel button: 0 continues
                                                    // to bag details, any other value returns to the
                                                    // previous screen.
                                                    if (value == 0) {
                                                        fragmentTransaction();
                                                    } else {

                                                        ((MainActivity) getActivity())
                                                                .onBackPressed();
                                                    }
                                                }
                                            }
                                        });

                                    } catch (ResponseException e) {
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progress.cancel();
                                                new Authentication(getActivity()).showView();
                                            }
                                        });

                                    } catch (HttpException e) {
                                        // Cancelled here on the worker thread and dismissed once
                                        // more when the posted dialog code runs.
                                        progress.cancel();
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progress.dismiss();
                                                final Dialog dialo = new Dialog(getActivity());
                                                dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialo.setContentView(R.layout.customalert_two);
                                                dialo.show();
                                                ((TextView) dialo
                                                        .findViewById(R.id.text_subject))
                                                        .setText(R.string.server_not_responding);
                                                Button but_ok = (Button) dialo
                                                        .findViewById(R.id.but_ok);
                                                but_ok.setOnClickListener(new OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialo.cancel();
                                                    }
                                                });
                                            }
                                        });
                                        LogUtils.e("Exception", e.getMessage());
                                    } catch (Exception e) {
                                        // Any other exception only closes the wait dialog, with no
                                        // message, so the user can press save again.
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progress.dismiss();
                                            }
                                        });

                                    }
                                } else {
                                    if (getActivity() == null) return;
                                    // Server check failed: same single-button dialog as the cancel
                                    // flow, without attempting the upload.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.dismiss();
                                            final Dialog dialo = new Dialog(getActivity());
                                            dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialo.setContentView(R.layout.customalert_two);
                                            dialo.show();
                                            ((TextView) dialo
                                                    .findViewById(R.id.text_subject))
                                                    .setText(R.string.server_not_responding);
                                            Button but_ok = (Button) dialo
                                                    .findViewById(R.id.but_ok);
                                            but_ok.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialo.cancel();
                                                }
                                            });
                                        }
                                    });
                                }
                            } else {
                                // No internet: OK stores the pair locally and then follows the
                                // value rule, cancel leaves the screen unchanged.
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        final Dialog dialo = new Dialog(getActivity());
                                        dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialo.setContentView(R.layout.custom_alert);
                                        ((TextView) dialo.findViewById(R.id.text_subject))
                                                .setText(R.string.internet_connection_unavailable);
                                        Button but_ok = (Button) dialo.findViewById(R.id.but_ok);
                                        Button but_cancel = (Button) dialo
                                                .findViewById(R.id.but_cancel);
                                        but_ok.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialo.cancel();
                                                ImaDatabase db = new ImaDatabase(getActivity());
                                                Loc loc = new Loc(details.getHceID(),
                                                        EDTlatitude.getText().toString(),
                                                        EDTlongitude.getText().toString(),
                                                        ImaApplication.mSupport.getUserId());

                                                db.insertOflineLocation(loc);
                                                new ImaDatabase(getActivity()).saveLocation(
                                                        details.getHceID(), loc.getGEO_lat(),
                                                        loc.getGEO_lng());

                                                if (value == 0) {
                                                    fragmentTransaction();
                                                } else {

                                                    ((MainActivity) getActivity()).onBackPressed();
                                                }

                                            }
                                        });
                                        but_cancel.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View arg0) {
                                                dialo.cancel();

                                            }
                                        });
                                        dialo.show();
                                    }
                                });
                            }

                        } else {
                            // Both fields empty: nothing is sent or stored, and the toast explains
                            // why.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                    Toast.makeText(getActivity(), "Location can't be empty",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                }).start();

            }
        });

        // The presenter is given this fragment as its view, so the LocationView methods further
        // down are how it reaches this screen.
        mLocationPresenter = new LocationPresenter(this, this);
        // Called again from onResume, so each return to this screen repeats the location check.
        mLocationPresenter.enableLocation();

        return mainView;
    }

    /**
     * Method to switch fragment to bag details fragment
     */
    private void fragmentTransaction() {
        // Hands the bag details screen the HCE and the field texts as they are now, which can be
        // empty strings when cancel skipped the upload.
        Fragment fragment = new HCEBagDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("details", details);
        bundle.putString("lat", EDTlatitude.getText().toString());
        bundle.putString("lng", EDTlongitude.getText().toString());
        fragment.setArguments(bundle);

        // Navigation goes through MainActivity's static helper, so no fragment manager is used
        // here.
        MainActivity.switchFrahments(fragment);
    }

    /**
     * Method to show subheading
     */
    private void showSubheader() {

        // Looked up from mainView, so this must run after inflation in onCreateView.
        text_date = (TextView) mainView.findViewById(R.id.text_date);
        text_territory = (TextView) mainView.findViewById(R.id.text_location);
        text_hcecount = (TextView) mainView.findViewById(R.id.text_hcecount);

        mTerritory = ImaApplication.mSupport.getTerritory();
        text_date.setText(GetDateTime.currentTime());
        text_territory.setText(mTerritory);
        userId = ImaApplication.mSupport.getUserId();
        // Counts completed HCEs for today's collection date, this user and the current territory
        // ID, read from the local database on the calling thread.
        int count = new ImaDatabase(getActivity()).getCompletedHcesCountBasedOnRouteId(
                GetDateTime.currentTimeForCollection(), userId,
                ImaApplication.mSupport.getTerritoryId(), true);
        // Concatenating with "" turns the count into text; passing the int alone would make
        // setText treat it as a resource ID.
        text_hcecount.setText("" + count);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts platform provider updates first, then asks the presenter again, then registers
        // the broadcast receiver; onPause undoes the listener and receiver.
        getLocationNew();
        mLocationPresenter.enableLocation();
        registerRceiver();
    }

    /**
     * Builds a Play Services listener that closes the fetching dialog and copies every fix it
     * receives into the two fields.
     */
    private com.google.android.gms.location.LocationListener onetimeLocationListner() {

        return new com.google.android.gms.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                if (progress_bar != null) {
                    progress_bar.dismiss();
                }

                EDTlatitude.setText(String.valueOf(location.getLatitude()));
                EDTlongitude.setText(String.valueOf(location.getLongitude()));
            }
        };
    }

    private void registerRceiver() {
        // The action string must match the one the sender broadcasts, otherwise onReceive never
        // runs.
        IntentFilter intentToReceiveFilter = new IntentFilter(
                "com.melronor.ima.location_changed");
        // Registered on the application context, so it stays active until stopRceiver unregisters
        // it in onPause.
        ImaApplication.mContext.registerReceiver(locationChangedReceiver,
                intentToReceiveFilter);

    }

    /**
     * The wait dialog that only the location receiver would end goes with the screen.
     */
    @Override
    public void onPause() {
        // Stops location delivery and closes the presenter wait dialog so neither outlives the
        // visible screen.
        super.onPause();
        stopRceiver();
        removeWaite();

    }

    private void stopRceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on onResume having registered it.
        ImaApplication.mContext.unregisterReceiver(locationChangedReceiver);
        if (listener != null)
            mgr.removeUpdates(listener);
        // Reset so that after the next onResume the provider listener writes the fields again
        // until a broadcast arrives.
        apiActive = false;
    }

    /**
     * Handles the location broadcast; a fix from here takes priority over the platform provider
     * listener.
     */
    BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The broadcast must carry a Location under the "loc" extra; a null value is ignored
            // and leaves the fields unchanged.
            Location location = (Location) intent.getExtras().get("loc");
            if (location != null) {
                // The first non-null fix ends the wait dialog that getCurrentLocation opened.
                removeWaite();
                // From now on the provider listener unregisters itself on its next callback
                // instead of writing the fields.
                apiActive = true;
                latitude = location.getLatitude() + "";
                longitude = location.getLongitude() + "";

                EDTlatitude.setText(String.valueOf(location.getLatitude()));
                EDTlongitude.setText(String.valueOf(location.getLongitude()));

            }
        }
    };

    /**
     * Fills the fields at once from a last known fix or from stored coordinates, and registers a
     * listener for live updates.
     */
    private void getLocationNew() {

        mgr = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);

        // An empty Criteria sets no requirements, so getBestProvider with enabledOnly true returns
        // any enabled provider or null.
        Criteria crit = new Criteria();

        String l_provider = mgr.getBestProvider(crit, true);

        // With no enabled provider nothing is registered and the fields and fetching dialog are
        // left as they are.
        if (l_provider != null && !l_provider.equals("")) {

            Location location = mgr.getLastKnownLocation(l_provider);

            if (location == null) {

                // Tries every provider's last known fix; each disabled one triggers the location
                // alert, and the loop stops at the first fix, so with providers gps (off) then
                // network (with a cached fix) the alert shows once and network's fix is used.
                for (String provider : mgr.getAllProviders()) {

                    if (mgr.isProviderEnabled(provider)) {

                        location = mgr.getLastKnownLocation(provider);
                    } else {
                        turnGPSOn();
                    }

                    if (location != null)
                        break;
                }
            }

            // Live updates from the chosen provider; this listener is what stopRceiver removes.
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    LogUtils.v("location", "provider location changed");
                    if (location != null) {
                        // While no broadcast fix has arrived the provider fix is written into the
                        // fields; afterwards the listener removes itself.
                        if (!apiActive) {

                            if (progress_bar != null) {
                                progress_bar.dismiss();
                            }
                            EDTlatitude.setText(String.valueOf(location.getLatitude()));
                            EDTlongitude.setText(String.valueOf(location.getLongitude()));

                        } else {
                            mgr.removeUpdates(this);
                        }

                    } else {

                        // A null location re-shows the fetching dialog and falls back to the
                        // coordinates stored for this HCE.
                        if (progress_bar != null) {
                            progress_bar.show();
                        }
                        ImaDatabase db = new ImaDatabase(
                                getActivity());
                        // Index 0 goes into the latitude field and index 1 into the longitude
                        // field, and only when both entries are non-null.
                        ArrayList<String> message = db
                                .selectLocation(details.getHceID());
                        if (message.size() > 0) {
                            if (message.get(0) != null && message.get(1) != null) {
                                EDTlatitude.setText(String.valueOf(message.get(0)));
                                EDTlongitude.setText(String.valueOf(message.get(1)));
                            }
                        }
                    }

                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }
            };

            // A minimum time and distance of 0 asks for every update the provider produces,
            // delivered on this UI thread's looper.
            mgr.requestLocationUpdates(l_provider, 0, 0, listener);

            // A cached fix fills the fields straight away, without waiting for the first live
            // update.
            if (location != null) {

                if (progress_bar != null) {
                    progress_bar.dismiss();
                }

                EDTlatitude.setText(String.valueOf(location.getLatitude()));
                EDTlongitude.setText(String.valueOf(location.getLongitude()));

            } else {

                // Without any cached fix the dialog still closes, and stored coordinates for the
                // HCE are shown if present.
                if (progress_bar != null) {
                    progress_bar.dismiss();
                }

                ImaDatabase db = new ImaDatabase(
                        getActivity());
                ArrayList<String> message = db.selectLocation(details
                        .getHceID());
                if (message.size() > 0) {
                    if (message.get(0) != null && message.get(1) != null) {
                        EDTlatitude.setText(String.valueOf(message.get(0)));
                        EDTlongitude.setText(String.valueOf(message.get(1)));
                    }
                }

            }

        }

    }

    private void turnGPSOn() {
        // The alert helper receives the current flag and returns the new one, so the field follows
        // whatever it decides.
        isShowed = ImaApplication.showLocationAlert(mgr, isShowed);
    }

    private void turnGPSOff() {
        String provider = Settings.Secure.getString(getActivity()
                .getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Only acts when the allowed-providers setting string contains "gps".
        if (provider.contains("gps")) { // if gps is enabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings",
                    "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            getActivity().sendBroadcast(poke);
        }
    }

    @Override
    public FragmentActivity getViewActivity() {
        return getActivity();
    }

    @Override
    public void setLocation(LatLng latLng) {
        // Keeps the LatLng and its string forms; the edit fields are not changed here.
        mLocation = latLng;
        latitude = latLng.latitude + "";
        longitude = latLng.longitude + "";
    }

    @Override
    public void showSnackBar(int resId) {

        // Shows the message as a short toast.
        Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showWait(int messageResourceId) {
        // Reuses the stored dialog when there is one, only updating its message, so repeated calls
        // never stack dialogs.
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setMessage(getResources().getString(messageResourceId));
            progress.setCancelable(false);
            progress.show();
        } else {
            progress.setMessage(getResources().getString(messageResourceId));
            progress.setCancelable(false);
            progress.show();
        }
    }

    @Override
    public void locationEnabled(boolean b) {
        // Location on: closes any wait dialog, then checks permission before asking for a fix.
        if (b == true) {

            removeWaite();

            checkRunTimePermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {

            removeWaite();

            // Location off: the string coordinates fall back to "0.0" while the edit fields keep
            // whatever they already show.
            latitude = "0.0";
            longitude = "0.0";
        }
    }

    private void removeWaite() {
        // Dismisses only a dialog that is visible, so calling this when nothing is shown does
        // nothing.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public void setAddress(LatLng latLng) {
        // Stores the LatLng only; the address text view is not touched.
        mLocation = latLng;

    }

    /**
     * Android MarshMallow-Version(6.0m)
     * Run time permission for location
     */
    public void checkRunTimePermission(FragmentActivity context, String permission) {
        // Firstly Check for already granted permission

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checks only the coarse permission, but the request asks for both coarse and fine
            // location together.
            if (ContextCompat.checkSelfPermission(getViewActivity(), permission) != PackageManager.PERMISSION_GRANTED) {

                // ask runtime permission
                ActivityCompat.requestPermissions(context, new String[]{permission, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_LOCATION);

            } else {

                // Permission already held on API 23 and above, so the location service can start
                // at once.
                getCurrentLocation();

            }
        } else {

            // Below API 23 permissions are granted at install time, so no runtime check is needed.
            getCurrentLocation();
        }

    }

    /**
     * get the current location
     */
    public void getCurrentLocation() {

        // This wait dialog stays until removeWaite runs, which the receiver does on its first
        // non-null fix and onPause always does.
        showWait(R.string.loading);
        // Starts the location service; fixes reach this screen only through the registered
        // broadcast receiver.
        getViewActivity().startService(new Intent(getViewActivity(), GoogleLocationService.class));


    }

    @Override
    public Fragment getViewFragment() {
        // Gives the presenter this fragment itself, beside getViewActivity which returns its host
        // activity.
        return this;
    }
}
