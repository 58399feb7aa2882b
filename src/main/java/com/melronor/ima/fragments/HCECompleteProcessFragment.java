/*
 * Shows one HCE's bag and bulk collection summary and, when the complete image is tapped, geotags
 * it and uploads it or saves it for later sync. onCreateView inflates the layout and fills bin
 * colours from the database. It then reads the HceDetail and the bag/bulk Collection map from the
 * arguments, shows address, signature status and per-bin totals, and asks for fine location.
 * Coordinates are cached in the string fields latitude and longitude by the location-changed
 * broadcast, the last-location finder and the LocationView callbacks. The complete tap shows a
 * progress dialog, copies the cached coordinates into the collection and calls postData. Its
 * worker thread sends the signature and collection, or saves them offline if the user agrees; on
 * success or offline save it switches to a list fragment.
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
import com.melronor.ima.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.windsonline.ima.R;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Also serves as the LocationView passed to its LocationPresenter; the overrides at the end write
 * the same latitude, longitude and progress fields that the complete flow reads, so every location
 * source feeds one shared cache.
 */
public class HCECompleteProcessFragment extends Fragment implements LocationView{
    private ImageView IMGcompleteProcess, locationUpdate;
    private TextView text_address, text_date, text_territory, text_hce, text_count, text_signaturestatus;
    /**
     * TVbin1 to TVbin5 show the colour names of the five bins, while IMGbin1 to IMGbin5 show the
     * per-bin totals on a background of that bin's colour, both filled in bin order from the
     * colour table.
     */
    private TextView TVbin1, TVbin2, TVbin3, TVbin4, TVbin5;

    /**
     * dialo is reassigned by the worker thread's offline and server alerts; dialogue is created
     * once by showDialogue and reused for every permission message.
     */
    private Dialog dialo, dialogue;
    private View mainView;
    private HceDetail details;
    /**
     * signaturePath is a file name inside the private imageDir directory, and empty means no
     * signature; userId is filled by showSubheader and sent with every collection request.
     */
    private String signaturePath = "",userId = "";
    /**
     * Keyed by the bag and bulk resource strings, and either entry may be absent. Replaced from
     * the arguments in buscinessLogic, then changed in place with coordinates, signature and
     * processed-on values before upload.
     */
    HashMap<String, Collection> collectionList = new HashMap<>();
    private LatLng mLocation;
    private TextView IMGbin1,IMGbin2,IMGbin3,IMGbin4,IMGbin5;
    private String mTerritory;
    public  LocationPresenter mLocationPresenter;
    /**
     * Handed to ImaApplication.showLocationAlert and replaced by its result, so the permission
     * grant and the location button share its state.
     */
    private boolean isShowed = false;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Request code used by checkRunTimePermission when it asks for coarse and fine location
     * together.
     */
    public static final int REQUEST_PERMISSIONS_LOCATION = 6;
    /*
	 * GetLocation
	 */
    private boolean isPostDataCaled = false;
    /**
     * Created in initLocationManager; its changed-location listener forwards later fixes to
     * handleLocation.
     */
    private ILastLocationFinder lastLocationFinder;
    private LocationListener listener;
    private LocationManager locationManager;
    /**
     * Cached coordinates as decimal strings: null before any fix, empty when no position is known.
     * getLocationNew uses them only when both are non-null and non-empty.
     */
    protected String latitude, longitude;
    /**
     * The one progress dialog shared by the complete flow, showWait, the broadcast receiver and
     * the worker thread; dismisProgress nulls it after dismissing it.
     */
    protected ProgressDialog progress;
    /**
     * True once the broadcast has delivered a location, false again after stopRceiver.
     */
    protected boolean apiActive = false;
    private String TAG = "HCECompleteProcess";

