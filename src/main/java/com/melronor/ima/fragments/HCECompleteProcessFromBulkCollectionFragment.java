/*
 * Shows one bulk collection for an HCE, with its five bin counts coloured from the local colour
 * table, and when the complete-process image is tapped it attaches coordinates, posts the
 * collection to the server and saves it in the local database. onCreateView runs init to find
 * views and apply colours, then buscinessLogic reads the "details" and "collection" arguments,
 * fills the screen, and wires both click listeners and the LocationPresenter. A tap opens a
 * progress dialog and goes through locationUpdateLogic, getLocationNew, setLocationInToCollection
 * and postData. postData completes the collection and starts a worker thread that checks
 * connectivity, may upload a signature image, calls sendCollectionLogic and reports back through
 * runOnUiThread. The latitude and longitude strings are shared state written by the broadcast
 * receiver, the one-shot listener, the presenter callbacks and locationEnabled, while progress is
 * shared by those callbacks, the click handler and the worker thread.
 */
package com.melronor.ima.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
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
import com.melronor.ima.pojo.ColorList;
import com.melronor.ima.support.Collection;
import com.melronor.ima.support.CollectionNew;
import com.melronor.ima.support.CollectionResponse;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.support.ILastLocationFinder;
import com.melronor.ima.support.ImaSupport;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.GetDeviceId;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Acts as the LocationView for its LocationPresenter, which calls back getViewActivity,
 * getViewFragment, setLocation, setAddress, locationEnabled, showWait and showSnackBar; the
 * fragment supplies the UI for each callback.
 */
public class HCECompleteProcessFromBulkCollectionFragment extends Fragment implements LocationView {

    private View mainView;
    /**
     * IMGcompleteProcess starts the post sequence; locationUpdate opens HCELocationFragment once
     * GPS is enabled.
     */
    private ImageView IMGcompleteProcess, locationUpdate;

    /**
     * userId starts empty and is filled by showSubheader; sendCollectionLogic sends this field as
     * the user id, not the id postData writes into collection.
     */
    private String mTerritory, userId = "";
    /**
     * The TVbin views show colour names from the colour table, text_count shows the number of
     * completed HCEs, and text_date and text_territory form the subheader.
     */
    private TextView text_hce, text_address, text_count, text_signaturestatus,
            TVbin1, TVbin2, TVbin3, TVbin4, TVbin5, text_date,
            text_territory;
    /**
     * These are TextViews despite the prefix: each shows one bin count on a background taken from
     * the colour table's hex value.
     */
    private TextView IMGbin1, IMGbin2, IMGbin3, IMGbin4, IMGbin5;
    /**
     * Both objects come from the fragment arguments; postData and sendCollectionLogic change
     * collection in place before it is sent and stored.
     */
    private Collection collection;
    private HceDetail details;
    private LocationManager locationManager;
    /**
     * Shared dialog: the tap handler or showWait creates it, and the receiver, onPause,
     * locationEnabled and the worker thread (via runOnUiThread) end it.
     */
    protected ProgressDialog progress;
    private LocationListener listener;
    /**
     * Coordinates are kept as decimal text; they are null until a callback sets them and empty
     * when location is off or no fix was used.
     */
    protected String latitude, longitude;
    /**
     * showLocationAlert receives this flag and returns its new value, which is stored back here
     * each time.
     */
    private boolean isShowed = false;
    /**
     * Set true when the broadcast receiver gets a fix and false when stopRceiver unregisters
     * successfully.
     */
    protected boolean apiActive = false;
    /**
     * Holds the connectivity dialogs built on the worker thread's UI runnables; the click handlers
     * dismiss or cancel it through this field.
     */
    private Dialog dialo;
    /**
     * File name of the signature image inside the app's "imageDir" directory; deleteSign removes
     * that file after a successful signed post.
     */
    private String signaturePath = "";
    private ILastLocationFinder lastLocationFinder;
    /**
     * Set only by deleteTempData after a signed post succeeds; setLocationInToCollection checks it
     * before calling postData again.
     */
    private boolean isPostDataCaled = false;
    private String TAG = "HCECompleteProcess";
    public LocationPresenter mLocationPresenter;
    private LatLng mLocation;
    /**
     * Request code 6, passed with the location permission request in checkRunTimePermission.
     */
    public static final int REQUEST_PERMISSIONS_LOCATION = 0x06;

    /**
     * Each time the screen returns to the foreground the location broadcast is registered and the
     * presenter is asked to enable location again; onPause reverses the registration through
     * stopRceiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerRceiver();
        // mLocationPresenter is created in buscinessLogic during onCreateView, which the fragment
        // lifecycle runs before onResume, so it is set here.
        mLocationPresenter.enableLocation();
        registerRceiver();

    }

    /**
     * Registers on the application context held in ImaApplication.mContext, so stopRceiver must
     * unregister from that same context.
     */
    private void registerRceiver() {
        IntentFilter filter = new IntentFilter(
                "com.melronor.ima.location_changed");

        ImaApplication.mContext.registerReceiver(locationChangedReceiver,
                filter);
    }

