/*
 * Captures and uploads the geographic position of one HCE record, whose name, affiliation and
 * address come from the "details" argument. The latitude and longitude fields are read-only and
 * are filled by three sources: the LocationManager last-known fix and updates, fixes broadcast by
 * GoogleLocationService, and the coordinates stored locally for the record. A non-null broadcast
 * fix switches off the LocationManager path until the next pause. The save and cancel buttons
 * upload the shown coordinates on a worker thread; on success they cache them locally, and with no
 * internet they queue them offline, then either open HCEbulkCollectionFragment or go back
 * depending on the "value" argument. The receiver is registered in onResume and unregistered in
 * onPause, so the two must stay paired.
 */
package com.melronor.ima.fragments;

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
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Acts as the LocationView for its LocationPresenter, so the presenter's callbacks
 * (locationEnabled, showWait, setLocation, setAddress, showSnackBar) land on this fragment and its
 * shared wait dialog.
 */
public class HCELocationForBulkFragment extends Fragment implements LocationView {
    /**
     * Request code passed to ActivityCompat.requestPermissions in checkRunTimePermission; it
     * identifies the location permission request in the activity's permission result callback.
     */
    public static final int REQUEST_PERMISSIONS_LOCATION = 6;
    private View mainView;
    private LocationManager locationManager;
    private TextView text_hce, text_address;
    private EditText EDTlatitude, EDTlongitude;
    private ImageView save, cancel;
    /**
     * Record read from the "details" argument in onCreateView; its HCE id keys every upload,
     * offline queue entry and local coordinate lookup, and it is also passed on to
     * HCEbulkCollectionFragment.
     */
    private HceDetail details;
    /**
     * Shared wait dialog: the save and cancel handlers create it, and showWait reuses it. It is
     * dismissed from several places: the broadcast receiver, locationEnabled, onPause and the
     * upload result handlers.
     */
    protected ProgressDialog progress;
    /**
     * Text copies of the latest coordinates written by the receiver, setLocation and
     * locationEnabled; the uploads read the EditText fields instead, so these strings do not
     * change what is sent.
     */
    protected String latitude;
    protected String longitude;
    private String userId, mTerritory;
    /**
     * Taken from the "value" argument (0 when absent). When it is 0, a completed save or cancel
     * opens HCEbulkCollectionFragment; any other value makes both buttons return through
     * MainActivity.onBackPressed.
     */
    private int value;
    private TextView text_date, text_territory, text_count;
    /**
     * "Fetching Location" dialog shown as soon as the view is built; the first source that
     * supplies coordinates dismisses it.
     */
    private ProgressDialog progress_bar;
    private LatLng mLocation;
    public LocationPresenter mLocationPresenter;

    /**
     * The LocationManager listener and the manager it is registered with are both set in
     * getLocationNew; stopRceiver uses them to remove updates.
     */
    private LocationListener listener;
    private Loc loc;
    private LocationManager mgr;
    /**
     * Flag handed to ImaApplication.showLocationAlert and replaced by its return value, so its
     * state carries across calls while the fragment lives.
     */
    private boolean isShowed = false;
    /**
     * Set by the first non-null broadcast fix and cleared in stopRceiver; while it is true, the
     * LocationManager listener unregisters itself instead of writing the fields.
     */
    protected boolean apiActive = false;