    /*
     *BroadCaste receiver for location handling
     */
    BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Reads the Location extra stored under "loc"; when it is missing, the cached
            // coordinates and the dialog are left as they are.
            Location loc = (Location) bundle.get("loc");
            if (loc != null) {
                // Kept as strings so getLocationNew can test for empty and parse them back; e.g.
                // 12.5 becomes "12.5".
                latitude = loc.getLatitude() + "";
                longitude = loc.getLongitude() + "";
                LogUtils.v("Location ", TAG + latitude + " lng " + longitude);
                // Ends the wait started by showWait in getCurrentLocation. The field is not nulled
                // here, so a later showWait shows the same dialog again.
                if (progress != null)
                    progress.dismiss();
                apiActive = true;
            }
        }
    };

    /**
     * Stores every location reported by the last location finder.
     */
    protected LocationListener oneShotLastLocationUpdateListener = new LocationListener() {
        // Invoked by the last location finder when a newer fix arrives; only the coordinates are
        // cached, nothing is posted from here.
        public void onLocationChanged(final Location location) {
            handleLocation(location);
        }

        // Provider and status changes are ignored; only new fixes matter to this fragment.
        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Start location service
     **/
    @Override
    public void onStart() {
        super.onStart();
        // Started on each onStart; startService on a service that is already running only delivers
        // another start command, so repeated starts create no second instance.
        getActivity().startService(new Intent(getActivity(), GoogleLocationService.class));
    }

    /**
     * Enable location listener for update
     **/
    @Override
    public void onResume() {
        super.onResume();
        // The presenter only exists once the location permission has been granted
        if (mLocationPresenter != null) {
            mLocationPresenter.enableLocation();
        }
        // Registered on every resume and unregistered in onPause, so the receiver listens only
        // while the fragment is resumed; the worker thread may also unregister it earlier.
        registerRceiver();
    }

    /**
     * Register the receiver for location changes
     */
    private void registerRceiver() {
        // The action string has to match the one the location broadcast is sent with. Because
        // registration is on the application context, the fragment must unregister explicitly,
        // which stopRceiver does.
        IntentFilter intentFilter = new IntentFilter("com.melronor.ima.location_changed");
        ImaApplication.mContext.registerReceiver(locationChangedReceiver, intentFilter);
    }

    /**
     * initialize the components in the fragment
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init has to run first, because buscinessLogic writes into the views that init looks up.
        init(inflater, container);
        buscinessLogic();
        return mainView;
    }

    /**
     * Business Logic for the fragement happens here
     */
    @SuppressWarnings("unchecked")
    private void buscinessLogic() {
        // Without arguments the header and signature status stay as laid out and collectionList
        // stays the empty map, so every bin total shows 0.
        if (this.getArguments() != null) {
            // The arguments carry the HceDetail under "details" and the bag/bulk map under
            // "collection"; the map replaces the empty default.
            this.details = (HceDetail) this.getArguments().getSerializable("details");
            collectionList = (HashMap<String, Collection>) this.getArguments().getSerializable("collection");
            text_hce.setText(details.getHceName() + "-" + details.getAffiliation());

            //To display complete address of the user
            String adressStr = details.getAddress1();
            // Empty second and third address lines are skipped along with their comma, so "A", "",
            // "C" shows as "A,C".
            if (!details.getAddress2().equals("")) {
                adressStr = adressStr + "," + details.getAddress2();
            }
            if (!details.getAddress3().equals("")) {
                adressStr = adressStr + "," + details.getAddress3();
            }

            text_address.setText(adressStr);
            // Check the signature is verified from the bag and bulk object Id
            if (collectionList.get(getString(R.string.bag)) != null && collectionList.get(getString(R.string.bag)).getConfirmationby().equalsIgnoreCase("3")) {
                signaturePath = collectionList.get(getString(R.string.bag)).getDigisignature();
            }
            // Checked after the bag, so when both entries have confirmation "3" the bulk's
            // signature path is the one kept.
            if (collectionList.get(getString(R.string.bulk)) != null && collectionList.get(getString(R.string.bulk)).getConfirmationby().equalsIgnoreCase("3")) {
                signaturePath = collectionList.get(getString(R.string.bulk)).getDigisignature();
            }
            // A null or empty path shows not verified; this also covers entries whose confirmation
            // is not "3", since signaturePath then keeps its empty start value.
            if (signaturePath == null || signaturePath.equalsIgnoreCase("")) {
                text_signaturestatus.setText(R.string.signature_not_verified);
            } else {
                text_signaturestatus.setText(R.string.signature_verified);
            }
        }

        //Show Bag Count
        setBagCounts(collectionList.get(getString(R.string.bag))!=null?collectionList.get(getString(R.string.bag)):null,collectionList.get(getString(R.string.bulk))!=null?collectionList.get(getString(R.string.bulk)):null);

        // Check location permission for the device
        RxPermissions rxPermissions = new RxPermissions(getActivity());
        // Asked for as soon as the view is built. On grant the presenter and location manager are
        // set up, and the last known location may already fill latitude and longitude before the
        // user taps complete.
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {

                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            initLocationPresenter();
                            initLocationManager();
                            // The returned flag is stored and passed back on the next call,
                            // including the one from turnGPSOn.
                            isShowed = ImaApplication.showLocationAlert(locationManager, isShowed);

                        } else {
                            // Without the permission no location source is started here; the
                            // complete tap asks for it again.
                            showDialogue(getString(R.string.no_location_permission));
                        }
                    }

                });

        // Open the HCE location screen when GPS is enabled
        locationUpdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                turnGPSOn();
                // Without the location permission the manager was never set up; reading the GPS
                // state needs none.
                if (locationManager == null)
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // Show location button is onlu releted with the current status of GPS whether it is on/off
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Opened only while the GPS provider is on; otherwise the tap only triggers
                    // the alert from turnGPSOn.
                    Fragment f = new HCELocationFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("details", details);
                    // Sending value 1 to the HCELocation fragement is from hcecompletedProcess
                    bundle.putInt("value", 1);
                    f.setArguments(bundle);
                    MainActivity.switchFrahments(f);
                }
            }
        });

        // Initiation of the date, territory, address fragment in the top
        showSubheader();

        // Complete the process: fetch the location and post the collection
        IMGcompleteProcess.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Requested again on every tap, so a permission denied at start-up can still be
                // granted here before anything is posted.
                RxPermissions rxPermissions = new RxPermissions(getActivity());
                rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                if (granted) {
                                    // A new non-cancelable dialog replaces the progress field; it
                                    // stays up until dismisProgress runs on an upload result, a
                                    // failure, or onPause.
                                    progress = new ProgressDialog(getActivity());
                                    progress.setMessage(getResources().getString(
                                            R.string.updating_dailycollection));
                                    progress.setCancelable(false);
                                    progress.show();
                                    // isCheck true lets setLocationInToCollection post once
                                    // coordinates are found, as long as this dialog is still
                                    // showing at that moment.
                                    locationUpdateLogic(progress, true);
                                } else {
                                    showDialogue(getString(R.string.no_location_permission));
                                }
                            }
                        });

            }
        });

    }

    /**
     * To show the location permission dialog
     * @param message
     */
    private void showDialogue(String message) {

        // Built once and reused, so repeated permission denials update one dialog instead of
        // stacking several.
        if (dialogue == null) {

            dialogue = new Dialog(getActivity());
            dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogue.setContentView(R.layout.custom_alert_new);
        }
        Button button_Ok = (Button) dialogue.findViewById(R.id.button_Ok);

        TextView text_Message = (TextView) dialogue.findViewById(R.id.txt_Message);
        text_Message.setText(message);

        if (!dialogue.isShowing()) {
            dialogue.show();
        }

        // The OK listener is set again on each call; cancel hides the dialog but keeps the
        // instance for the next message.
        button_Ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogue.cancel();

            }

        });
    }

    private void initLocationPresenter() {
        // The fragment is passed for both parameters; as the LocationView its overrides below
        // write latitude, longitude and the progress dialog.
        mLocationPresenter = new LocationPresenter(this, this);
        mLocationPresenter.enableLocation();
    }

    // Upload the collection, or store it offline when there is no connection
    private void postData() {
        ImaDatabase imaDatabase=null;
        String processOn="";
        new ImaSupport();
        imaDatabase = new ImaDatabase(getActivity());
        // The verified-on value stored for this HCE is copied into the entry that holds the
        // signature; sendCollectionLogic reads it again from the database just before sending.
        processOn = imaDatabase.getVerifiedOn(details.getHceID());

        // Only one entry is updated: the bag when present, else the bulk, and in either case only
        // when a signature path exists.
        if (collectionList.get(getString(R.string.bag)) != null && !signaturePath.equalsIgnoreCase("")) {
            collectionList.get(getString(R.string.bag)).setDigisignature(signaturePath);
            collectionList.get(getString(R.string.bag)).setProcessedOn(processOn);
        } else if (collectionList.get(getString(R.string.bulk)) != null && !signaturePath.equalsIgnoreCase("")) {
            collectionList.get(getString(R.string.bulk)).setDigisignature(signaturePath);
            collectionList.get(getString(R.string.bulk)).setProcessedOn(processOn);
        }
        // Writing the complete collection list and bulk collection list in infiles for the logs
        try {

            // Kept in the app's private files directory as Notes/notes; FileWriter without an
            // append flag replaces the file on every post.
            File root = new File(getActivity().getFilesDir(), "Notes");
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, "notes");
            FileWriter writer = new FileWriter(gpxfile);
            // Both entries are needed for this line; when one is absent the exception is caught
            // below and logged, and the upload still goes ahead.
            writer.append(collectionList.get(getString(R.string.bag)).toString() + " \n *** \n " + collectionList.get(getString(R.string.bulk)).toString());
            writer.flush();
            writer.close();

        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
        // to upload the processed collection lists and signature
        new Thread() {
            // Result of the last send, written by sendCollectionLogic and read by
            // insertBulkAndBag; it belongs to this thread object, so every post starts with null.
            private CollectionResponse response;

            public void run() {
                try {
                    // Both connectivity checks run off the main thread; the alerts below are
                    // posted to it with runOnUiThread.
                    if (NetworkStatus.isInternetConnectionActive(getActivity())) {
                        if (NetworkStatus.isServerActive(getActivity())) {

                            // Internet and server are both reachable: the signature is uploaded
                            // when required, then the collection is sent.
                            uploadCollectionisInternetTrueCondition();
                        } else {
                            // Server unreachable: nothing is sent or stored, only an alert is
                            // shown, and the user stays on this screen and can tap complete again.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dismisProgress();
                                    // server error alert
                                    dialo = new Dialog(getActivity());
                                    dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialo.setContentView(R.layout.customalert_two);
                                    dialo.show();
                                    TextView text_subject = (TextView) dialo.findViewById(R.id.text_subject);
                                    text_subject.setText(R.string.server_not_responding);
                                    Button but_ok = (Button) dialo.findViewById(R.id.but_ok);
                                    but_ok.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialo.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        // No internet: the user chooses. OK stores the collection locally for
                        // later sync, cancel leaves it unsaved on this screen.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismisProgress();
                                dialo = new Dialog(getActivity());
                                dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialo.setContentView(R.layout.custom_alert);
                                dialo.show();
                                TextView text_subject = (TextView) dialo.findViewById(R.id.text_subject);
                                text_subject.setText(R.string.internet_connection_unavailable);
                                Button but_ok = (Button) dialo.findViewById(R.id.but_ok);
                                Button but_cancel = (Button) dialo.findViewById(R.id.but_cancel);
                                but_cancel.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialo.cancel();
                                    }
                                });

                                but_ok.setOnClickListener(new OnClickListener() {


                                    @Override
                                    public void onClick(View v) {

                                        dialo.cancel();
                                        // Runs later on the main thread when OK is tapped. The
                                        // offline branch never reads response, so its null value
                                        // does not matter here.
                                        insertBulkAndBag(false);

                                    }
                                });

                            }
                        });
                    }

                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }
                // Reached after every branch; the receiver is unregistered here and onResume
                // registers it again.
                stopRceiver();
                dismisProgress();
            }

            /**
             * 
             * Image uploading to the server here
             */
            private void uploadCollectionisInternetTrueCondition() {
                ContextWrapper cw;
                File directory, mypath;

                cw = new ContextWrapper(getActivity()
                        .getApplicationContext());
                // The dialog is taken now: this thread nulls the field when it is done, maybe
                // before the main thread runs this.
                final ProgressDialog dialog = progress;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(getString(R.string.updating_dailycollection));
                    }
                });

                // The bag's confirmation takes precedence, and the bulk's is used only when there
                // is no bag; with neither, confirmedBy stays empty and the unsigned path runs.
                String confirmedBy = "";
                if (collectionList.get(getString(R.string.bag)) != null) {
                    confirmedBy = collectionList.get(getString(R.string.bag)).getConfirmationby();
                } else if (collectionList.get(getString(R.string.bulk)) != null) {
                    confirmedBy = collectionList.get(getString(R.string.bulk)).getConfirmationby();
                }
                // Only confirmation "3" uploads a signature file before the collection; any other
                // value sends the collection directly.
                if (confirmedBy.equals("3")) {
                    String fileName="";
                    // The bag's signature file is preferred, and the bulk's is used when the bag
                    // has none.
                    if (collectionList.get(getString(R.string.bag)) != null) {
                        fileName = collectionList.get(getString(R.string.bag)).getDigisignature();
                    }
                    if (fileName.equalsIgnoreCase("") && collectionList.get(getString(R.string.bulk)) != null) {
                        fileName = collectionList.get(getString(R.string.bulk)).getDigisignature();

                    }
                    // getDir creates the private imageDir directory if needed; the signature is
                    // looked up there by name, the same place deleteSign removes it from.
                    directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    mypath = new File(directory.getAbsolutePath(), fileName);
                    // In this signed path the collection is sent only after the signature upload
                    // reports success; otherwise the image-failed alert is shown and nothing is
                    // stored.
                    if (ImaApplication.mSupport.uploadSignatureServer(mypath.getAbsolutePath())) {
                        try {
                            // Can throw ResponseException, which opens the Authentication view,
                            // HttpException, which shows the server alert, or any other exception,
                            // which only dismisses the dialog.
                            sendCollectionLogic();
                            LogUtils.v("println",
                                    "response.getReturn_message()" + response.getReturn_message());
                            // Once the collection is saved, the signed path also deletes the local
                            // signature file and sets isPostDataCaled. The unsigned path below only
                            // clears the synced bags.
                            if (response.getReturn_code().equalsIgnoreCase("3210"))
                                deleteTempData(details.getHceID());
                            // Called whatever the return code is, since insertBulkAndBag also
                            // shows the server's message when the send was not accepted.
                            insertBulkAndBag(true);
                        } catch (ResponseException e) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismisProgress();
                                    new Authentication(getActivity())
                                            .showView();
                                }
                            });
                        } catch (HttpException e) {
                            LogUtils.e("Exception", e.getMessage());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismisProgress();
                                    // server error alert
                                    Dialog dialo = new Dialog(
                                            getActivity());
                                    dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialo.setContentView(R.layout.customalert_two);
                                    dialo.show();
                                    TextView text_subject = (TextView) dialo
                                            .findViewById(R.id.text_subject);
                                    text_subject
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
                        } catch (Exception e) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismisProgress();
                                }
                            });

                        }
                    } else {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismisProgress();
                                final Dialog dialogue = new Dialog(
                                        getActivity());
                                dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialogue.setContentView(R.layout.custom_alert_new);
                                Button button_Ok = (Button) dialogue
                                        .findViewById(R.id.button_Ok);
                                TextView text_Message = (TextView) dialogue
                                        .findViewById(R.id.txt_Message);
                                text_Message
                                        .setText(getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.image_failed));
                                dialogue.show();

                                button_Ok
                                        .setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                dialogue.cancel();
                                            }
                                        });

                            }
                        });

                    }


                } else {
                    try {
                        // Same send as the signed path, but with no signature file to upload
                        // first.
                        sendCollectionLogic();
                        LogUtils.v("println",
                                "response.getReturn_message()" + response.getReturn_message());
                        if (response.getReturn_code().equalsIgnoreCase("3210"))
                            deleteBags(details.getHceID());
                        insertBulkAndBag(true);
                    } catch (ResponseException e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismisProgress();
                                new Authentication(getActivity())
                                        .showView();
                            }
                        });
                    } catch (HttpException e) {
                        LogUtils.e("Exception", e.getMessage());

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismisProgress();
                                // server error alert
                                Dialog dialo = new Dialog(
                                        getActivity());
                                dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialo.setContentView(R.layout.customalert_two);
                                dialo.show();
                                TextView text_subject = (TextView) dialo
                                        .findViewById(R.id.text_subject);
                                text_subject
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
                    } catch (Exception e) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismisProgress();
                            }
                        });
                    }
                }
            }

            /*
			 * Insert Bulk and Bag Inforamtion And show the alert dialog after
			 * inserting or updating the data in local DB
			 */
            private void insertBulkAndBag(final boolean isOnline) {
                // isOnline true needs response to be set by sendCollectionLogic; false stores
                // locally without any network call.
                if (isOnline) {
                    ImaDatabase imaDatabase = new ImaDatabase(
                            getActivity());
                    // In the online branch, only return code 3210 stores the entries and leaves
                    // the screen; any other code shows the server's message and keeps the user
                    // here.
                    if (response.getReturn_code().equalsIgnoreCase("3210")) {
                        // Counter kept in ImaApplication, raised once per stored HCE in both the
                        // online and the offline branch.
                        ImaApplication.setCounter(ImaApplication.getCounter() + 1);
                        if (collectionList.get(getString(R.string.bag)) != null
                                ) {
                            // The third argument is the key string, telling the database bag from
                            // bulk; the second is true here and false in the offline branch.
                            imaDatabase.insertCollections(collectionList.get(getString(R.string.bag)),
                                    true, getString(R.string.bag));
                        }
                        if (collectionList.get(getString(R.string.bulk)) != null
                                ) {
                            imaDatabase.insertCollections(collectionList.get(getString(R.string.bulk)),
                                    true, getString(R.string.bulk));
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismisProgress();

                                // The signature paths are cleared only after the rows were
                                // inserted above, so the stored rows still carry them.
                                if (collectionList.get(getString(R.string.bag)) != null
                                        ) {
                                    collectionList.get(getString(R.string.bag)).setDigisignature("");
                                }
                                if (collectionList.get(getString(R.string.bulk)) != null
                                        ) {
                                    collectionList.get(getString(R.string.bulk)).setDigisignature("");
                                }
                                Toast.makeText(getActivity(),
                                        response.getReturn_message(),
                                        Toast.LENGTH_LONG).show();
                                // Leaves for the completed list; the worker thread meanwhile goes
                                // on to stopRceiver and dismisProgress.
                                MainActivity.switchFrahments(new CompletedHceListFragment());
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismisProgress();
                                // server error alert
                                String errorMsg;
                                Dialog dialo = new Dialog(
                                        getActivity());
                                dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialo.setContentView(R.layout.customalert_two);
                                dialo.show();
                                TextView tv = (TextView) dialo
                                        .findViewById(R.id.text_subject);
                                // The server's message is shown as is; for code 3006 the
                                // auth_failed text is appended after a blank line.
                                errorMsg = response.getReturn_message();
                                if (response
                                        .getReturn_code()
                                        .equalsIgnoreCase("3006")) {
                                    errorMsg = errorMsg + "\n\n"
                                            + getString(R.string.auth_failed);
                                }
                                tv.setText(errorMsg);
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
                    // Offline save: the same inserts with false, and the bag list of this HCE is
                    // passed to upDateBagListOfflineSynckStatusTrue; the bulk entry gets no such
                    // update.
                    ImaDatabase imaDatabase = new ImaDatabase(
                            getActivity());

                    ImaApplication.setCounter(ImaApplication.getCounter() + 1);
                    if (collectionList.get(getString(R.string.bag)) != null
                            ) {
                        imaDatabase.insertCollections(collectionList.get(getString(R.string.bag)),
                                false, getString(R.string.bag));
                        imaDatabase.upDateBagListOfflineSynckStatusTrue(ImaDatabase.getBagListUpload(collectionList.get(getString(R.string.bag)).getHceID()));
                    }
                    if (collectionList.get(getString(R.string.bulk)) != null
                            ) {
                        imaDatabase.insertCollections(collectionList.get(getString(R.string.bulk)),
                                false, getString(R.string.bulk));
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismisProgress();
                            // Leaves for the offline list instead of the completed list.
                            MainActivity.switchFrahments(new OfflineCollectionFragment());
                        }
                    });
                }
            }

            /**
             * Collection sender here
             **/
            private void sendCollectionLogic() throws HttpException {
                // One request object is shared by both sends. The bulk block overwrites every
                // field the bag block set. The bulk is sent only when the bag was saved (or there is
                // none), so response holds the first failure, else the last send's result.
                CollectionNew collect = new CollectionNew();

                // For the bag, the request lists this HCE's bags from
                // ImaDatabase.getBagListForUpload and sends an empty total array.
                if (collectionList.get(getString(R.string.bag)) != null
                        ) {
                    collect.setGEO_lat(collectionList.get(getString(R.string.bag)).getGEO_lat());
                    collect.setConfirmationby(collectionList
                            .get(getString(R.string.bag)).getConfirmationby());
                    collect.setConfirmedOn(collectionList
                            .get(getString(R.string.bag)).getConfirmedOn());
                    ImaDatabase imaDatabase=null;
                    String processOn="";
                    imaDatabase = new ImaDatabase(getActivity());
                    // Re-read at send time rather than taken from postData, and written back into
                    // the entry before it is copied into the request.
                    processOn= imaDatabase.getVerifiedOn(details.getHceID());

                    collectionList
                            .get(getString(R.string.bag)).setProcessedOn(processOn);

                    collect.setVerifiedon(collectionList
                            .get(getString(R.string.bag)).getProcessedOn());
                    collect.setDeviceId(collectionList
                            .get(getString(R.string.bag)).getDeviceId());
                    collect.setDigisignature(collectionList
                            .get(getString(R.string.bag)).getDigisignature());
                    collect.setGEO_lng(collectionList
                            .get(getString(R.string.bag)).getGEO_lng());
                    collect.setHceID(collectionList.get(getString(R.string.bag)).getHceID());
                    collect.setInvoiceSts(collectionList
                            .get(getString(R.string.bag)).getInvoiceSts());
                    collect.setLapseText(collectionList
                            .get(getString(R.string.bag)).getLapseText());
                    collect.setRouteId(collectionList
                            .get(getString(R.string.bag)).getRouteId());
                    // userId comes from showSubheader, not from the entry, so both requests carry
                    // the same user.
                    collect.setUserId(userId);
                    collect.setArr_bags(ImaDatabase.getBagListForUpload(collectionList
                            .get(getString(R.string.bag)).getHceID(),false));
                    collect.setTotal_arr_bags(new JSONArray());
                    response = ImaApplication.mSupport
                            .sendCollectionBag(collect);
                }

                if (collectionList.get(getString(R.string.bulk)) != null
                        && (response == null || response.getReturn_code().equalsIgnoreCase("3210"))) {
                    collect.setGEO_lat(collectionList.get(getString(R.string.bulk)).getGEO_lat());
                    collect.setConfirmationby(collectionList
                            .get(getString(R.string.bulk)).getConfirmationby());
                    collect.setConfirmedOn(collectionList
                            .get(getString(R.string.bulk)).getConfirmedOn());


                    ImaDatabase imaDatabase=null;
                    String processOn="";
                    imaDatabase = new ImaDatabase(getActivity());
                    processOn= imaDatabase.getVerifiedOn(details.getHceID());
                    collectionList
                            .get(getString(R.string.bulk)).setProcessedOn(processOn);
                    collect.setVerifiedon(collectionList
                            .get(getString(R.string.bulk)).getProcessedOn());

                    collect.setDeviceId(collectionList
                            .get(getString(R.string.bulk)).getDeviceId());
                    collect.setDigisignature(collectionList
                            .get(getString(R.string.bulk)).getDigisignature());
                    collect.setGEO_lng(collectionList
                            .get(getString(R.string.bulk)).getGEO_lng());
                    collect.setHceID(collectionList.get(getString(R.string.bulk)).getHceID());
                    collect.setInvoiceSts(collectionList
                            .get(getString(R.string.bulk)).getInvoiceSts());
                    collect.setLapseText(collectionList
                            .get(getString(R.string.bulk)).getLapseText());
                    collect.setRouteId(collectionList
                            .get(getString(R.string.bulk)).getRouteId());
                    collect.setUserId(userId);
                    // The bulk request carries the five bin strings plus the array getTotalBag
                    // builds from them, and arr_bags is reset to empty, replacing the bag list set
                    // above.
                    collect.setTotal_bin1(collectionList
                            .get(getString(R.string.bulk)).getBin1());
                    collect.setTotal_bin2(collectionList
                            .get(getString(R.string.bulk)).getBin2());
                    collect.setTotal_bin3(collectionList
                            .get(getString(R.string.bulk)).getBin3());
                    collect.setTotal_bin4(collectionList
                            .get(getString(R.string.bulk)).getBin4());
                    collect.setTotal_bin5(collectionList
                            .get(getString(R.string.bulk)).getBin5());
                    collect.setArr_bags(new JSONArray());
                    collect.setTotal_arr_bags(imaDatabase.getTotalBag(
                            collectionList.get(getString(R.string.bulk)).getBin1(),
                            collectionList.get(getString(R.string.bulk)).getBin2(),
                            collectionList.get(getString(R.string.bulk)).getBin3(),
                            collectionList.get(getString(R.string.bulk)).getBin4(),
                            collectionList.get(getString(R.string.bulk)).getBin5()));

                    response = ImaApplication.mSupport
                            .sendCollectionBulk(collect);
                }
            }

        }.start();
    }

    /**
     * Dismisses only a dialog that is showing; one that exists but is hidden, e.g. after the
     * broadcast receiver dismissed it, keeps its field, and showWait shows it again.
     */
    private void dismisProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * declare the components and finding in the fragment
     */
    private void init(LayoutInflater inflater, ViewGroup container) {

        mainView = inflater.inflate(R.layout.fragment_dailycolectiondetails, container, false);

        text_hce = (TextView) mainView.findViewById(R.id.textView1); // HCE Name
        text_address = (TextView) mainView.findViewById(R.id.textView2);; // Address

        TVbin1 = (TextView) mainView.findViewById(R.id.TVbin1);
        TVbin2 = (TextView) mainView.findViewById(R.id.TVbin2);
        TVbin3 = (TextView) mainView.findViewById(R.id.TVbin3);
        TVbin4 = (TextView) mainView.findViewById(R.id.TVbin4);
        TVbin5 = (TextView) mainView.findViewById(R.id.TVbin5);

        // IMGbin1 to IMGbin5 must be found before setColorListFromDb below, which writes colours
        // into them and into the TVbin views.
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

        // Set Top color
        setColorListFromDb();


        IMGcompleteProcess = (ImageView) mainView.findViewById(R.id.imag_completeprocess);
        text_signaturestatus = (TextView) mainView.findViewById(R.id.textView7);
        locationUpdate = (ImageView) mainView.findViewById(R.id.imageView6);

        text_date = (TextView) mainView.findViewById(R.id.text_date); // Date
        text_territory = (TextView) mainView.findViewById(R.id.text_location); // Territory
        text_count = (TextView) mainView.findViewById(R.id.text_hcecount); // count

    }

    /**
     * Needs at least five colour rows: the first five, in cursor order, give bins 1 to 5 their
     * names and backgrounds, and Color.parseColor throws on a hex value it cannot read.
     */
    private void setColorListFromDb() {
        ImaDatabase db = new ImaDatabase(getActivity());
        List<ColorList> colorCodeList = new ArrayList<ColorList>();
        colorCodeList=getColorCodeList(db);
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
     * Each bin value is parsed on its own, so a missing or non-numeric value counts as 0 for that
     * bin only; e.g. bag bin1 "3" and bulk bin1 "2" show 5.
     */
    private void setBagCounts(Collection bagCollection,Collection bulkCollection){
        int bag1=0,bag2=0,bag3=0,bag4=0,bag5=0;
        int bulk1=0,bulk2=0,bulk3=0,bulk4=0,bulk5=0;
        try{

            // Bag values
            if(bagCollection!=null) {

                // Integer.parseInt throws NumberFormatException for null too, so a null bin also
                // falls back to 0.
                try {
                    bag1 = Integer.parseInt(bagCollection.getBin1());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    bag2 = Integer.parseInt(bagCollection.getBin2());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    bag3 = Integer.parseInt(bagCollection.getBin3());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    bag4 = Integer.parseInt(bagCollection.getBin4());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    bag5 = Integer.parseInt(bagCollection.getBin5());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }


            }

            // Bulk values
            if(bulkCollection!=null) {

                try {
                    bulk1 = Integer.parseInt(bulkCollection.getBin1());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    bulk2 = Integer.parseInt(bulkCollection.getBin2());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    bulk3 = Integer.parseInt(bulkCollection.getBin3());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    bulk4 = Integer.parseInt(bulkCollection.getBin4());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    bulk5 = Integer.parseInt(bulkCollection.getBin5());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }


            }

            // Written even when both entries are null, which gives 0 in every bin.
            IMGbin1.setText(""+(bag1+bulk1));
            IMGbin2.setText(""+(bag2+bulk2));
            IMGbin3.setText(""+(bag3+bulk3));
            IMGbin4.setText(""+(bag4+bulk4));
            IMGbin5.setText(""+(bag5+bulk5));



        }catch(Exception e){
            LogUtils.e("Exception", e.getMessage());
        }

    }

    /*
     ColorList
      */
    private List<ColorList> getColorCodeList(ImaDatabase db) {

        // An empty cursor gives an empty list; rows are read in cursor order, which fixes the bin
        // order in setColorListFromDb.
        List<ColorList> list = new ArrayList<ColorList>();
        Cursor cr = db.getColorCodeList();
        if (cr.getCount() > 0) {
            list = new ArrayList<ColorList>();
            while (cr.moveToNext()) {
                ColorList colorList = new ColorList();
                colorList.setId(cr.getString(cr.getColumnIndex("id")));
                colorList.setColor(cr.getString(cr.getColumnIndex("color")));
                colorList.setCode(cr.getString(cr.getColumnIndex("code")));
                colorList.setHex(cr.getString(cr.getColumnIndex("hex")));
                colorList.setFile_path(cr.getString(cr.getColumnIndex("file_path")));
                colorList.setImage(cr.getString(cr.getColumnIndex("image")));
                list.add(colorList);
            }
        }
        // The cursor is closed whether or not any rows were read.
        cr.close();
        return list;

    }

    /**
     * Turns the text "null" or an empty count into "0", ignoring case; any other value is returned
     * unchanged.
     */
    private String setCount(String count) {
        if (count.equalsIgnoreCase("null") || count.equalsIgnoreCase("")) {
            return "0";
        } else {
            return count;
        }
    }

    /**
     * isCheck is handed on to setLocationInToCollection, where it only matters once coordinates
     * have been found.
     */
    private void locationUpdateLogic(ProgressDialog progress, boolean isCheck) {
        // Geetting location here
        getLocationNew(progress, isCheck);
    }

    private void getLocationNew(ProgressDialog progress, boolean isCheck) {
        // Re-created on each call; initLocationManager also asks the finder for the last known
        // location, which can refresh latitude and longitude before they are tested below.
        initLocationManager();

        String provider = null;
        Criteria criteria = new Criteria();
        // With enabledOnly true the result is null when no provider is enabled, which goes
        // straight to posting with empty coordinates.
        provider = locationManager.getBestProvider(criteria, true);

        if (provider != null && !provider.equals("")) {
            LogUtils.v("provider", provider);
            if (progress != null && progress.isShowing()) {
                progress.setMessage("Updating Location..");
            }
            // Only coordinates already cached by the broadcast receiver, the last-location finder
            // or the presenter are used here. No fresh fix is awaited: without cached coordinates
            // the collection is posted with empty ones, as without a provider.
            if (latitude != null && longitude != null
                    && !latitude.equalsIgnoreCase("") && !longitude.equalsIgnoreCase("")) {
                // The Location is rebuilt from the cached strings, e.g. latitude "12.5" and
                // longitude "-3.25" become 12.5 and -3.25 under the chosen provider's name.
                Location loc = new Location(provider);
                loc.setLongitude(Double.parseDouble(longitude));
                loc.setLatitude(Double.parseDouble(latitude));
                setLocationInToCollection(loc, isCheck);
                try {
                    // The manager field is cleared only when a listener was set; the next call
                    // re-creates it through initLocationManager.
                    if (listener != null) {
                        locationManager.removeUpdates(listener);
                        locationManager = null;
                    }
                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }

            } else {
                setLocationInToCollection(null, isCheck);
            }
        } else {
            setLocationInToCollection(null, isCheck);
        }

    }

    private void initLocationManager() {
        // Also called on permission grant, so the manager and finder are replaced on each call;
        // the finder's listener forwards later fixes to handleLocation.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        lastLocationFinder = MapViewFragment.PlatformSpecificImplementationFactory.getLastLocationFinder(getActivity());
        lastLocationFinder.setChangedLocationListener(oneShotLastLocationUpdateListener);
        getLocationAndUpdatePlaces();
    }


    protected void getLocationAndUpdatePlaces() {
        Location lastKnownLocation = lastLocationFinder.getLastBestLocation(0,
                System.currentTimeMillis() - 0L);
        // A null result leaves the cached coordinates as they were.
        if (lastKnownLocation != null) {
            LogUtils.v("Location ", TAG + lastKnownLocation.getLatitude() + lastKnownLocation.getLongitude());
            handleLocation(lastKnownLocation);
        }
    }


    private void handleLocation(Location location) {
        // Overwrites any coordinates from the broadcast or the presenter, so whichever source
        // reported last is the one posted.
        latitude = location.getLatitude() + "";
        longitude = location.getLongitude() + "";
        LogUtils.v(TAG, " Location latitude" + latitude);
        LogUtils.v(TAG, " Location latitude" + latitude);
    }


    private void showSubheader() {
        // Read once per view; userId is kept for every request sent by sendCollectionLogic.
        mTerritory = ImaApplication.mSupport.getTerritory();
        text_date.setText(GetDateTime.currentTime());
        text_territory.setText(mTerritory);
        userId = ImaApplication.mSupport.getUserId();
        if (userId.equalsIgnoreCase("")) {
            ImaApplication.mSupport.getUserId();
        }
        ImaDatabase imaDatabase = null;
        int count = 0;
        imaDatabase = new ImaDatabase(getActivity());
        // Count of HCEs completed today for this user and territory, shown in the header.
        count = imaDatabase.getCompletedHcesCountBasedOnRouteId(GetDateTime.currentTimeForCollection(), userId, ImaApplication.mSupport.getTerritoryId(), true);

        text_count.setText(count + "");
    }

    /**
     * Called only after the signed upload returned 3210; setting isPostDataCaled stops
     * setLocationInToCollection from posting again from this fragment.
     */
    private boolean deleteTempData(String HceId) {
        boolean isDeleted = false;
        deleteSign();
        isDeleted = deleteBags(HceId);
        isPostDataCaled = true;
        return isDeleted;
    }

    /**
     * Delegates to ImaDatabase.deletBagsSyncCompleted for this HCE.
     */
    private boolean deleteBags(String HceId) {
        ImaDatabase imaDatabase = new ImaDatabase(getActivity());

        imaDatabase.deletBagsSyncCompleted(HceId);
        return false;

    }

	private boolean deleteSign() {
		try {
			ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
			File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
			// Same directory and name as the signature uploaded in
			// uploadCollectionisInternetTrueCondition; File.delete returns false when the file is
			// missing, and that result is only logged.
			File mypath = new File(directory.getAbsolutePath(), signaturePath);
			boolean isDeleted = mypath.delete();
			LogUtils.d("sign", " DELETE : " + signaturePath + isDeleted);
		} catch (Exception e) {
			LogUtils.d("exception", "" + e);
		}
		return true;
	}

    /**
     * When the bag exists only it gets the coordinates, and the bulk only when there is no bag;
     * sendCollectionLogic sends each entry's own GEO values.
     */
    private void setLocationInToCollection(Location location, boolean isCheck) {
        if (location != null) {
            latitude = location.getLatitude() + "";
            longitude = location.getLongitude() + "";
            LogUtils.v(TAG, "Location: LAT" + latitude + " Longitude :" + longitude);

            if (collectionList.get(getString(R.string.bag)) != null) {
                collectionList.get(getString(R.string.bag)).setGEO_lat(latitude);
                collectionList.get(getString(R.string.bag)).setGEO_lng(longitude);
            } else if (collectionList.get(getString(R.string.bulk)) != null) {
                collectionList.get(getString(R.string.bulk)).setGEO_lat(latitude);
                collectionList.get(getString(R.string.bulk)).setGEO_lng(longitude);
            }
            // With coordinates, posting needs both a showing progress dialog and isCheck; a dialog
            // already dismissed by onPause or the receiver means nothing is posted.
            if (progress != null && progress.isShowing()) {
                progress.setMessage(getResources().getString(
                        R.string.login_status_try_again));
                if (isCheck) {
                    if (!isPostDataCaled) {
                    postData();
                    }
                }
            }
        } else {
            // No fix: empty strings are stored and sent, and postData runs without checking the
            // dialog or isCheck.
            latitude = "";
            longitude = "";

            if (collectionList.get(getString(R.string.bag)) != null) {
                collectionList.get(getString(R.string.bag)).setGEO_lat(latitude);
                collectionList.get(getString(R.string.bag)).setGEO_lng(longitude);
            } else if (collectionList.get(getString(R.string.bulk)) != null) {
                collectionList.get(getString(R.string.bulk)).setGEO_lat(latitude);
                collectionList.get(getString(R.string.bulk)).setGEO_lng(longitude);
            }

            if (!isPostDataCaled) {
                postData();
            }
        }
    }


    /**
     * Stop the receiver on pausing; the wait dialog that only the receiver would end goes with it.
     **/
    @Override
    public void onPause() {
        super.onPause();
        stopRceiver();
        dismisProgress();
    }

    /**
     * Turn ON GPS when location service is disabled
     */
    private void turnGPSOn() {
        // Shares the isShowed flag with the call made when location permission is granted.
        isShowed = ImaApplication.showLocationAlert(locationManager, isShowed);

    }


    /**
     * Unregister the handleLocation change receiver
     */
    private void stopRceiver() {
        try {
            // unregisterReceiver throws when the receiver is not registered, e.g. when the worker
            // thread already called this before onPause; the empty catch absorbs that.
            ImaApplication.mContext.unregisterReceiver(locationChangedReceiver);
            if (listener != null)
                locationManager.removeUpdates(listener);
            apiActive = false;
        } catch (Exception e) {
        }
    }

    @Override
    public FragmentActivity getViewActivity() {
        return getActivity();
    }

    @Override
    public void setLocation(LatLng location) {
        // Replaces the cached coordinates with the LatLng values as strings, which the next
        // complete tap sends.
        this.mLocation = location;
        latitude = "" + location.latitude;
        longitude = "" + location.longitude;
    }

    @Override
    public void showSnackBar(int message) {
        // Shown as a Toast; the resource id is resolved with getString first.
        Toast.makeText(getActivity(), getString(message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public Fragment getViewFragment() {
        return this;
    }

    @Override
    public void showWait(int message) {
        // Reuses the existing dialog when there is one, so only one wait dialog is shown; it
        // cannot be cancelled and ends through dismisProgress or the location broadcast.
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setMessage(getResources().getString(message));
            progress.setCancelable(false);
            progress.show();
        } else {
            progress.setMessage(getResources().getString(
                    message));
            progress.setCancelable(false);
            progress.show();
        }
    }

    @Override
    public void locationEnabled(boolean value) {
        if (value) {
            dismisProgress();
            // Asks for coarse location next; when it is already granted, getCurrentLocation shows
            // a wait and starts the location service.
            checkRunTimePermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            dismisProgress();
            // No position is known: a later complete-process tap posts empty coordinates, not a
            // fix at 0.0, 0.0.
            latitude = "";
            longitude = "";

        }

    }

    @Override
    public void setAddress(LatLng location) {
        // Only the LatLng is stored; unlike setLocation, latitude and longitude are left
        // unchanged.
        this.mLocation = location;

    }


    public void checkRunTimePermission(FragmentActivity activity, String permissionRequested) {
        // Runtime permissions exist from Android M on; earlier versions go straight to
        // getCurrentLocation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getViewActivity(), permissionRequested) != PackageManager.PERMISSION_GRANTED) {
                // Asks for coarse and fine together under REQUEST_PERMISSIONS_LOCATION and
                // returns, so getCurrentLocation is not called on this path.
                ActivityCompat.requestPermissions(activity, new String[]{permissionRequested, android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_LOCATION);
                return;
            } else {
                getCurrentLocation();
            }
        } else {
            getCurrentLocation();

        }
    }


    public void getCurrentLocation() {
        // The wait shown here is ended when the location broadcast arrives, or by dismisProgress
        // on pause.
        showWait(R.string.loading);
        Intent intent = new Intent(getViewActivity(), GoogleLocationService.class);
        getViewActivity().startService(intent);
    }


}