    /**
     * Receives location fixes broadcast on "com.melronor.ima.location_changed". Every fix overwrites
     * latitude and longitude and dismisses the wait dialog.
     */
    BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The fix comes in the "loc" extra; a null fix leaves the coordinates, dialog and
            // apiActive unchanged.
            Location location = (Location) intent.getExtras().get("loc");
            if (location != null) {
                // Appending to "" turns the double into text, such as 12.5 becoming "12.5", which
                // getLocationNew later parses back with Double.parseDouble.
                latitude = location.getLatitude() + "";
                longitude = location.getLongitude() + "";


                LogUtils.v("Location ", TAG + latitude + " lng " + longitude);

                // This ends the wait dialog that getCurrentLocation opens through showWait.
                if (progress != null)
                    progress.dismiss();

                apiActive = true;
            }
        }

    };

    /**
     * Handed to lastLocationFinder in initLocationManager; only onLocationChanged acts, storing
     * the fix as text through handleLocation.
     */
    protected LocationListener oneShotLastLocationUpdateListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
        public void onLocationChanged(Location location) { handleLocation(location); }
    };

    /**
     * init must run first, because buscinessLogic writes into the views that init looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        init(inflater, container);
        buscinessLogic();
        return mainView;
    }

    /**
     * Fills the screen from the arguments and wires the two taps and the presenter. collection is
     * used after the argument block whether or not arguments exist, so callers must pass both
     * "details" and "collection".
     */
    private void buscinessLogic() {

        if (getArguments() != null) {

            this.details = (HceDetail) getArguments().getSerializable(
                    "details");
            this.collection = (Collection) getArguments()
                    .getSerializable("collection");

            // The heading joins the name and affiliation with a dash, for example "North
            // Ward-Public".
            text_hce.setText(details.getHceName() + "-"
                    + details.getAffiliation());
            // Address lines are joined by commas and empty ones skipped, for example "12 High St",
            // "" and "Block B" give "12 High St,Block B"; Address2 and Address3 are compared with
            // equals, so they must be non-null.
            String address_line = details.getAddress1();

            if (!details.getAddress2().equals("")) {
                address_line += ("," + details.getAddress2());
            }

            if (!details.getAddress3().equals("")) {
                address_line += ("," + details.getAddress3());
            }

            text_address.setText(address_line);

            // Kept separately because the offline and success paths later change the collection's
            // own signature field.
            signaturePath = collection.getDigisignature();
        }

        IMGbin1.setText(collection.getBin1());
        IMGbin3.setText(collection.getBin3());
        IMGbin2.setText(collection.getBin2());
        IMGbin4.setText(collection.getBin4());
        IMGbin5.setText(collection.getBin5());

        // initLocationManager also seeds the coordinates from a recent last-known fix; any
        // exception is only logged so the screen still builds.
        try {
            initLocationManager();
            isShowed = ImaApplication.showLocationAlert(locationManager,
                    isShowed);
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }

        locationUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shows the location alert when needed; the screen switches to HCELocationFragment
                // only if GPS is already enabled at the moment of the tap, passing the details and
                // value 1.
                turnGPSOn();

                if (locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Fragment fragment = new HCELocationFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("details", details);
                    args.putInt("value", 1);
                    fragment.setArguments(args);

                    MainActivity.switchFrahments(fragment);

                }

            }
        });

        // showSubheader also sets userId, which the upload later sends.
        showSubheader();
        // Only null counts as unsigned here; an empty signature name still shows as verified.
        if (collection.getDigisignature() != null) {
            text_signaturestatus.setText(R.string.signature_verified);
        } else {
            text_signaturestatus.setText(R.string.signature_not_verified);
        }

        IMGcompleteProcess.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each tap makes a new dialog and replaces the field, so the later callbacks and
                // the worker thread act on this latest one.
                progress = new ProgressDialog(getActivity());
                progress.setMessage(getResources().getString(
                        R.string.updating_dailycollection));
                progress.setCancelable(false);
                progress.show();

                // isPost true lets setLocationInToCollection post once coordinates are attached.
                locationUpdateLogic(progress, true);
            }
        });

        // Created after the listeners are wired; enableLocation leads to the locationEnabled
        // callback, which may request permission or start the location service.
        mLocationPresenter = new LocationPresenter(this, this);
        mLocationPresenter.enableLocation();
    }

    /**
     * Completes the collection with user, route, device, HCE, confirmation time, signature and
     * processed-on values, writes a text copy to a notes file, then runs all network work on a new
     * thread.
     */
    private void postData() {
        new ImaSupport();
        collection.setUserId(ImaApplication.mSupport.getUserId());
        collection.setRouteId(ImaApplication.getRouteId());
        collection.setDeviceId(GetDeviceId
                .getDEviceImeNumber(getActivity()));


        collection.setHceID(details.getHceID());

        // The confirmation time uses the pattern day-month-year with 24-hour time and seconds.
        collection.setConfirmedOn(ImaApplication
                .getCurrentTime("dd-MM-yyyy HH:mm:ss"));

        collection.setDigisignature(signaturePath);

        ImaDatabase database = new ImaDatabase(getActivity());
        // The processed-on value is the verified-on time stored for this HCE; sendCollectionLogic
        // reads it again before sending.
        String processedOn = database.getVerifiedOn(details.getHceID());
        collection.setProcessedOn(processedOn);
        try {
            // The copy goes to files/Notes/notes; FileWriter without an append flag replaces the
            // file on each post, and any failure is only logged so posting goes on.
            File folder = new File(
                    getActivity().getFilesDir(),
                    "Notes");

            if (!folder.exists()) {
                folder.mkdirs();
            }

            File file = new File(folder, "notes");

            FileWriter writer = new FileWriter(file);
            writer.append(collection.toString());
            writer.flush();
            writer.close();
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }

        // Network calls run off the main thread; every view or dialog change inside goes through
        // getActivity().runOnUiThread.
        new Thread() {

            // Written by sendCollectionLogic and read by the runnables that follow it, which
            // capture the same thread object.
            private CollectionResponse response;

            public void run() {

                try {
                    // Two checks in order: no connection offers offline storage, while a
                    // connection with an unreachable server only shows a message and stores
                    // nothing.
                    if (NetworkStatus
                            .isInternetConnectionActive(getActivity())) {
                        if (NetworkStatus
                                .isServerActive(getActivity())) {

                            uploadCollectionisInternetTrueCondition();
                        } else {
                            // The server-down branch dismisses the progress dialog and shows a
                            // single-button notice; the collection is neither stored nor retried.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    progress.dismiss();
                                    dialo = new Dialog(
                                            getActivity());
                                    dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                    dialo.setContentView(R.layout.customalert_two);
                                    dialo.show();
                                    TextView txt_Message = (TextView) dialo
                                            .findViewById(R.id.text_subject);
                                    txt_Message
                                            .setText(R.string.server_not_responding);
                                    Button button = (Button) dialo
                                            .findViewById(R.id.but_ok);
                                    button.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            dialo.dismiss();
                                        }
                                    });
                                }
                            });
                        }

                    } else {

                        // With no connection the user chooses: OK stores the collection for later
                        // upload, Cancel just closes the dialog.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                progress.dismiss();
                                dialo = new Dialog(getActivity());
                                dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                dialo.setContentView(R.layout.custom_alert);
                                dialo.show();
                                TextView txt_Message = (TextView) dialo
                                        .findViewById(R.id.text_subject);
                                txt_Message
                                        .setText(R.string.internet_connection_unavailable);

                                Button butOk = (Button) dialo
                                        .findViewById(R.id.but_ok);
                                Button butCancel = (Button) dialo
                                        .findViewById(R.id.but_cancel);
                                butCancel
                                        .setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                dialo.cancel();
                                            }
                                        });
                                butOk.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Store the collection locally for later upload
                                        dialo.cancel();
                                        ImaDatabase database = new ImaDatabase(
                                                getActivity());
                                        // The shared counter grows by one for each stored
                                        // collection, here and on both success paths.
                                        ImaApplication
                                                .setCounter(ImaApplication
                                                        .getCounter() + 1);
                                        // Outside confirmation type "3" the signature name is
                                        // cleared before storing, e.g. type "1" is stored with an
                                        // empty signature.
                                        if (!collection
                                                .getConfirmationby()
                                                .equals("3")) {
                                            collection
                                                    .setDigisignature("");
                                        }
                                        // false marks this row as not yet sent, against true on
                                        // the server success paths; the bulk string resource tags
                                        // the row as a bulk collection.
                                        database.insertCollections(
                                                collection,
                                                false,
                                                getString(R.string.bulk));

                                        MainActivity
                                                .switchFrahments(new OfflineCollectionFragment());
                                    }
                                });
                            }
                        });

                    }
                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }

                // Runs after whichever branch finished; runnables posted earlier to the UI thread
                // may still run after this dismissal.
                stopRceiver();
                progress.dismiss();

            }

            // Confirmation type "3" means a signature image must be uploaded first, and a failed
            // image upload stops the post; any other type posts the collection directly.
            private void uploadCollectionisInternetTrueCondition() {
                ContextWrapper cw = new ContextWrapper(
                        getActivity()
                                .getApplicationContext());

                // The dialog text is updated on the UI thread because this method runs on the
                // worker thread.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        progress.setMessage(getResources().getString(
                                R.string.updating_dailycollection));
                    }
                });

                if (collection.getConfirmationby().equals("3")) {
                    String imgNameDigi = collection.getDigisignature();

                    // The signature image is read from the private "imageDir" directory under the
                    // name stored in the collection.
                    File imgFile = cw.getDir("imageDir",
                            Context.MODE_PRIVATE);
                    File imgPath = new File(
                            imgFile.getAbsolutePath(), imgNameDigi);
                    if (ImaApplication.mSupport
                            .uploadSignatureServer(imgPath
                                    .getAbsolutePath())) {
                        try {

                            // Sets response, which the code below reads; a failure here jumps to
                            // the matching catch without storing anything.
                            sendCollectionLogic();
                            LogUtils.v("println",
                                    "response.getReturn_message()" + response.getReturn_message());

                            // "3210" is the only return code treated as success. Any other code
                            // shows the server's message and does not store the collection
                            // locally; the signature file is kept for another try.
                            if (response
                                    .getReturn_code().equalsIgnoreCase(
                                            "3210")) {
                                // The signature file is deleted, and isPostDataCaled is set, only
                                // once the collection is saved.
                                deleteTempData(collection
                                        .getHceID());

                                // On success the counter is increased and the row is stored with
                                // sent set to true before the screen moves on.
                                ImaApplication
                                        .setCounter(ImaApplication
                                                .getCounter() + 1);
                                ImaDatabase database = new ImaDatabase(
                                        getActivity());
                                database.insertCollections(
                                        collection, true,
                                        getString(R.string.bulk));
                                getActivity()
                                        .runOnUiThread(
                                                new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        // The signature field is cleared on the UI thread
                                                        // after the database insert, so the stored row keeps
                                                        // the signature name.
                                                        progress.cancel();
                                                        collection.setDigisignature("");
                                                        Toast.makeText(
                                                                getActivity(),
                                                                response.getReturn_message(),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                        // After success the user goes to the completed HCE
                                                        // list, which replaces this fragment.
                                                        MainActivity
                                                                .switchFrahments(new CompletedHceListFragment());
                                                    }
                                                });
                            } else {
                                getActivity()
                                        .runOnUiThread(
                                                new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        progress.dismiss();
                                                        // This local dialog hides the field of the same
                                                        // name, so the field keeps any earlier dialog.
                                                        Dialog dialo = new Dialog(
                                                                getActivity());
                                                        dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                                        dialo.setContentView(R.layout.customalert_two);
                                                        dialo.show();
                                                        TextView txt_Message = (TextView) dialo
                                                                .findViewById(R.id.text_subject);
                                                        txt_Message
                                                                .setText(response.getReturn_message());
                                                        Button button = (Button) dialo
                                                                .findViewById(R.id.but_ok);
                                                        button.setOnClickListener(new OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    View v) {

                                                                dialo.cancel();
                                                            }
                                                        });
                                                    }
                                                });

                            }
                        } catch (ResponseException e) {
                            // A ResponseException opens the Authentication view instead of a
                            // message.
                            getActivity().runOnUiThread(
                                    new Runnable() {

                                        @Override
                                        public void run() {

                                            progress.dismiss();

                                            new Authentication(
                                                    getActivity())
                                                    .showView();
                                        }
                                    });
                        } catch (HttpException e) {
                            // An HttpException is logged and shown as the server not responding;
                            // nothing is stored.
                            LogUtils.e("Exception", e.getMessage());
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    progress.dismiss();

                                    Dialog dialo = new Dialog(
                                            getActivity());
                                    dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                    dialo.setContentView(R.layout.customalert_two);
                                    dialo.show();
                                    TextView txt_Message = (TextView) dialo
                                            .findViewById(R.id.text_subject);
                                    txt_Message
                                            .setText(R.string.server_not_responding);
                                    Button button = (Button) dialo
                                            .findViewById(R.id.but_ok);
                                    button.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            dialo.cancel();
                                        }
                                    });
                                }
                            });

                        } catch (Exception e) {
                            // Any other failure only ends the wait dialog, with no message shown.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    progress.dismiss();
                                }
                            });

                        }
                    } else {

                        // A failed image upload shows the image failure message, and the
                        // collection is neither sent nor stored.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progress.cancel();

                                final Dialog dialogue = new Dialog(
                                        getActivity());
                                dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                dialogue.setContentView(R.layout.custom_alert_new);

                                final Button button = (Button) dialogue
                                        .findViewById(R.id.button_Ok);

                                TextView txt_Message = (TextView) dialogue
                                        .findViewById(R.id.txt_Message);

                                txt_Message
                                        .setText(getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.image_failed));

                                dialogue.show();
                                button.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialogue.cancel();
                                    }
                                });

                            }
                        });

                    }
                } else {

                    // Same handling as the signed route but without deleteTempData, so
                    // isPostDataCaled stays false on this route.
                    try {
                        sendCollectionLogic();
                        LogUtils.v("println",
                                "response.getReturn_message()" + response.getReturn_message());

                        if (response.getReturn_code().equalsIgnoreCase(
                                "3210")) {

                            // Counter increase and sent-true insert mirror the signed success
                            // path.
                            ImaApplication
                                    .setCounter(ImaApplication.getCounter() + 1);
                            ImaDatabase database = new ImaDatabase(
                                    getActivity());
                            database.insertCollections(collection, true,
                                    getString(R.string.bulk));
                            getActivity()
                                    .runOnUiThread(
                                            new Runnable() {

                                                @Override
                                                public void run() {

                                                    progress.cancel();
                                                    // The signature field is cleared after the row is
                                                    // stored, as on the signed path.
                                                    collection.setDigisignature("");
                                                    Toast.makeText(
                                                            getActivity(),
                                                            response.getReturn_message(),
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                    MainActivity
                                                            .switchFrahments(new CompletedHceListFragment());

                                                }
                                            });
                        } else {
                            getActivity()
                                    .runOnUiThread(
                                            new Runnable() {

                                                @Override
                                                public void run() {

                                                    progress.dismiss();
                                                    Dialog dialo = new Dialog(
                                                            getActivity());
                                                    dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                                    dialo.setContentView(R.layout.customalert_two);
                                                    dialo.show();
                                                    TextView txt_Message = (TextView) dialo
                                                            .findViewById(R.id.text_subject);
                                                    txt_Message
                                                            .setText(response.getReturn_message());
                                                    Button button = (Button) dialo
                                                            .findViewById(R.id.but_ok);
                                                    button.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                View v) {

                                                            dialo.cancel();
                                                        }
                                                    });
                                                }
                                            });

                        }
                    } catch (ResponseException e) {
                        // Same outcome as the signed path: the Authentication view replaces the
                        // dialog.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                progress.dismiss();

                                new Authentication(getActivity())
                                        .showView();
                            }
                        });

                    } catch (HttpException e) {
                        // Logged and shown as the server not responding, with nothing stored.
                        LogUtils.e("Exception", e.getMessage());
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                progress.dismiss();

                                Dialog dialo = new Dialog(
                                        getActivity());
                                dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                dialo.setContentView(R.layout.customalert_two);
                                dialo.show();
                                TextView txt_Message = (TextView) dialo
                                        .findViewById(R.id.text_subject);
                                txt_Message
                                        .setText(R.string.server_not_responding);
                                Button button = (Button) dialo
                                        .findViewById(R.id.but_ok);
                                button.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialo.cancel();
                                    }
                                });
                            }
                        });

                    } catch (Exception e) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                progress.dismiss();
                            }
                        });

                    }
                }
            }

            // Builds the request object field by field from collection and sends it, assigning the
            // reply to response; it throws HttpException on failure, and the callers also catch
            // ResponseException.
            private void sendCollectionLogic() throws HttpException {
                CollectionNew collectionNew = new CollectionNew();
                collectionNew.setGEO_lat(collection.getGEO_lat());
                collectionNew.setConfirmationby(collection
                        .getConfirmationby());
                collectionNew.setConfirmedOn(collection
                        .getConfirmedOn());
                ImaDatabase database = new ImaDatabase(
                        getActivity());

                // processedOn is read from the database again here, so the value sent matches what
                // is stored at send time.
                String processedOn = database.getVerifiedOn(details
                        .getHceID());
                collection.setProcessedOn(processedOn);
                collectionNew.setVerifiedon(collection
                        .getProcessedOn());
                collectionNew.setDeviceId(collection
                        .getDeviceId());
                collectionNew.setDigisignature(collection
                        .getDigisignature());
                collectionNew.setGEO_lng(collection.getGEO_lng());
                collectionNew.setHceID(collection.getHceID());
                collectionNew.setInvoiceSts(collection
                        .getInvoiceSts());
                collectionNew.setLapseText(collection.getLapseText());
                collectionNew.setRouteId(collection.getRouteId());
                // The user id comes from the field filled by showSubheader, not from collection.
                collectionNew.setUserId(userId);
                collectionNew.setTotal_bin1(collection.getBin1());
                collectionNew.setTotal_bin2(collection.getBin2());
                collectionNew.setTotal_bin3(collection.getBin3());
                collectionNew.setTotal_bin4(collection.getBin4());
                collectionNew.setTotal_bin5(collection.getBin5());
                // The per-bag array is always sent empty; only the totals built from the five bin
                // counts are filled.
                collectionNew.setArr_bags(new JSONArray());
                // The five bin counts go to the database, which returns the bag totals array that
                // is sent with the request.
                JSONArray tot_arr_bag = database.getTotalBag(collection.getBin1(), collection.getBin2(), collection.getBin3(), collection.getBin4(), collection.getBin5());
                collectionNew.setTotal_arr_bags(tot_arr_bag);
                response = ImaApplication.mSupport
                        .sendCollectionBulk(collectionNew);
            }
        }.start();
    }

    /**
     * Inflates the layout, finds every view and applies colours; buscinessLogic relies on all of
     * these being set.
     */
    private void init(LayoutInflater inflater, ViewGroup container) {
        mainView = inflater.inflate(
                R.layout.fragment_dailycolectiondetails, container, false);

        text_hce = (TextView) mainView.findViewById(R.id.textView1);
        text_address = (TextView) mainView.findViewById(R.id.textView2);
        TVbin1 = (TextView) mainView.findViewById(R.id.TVbin1);
        TVbin2 = (TextView) mainView.findViewById(R.id.TVbin2);
        TVbin3 = (TextView) mainView.findViewById(R.id.TVbin3);
        TVbin4 = (TextView) mainView.findViewById(R.id.TVbin4);
        TVbin5 = (TextView) mainView.findViewById(R.id.TVbin5);

        // Each count view is looked up and marked selected right after it is found.
        IMGbin1 = (TextView) mainView.findViewById(R.id.IMGbin1);
        IMGbin1.setSelected(true);
        IMGbin2 = (TextView) mainView.findViewById(R.id.IMGbin2);
        IMGbin2.setSelected(true);
        IMGbin3 = (TextView) mainView.findViewById(R.id.IMGbin3);
        IMGbin3.setSelected(true);
        IMGbin4 = (TextView) mainView.findViewById(R.id.IMGbin4);
        IMGbin4.setSelected(true);
        IMGbin5 = (TextView) mainView.findViewById(R.id.IMGbin5);
        IMGbin5.setSelected(true);

        // Must follow the TVbin and IMGbin lookups above, because it writes names and colours into
        // those views.
        setColorListFromDb();

        IMGcompleteProcess = (ImageView) mainView
                .findViewById(R.id.imag_completeprocess);
        text_signaturestatus = (TextView) mainView
                .findViewById(R.id.textView7);
        locationUpdate = (ImageView) mainView.findViewById(R.id.imageView6);
        text_date = (TextView) mainView.findViewById(R.id.text_date);
        text_territory = (TextView) mainView
                .findViewById(R.id.text_location);

        text_count = (TextView) mainView.findViewById(R.id.text_hcecount);

    }

    /**
     * Rows 0 to 4 of the colour list go to bins 1 to 5. Fewer than five rows throws
     * IndexOutOfBoundsException, and each hex must be a form Color.parseColor accepts, such as
     * "#FF0000".
     */
    private void setColorListFromDb() {
        ImaDatabase database = new ImaDatabase(getActivity());
        List<ColorList> colorCodeList = new ArrayList<ColorList>();

        // The list created above is replaced by the one that getColorCodeList returns.
        colorCodeList = getColorCodeList(database);


        TVbin1.setText(colorCodeList.get(0).getColor());
        TVbin2.setText(colorCodeList.get(1).getColor());
        TVbin3.setText(colorCodeList.get(2).getColor());
        TVbin4.setText(colorCodeList.get(3).getColor());
        TVbin5.setText(colorCodeList.get(4).getColor());

        IMGbin1.setBackgroundColor(Color.parseColor(colorCodeList.get(0).getHex()));
        IMGbin2.setBackgroundColor(Color.parseColor(colorCodeList.get(1).getHex()));
        IMGbin3.setBackgroundColor(Color.parseColor(colorCodeList.get(2).getHex()));
        IMGbin4.setBackgroundColor(Color.parseColor(colorCodeList.get(3).getHex()));
        IMGbin5.setBackgroundColor(Color.parseColor(colorCodeList.get(4).getHex()));


    }

    /**
     * Maps every row of the colour table, in cursor order, to a ColorList. An empty table gives an
     * empty list.
     */
    private List<ColorList> getColorCodeList(ImaDatabase db) {

        List<ColorList> colorList = new ArrayList<ColorList>();
        Cursor cur = null;
        // The database returns the cursor; this method closes it after reading.
        cur = db.getColorCodeList();

        // An empty cursor skips the loop and the first list is returned empty.
        if (cur.getCount() > 0) {
            colorList = new ArrayList<ColorList>();
            ColorList colorCodeList = new ColorList();
            while (cur.moveToNext()) {
                // A new object is made for each row so that every list entry is distinct.
                colorCodeList = new ColorList();
                colorCodeList.setId(cur.getString(cur
                        .getColumnIndex("id")));
                colorCodeList.setColor(cur.getString(cur
                        .getColumnIndex("color")));
                colorCodeList.setCode(cur.getString(cur
                        .getColumnIndex("code")));
                colorCodeList.setHex(cur.getString(cur
                        .getColumnIndex("hex")));

                colorCodeList.setFile_path(cur.getString(cur
                        .getColumnIndex("file_path")));
                colorCodeList.setImage(cur.getString(cur
                        .getColumnIndex("image")));
                colorList.add(colorCodeList);
            }
        }
        // The cursor is closed whether or not any rows were read.
        cur.close();

        return colorList;

    }

    /**
     * Turns "null" or empty text, in any letter case, into "0" and returns any other value as it
     * is; for example "NULL" gives "0" and "7" gives "7". A null argument throws.
     */
    private String setCount(String count) {
        if (count.equalsIgnoreCase("null") || count.equalsIgnoreCase("")) {
            return "0";
        } else {
            return count;
        }

    }

    /**
     * Passes the dialog and post flag through to getLocationNew.
     */
    private void locationUpdateLogic(
            ProgressDialog progressDialog, boolean isPost) {


        getLocationNew(progressDialog, isPost);
    }

    /**
     * Only when the best enabled provider is "gps" and coordinates are already known is the stored
     * fix used. A non-GPS provider, or GPS without coordinates yet, posts with empty coordinates.
     */
    private void getLocationNew(ProgressDialog progressDialog,
                                boolean isPost) {
        // Re-created on every post attempt, which also seeds the coordinates from a recent
        // last-known fix and replaces a locationManager that was set to null below.
        initLocationManager();
        Criteria criteria = new Criteria();
        // Empty criteria with enabledOnly true return the best enabled provider; only a name equal
        // to "gps" in any letter case counts.
        String providerName = locationManager.getBestProvider(criteria, true);
        if (providerName != null && !providerName.equals("")
                && providerName.equalsIgnoreCase("Gps")) {
            LogUtils.v("provider", providerName);
            if (progressDialog != null && progressDialog.isShowing()) {
                // The text changes only if the dialog is still showing.
                progressDialog.setMessage("Updating Location..");
            }
            // latitude and longitude are set only by location callbacks, so they are null
            // before any fix.
            if (latitude != null && longitude != null
                    && !latitude.equalsIgnoreCase("")
                    && !longitude.equalsIgnoreCase("")) {
                // The stored text coordinates are rebuilt into a Location and passed on as a fix.
                Location location = new Location(providerName);
                location.setLongitude(Double.parseDouble(longitude));
                location.setLatitude(Double.parseDouble(latitude));

                setLocationInToCollection(location, isPost);

                try {

                    // Updates are removed and the manager set to null only when listener is set;
                    // initLocationManager creates a new manager on the next call.
                    if (listener != null) {
                        locationManager.removeUpdates(listener);
                        locationManager = null;
                    }

                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }

            } else {
                setLocationInToCollection(null, isPost);
            }
        } else {
            setLocationInToCollection(null, isPost);

        }
    }

    /**
     * Gets the system location manager, builds a last-location finder from the MapViewFragment
     * factory, hooks up the one-shot listener and then seeds the coordinates.
     */
    private void initLocationManager() {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        lastLocationFinder = MapViewFragment.PlatformSpecificImplementationFactory.getLastLocationFinder(getActivity());
        lastLocationFinder.setChangedLocationListener(oneShotLastLocationUpdateListener);

        getLocationAndUpdatePlaces();
    }

    /**
     * Asks for the last best fix within 50 metres and no older than the current time minus 5 * 100
     * = 500 ms; a found fix is stored through handleLocation, and none leaves the coordinates
     * unchanged.
     */
    protected void getLocationAndUpdatePlaces() {
        int radiusInMeters = 50;
        int timeoutInMilliseconds = 5 * 100;
        final Location lastKnownLocation = lastLocationFinder.getLastBestLocation(radiusInMeters, System.currentTimeMillis() - timeoutInMilliseconds);
        if (lastKnownLocation != null) {
            LogUtils.v("Location ", TAG + lastKnownLocation.getLatitude() + lastKnownLocation.getLongitude());
            handleLocation(lastKnownLocation);
        }

    }

    /**
     * Writes both coordinates as text and nothing else; location must be non-null.
     */
    private void handleLocation(Location location) {
        latitude = location.getLatitude() + "";
        longitude = location.getLongitude() + "";
    }

    /**
     * Fills the date, territory and completed count, and sets userId, which sendCollectionLogic
     * later sends.
     */
    private void showSubheader() {

        mTerritory = ImaApplication.mSupport
                .getTerritory();

        text_date.setText(GetDateTime.currentTime());
        text_territory.setText(mTerritory);

        userId = ImaApplication.mSupport.getUserId();

        if (userId.equalsIgnoreCase("")) {
            ImaApplication.mSupport
                    .getUserId();
        }

        ImaDatabase database = new ImaDatabase(getActivity());
        // The count is for the current collection date, this user and territory, with the flag set
        // to true.
        int completedHcesCount = database
                .getCompletedHcesCountBasedOnRouteId(GetDateTime
                        .currentTimeForCollection(), userId, ImaApplication.mSupport
                        .getTerritoryId(), true);
        text_count.setText("" + completedHcesCount);
    }

    /**
     * Deletes the signature file and marks the post as done so setLocationInToCollection will not
     * call postData again; hceId is not read, and the result is what deleteSign returns.
     */
    private boolean deleteTempData(String hceId) {

        boolean isDeleted = deleteSign();
        isPostDataCaled = true;
        return isDeleted;
    }

    /**
     * Deletes imageDir/signaturePath; the delete result is only logged, exceptions are logged, and
     * the method returns true either way.
     */
    private boolean deleteSign() {
        try {

            ContextWrapper cw = new ContextWrapper(getActivity()
                    .getApplicationContext());
            File imgFile = cw.getDir("imageDir", Context.MODE_PRIVATE);

            File imgPath = new File(imgFile.getAbsolutePath(), signaturePath);
            boolean isDeleted = imgPath.delete();

            LogUtils.d("sign", " DELETE : " + signaturePath + isDeleted);
        } catch (Exception e) {
            LogUtils.d("exception", "" + e);
        }
        return true;
    }

    /**
     * With a fix, postData runs only if the dialog is still showing, isPost is true and no signed
     * post has succeeded. Without a fix, postData runs whenever no signed post has succeeded,
     * whatever isPost is.
     */
    private void setLocationInToCollection(Location location, boolean isPost) {

        if (location != null) {

            latitude = location.getLatitude() + "";
            longitude = location.getLongitude() + "";
            LogUtils.v(TAG, "Location: LAT" + latitude + " Longitude :"
                    + longitude);

            collection.setGEO_lat(latitude);
            collection.setGEO_lng(longitude);

            if (progress != null && progress.isShowing()) {
                // Shown after the fix is attached and before postData starts the upload.
                progress.setMessage(getResources().getString(
                        R.string.login_status_try_again));
                if (isPost && !isPostDataCaled) {
                    postData();
                }
            }
        } else {
            // Empty text, not null, is sent as the coordinates when there is no fix.
            latitude = "";
            longitude = "";

            collection.setGEO_lat(latitude);
            collection.setGEO_lng(longitude);

            if (!isPostDataCaled) {
                postData();
            }

        }

    }

    /**
     * The wait dialog that only the location receiver would end goes with the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopRceiver();
        if (progress != null && progress.isShowing())
            progress.dismiss();
    }

    /**
     * Shows the location alert through the application helper and stores the returned flag; GPS
     * itself is not switched on here.
     */
    private void turnGPSOn() {

        isShowed = ImaApplication.showLocationAlert(locationManager,
                isShowed);
    }

    /**
     * unregisterReceiver throws if the receiver is not registered; the empty catch absorbs that
     * when onPause and the worker thread both call this, and apiActive is then not reset.
     */
    private void stopRceiver() {
        try {
            ImaApplication.mContext
                    .unregisterReceiver(locationChangedReceiver);
            if (listener != null) {
                locationManager.removeUpdates(listener);
            }

            apiActive = false;
        } catch (Exception e) {

        }
    }

    @Override
    public FragmentActivity getViewActivity() {
        return getActivity();
    }

    /**
     * A presenter fix overwrites both coordinates and the stored point; location must be non-null.
     */
    @Override
    public void setLocation(LatLng location) {
        mLocation = location;
        latitude = "" + location.latitude;
        longitude = "" + location.longitude;
    }

    /**
     * Shows the message as a short Toast.
     */
    @Override
    public void showSnackBar(int strId) {
        Toast.makeText(getActivity(),
                getString(strId), Toast.LENGTH_SHORT).show();

    }

    /**
     * Reuses an existing dialog, only changing its text, and shows it as non-cancelable either
     * way.
     */
    @Override
    public void showWait(int strId) {
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setMessage(getResources().getString(strId));
            progress.setCancelable(false);
            progress.show();
        } else {
            progress.setMessage(getResources().getString(strId));
            progress.setCancelable(false);
            progress.show();
        }

    }

    @Override
    public Fragment getViewFragment() {
        return this;
    }

    /**
     * When location is disabled, the coordinates are emptied, so getLocationNew posts without a
     * position rather than a fix at 0.0, 0.0.
     */
    @Override
    public void locationEnabled(boolean isEnabled) {
        if (isEnabled) {
            if (progress != null && progress.isShowing())
                progress.dismiss();
            // Only the coarse permission is checked, but the fine one is requested with it.
            checkRunTimePermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            if (progress != null && progress.isShowing())
                progress.dismiss();

            latitude = "";
            longitude = "";
        }

    }

    /**
     * Stores the point only; the coordinate strings used for posting are not changed.
     */
    @Override
    public void setAddress(LatLng point) {
        this.mLocation = point;
    }
    /**
     * From API 23 the coarse and fine permissions are requested together with code 6 if the given
     * one is missing, and no location is fetched in that call; if it is granted, or on older
     * versions, getCurrentLocation runs at once.
     */
    public void checkRunTimePermission(FragmentActivity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            int permissionCheck = ContextCompat.checkSelfPermission(getViewActivity(), permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{permission, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_LOCATION);
            } else {
                getCurrentLocation();
            }
        } else {
            // Pre-Marshmallow
            getCurrentLocation();
        }
    }

    /**
     * Opens the loading wait and starts GoogleLocationService; the broadcast receiver dismisses
     * the wait when a "loc" fix arrives, and onPause also dismisses it.
     */
    public void getCurrentLocation() {
        showWait(R.string.loading);
        Intent intent = new Intent(getViewActivity(), GoogleLocationService.class);
        getViewActivity().startService(intent);
    }
}