    @Override
    public void onStart() {
        super.onStart();
        // Starts the Play-services based location service each time the fragment becomes visible;
        // its fixes come back through locationChangedReceiver, which is only registered between
        // onResume and onPause.
        getActivity().startService(new Intent(getActivity(), GoogleLocationService.class));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the screen, shows the fetching dialog, wires the save and cancel buttons, fills
        // the header from the arguments and starts the location presenter.
        mainView = inflater.inflate(R.layout.fragment_geosettings, container, false);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The dialog is shown before any source has been asked for a position, so whichever fix
        // arrives first (from getLocationNew, the listener or the receiver) is responsible for
        // closing it.
        progress_bar = new ProgressDialog(getActivity());
        progress_bar.setMessage("Fetching Location......");
        progress_bar.show();
        EDTlatitude = (EditText) mainView.findViewById(R.id.editText1);
        EDTlongitude = (EditText) mainView.findViewById(R.id.editText2);
        // The coordinate fields are disabled so they can only be filled in code, never typed in by
        // the user.
        EDTlatitude.setEnabled(false);
        EDTlongitude.setEnabled(false);
        text_hce = (TextView) mainView.findViewById(R.id.textView1);
        text_address = (TextView) mainView.findViewById(R.id.textView2);
        save = (ImageView) mainView.findViewById(R.id.imageView1);
        cancel = (ImageView) mainView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With value 0, cancel still uploads any coordinates on screen before moving to
                // the bulk collection screen; with any other value it simply goes back without
                // sending anything.
                if (value == 0) {

                    progress = new ProgressDialog(getActivity());
                    progress.setMessage(getResources().getString(
                            R.string.updating_dailycollection));
                    progress.setCancelable(false);
                    progress.show();

                    // The network checks and the upload block, so they run on a new thread; every
                    // dialog, toast and navigation step is posted back with runOnUiThread.
                    new Thread(new Runnable() {
                        private LocationResponse response;

                        @Override
                        public void run() {
                            // The upload is skipped only when both fields are empty, and the user
                            // is then sent straight to the bulk screen. If only one field is
                            // empty, the upload still goes ahead.
                            if (TextUtils.isEmpty(EDTlatitude.getText().toString())
                                    && TextUtils.isEmpty(EDTlongitude.getText()
                                    .toString())) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        fragmentTransaction();
                                    }
                                });
                            } else {
                                // Internet connectivity is checked first and server reachability
                                // second; each failure shows its own dialog and sends no request.
                                if (NetworkStatus.isInternetConnectionActive(getActivity())) {
                                    if (NetworkStatus.isServerActive(getActivity())) {
                                        // The upload payload is the HCE id, the latitude and
                                        // longitude as shown in the fields, and the current user
                                        // id.
                                        final Loc loc = new Loc(details.getHceID(),
                                                EDTlatitude.getText().toString(), EDTlongitude
                                                .getText().toString(),
                                                ImaApplication.mSupport.getUserId());
                                        try {
                                            response = ImaApplication.mSupport
                                                    .updateLocation(loc);

                                            // Left while the request ran: nothing to show.
                                            if (getActivity() == null) return;
                                            // The update message is always toasted, but the local
                                            // save and the navigation happen only when the status
                                            // string equals "true". Any other status leaves the
                                            // user on this screen.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.dismiss();
                                                    Toast.makeText(getActivity(),
                                                            response.getUpdateMsg(),
                                                            Toast.LENGTH_LONG).show();
                                                    if (response.getUpdateSts().equals("true")) {
                                                        // Caching the coordinates for this HCE id means a
                                                        // later getLocationNew fallback, through
                                                        // selectLocation, shows them again.
                                                        ImaDatabase db = new ImaDatabase(
                                                                getActivity());
                                                        db.saveLocation(details.getHceID(),
                                                                loc.getGEO_lat(),
                                                                loc.getGEO_lng());
                                                        fragmentTransaction();
                                                    }
                                                }
                                            });
                                        } catch (final ResponseException e) {

                                            if (getActivity() == null) return;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.cancel();
                                                    new Authentication(getActivity()).showView();
                                                }
                                            });

                                        } catch (HttpException e) {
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
                                                    TextView txt_sub = (TextView) dialo
                                                            .findViewById(R.id.text_subject);
                                                    txt_sub.setText(R.string.server_not_responding);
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
                                        }
                                    } else {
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
                                                TextView txt_sub = (TextView) dialo
                                                        .findViewById(R.id.text_subject);
                                                txt_sub.setText(R.string.server_not_responding);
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
                                    // No internet. The two-button dialog lets OK store the
                                    // coordinates offline and also cache them as saved, then
                                    // continue as after a successful upload. Cancel only closes
                                    // the dialog, so nothing is stored.
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            progress.dismiss();
                                            final Dialog dialo = new Dialog(
                                                    getActivity());
                                            dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialo.setContentView(R.layout.custom_alert);

                                            TextView txt_sub = (TextView) dialo
                                                    .findViewById(R.id.text_subject);
                                            txt_sub.setText(R.string.internet_connection_unavailable);

                                            Button but_ok = (Button) dialo
                                                    .findViewById(R.id.but_ok);
                                            Button but_cancel = (Button) dialo
                                                    .findViewById(R.id.but_cancel);

                                            but_ok.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialo.cancel();
                                                    ImaDatabase db = new ImaDatabase(
                                                            getActivity());
                                                    // The Loc is rebuilt from the field text at the
                                                    // moment OK is pressed, so it reflects any fix that
                                                    // arrived while the dialog was open.
                                                    Loc loc = new Loc(details.getHceID(),
                                                            EDTlatitude.getText().toString(),
                                                            EDTlongitude.getText().toString(),
                                                            ImaApplication.mSupport.getUserId());
                                                    // insertOflineLocation queues the entry for a later
                                                    // upload, and saveLocation updates the per-HCE cache
                                                    // that getLocationNew reads.
                                                    db.insertOflineLocation(loc);
                                                    new ImaDatabase(getActivity()).saveLocation(details.getHceID(), loc.getGEO_lat(), loc.getGEO_lng());
                                                    fragmentTransaction();
                                                }
                                            });
                                            but_cancel.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialo.cancel();
                                                }
                                            });
                                            dialo.show();
                                        }
                                    });
                                }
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
            // The header is filled only when a record was passed.
            if (details != null) {
                text_hce.setText(details.getHceName() + "-" + details.getAffiliation());

                // Non-empty second and third address lines are joined with commas, e.g. "12 Main
                // St", "", "Block C" gives "12 Main St,Block C". These getters must not return
                // null, because equals is called on them.
                String complete_address = details.getAddress1();
                if (!details.getAddress2().equals("")) {
                    complete_address = complete_address + "," + details.getAddress2();
                }

                if (!details.getAddress3().equals("")) {
                    complete_address = complete_address + "," + details.getAddress3();
                }
                text_address.setText(complete_address);
            }
        }

        // Fills the date, territory and completed-count header; it needs mainView, which is
        // already inflated at this point.
        showSubheader();

        // Save follows the same upload flow as cancel, but empty coordinates produce a toast and
        // keep the user here, and success always navigates, choosing the screen by value.
        save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                progress = new ProgressDialog(getActivity());
                progress.setMessage(getResources().getString(
                        R.string.updating_dailycollection));
                progress.setCancelable(false);
                progress.show();

                new Thread(new Runnable() {
                    private LocationResponse response;

                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(EDTlatitude.getText().toString())
                                && TextUtils.isEmpty(EDTlongitude.getText()
                                .toString())) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    progress.dismiss();
                                    Toast.makeText(getActivity(),"Location can't be empty",Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            if (NetworkStatus.isInternetConnectionActive(getActivity())) {
                                if (NetworkStatus.isServerActive(getActivity())) {
                                    final Loc loc = new Loc(details.getHceID(),
                                            EDTlatitude.getText().toString(), EDTlongitude
                                            .getText().toString(),
                                            ImaApplication.mSupport.getUserId());
                                    try {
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
                                                if (response.getUpdateSts().equals("true")) {
                                                    ImaDatabase db = new ImaDatabase(
                                                            getActivity());
                                                    db.saveLocation(details.getHceID(),
                                                            loc.getGEO_lat(),
                                                            loc.getGEO_lng());
                                                    // Value 0 continues to the bulk collection screen,
                                                    // which receives the coordinates; any other value
                                                    // returns to the previous screen.
                                                    if (value == 0) {
                                                        fragmentTransaction();
                                                    } else {
                                                        ((MainActivity) getActivity()).onBackPressed();
                                                    }
                                                }
                                            }
                                        });
                                    } catch (final ResponseException e) {

                                        // Same session handling as in the cancel flow: close the
                                        // wait dialog and show the authentication view.
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progress.cancel();
                                                new Authentication(getActivity()).showView();
                                            }
                                        });

                                    } catch (HttpException e) {
                                        progress.cancel();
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
                                                TextView txt_sub = (TextView) dialo
                                                        .findViewById(R.id.text_subject);
                                                txt_sub.setText(R.string.server_not_responding);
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
                                    } catch (Exception e){
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progress.dismiss();
                                            }
                                        });
                                    }
                                } else {
                                    // Server unreachable: the same single-button dialog as the
                                    // HttpException case is shown.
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
                                            TextView txt_sub = (TextView) dialo
                                                    .findViewById(R.id.text_subject);
                                            txt_sub.setText(R.string.server_not_responding);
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
                                // No internet: OK queues and caches the coordinates offline and
                                // then navigates by value; Cancel leaves the user on this screen.
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        final Dialog dialo = new Dialog(
                                                getActivity());
                                        dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialo.setContentView(R.layout.custom_alert);

                                        TextView txt_sub = (TextView) dialo
                                                .findViewById(R.id.text_subject);
                                        txt_sub.setText(R.string.internet_connection_unavailable);

                                        Button but_ok = (Button) dialo
                                                .findViewById(R.id.but_ok);
                                        Button but_cancel = (Button) dialo
                                                .findViewById(R.id.but_cancel);

                                        but_ok.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialo.cancel();
                                                ImaDatabase db = new ImaDatabase(
                                                        getActivity());
                                                Loc loc = new Loc(details.getHceID(),
                                                        EDTlatitude.getText().toString(),
                                                        EDTlongitude.getText().toString(),
                                                        ImaApplication.mSupport.getUserId());
                                                db.insertOflineLocation(loc);
                                                new ImaDatabase(getActivity()).saveLocation(details.getHceID(), loc.getGEO_lat(), loc.getGEO_lng());
                                                if(value==0){
                                                    fragmentTransaction();
                                                }else{
                                                    ((MainActivity) getActivity()).onBackPressed();
                                                }

                                            }
                                        });
                                        but_cancel.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialo.cancel();
                                            }
                                        });
                                        dialo.show();
                                    }
                                });
                            }
                        }

                    }
                }).start();
            }
        });

        // This fragment is handed to the presenter as its LocationView, so the callbacks further
        // down are how the presenter reports back. enableLocation runs here and again in every
        // onResume, which means it runs twice on the first display.
        mLocationPresenter = new LocationPresenter(this, this);
        mLocationPresenter.enableLocation();
        return mainView;
    }



    /**
     * Opens HCEbulkCollectionFragment through MainActivity.switchFrahments. It passes the record
     * under "details" and the current field text, as strings, under "lat" and "lng". The text is
     * read at call time, so it is whatever the latest source wrote.
     */
    private void fragmentTransaction() {
        Fragment f = new HCEbulkCollectionFragment();
        Bundle b = new Bundle();
        b.putSerializable("details", details);
        b.putString("lat",EDTlatitude.getText().toString());
        b.putString("lng",EDTlongitude.getText().toString());
        f.setArguments(b);
        MainActivity.switchFrahments(f);
    }

    /**
     * Shows today's date and the user's territory, then counts this user's completed HCEs for the
     * current collection date and territory id from the local database.
     */
    private void showSubheader() {
        text_date = (TextView) mainView.findViewById(R.id.text_date);
        text_territory = (TextView) mainView.findViewById(R.id.text_location);
        text_count = (TextView) mainView.findViewById(R.id.text_hcecount);
        mTerritory = ImaApplication.mSupport.getTerritory();
        text_date.setText(GetDateTime.currentTime());
        text_territory.setText(mTerritory);
        userId = ImaApplication.mSupport.getUserId();

        ImaDatabase db = new ImaDatabase(getActivity());
        int count = db.getCompletedHcesCountBasedOnRouteId(
                GetDateTime.currentTimeForCollection(), userId,
                ImaApplication.mSupport.getTerritoryId(),true);
        // The int is turned into a String first; TextView.setText(int) would treat the number as a
        // string resource id.
        text_count.setText("" + count);

    }

    /**
     * The call order matters. getLocationNew sets mgr and listener, so the later
     * onPause-to-stopRceiver call can remove them. The presenter is re-enabled so permission and
     * service checks run again after returning from settings. The receiver is registered last, to
     * pair with the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        getLocationNew();
        mLocationPresenter.enableLocation();
        registerRceiver();
    }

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

    /**
     * The receiver is registered on the application context; stopRceiver unregisters it from the
     * same context, which Android requires for the unregister to succeed.
     */
    private void registerRceiver() {
        IntentFilter filter = new IntentFilter("com.melronor.ima.location_changed");
        ImaApplication.mContext.registerReceiver(locationChangedReceiver, filter);
    }

    /**
     * Receives fixes broadcast under "com.melronor.ima.location_changed". A non-null fix sets
     * apiActive, and from then on the LocationManager listener stops writing to the fields, so
     * this source takes priority.
     */
    BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {

        // Expects the Location under the "loc" extra; a null fix is ignored and leaves the fields
        // and apiActive unchanged.
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

            Location location = (Location) bundle.get("loc");

            if(location!=null) {

                if (progress_bar != null) {
                    progress_bar.dismiss();
                }
                // The wait that getCurrentLocation showed ends with the fix, as on the bag location screen.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                // Once set, the next callback from the LocationManager listener removes its own
                // updates, so broadcast fixes are the only ones written from then on.
                apiActive = true;

                // The text copies are kept in step with the fields, for later use in this class.
                latitude = location.getLatitude() + "";
                longitude = location.getLongitude() + "";

                EDTlatitude.setText(String.valueOf(location.getLatitude()));
                EDTlongitude.setText(String.valueOf(location.getLongitude()));
            }
        }
    };


    /**
     * The wait dialog that only the location receiver would end goes with the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here, before the fragment can be destroyed, keeps exactly one registration
        // per onResume; it also stops the LocationManager listener and clears apiActive.
        stopRceiver();
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Reverses registerRceiver and getLocationNew's subscription. Resetting apiActive lets the
     * LocationManager listener write the fields again after the next resume, until a broadcast fix
     * arrives.
     */
    private void stopRceiver() {
        ImaApplication.mContext.unregisterReceiver(locationChangedReceiver);

        if (listener != null) {
            mgr.removeUpdates(listener);
        }

        apiActive = false;
    }

    /**
     * Picks the best enabled provider under default Criteria. When there is none, the method does
     * nothing: no listener is registered and the fetching dialog stays open.
     */
    @SuppressWarnings("MissingPermission")
    private void getLocationNew() {

        // location manager
        mgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // create a Criteria object
        Criteria criteria = new Criteria();
        // Passing true limits the choice to enabled providers, so a null or empty result means
        // none is enabled.
        String provider = mgr.getBestProvider(criteria, true);

        if (provider != null && !provider.equals("")) {
            Location location = mgr.getLastKnownLocation(provider);
            // A last-known fix from the best provider is used as it is; only when it is null does
            // the loop over every provider run.
            if (location != null) {
                // Do Nothing
            } else {
                List<String> providerList = mgr.getAllProviders();
                if (null != providerList && providerList.size() > 0) {
                    // Stops at the first enabled provider that has a fix; each disabled provider
                    // triggers the location alert. Example: providers passive, gps, network, with
                    // gps disabled. Passive is enabled but has no fix, so the loop continues; gps
                    // raises the alert; network returns a fix and the loop breaks.
                    for (String name : providerList) {
                        boolean isEnabled = mgr.isProviderEnabled(name);
                        if (isEnabled) {
                            location = mgr.getLastKnownLocation(name);
                        } else {
                            turnGPSOn();
                        }

                        if (location != null)
                            break;
                    }
                }
            }

            // location updates with no minimum time or distance
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // received location updates


                    LogUtils.v("location", "provider location changed");

                    if (location != null) {
                        // Once a broadcast fix has arrived, this listener unsubscribes itself
                        // instead of overwriting those coordinates.
                        if (apiActive) {
                            // remove the location updates
                            mgr.removeUpdates(this);
                        } else {
                            if (progress_bar != null) {
                                progress_bar.dismiss();
                            }
                            EDTlatitude.setText(String.valueOf(location.getLatitude()));
                            EDTlongitude.setText(String.valueOf(location.getLongitude()));
                        }
                    } else {
                        // Without a fix, the fetching dialog is shown again and the fields fall
                        // back to the coordinates stored for this HCE.
                        if (progress_bar != null) {
                            progress_bar.show();
                        }
                        ImaDatabase db = new ImaDatabase(getActivity());
                        ArrayList<String> arrayList = db.selectLocation(details.getHceID());
                        // Index 0 is read as the latitude and index 1 as the longitude, matching
                        // the argument order used in saveLocation.
                        if (arrayList.size() > 0 && arrayList.get(0) != null && arrayList.get(1) != null) {
                            EDTlatitude.setText(String.valueOf(arrayList.get(0)));
                            EDTlongitude.setText(String.valueOf(arrayList.get(1)));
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
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }
            };
            // A minimum time and distance of 0 means every update the provider produces reaches
            // the listener.
            mgr.requestLocationUpdates(provider, 0, 0, listener);

            // Fills the fields straight away from the last-known fix so the user does not wait for
            // the first update.
            if (location != null) {
                if (progress_bar != null) {
                    progress_bar.dismiss();
                }
                EDTlatitude.setText(String.valueOf(location.getLatitude()));
                EDTlongitude.setText(String.valueOf(location.getLongitude()));
            } else {
                // The dialog is dismissed even when nothing is stored locally; the fields then
                // stay empty until a fix arrives, and save reports "Location can't be empty".
                if (progress_bar != null) {
                    progress_bar.dismiss();
                }
                ImaDatabase db = new ImaDatabase(getActivity());
                ArrayList<String> arrayList = db.selectLocation(details.getHceID());
                if (arrayList.size() > 0 && arrayList.get(0) != null && arrayList.get(1) != null) {
                    EDTlatitude.setText(String.valueOf(arrayList.get(0)));
                    EDTlongitude.setText(String.valueOf(arrayList.get(1)));
                }

            }

        }

    }

    /**
     * Called for each disabled provider in getLocationNew's loop; the flag's state is passed into
     * showLocationAlert and the returned value replaces it.
     */
    private void turnGPSOn() {
        isShowed = ImaApplication.showLocationAlert(mgr, isShowed);
    }

    private void turnGPSOff() {
        String provider = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider.contains("gps")) { //if gps is enabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            getActivity().sendBroadcast(poke);
        }
    }

    @Override
    public FragmentActivity getViewActivity() {
        return getActivity();
    }

    /**
     * Stores the presenter's position and its text forms only; the coordinate fields, and
     * therefore what gets uploaded, are not changed.
     */
    @Override
    public void setLocation(LatLng mlocation) {
        this.mLocation = mlocation;
        latitude = mlocation.latitude+"";
        longitude = mlocation.longitude+"";

    }

    @Override
    public void showSnackBar(int message) {
        Toast.makeText(getActivity(),getString(message),Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses the shared dialog when one exists, including one created by the save or cancel
     * handler, and replaces its message; in both branches the dialog is non-cancelable and shown.
     */
    @Override
    public void showWait(int message) {
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setMessage(getResources().getString(
                    message));
            progress.setCancelable(false);
            progress.show();
        } else {
            progress.setMessage(getResources().getString(
                    message));
            progress.setCancelable(false);
            progress.show();

        }
    }

    /**
     * When location is enabled, the wait dialog is closed and the permission check leads to
     * getCurrentLocation. When it is not, the text copies are set to "0.0" and the fields are left
     * as they are.
     */
    @Override
    public void locationEnabled(boolean enabled) {
        if (enabled){
            if(progress!=null && progress.isShowing()){
                progress.dismiss();
            }
            checkRunTimePermission(getActivity(),ACCESS_COARSE_LOCATION);
        }else{
            if(progress!=null && progress.isShowing()){
                progress.dismiss();
            }
            latitude ="0.0";
            longitude="0.0";
        }
    }

    @Override
    public void setAddress(LatLng address) {
        mLocation = address;
    }

    @Override
    public Fragment getViewFragment() {
        return this;
    }

    /**
     * On API 23 and above, if the given permission is missing, it is requested together with fine
     * location under REQUEST_PERMISSIONS_LOCATION. If it is granted, or the device runs an older
     * API, the location fetch starts at once.
     */
    public void checkRunTimePermission(FragmentActivity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getViewActivity(),
                    permission)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission, ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS_LOCATION);
            }else{
                getCurrentLocation();
            }
        }else{
            getCurrentLocation();
        }
    }

    /**
     * Shows the "loading" wait dialog and starts GoogleLocationService; the dialog closes on the
     * first non-null broadcast fix or in onPause.
     */
    public void getCurrentLocation(){
        showWait(R.string.loading);
        getViewActivity().startService(new Intent(getViewActivity(),GoogleLocationService.class));
    }


}
