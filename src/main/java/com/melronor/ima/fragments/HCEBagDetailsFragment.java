/*
 * Runs the collection screen for one HCE. It lists the bags already scanned for that HCE from the
 * local database and accepts new bag codes, either typed or from the scanner activity. It also
 * takes manual per-bin counts for bags without barcodes and then leads to one of four
 * confirmations: signature, email, SMS or call. Scanned counts go into mBagCollection and typed
 * bin counts into mBulkCollection. Both are stamped with shared HCE, route and user data by
 * upDateCollectionDetails, and setCollectionListMap then places them in collectionList under the
 * R.string.bag and R.string.bulk keys before the next fragment receives them. Location arrives
 * from arguments, the last-location finder or a broadcast, and is kept as latitude/longitude
 * strings that are copied into both collections when a manual entry is saved.
 */
package com.melronor.ima.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.OswaldTextView;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.adapter.BagListAdapter;
import com.melronor.ima.barcode_activity.BarCodeScannerActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.pojo.BagBarCode;
import com.melronor.ima.pojo.BagList;
import com.melronor.ima.pojo.ColorList;
import com.melronor.ima.support.Collection;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.support.ILastLocationFinder;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.GetDeviceId;
import com.melronor.ima.util.LogUtils;
import com.melronor.ima.util.SendMailTLS;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.windsonline.ima.R;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements BagListAdapter.ItemDelete, so the adapter built in setBagList calls back into
 * onDelete when a row asks to be removed. The fragment expects a "details" HceDetail argument:
 * onCreateView and most helpers dereference details without a null check.
 */
public class HCEBagDetailsFragment extends Fragment implements BagListAdapter.ItemDelete{
    /**
     * Request code matched in onRequestPermissionsResult; the location requests made in this class
     * go through RxPermissions subscriptions, whose results arrive in their own Consumer callbacks
     * instead.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private View mainView;
    private TextView text_hce,text_address,text_date,text_territory,text_count,TVbin1,TVbin2,TVbin3,TVbin4,TVbin5;
    private ImageView IMGbin1, IMGbin2, IMGbin3, IMGbin4, IMGbin5,IMGnobags,call;
    private LinearLayout LAYsearch,LYTnobarcode,LYTnobarcodeDetails;
    private Button BTNscan;
    private ImageView imageView,sendSMS,sendEMAIL,locationUpdate,IMGsignature;
    private EditText EDTsearch;
    private EditText lapsCollection,metalBag2;
    EditText EDTbin1, EDTbin2, EDTbin3, EDTbin4, EDTbin5;
    private String userId,mTerritory;
    private RecyclerView mRecyclerView;
    private Spinner spinnerInvoice;
    private HceDetail details;
    /**
     * Static and public, so the value is shared by every instance. The shown code sets "0" for
     * SMS, "1" for email, "2" for call and "3" for the signature paths, and
     * upDateCollectionDetails copies whatever it holds at that moment into both collections.
     */
    public static String confirmationby="";
    /**
     * Position of the selected item in the R.array.invoice spinner, stored as the invoice status
     * of both collections.
     */
    protected int invoice;
    /**
     * Backs the adapter. getBagList replaces this reference with a new ArrayList, so an adapter
     * built earlier keeps pointing at the old list; setBagList builds a new adapter right after
     * for that reason.
     */
    private ArrayList<BagList> list=new ArrayList();
    BagListAdapter adapter;
    Dialog dialougeNobags,dialgue,dialo,dialougeBagsWithoutBarcodes,mDialog,dialogue;
    TextView text,txt_Message;
    Button but_OK,but_cancel;
    Button button_Ok, button_cancel;
    private  LocationManager locationManager;
    protected ProgressDialog progress;
    /**
     * Receives the per-colour counts of scanned bags in upDateCollectionDetails; its bins hold
     * counts as strings.
     */
    Collection mBagCollection=new Collection();
    /**
     * Holds the counts typed into the manual-entry dialog, one string per bin. The strings are
     * kept as typed and are parsed to int only where totals are needed, with unparsable values
     * counted as 0.
     */
    Collection mBulkCollection=new Collection();
    /**
     * Keys are the R.string.bag and R.string.bulk strings. setCollectionListMap stores a
     * collection there or null for a type with no bags, and the whole map is what the signature
     * and completion fragments receive.
     */
    HashMap<String,Collection> collectionList= new HashMap<>();
    /**
     * Kept as strings, with "" meaning no fix yet. They are set from the "lat"/"lng" arguments and
     * overwritten by handleLocation, the broadcast receiver and setLocationInToCollection.
     * getLocationNew calls equalsIgnoreCase on both, so they must be non-null by then.
     */
    private String latitude,longitude;
    /**
     * isPostDataCaled is checked before each call to saveBagWithoutBarcodeData; while it is false,
     * both branches of setLocationInToCollection may save.
     */
    private boolean isPostDataCaled=false,isShowed=false;
    /**
     * Set true when locationChangedReceiver gets a location and false in stopRceiver.
     */
    protected boolean apiActive = false;
    private String TAG="BagDetailF";
    private  LocationListener listener;
    /**
     * Request code for the SMS intent; onActivityResult only reacts to results carrying it.
     */
    public final int SMS_ACTIVITRESULT=6;
    /**
     * Handed to the last-location finder in initLocationManager; any location it reports is stored
     * through handleLocation.
     */
    protected LocationListener oneShotLastLocationUpdateListener;
    private ILastLocationFinder lastLocationFinder;
    String time;
    /**
     * Builds the one-shot listener in the constructor so it already exists when
     * initLocationManager registers it with the finder; status and provider callbacks are ignored.
     */
    public HCEBagDetailsFragment() {
        oneShotLastLocationUpdateListener = new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                // Only coordinates are kept; handleLocation turns them into strings, e.g. 12.5
                // becomes "12.5".
                handleLocation(location);
            }
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }
            @Override
            public void onProviderEnabled(String s) {
            }
            @Override
            public void onProviderDisabled(String s) {
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Fetched before anything else because the location icon's click handler and turnGPSOn use
        // locationManager even if initLocationManager has not run yet.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        mainView = inflater.inflate(R.layout.fragment_dailycollectionbags, container, false);
        text_hce= (TextView) mainView.findViewById(R.id.text_name);
        text_address= (TextView) mainView.findViewById(R.id.text_address);
        TVbin1=(TextView) mainView.findViewById(R.id.TVbin1);
        TVbin2=(TextView) mainView.findViewById(R.id.TVbin2);
        TVbin3=(TextView) mainView.findViewById(R.id.TVbin3);
        TVbin4=(TextView) mainView.findViewById(R.id.TVbin4);
        TVbin5=(TextView) mainView.findViewById(R.id.TVbin5);
        IMGbin1=(ImageView) mainView.findViewById(R.id.IMGbin1);
        IMGbin2=(ImageView) mainView.findViewById(R.id.IMGbin2);
        IMGbin3=(ImageView) mainView.findViewById(R.id.IMGbin3);
        IMGbin4=(ImageView) mainView.findViewById(R.id.IMGbin4);
        IMGbin5=(ImageView) mainView.findViewById(R.id.IMGbin5);
        LYTnobarcodeDetails=(LinearLayout)mainView.findViewById(R.id.LYTnobarcodeDetails);
        LYTnobarcode=(LinearLayout)mainView.findViewById(R.id.LYTnobarcode);
        // Must run after the five IMGbin views are found above. It reads colour rows 0 to 4, so
        // the colour table needs at least five rows or get throws IndexOutOfBoundsException.
        setColorListFromDb();
        IMGnobags=(ImageView)mainView.findViewById(R.id.IMGnobags);
        LAYsearch=(LinearLayout) mainView.findViewById(R.id.LAYsearch);
        BTNscan=(Button) mainView.findViewById(R.id.BTNscan);
        imageView=(ImageView)mainView.findViewById(R.id.imageView);
        EDTsearch=(EditText) mainView.findViewById(R.id.EDTsearch);
        lapsCollection=(EditText) mainView.findViewById(R.id.edit_lapscollection);
        sendSMS=(ImageView) mainView.findViewById(R.id.imag_sms);
        sendEMAIL=(ImageView) mainView.findViewById(R.id.imag_mail);
        call=(ImageView) mainView.findViewById(R.id.imag_call);
        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.mRecyclerView);
        IMGsignature=(ImageView) mainView.findViewById(R.id.imag_signature);
        spinnerInvoice=(Spinner)mainView.findViewById(R.id.spin_invoice);
        // Reverse layout places adapter position 0 at the bottom, so bags appended to the end of
        // list show at the top.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true));
        if(getArguments()!=null) {
            // The arguments carry "details" (HceDetail) and "lat"/"lng" strings, all read with
            // getSerializable.
            details = ( HceDetail ) getArguments().getSerializable("details");
            latitude=(String)getArguments().getSerializable("lat");
            longitude=(String)getArguments().getSerializable("lng");
            if(details!=null) {
                text_hce.setText(details.getHceName() + "-" + details.getAffiliation());
                // Joins only non-empty extra address lines with commas: address1 "A", address2 "B"
                // and address3 "" give "A,B". getAddress2 and getAddress3 must not return null,
                // since equals is called on them.
                String mAddress = details.getAddress1();
                if (!details.getAddress2().equals(""))
                    mAddress = mAddress + "," + details.getAddress2();
                if (!details.getAddress3().equals(""))
                    mAddress = mAddress + "," +  details.getAddress3();
                text_address.setText(mAddress);
            }
        }
        locationUpdate=(ImageView)mainView.findViewById(R.id.imageView6);
        locationUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // turnGPSOn may prompt the user; the HCELocationFragment opens only if the GPS
                // provider is enabled when this line is reached, otherwise the tap does nothing
                // more.
                turnGPSOn();
                if(locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
                    Fragment fragment=new HCELocationFragment();
                    Bundle bundle=new Bundle();
                    bundle.putSerializable("details",details);
                    bundle.putInt("value",1);
                    fragment.setArguments(bundle);
                    MainActivity.switchFrahments(fragment);
                }
            }
        });
        IMGnobags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showDialogueNoBags();
            }
            private void showDialogueNoBags() {
                // The dialog is inflated once and reused; the text's click listener is set again
                // each time it is shown, replacing the previous one.
                if (dialougeNobags == null) {
                    dialougeNobags = new Dialog(getActivity());
                    dialougeNobags.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialougeNobags.setContentView(R.layout.custom_dialouge_nobags);
                }
                if (!dialougeNobags.isShowing()) {
                    dialougeNobags.show();
                }
                OswaldTextView mText = (OswaldTextView) dialougeNobags.findViewById(R.id.TVnoBagGetSign);
                mText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialougeNobags.cancel();
                        // Marks the confirmation as signature-based and stamps both collections
                        // before navigating. Unlike the signature icon path, only mBulkCollection
                        // is passed on, not collectionList.
                        confirmationby = "3";
                        upDateCollectionDetails();
                        Fragment fragment=new HceSignatureFromBulkCollectionFragment();
                        Bundle bundle=new Bundle();
                        bundle.putSerializable("details",details);
                        bundle.putSerializable("collection",mBulkCollection);
                        fragment.setArguments(bundle);
                        MainActivity.switchFrahments(fragment);
                    }
                });
            }
        });
        showSubheader();
        // Spinner entries come from the R.array.invoice resource; the selected index, not its
        // text, is kept in invoice.
        spinnerInvoice.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.invoice)));
        spinnerInvoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                invoice=position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showAlert ids: 1 is SMS, 0 is email and 2 is call; sendSmsMailCall branches on
                // the same values.
                showAlert(1);
            }
        });

        sendEMAIL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(0);
            }
        });

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(2);
            }
        });

        IMGsignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs at least one scanned bag or one positive manual bin. After location
                // permission is granted, the order matters: confirmationby is set before
                // upDateCollectionDetails copies it, and setCollectionListMap runs last so the map
                // holds the freshly stamped collections.
                if (isBagIsAvailable()) {
                    new RxPermissions(getActivity())
                            .request(Manifest.permission.ACCESS_FINE_LOCATION)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) throws Exception {
                                    if (granted) {
                                        initLocationManager();
                                        confirmationby="3";
                                        Fragment fragment=new HceSignatureFragment();
                                        Bundle bundle=new Bundle();
                                        bundle.putSerializable("details",details);
                                        upDateCollectionDetails();
                                        setCollectionListMap();
                                        bundle.putSerializable("collection",collectionList);
                                        fragment.setArguments(bundle);
                                        MainActivity.switchFrahments(fragment);
                                    } else {
                                        showDialogue(getString(R.string.no_location_permission));
                                    }
                                }
                            });
                }else
                {
                    Toast.makeText(getActivity(),getString(R.string.please_collect_bags),Toast.LENGTH_SHORT).show();
                }
            }
        });

        LAYsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Typed text is validated and inserted; an empty field opens the scanner instead.
                // isValidQrCode sets the field's error text itself when it fails.
                if (EDTsearch.getText().toString().length() > 0 && !EDTsearch.getText().toString().equalsIgnoreCase("")) {
                    if(isValidQrCode(EDTsearch.getText().toString()) ){
                        insertQrcodeFromEdittext(EDTsearch.getText().toString());
                        // The barcode handlers write the code back into EDTsearch, and this line
                        // clears it afterwards, so after a successful typed entry the field ends
                        // empty.
                        EDTsearch.setText(""); hideKeyBoard();
                    }
                } else {
                    scanQrcode(); }
            }
        });

        BTNscan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the image button above: typed codes are inserted after validation,
                // and an empty field starts the scanner.
                if (EDTsearch.getText().toString().length() > 0 && !EDTsearch.getText().toString().equalsIgnoreCase("")) {
                    if(isValidQrCode(EDTsearch.getText().toString()) ){
                        insertQrcodeFromEdittext(EDTsearch.getText().toString());
                        EDTsearch.setText(""); hideKeyBoard();
                    }
                } else {
                    scanQrcode(); }
            }
        });

        LYTnobarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showDialogueWithoutBarcode();
            }
        });
        // Order matters: the permission request may start location lookup, setBagList creates the
        // adapter that setBagNotifyList later needs, and setBagCounts then sets the no-bags icon
        // from the loaded list.
        locationPermission();
        setBagList();
        setBagCounts(details.getHceID());
        return mainView;
    }

    /**
     * Requests fine location at screen start; on grant it starts the last-location lookup,
     * otherwise it shows the shared message dialog.
     */
    private void locationPermission()
    {
        new RxPermissions(getActivity())
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {

                        if (granted) {

                            initLocationManager();
                        } else {

                            showDialogue(getString(R.string.no_location_permission));
                        }
                    }
                });
    }

    /**
     * set collection list
     * **/
    private void setCollectionListMap()
    {
        // The map changes only when some bag exists; if none do, it keeps whatever entries it held
        // before, or stays empty on a first call.
        if(isBagIsAvailable()) {
            if (isBagIsAvailable(getString(R.string.bag))) {
                collectionList.put(getString(R.string.bag), mBagCollection);
            } else {
                collectionList.put(getString(R.string.bag), null);
            }
            if (isBagIsAvailable(getString(R.string.bulk))) {
                collectionList.put(getString(R.string.bulk), mBulkCollection);
            } else {
                collectionList.put(getString(R.string.bulk), null);
            }
        }
    }

    /**
     *  Show dialogue for the bag with out barcodes
     * **/
    private void showDialogueWithoutBarcode() {
        // Created once and reused until Close or Save sets the field to null, after which the next
        // call inflates the layout again.
        if (dialougeBagsWithoutBarcodes == null) {
            dialougeBagsWithoutBarcodes = new Dialog(getActivity());
            dialougeBagsWithoutBarcodes.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialougeBagsWithoutBarcodes.setContentView(R.layout.dialogue_manual_bagentry);
        }
        if (!dialougeBagsWithoutBarcodes.isShowing()) {
            dialougeBagsWithoutBarcodes.show();
        }
        // The EDTbin fields are rebound on every call so they always point at the current dialog's
        // inputs. These IMGbin locals shadow the fragment's fields of the same name.
        EDTbin1=(EditText)dialougeBagsWithoutBarcodes. findViewById(R.id.TVbin1);
        EDTbin2=(EditText)dialougeBagsWithoutBarcodes.  findViewById(R.id.TVbin2);
        EDTbin3=(EditText)dialougeBagsWithoutBarcodes.  findViewById(R.id.TVbin3);
        EDTbin4=(EditText)dialougeBagsWithoutBarcodes.  findViewById(R.id.TVbin4);
        EDTbin5=(EditText)dialougeBagsWithoutBarcodes. findViewById(R.id.TVbin5);
        ImageView IMGbin1=(ImageView) dialougeBagsWithoutBarcodes.findViewById(R.id.IMGbin1);
        ImageView IMGbin2=(ImageView) dialougeBagsWithoutBarcodes.findViewById(R.id.IMGbin2);
        ImageView IMGbin3=(ImageView) dialougeBagsWithoutBarcodes.findViewById(R.id.IMGbin3);
        ImageView IMGbin4=(ImageView) dialougeBagsWithoutBarcodes.findViewById(R.id.IMGbin4);
        ImageView IMGbin5=(ImageView) dialougeBagsWithoutBarcodes.findViewById(R.id.IMGbin5);
        Button BTNClose=(Button)dialougeBagsWithoutBarcodes. findViewById(R.id.BTNclose);
        Button BTNSave=(Button)dialougeBagsWithoutBarcodes.  findViewById(R.id.BTNok);
        ImaDatabase imaDatabase=new ImaDatabase(getActivity());
        List<ColorList> colorList=new ArrayList<>();
        // Rows 0 to 4 colour the five bin icons in the same order used for bin1 to bin5 elsewhere,
        // so at least five colour rows are needed.
        colorList=getColorCodeList(imaDatabase);
        IMGbin1.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorList.get(0).getHex())));
        IMGbin1.setColorFilter(Color.parseColor(colorList.get(0).getHex()), PorterDuff.Mode.MULTIPLY);
        IMGbin2.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorList.get(1).getHex())));
        IMGbin2.setColorFilter(Color.parseColor(colorList.get(1).getHex()), PorterDuff.Mode.MULTIPLY);
        IMGbin3.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorList.get(2).getHex())));
        IMGbin3.setColorFilter(Color.parseColor(colorList.get(2).getHex()), PorterDuff.Mode.MULTIPLY);
        IMGbin4.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorList.get(3).getHex())));
        IMGbin4.setColorFilter(Color.parseColor(colorList.get(3).getHex()), PorterDuff.Mode.MULTIPLY);
        IMGbin5.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorList.get(4).getHex())));
        IMGbin5.setColorFilter(Color.parseColor(colorList.get(4).getHex()), PorterDuff.Mode.MULTIPLY);
        // Pre-fills each input with the saved bin value, or "" when it is null or empty, so
        // reopening the dialog shows the last typed counts.
        EDTbin1.setText(mBulkCollection!=null&&mBulkCollection.getBin1()!=null&&!mBulkCollection.getBin1().equalsIgnoreCase("")?mBulkCollection.getBin1():"");
        EDTbin2.setText(mBulkCollection!=null&&mBulkCollection.getBin2()!=null&&!mBulkCollection.getBin2().equalsIgnoreCase("")?mBulkCollection.getBin2():"");
        EDTbin3.setText(mBulkCollection!=null&&mBulkCollection.getBin3()!=null&&!mBulkCollection.getBin3().equalsIgnoreCase("")?mBulkCollection.getBin3():"");
        EDTbin4.setText(mBulkCollection!=null&&mBulkCollection.getBin4()!=null&&!mBulkCollection.getBin4().equalsIgnoreCase("")?mBulkCollection.getBin4():"");
        EDTbin5.setText(mBulkCollection!=null&&mBulkCollection.getBin5()!=null&&!mBulkCollection.getBin5().equalsIgnoreCase("")?mBulkCollection.getBin5():"");
        BTNClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close leaves mBulkCollection unchanged; it only refreshes the no-bags icon and
                // drops the dialog.
                noBagsButtonVisibilityLogic();
                if(dialougeBagsWithoutBarcodes!=null&& dialougeBagsWithoutBarcodes.isShowing()){
                    dialougeBagsWithoutBarcodes.dismiss();
                    dialougeBagsWithoutBarcodes=null;
                }
            }
        });
        BTNSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw text is stored before the check, so even when no bin is positive the
                // typed values, such as "0" or "", stay in mBulkCollection.
                mBulkCollection.setBin1(EDTbin1.getText().toString());
                mBulkCollection.setBin2(EDTbin2.getText().toString());
                mBulkCollection.setBin3(EDTbin3.getText().toString());
                mBulkCollection.setBin4(EDTbin4.getText().toString());
                mBulkCollection.setBin5(EDTbin5.getText().toString());

                // True when any bin parses to a positive int. For example "0", "", "abc", "2", ""
                // passes because bin4 is 2.
                if(isBagWithoutBarcodeAvailable()){
                    noBagsButtonVisibilityLogic();
                    new RxPermissions(getActivity())
                            .request(Manifest.permission.ACCESS_FINE_LOCATION)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) throws Exception {
                                    if (granted) {
                                        initLocationManager();
                                        saveBagsWithoutBarceodes();
                                    } else {
                                        showDialogue(getString(R.string.no_location_permission));
                                    }
                                }
                            });
                }else{
                    Toast.makeText(getActivity(),getString(R.string.no_bags_available),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * save bags with out barcodes
     * **/
    private void saveBagsWithoutBarceodes()
    {
        // The progress dialog cannot be cancelled by the user; saveBagWithoutBarcodeData dismisses
        // it if it is still showing.
        progress = new ProgressDialog(getActivity());
        progress.setMessage(getResources().getString(R.string.updating_dailycollection));
        progress.setCancelable(false);
        progress.show();
        // Passing true lets setLocationInToCollection save when it has a location and the progress
        // dialog is showing.
        locationUpdateLogic(progress,true);
        // getLocationNew runs synchronously here, so the save has already happened when the dialog
        // is dismissed and cleared.
        if(dialougeBagsWithoutBarcodes != null && dialougeBagsWithoutBarcodes.isShowing()){
            dialougeBagsWithoutBarcodes.dismiss();
            dialougeBagsWithoutBarcodes=null;
        }
    }

    /**
     * Forwards to getLocationNew; the boolean is the save flag passed through to
     * setLocationInToCollection.
     */
    private void locationUpdateLogic(ProgressDialog progressDialog, boolean b) {

        getLocationNew(progressDialog, b);

    }

    /**
     * Two outcomes. Best enabled provider is "gps" and coordinates are known: saves with them.
     * Provider is not gps, or a coordinate is not known yet: saves with empty coordinates.
     */
    private void getLocationNew(ProgressDialog progressDialog, boolean b) {

        // initLocationManager may overwrite latitude/longitude from a last known location before
        // the check below reads them.
        initLocationManager();
        Criteria criteria = new Criteria();
        // Empty Criteria with enabledOnly set to true asks for the best enabled provider; the
        // result may be null when none is enabled.
        String provider = locationManager.getBestProvider(criteria, true);
        // The case-insensitive compare means the platform's "gps" name matches. Any other
        // provider, or none, takes the else branch and saves with empty coordinates.
        if (provider != null && !provider.equals("") && provider.equalsIgnoreCase("Gps")) {
            LogUtils.v("provider", provider);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage("Updating Location..");
                }
            }
            // With latitude "12.5" and longitude "77.1", a Location tagged with the provider is
            // built from those parsed values and saved. Non-numeric strings would make parseDouble
            // throw.
            if (!latitude.equalsIgnoreCase("") && !longitude.equalsIgnoreCase("")) {
                Location location = new Location(provider);
                location.setLongitude(Double.parseDouble(longitude));
                location.setLatitude(Double.parseDouble(latitude));
                setLocationInToCollection(location, b);
                try {
                    // Removes updates only when listener is set, and then drops locationManager;
                    // initLocationManager fetches it again on the next call.
                    if (listener != null) {
                        locationManager.removeUpdates(listener);
                        locationManager = null;
                    }
                } catch (Exception e) {
                    LogUtils.e("Exception", e.getMessage());
                }
            } else {
                setLocationInToCollection(null, b);
            }
        }

        else
        {
            setLocationInToCollection(null, b);
        }

    }

    private void initLocationManager() {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        lastLocationFinder = MapViewFragment.PlatformSpecificImplementationFactory.getLastLocationFinder(getActivity());
        lastLocationFinder.setChangedLocationListener(oneShotLastLocationUpdateListener);
        getLocationAndUpdatePlaces();
    }

    protected void getLocationAndUpdatePlaces() {
        long currentTime = System.currentTimeMillis();
        final Location lastKnowLocation = lastLocationFinder.getLastBestLocation(50,currentTime-500);
        if (lastKnowLocation != null) {

            LogUtils.v("Location ", TAG + lastKnowLocation.getLatitude() + lastKnowLocation.getLongitude());
            handleLocation(lastKnowLocation);
        }
    }
    private void handleLocation(Location location) {
        // String concatenation stores the coordinates as text, the same form the collections
        // receive later.
        this.latitude = "" + location.getLatitude();
        this.longitude = "" +  location.getLongitude();
    }

    /**
     * set latitude and longitude into collection
     * **/
    private void setLocationInToCollection(Location location,boolean isSave)
    {
        if(location!=null) {
            latitude = "" + location.getLatitude();
            longitude = "" +  location.getLongitude();
            LogUtils.v(TAG, "Location: LAT" + latitude + " Longitude :" + longitude);
            mBagCollection.setGEO_lat(latitude);
            mBagCollection.setGEO_lng(longitude);
            mBulkCollection.setGEO_lat(latitude);
            mBulkCollection.setGEO_lng(longitude);
            if(progress!=null&&progress.isShowing()){
               // The progress message is replaced before the save that follows.
               progress.setMessage(getResources().getString(R.string.login_status_try_again));
                if(isSave&&!isPostDataCaled){
                    saveBagWithoutBarcodeData();
                }
            }
        }else{
            latitude = "";
            longitude = "";
            mBagCollection.setGEO_lat(latitude);
            mBagCollection.setGEO_lng(longitude);
            mBulkCollection.setGEO_lat(latitude);
            mBulkCollection.setGEO_lng(longitude);
            if(!isPostDataCaled){
                saveBagWithoutBarcodeData();
            }
        }
    }
    /**
     * save bags without barcode data
     * **/
    private void saveBagWithoutBarcodeData()
    {
        // Marks the manual collection as bulk and sets its processed time from the database's
        // verified-on value for this HCE.
        mBulkCollection.setCollection_type(getString(R.string.bulk));
        ImaDatabase db = new ImaDatabase(getActivity());
        String datetime=db.getVerifiedOn(details.getHceID());
        mBulkCollection.setProcessedOn(datetime);
        try {
            // Writes mBulkCollection.toString() to files/Notes/notes in app-private storage. A new
            // FileWriter truncates the file, so only the latest save remains. Any failure is
            // logged, and the display update and progress dismissal below still run.
            File root = new File(getActivity().getFilesDir(), "Notes");
            if (!root.exists()) {
                root.mkdirs(); // this will create folder.
            }
            File filepath = new File(root, "notes");  // file path to save
            FileWriter writer = new FileWriter(filepath);
            writer.append(mBulkCollection.toString());
            writer.flush();
            writer.close();
        } catch(Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
        showBagCountsOfWithoutBarcode(mBulkCollection);
        if(progress!=null&&progress.isShowing()){
            progress.dismiss();
        }
    }

    /**
     * Resets all five counters to "0" and hides the block, then shows the block and sets a counter
     * for each non-empty bin. Example: bin2 "3" and the rest "" gives a visible block reading 0,
     * 3, 0, 0, 0.
     */
    private void showBagCountsOfWithoutBarcode(Collection mCollection) {
        LYTnobarcodeDetails.setVisibility(View.GONE);
        TVbin1.setText("0");
        TVbin2.setText("0");
        TVbin3.setText("0");
        TVbin4.setText("0");
        TVbin5.setText("0");
        if(mCollection.getBin1()!=null&&!mCollection.getBin1().equalsIgnoreCase("")){
            LYTnobarcodeDetails.setVisibility(View.VISIBLE);
            TVbin1.setText(!mCollection.getBin1().equalsIgnoreCase("")?mCollection.getBin1():"0");
        }
        if(mCollection.getBin2()!=null&&!mCollection.getBin2().equalsIgnoreCase("")){
            LYTnobarcodeDetails.setVisibility(View.VISIBLE);
            TVbin2.setText(!mCollection.getBin2().equalsIgnoreCase("")?mCollection.getBin2():"0");
        }if(mCollection.getBin3()!=null&&!mCollection.getBin3().equalsIgnoreCase("")){
            LYTnobarcodeDetails.setVisibility(View.VISIBLE);
            TVbin3.setText(!mCollection.getBin3().equalsIgnoreCase("")?mCollection.getBin3():"0");
        }
        if(mCollection.getBin4()!=null&&!mCollection.getBin4().equalsIgnoreCase("")){
            TVbin4.setText(!mCollection.getBin4().equalsIgnoreCase("")?mCollection.getBin4():"0");
            LYTnobarcodeDetails.setVisibility(View.VISIBLE);
        }if(mCollection.getBin5()!=null&&!mCollection.getBin5().equalsIgnoreCase("")){
            TVbin5.setText(!mCollection.getBin5().equalsIgnoreCase("")?mCollection.getBin5():"0");
            LYTnobarcodeDetails.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Unregisters locationChangedReceiver from the application context and removes listener
     * updates. Any exception is swallowed, including the IllegalArgumentException thrown when the
     * receiver was not registered, so apiActive may stay unchanged in that case.
     */
    private void stopRceiver() {
        try {
            ImaApplication.mContext.unregisterReceiver(locationChangedReceiver);
            if(listener!=null){
                locationManager.removeUpdates(listener);
            }

            apiActive = false;
        } catch (Exception e) {

        }
    }

    /**
     * Tints the five bin icons with colour rows 0 to 4, both as an image tint list and as a
     * MULTIPLY colour filter. Color.parseColor throws if a hex value is not a valid colour string.
     */
    private void setColorListFromDb() {
        ImaDatabase db=new ImaDatabase(getActivity());
        List<ColorList> colorLis=new ArrayList<>();
        colorLis=getColorCodeList(db);
        IMGbin1.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorLis.get(0).getHex())));
        IMGbin1.setColorFilter(Color.parseColor(colorLis.get(0).getHex()), PorterDuff.Mode.MULTIPLY);
        IMGbin2.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorLis.get(1).getHex())));
        IMGbin2.setColorFilter(Color.parseColor(colorLis.get(1).getHex()), PorterDuff.Mode.MULTIPLY);
        IMGbin3.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorLis.get(2).getHex())));
        IMGbin3.setColorFilter(Color.parseColor(colorLis.get(2).getHex()), PorterDuff.Mode.MULTIPLY);
        IMGbin4.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorLis.get(3).getHex())));
        IMGbin4.setColorFilter(Color.parseColor(colorLis.get(3).getHex()), PorterDuff.Mode.MULTIPLY);
        IMGbin5.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorLis.get(4).getHex())));
        IMGbin5.setColorFilter(Color.parseColor(colorLis.get(4).getHex()), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Uses the fragment's root view window token, so it can only run while the view exists.
     */
    private void hideKeyBoard()
    {
        InputMethodManager inputManager =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow
                (getView().getWindowToken(), 0);

    }

    /**
     * SHOW_IMPLICIT asks for the keyboard on the search field without forcing it.
     */
    private void showKeyBoard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(EDTsearch, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only 20- and 13-character codes are accepted, and each length has its own parser. Any other
     * length, or a failed isValidQrCode, puts the invalid-code error on the search field.
     */
    private void insertQrcodeFromEdittext(String qrCode)
    {
        if (qrCode != null)
        {
            LogUtils.v("qrcode", "normal :" + qrCode);

            BagList barCode = new BagList();
            if ((qrCode.length())==20 || (qrCode.length())==13){
                if(isValidQrCode(qrCode) ) {
                    ImaDatabase db = new ImaDatabase(getActivity());

                    if ((qrCode.length())==20){
                        barcode20Logic(barCode, db, qrCode);
                    } else if((qrCode.length())==13){
                        barcode13Logic(barCode, db, qrCode);
                    }
                } else {
                    EDTsearch.setError(getString(R.string.inavlid_bag_code));
                }
            } else {
                EDTsearch.setError(getString(R.string.inavlid_bag_code));
            }
        }
    }

    /**
     * Splits a 20-digit code by position. For "12345678901234567890": colour "1", mfg "2",
     * distributor "3", type "45", territory "67", HCE number "89012", HCE barcode "456789012"
     * (index 3 to 11) and serial "34567890". The bag is stored only if it was not already
     * submitted for this HCE and its 9-character HCE barcode matches this HCE's, ignoring case.
     */
    private void barcode20Logic(BagList barCode, ImaDatabase db, String qrCode) {
        BagBarCode details = new BagBarCode();
        details.setCode(qrCode);
        details.setColor(qrCode.substring(0, 1));
        details.setMfg(qrCode.substring(1,2));
        details.setDistibutor(qrCode.substring(2,3));
        details.setType_of_hce(qrCode.substring(3,5));
        details.setTerittorry(qrCode.substring(5, 7));
        details.setSerial_number(qrCode.substring(12, 20));
        details.setHce_barcode(qrCode.substring(3,12));
        details.setHce_id(this.details.getHceID());
        details.setHce_number(qrCode.substring(7, 12));

        LogUtils.v("qrcode", " setMfg ** " + details.getMfg());
        LogUtils.v("qrcode", " setDist_butor ** " + details.getDistibutor());
        LogUtils.v("qrcode", " setHce_type ** " + details.getType_of_hce());
        LogUtils.v("qrcode", " hce code ** " + details.getHce_number());
        LogUtils.v("qrcode", " setSerial_number ** " + details.getSerial_number());
        LogUtils.v("qrcode", " detail HCE ** " + details.getHce_id());
        LogUtils.v("qrcode", " detail HCE BARCODE ** " + details.getHce_barcode());

        // Duplicate check is per code and HCE, so the same code can still be saved for a different
        // HCE.
        if (!db.isBagSubmitted(qrCode, details.getHce_id()))
        {
            if(isBelongtoRightHce(this.details.getHce_barcode(),details.getHce_barcode())) {

                barCode.setCode(qrCode);
                LogUtils.v("color",details.getColor());
                barCode.setColor(details.getColor());
                barCode.setHospital_id(details.getHce_id());
                barCode.setType(details.getColor());
                // Scan time is stored as text in dd-MM-yyyy HH:mm:ss form.
                barCode.setTime(ImaApplication.getCurrentTime("dd-MM-yyyy HH:mm:ss"));
                barCode.setMfg(details.getMfg());
                barCode.setDist_butor(details.getDistibutor());
                barCode.setHce_type(details.getType_of_hce());
                barCode.setSerial_number(details.getSerial_number());
                LogUtils.v("qrcode", " isValidate *true* ");
                LogUtils.v("qrcode", " setMfg ** " + details.getMfg());
                LogUtils.v("qrcode", " setDist_butor ** " + details.getDistibutor());
                LogUtils.v("qrcode", " setHce_type ** " + details.getType_of_hce());
                LogUtils.v("qrcode", " hce code ** " + details.getHce_number());
                LogUtils.v("qrcode", " setSerial_number ** " + details.getSerial_number());
                LogUtils.v("qrcode", " detail HCE ** " + details.getHce_id());
                LogUtils.v("qrcode", " detail HCE BARCODE ** " + details.getHce_barcode() );
                // New rows start with both sync flags set to the string "false", not a boolean.
                barCode.setIsSynced("false");
                barCode.setIsOfflineSyncked("false");
                // Order matters: the row is inserted first so the recount, the read-back for the
                // list and the icon update all see the new bag.
                insertBagInToDb(barCode);
                getSpecificBagCountFromDbUPdateIntoCollection(barCode);
                setBagNotifyList(this.details.getHceID(), barCode);
                setBagCounts(this.details.getHceID());
                // The handled code is written back into the field in every branch; the button
                // handlers clear it after a successful insert.
                EDTsearch.setText(qrCode);
                LogUtils.v("qrcode", "repeted false :" + "");
            }
            else {
                    showDialogue(getString(R.string.bag_not_for_the_hce));
                    EDTsearch.setText(qrCode);
                    LogUtils.v("qrcode", "repeted true :" + qrCode);
            }
        } else {
            showDialogue(getString(R.string.bag_submitted));
            EDTsearch.setText(qrCode);
            LogUtils.v("qrcode", "repeted true :" + qrCode);
        }
    }

    /**
     * Splits a 13-digit code. For "1234567890123": colour "1", mfg "2", distributor "34" and
     * serial "567890123". Territory and HCE barcode come from this HCE's details, so no HCE match
     * check is made, and the hce type copied later is that of a BagBarCode whose type was never
     * set here.
     */
    private void barcode13Logic(BagList barCode, ImaDatabase db, String qrCode) {
        BagBarCode details = new BagBarCode();
        details.setCode(qrCode);
        details.setColor(qrCode.substring(0,1));
        details.setMfg(qrCode.substring(1,2));
        details.setDistibutor(qrCode.substring(2,4));
        details.setTerittorry(this.details.getTerritoryId());
        details.setSerial_number(qrCode.substring(4,13));
        details.setHce_barcode(this.details.getHce_barcode());
        details.setHce_id(this.details.getHceID());

        LogUtils.v("qrcode", " setMfg ** " + details.getMfg());
        LogUtils.v("qrcode", " setDist_butor ** " + details.getDistibutor());
       LogUtils.v("qrcode", " setSerial_number ** " + details.getSerial_number());
        LogUtils.v("qrcode", " detail HCE ** " + details.getHce_id());
        LogUtils.v("qrcode", " detail HCE BARCODE ** " + details.getHce_barcode());

        // Only the duplicate check guards this path; when it passes, the insert, recount, list and
        // icon steps run in the same order as for 20-digit codes.
        if (!db.isBagSubmitted(qrCode, details.getHce_id()))
        {
                barCode.setCode(qrCode);
                LogUtils.v("color",details.getColor());
                barCode.setColor(details.getColor());
                barCode.setHospital_id(details.getHce_id());
                barCode.setType(details.getColor());
                barCode.setTime(ImaApplication.getCurrentTime("dd-MM-yyyy HH:mm:ss"));
                barCode.setMfg(details.getMfg());
                barCode.setDist_butor(details.getDistibutor());
                barCode.setHce_type(details.getType_of_hce());
                barCode.setSerial_number(details.getSerial_number());
                LogUtils.v("qrcode", " isValidate *true* ");
                LogUtils.v("qrcode", " setMfg ** " + details.getMfg());
                LogUtils.v("qrcode", " setDist_butor ** " + details.getDistibutor());
                LogUtils.v("qrcode", " setHce_type ** " + details.getType_of_hce());
                LogUtils.v("qrcode", " hce code ** " + details.getHce_number());
                LogUtils.v("qrcode", " setSerial_number ** " + details.getSerial_number());
                LogUtils.v("qrcode", " detail HCE ** " + details.getHce_id());
                LogUtils.v("qrcode", " detail HCE BARCODE ** " + details.getHce_barcode() );
                barCode.setIsSynced("false");
                barCode.setIsOfflineSyncked("false");
                insertBagInToDb(barCode);
                getSpecificBagCountFromDbUPdateIntoCollection(barCode);
                setBagNotifyList(this.details.getHceID(), barCode);
                setBagCounts(this.details.getHceID());
                EDTsearch.setText(qrCode);
                LogUtils.v("qrcode", "repeted false :" + "");
        } else {
            showDialogue(getString(R.string.bag_submitted));
            EDTsearch.setText(qrCode);
            LogUtils.v("qrcode", "repeted true :" + qrCode);
        }
    }

    /**
     * Splits a 20-character code into BagBarCode fields. Mfg is substring(1,1), which is an empty
     * string, and the distributor spans indexes 1 to 2. Codes shorter than 20 characters make
     * substring throw StringIndexOutOfBoundsException.
     */
    @NonNull
    private BagBarCode getBagBarCode(String qrCode) {
        BagBarCode details = new BagBarCode();
        details.setCode(qrCode);
        details.setColor(qrCode.substring(0, 1));
        details.setMfg(qrCode.substring(1,1));
        details.setDistibutor(qrCode.substring(1,3));
        details.setType_of_hce(qrCode.substring(3,5));
        details.setTerittorry(qrCode.substring(5, 7));
        details.setSerial_number(qrCode.substring(12, 20));
        details.setHce_barcode(qrCode.substring(3,12));
        details.setHce_id(this.details.getHceID());
        details.setHce_number(qrCode.substring(7, 12));
        return details;
    }

    /**
     * Case-insensitive equality of the two barcode segments. hceBarcode must be non-null.
     */
    private boolean isBelongtoRightHce(String hceBarcode,String qrBarcode)
    {
        if(hceBarcode.equalsIgnoreCase(qrBarcode)){
            return true;
        }
        return false;
    }

    /**
     * Reads the stored row back through the static getSpecificBag, so the list entry holds the
     * database's fields rather than the unsaved object, then appends it and notifies only that
     * position.
     */
    private void setBagNotifyList(final String hceID, final BagList barCode) {
        BagList bag = new BagList();
        bag = ImaDatabase.getSpecificBag(hceID, barCode);
        list.add(bag);
        adapter.notifyItemInserted(list.size() - 1);
        noBagsButtonVisibilityLogic();
    }

    /**
     * Uses the ImaDatabase singleton, while most other helpers here create a new ImaDatabase
     * instance.
     */
    private void insertBagInToDb(BagList barCode) {
        ImaDatabase db = ImaDatabase.getInstance(getActivity());
        db.createBagList(barCode);
    }

    /**
     * A single dialog is reused for all messages. Calling again while it is showing only swaps the
     * message text.
     */
    private void showDialogue(String message) {
        if (dialogue == null) {
            dialogue = new Dialog(getActivity());
            dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogue.setContentView(R.layout.custom_alert_new);
        }
        Button ok = (Button) dialogue.findViewById(R.id.button_Ok);
        TextView text = (TextView) dialogue.findViewById(R.id.txt_Message);
        text.setText(message);
        if (!dialogue.isShowing())
            dialogue.show();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogue.cancel();
            }
        });
    }

    /**
     * A code passes when it is 13 or 20 characters long, parses as a BigInteger greater than 1,
     * and starts with a digit from 1 to 5. Empty input makes charAt throw, and non-digits make
     * BigInteger throw; both land in the catch. Example: "6123456789012" is numeric and 13 long
     * but fails on its first digit. Every false result also sets an error on EDTsearch.
     */
    private boolean isValidQrCode(String barCode)
    {
        String fistLetter;
        try {
           fistLetter = String.valueOf(barCode.charAt(0));
            if ((barCode.length())!=20 && (barCode.length())!=13){
                EDTsearch.setError("Invalid Field !");
                return false;}
            BigInteger bi = (new BigInteger(barCode));
            if(bi.compareTo(new BigInteger("1")) > 0){
                if(barCode.contains(" ")){
                    EDTsearch.setError(getString(R.string.inavlid_bag_code));
                    return false;
                }else if (fistLetter.equalsIgnoreCase("1")){
                    return true;
                }else if(fistLetter.equalsIgnoreCase("2")){
                    return true;
                }else if(fistLetter.equalsIgnoreCase("3")){
                    return true;
                }else if(fistLetter.equalsIgnoreCase("4")){
                    return true;
                }else if(fistLetter.equalsIgnoreCase("5")){
                    return true;
                }else {
                    EDTsearch.setError(getString(R.string.inavlid_bag_code)); return false;
                }
            }else {
                EDTsearch.setError(getString(R.string.inavlid_bag_code));
                return false;
            }
        } catch (Exception e){
            LogUtils.e("Exception",e.getMessage());
            EDTsearch.setError(getString(R.string.inavlid_bag_code)); return false;
        }
    }

    /**
     * check bags available or not
     * **/
    private boolean isBagIsAvailable()
    {
        // True when scanned count plus manual count is positive for any of the five colours.
        // Scanned counts use the codes of colour rows 0 to 4; the first counts for codes "1" to
        // "5" are only logged. Example: no scans and bin3 "2" gives 0+2 > 0, so true.
        ImaDatabase db = new ImaDatabase(getActivity());
        int bulk_1 = 0;int bulk_2 = 0;int bulk_3 = 0;int bulk_4 = 0;int bulk_5 = 0;
        String HCE_id =details.getHceID() ;
        bulk_1 = db.getCounbtOfSpecificBag(HCE_id, "1");
        bulk_4 = db.getCounbtOfSpecificBag(HCE_id, "4");
        bulk_5 = db.getCounbtOfSpecificBag(HCE_id, "5");
        bulk_2 = db.getCounbtOfSpecificBag(HCE_id, "2");
        bulk_3 = db.getCounbtOfSpecificBag(HCE_id, "3");

        LogUtils.v("bag_count","BULK_1"+ setCount("" + bulk_1) + "\n" + "BULK_4" + setCount("" + bulk_4) + "\n" + "BULK_5"
                + setCount("" + bulk_5) + "\n" + "BULK_2" + setCount("" + bulk_2) + "\n" + "BULK_3" + setCount("" + bulk_3) );
        List<ColorList> colorList=new ArrayList<>();
        colorList=getColorCodeList(db);
        bulk_1 = db.getCounbtOfSpecificBag(HCE_id, ""+colorList.get(0).getCode());
        bulk_2 = db.getCounbtOfSpecificBag(HCE_id, ""+colorList.get(1).getCode());
        bulk_3 = db.getCounbtOfSpecificBag(HCE_id, ""+colorList.get(2).getCode());
        bulk_4 = db.getCounbtOfSpecificBag(HCE_id, ""+colorList.get(3).getCode());
        bulk_5 = db.getCounbtOfSpecificBag(HCE_id, ""+colorList.get(4).getCode());
        int meatlBag1 = 0, meatlBag2 = 0, meatlBag3 = 0, meatlBag4 = 0, meatlBag5 = 0;

        // A null, empty or non-numeric bin raises an exception here, and the value then counts as
        // 0.
        try{
            meatlBag1 = Integer.parseInt(mBulkCollection.getBin1());
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            meatlBag2 = Integer.parseInt(mBulkCollection.getBin2());
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            meatlBag3 = Integer.parseInt(mBulkCollection.getBin3());
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            meatlBag4 = Integer.parseInt(mBulkCollection.getBin4());
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            meatlBag5 = Integer.parseInt(mBulkCollection.getBin5());
        }catch (Exception e){
            e.printStackTrace();
        }

        db.close();

        if(bulk_1+meatlBag1 > 0){
            return true;
        }
        else if(bulk_2+meatlBag2 > 0){
            return true;
        }
        else if(bulk_3+meatlBag3> 0){
            return true;
        }
        else if(bulk_4+meatlBag4> 0){
            return true;
        }
        else if(bulk_5+meatlBag5> 0){
            return true;
        }
        else
            return false;
    }

    /**
     * For the R.string.bag type only scanned bags count; for R.string.bulk only manual bins count;
     * any other type returns false. In the bag branch an exception leaves every count at 0, so the
     * result is false.
     */
    private boolean isBagIsAvailable(String bagType)
    {
        ImaDatabase db = new ImaDatabase(getActivity());
        String HCE_id =details.getHceID() ;

        if(bagType.equalsIgnoreCase(getString(R.string.bag)))
        {
            int bulk_1 = 0; int bulk_2 = 0;
            int bulk_3 = 0; int bulk_4 = 0;
            int bulk_5 = 0;
            try {
                LogUtils.v("bag_count", "BULK_1" + setCount("" + db.getCounbtOfSpecificBag(HCE_id, "1")) + "\n" + "BULK_4" + setCount("" + db.getCounbtOfSpecificBag(HCE_id, "4")) + "\n" + "BULK_5"
                        + setCount("" + db.getCounbtOfSpecificBag(HCE_id, "5")) + "\n" + "BULK_2" + setCount("" + db.getCounbtOfSpecificBag(HCE_id, "2")) + "\n" + "BULK_3" + setCount("" + db.getCounbtOfSpecificBag(HCE_id, "3")));
                List<ColorList> colorList = new ArrayList<>();
                colorList = getColorCodeList(db);
                bulk_1 = db.getCounbtOfSpecificBag(HCE_id, "" + colorList.get(0).getCode());
                bulk_2 = db.getCounbtOfSpecificBag(HCE_id, "" + colorList.get(1).getCode());
                bulk_3 = db.getCounbtOfSpecificBag(HCE_id, "" + colorList.get(2).getCode());
                bulk_4 = db.getCounbtOfSpecificBag(HCE_id, "" + colorList.get(3).getCode());
                bulk_5 = db.getCounbtOfSpecificBag(HCE_id, "" + colorList.get(4).getCode());

                db.close();
            }catch (Exception e)
            {
                LogUtils.e("Exception",e.getMessage());
            }

            if(bulk_1 > 0){
                return true;
            }
            else if(bulk_2 > 0){
                return true;
            }
            else if(bulk_3> 0){
                return true;
            }
            else if(bulk_4> 0){
                return true;
            }
            else if(bulk_5> 0){
                return true;
            }
            else
                return false;

        }else if(bagType.equalsIgnoreCase(getString(R.string.bulk))) {

            int meatlBag1 = 0, meatlBag2 = 0, meatlBag3 = 0, meatlBag4 = 0, meatlBag5 = 0;

            // Integer.parseInt(null) also throws NumberFormatException, so a bin never set still
            // falls back to 0 here.
            try{
                meatlBag1 = Integer.parseInt(mBulkCollection.getBin1());
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            try{
                meatlBag2 = Integer.parseInt(mBulkCollection.getBin2());
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            try{
                meatlBag3 = Integer.parseInt(mBulkCollection.getBin3());
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            try{
                meatlBag4 = Integer.parseInt(mBulkCollection.getBin4());
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            try{
                meatlBag5 = Integer.parseInt(mBulkCollection.getBin5());
            }catch (NumberFormatException e){
                e.printStackTrace();
            }

            try {
                LogUtils.v("bag_count", "BULK_1" + setCount("" + meatlBag1) + "\n" + "BULK_4" + setCount("" + meatlBag4) + "\n" + "BULK_5"
                        + setCount("" + meatlBag5) + "\n" + "BULK_2" + setCount("" + meatlBag2) + "\n" + "BULK_3" + setCount("" + meatlBag3));
                db.close();
            }catch (Exception e){
                LogUtils.e("Exception",e.getMessage());
            }

            if(meatlBag1 > 0){
                return true;
            }
            else if(meatlBag2 > 0){
                return true;
            }
            else if(meatlBag3> 0){
                return true;
            }
            else if(meatlBag4> 0){
                return true;
            }
            else if(meatlBag5> 0){
                return true;
            }else {
                return false;
            }

        }
        return false;
    }

    /**
     * Only refreshes the no-bags icon; the HCE id is not used.
     */
    private void setBagCounts(String HCE_id)
    {
        noBagsButtonVisibilityLogic();
    }
    /**
     * Copies scanned-bag counts into bins: colour row i goes to bin i+1. setCount turns "null" or
     * "" into "0". With no colour rows the collection is returned unchanged.
     */
    private Collection setBagCountsWithBarcode(String HCE_id,Collection mBulkCollection)
    {
        ImaDatabase db = new ImaDatabase(getActivity());
        List<ColorList> colorList=new ArrayList<>();
        colorList=getColorCodeList(db);
        try{
            // Needs five colour rows when any exist. With one to four rows, get throws before any
            // setBin call; the catch logs it and the collection comes back unchanged, without
            // db.close.
            if(colorList!=null&&colorList.size()>0) {
                String bulk_1 = setCount(db.getSpecificBagCount(HCE_id, colorList.get(0).getCode()));
                String bulk_2 = setCount(db.getSpecificBagCount(HCE_id, colorList.get(1).getCode()));
                String bulk_3 = setCount(db.getSpecificBagCount(HCE_id, colorList.get(2).getCode()));
                String bulk_4 = setCount(db.getSpecificBagCount(HCE_id, colorList.get(3).getCode()));
                String bulk_5 = setCount(db.getSpecificBagCount(HCE_id, colorList.get(4).getCode()));


                LogUtils.v("bag_count","BAG_"+colorList.get(0).getCode()  +" ** "+ colorList.get(0).getColor()+" === "+ bulk_1+" \n BAG_"+colorList.get(1).getCode()+" ** "+ colorList.get(1).getColor()+" === "+ bulk_2 +" \n BAG_"+colorList.get(2).getCode()+" ** "+ colorList.get(2).getColor()+" === "+ bulk_3 +" \n BAG_"+colorList.get(3).getCode()+" ** "+ colorList.get(3).getColor()+" === "+
                        bulk_4 +" \n BAG_"+colorList.get(4).getCode()+" ** "+ colorList.get(4).getColor()+" === "+ bulk_5+" \n ");

                mBulkCollection.setBin1(bulk_1);
                mBulkCollection.setBin2(bulk_2);
                mBulkCollection.setBin3(bulk_3);
                mBulkCollection.setBin4(bulk_4);
                mBulkCollection.setBin5(bulk_5);
            }
           db.close();
        }catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return  mBulkCollection;
    }

    /**
     * Example: "7" stays "7", while "null" and "" become "0". A null argument makes
     * equalsIgnoreCase throw.
     */
    private String setCount(String count)
    {
        if (!count.equalsIgnoreCase("null") && !count.equalsIgnoreCase("")) {
            return count;
        } else {
            return "0";
        }
    }

    /**
     * The scanner is started without a result callback; bags it saves reach this screen when
     * onResume reloads them from the database.
     */
    private void scanQrcode() {
        Intent i = new Intent(getActivity(), BarCodeScannerActivity.class);
        i.putExtra("details", details);
        startActivity(i);
    }

    /**
     * Builds a new adapter because getBagList replaces list. The no-barcode block is reset to an
     * empty Collection here; onResume then redraws it from mBulkCollection.
     */
    private void setBagList() {
        getBagList();
        ImaDatabase imaDatabase=new ImaDatabase(getActivity());
        List<ColorList> colorList=new ArrayList<>();
        colorList=getColorCodeList(imaDatabase);
        adapter = new BagListAdapter(list, this,colorList);
        mRecyclerView.setAdapter(adapter);
        noBagsButtonVisibilityLogic();
        showBagCountsOfWithoutBarcode(new Collection());
    }

    /**
     * Row order from the cursor gives the index used everywhere else: row i matches bin i+1. The
     * cursor and the given database are closed before returning. With no rows the list is empty,
     * and callers that read get(0) then throw.
     */
    private List<ColorList> getColorCodeList(ImaDatabase db)
    {
         List<ColorList> colorlist=new ArrayList<>();
         Cursor colorCodeList=db.getColorCodeList();
            if (colorCodeList.getCount() > 0) {
            colorlist=new ArrayList<>();
            ColorList color=new ColorList();
            while (colorCodeList.moveToNext()) {
                color=new ColorList();
                color.setId(colorCodeList.getString(colorCodeList.getColumnIndex("id")));
                color.setColor(colorCodeList.getString(colorCodeList.getColumnIndex("color")));
                color.setCode(colorCodeList.getString(colorCodeList.getColumnIndex("code")));
                color.setHex(colorCodeList.getString(colorCodeList.getColumnIndex("hex")));
                color.setFile_path(colorCodeList.getString(colorCodeList.getColumnIndex("file_path")));
                color.setImage(colorCodeList.getString(colorCodeList.getColumnIndex("image")));
                colorlist.add(color);
            }
        }
        colorCodeList.close();
        db.close();
            return colorlist;

    }

    /**
     * Visible only when nothing is scanned and no manual bin is positive. INVISIBLE rather than
     * GONE keeps the icon's space in the layout.
     */
    private void noBagsButtonVisibilityLogic()
    {
        if(list.size()<=0 && !isBagWithoutBarcodeAvailable()){
            IMGnobags.setVisibility(View.VISIBLE);
        }else{
            IMGnobags.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * check available bags in bag without barcoce
     * **/
    private boolean isBagWithoutBarcodeAvailable()
    {
        int meatlBag1 = 0, meatlBag2 = 0, meatlBag3 = 0, meatlBag4 = 0, meatlBag5 = 0;

        try{
            meatlBag1 = Integer.parseInt(mBulkCollection.getBin1());
            if(meatlBag1>0){
                return  true;
            }
        }catch (Exception e){
            LogUtils.v(TAG,e.toString());
        }
        try{
            meatlBag2 = Integer.parseInt(mBulkCollection.getBin2());
            if(meatlBag2>0){
                return  true;
            }
        }catch (Exception e){
            LogUtils.v(TAG,e.toString());
        }
        try{
            meatlBag3 = Integer.parseInt(mBulkCollection.getBin3());
            if(meatlBag3>0){
                return  true;
            }

        }catch (Exception e){
            LogUtils.v(TAG,e.toString());
        }
        try{
            meatlBag4 = Integer.parseInt(mBulkCollection.getBin4());
            if(meatlBag4>0){
                return  true;
            }

        }catch (Exception e){
            LogUtils.v(TAG,e.toString());
        }
        try{
            meatlBag5 = Integer.parseInt(mBulkCollection.getBin5());
            if(meatlBag5>0){
                return  true;
            }
        }catch (Exception e){
            LogUtils.v(TAG,e.toString());
        }
        return  false;
    }

    /**
     * get bag list from DB
     * **/
    private ArrayList<BagList> getBagList() {
        // Reads through the application-wide ImaApplication.mDatabase. Each row becomes a BagList,
        // with the column barcode_serial_number mapped to the serial number.
        list = new ArrayList();
        BagList barCode = new BagList();
        ImaDatabase db = getDb();
        if (db != null) {
            Cursor getBagLisDetails = db.getBagList(details.getHceID());
            if (getBagLisDetails.getCount() > 0) {
                while (getBagLisDetails.moveToNext()) {
                    barCode = new BagList();
                    barCode.setId(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("id")));
                    barCode.setCode(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("code")));
                    barCode.setColor(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("color")));
                    barCode.setHospital_id(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("hospital_id")));
                    barCode.setType(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("type")));

                    barCode.setTime(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("time")));
                    barCode.setMfg(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("mfg")));
                    barCode.setDist_butor(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("dist_butor")));
                    barCode.setHce_type(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("hce_type")));
                    barCode.setSerial_number(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("barcode_serial_number")));
                    barCode.setIsSynced(getBagLisDetails.getString(getBagLisDetails.getColumnIndex("isSynced")));
                    list.add(barCode);
                }
            }
            getBagLisDetails.close();
        }
        db.close();
        return list;
    }
    private ImaDatabase getDb() {
        return ImaApplication.mDatabase;
    }

    /**
     * Header shows the current date, the support object's territory and the number of HCEs
     * completed today for this user and territory.
     */
    private void showSubheader() {
        text_date = (TextView) mainView.findViewById(R.id.text_date);
        text_territory = (TextView) mainView.findViewById(R.id.text_location);
        text_count = (TextView) mainView.findViewById(R.id.text_hcecount);
        mTerritory = ImaApplication.mSupport.getTerritory();
        text_date.setText(GetDateTime.currentTime());
        text_territory.setText(mTerritory);
        userId = ImaApplication.mSupport.getUserId();
        ImaDatabase imaDatabase=new ImaDatabase(getActivity());
        int hit = imaDatabase.getCompletedHcesCountBasedOnRouteId(GetDateTime.currentTimeForCollection(), userId,ImaApplication.mSupport.getTerritoryId(),true);
        text_count.setText("" + hit);
    }

    @Override
    public void onResume() {
        super.onResume();
        setBagList();
        setBagCounts(details.getHceID());
        showBagCountsOfWithoutBarcode(mBulkCollection);
    }

    /**
     * Builds the notification text. Each colour's total is scanned count plus manual bin count,
     * and a count that does not parse is taken as 0. Example: 2 scanned bags of colour row 0 and
     * bin1 "3" give 5 for that colour. With collect null only scanned bags are counted. Colour
     * names come from rows 0 to 4, so five rows are required.
     */
    public String Message(Collection collect) {

        ImaDatabase db = new ImaDatabase(getActivity());
        List<ColorList> list=new ArrayList<>();
        list=getColorCodeList(db);

        int bulk_1 = 0; int bulk_2 = 0;int bulk_3 = 0;int bulk_4 = 0;int bulk_5= 0;
        int meatlBag1 = 0, meatlBag2 = 0, meatlBag3 = 0, meatlBag4 = 0, meatlBag5 = 0;
        try{
            bulk_1 = Integer.parseInt(db.getSpecificBagCount(details.getHceID(), "" + list.get(0).getCode()));
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        try{
            bulk_2 = Integer.parseInt(db.getSpecificBagCount(details.getHceID(), "" + list.get(1).getCode()));
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        try{
            bulk_3 = Integer.parseInt(db.getSpecificBagCount(details.getHceID(), "" + list.get(2).getCode()));
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        try{
            bulk_4 = Integer.parseInt(db.getSpecificBagCount(details.getHceID(), "" + list.get(3).getCode()));
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        try{
            bulk_5 = Integer.parseInt(db.getSpecificBagCount(details.getHceID(), "" + list.get(4).getCode()));
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        // The manual bins are read from the given collection, so callers pick between the map's
        // bulk entry and mBulkCollection.
        if(collect!= null){
            try{meatlBag1 = Integer.parseInt(collect.getBin1());}catch (NumberFormatException e){e.printStackTrace();
            }
            try{
                meatlBag2 = Integer.parseInt(collect.getBin2());}catch (NumberFormatException e){e.printStackTrace();
            }
            try{
                meatlBag3 = Integer.parseInt(collect.getBin3());
                }catch (NumberFormatException e){
                e.printStackTrace();
            }
            try{
                meatlBag4 = Integer.parseInt(collect.getBin4());
                }catch (NumberFormatException e){
                e.printStackTrace();
            }
            try{
                meatlBag5 = Integer.parseInt(collect.getBin5());
                }catch (NumberFormatException e){
                e.printStackTrace();

            }
        }

        int bag0=bulk_1+meatlBag1;
        int bag1=bulk_2+meatlBag2;
        int bag2=bulk_3+meatlBag3;
        int bag3=bulk_4+meatlBag4;
        int bag4=bulk_5+meatlBag5;

        return GetDateTime.currentTime() + " Greenfield has just collected "
                + list.get(0).getColor()+ " "+bag0+" "+list.get(1).getColor()+ " "+bag1+" "+list.get(2).getColor()+ " "+bag2+" "+list.get(3).getColor()+ " "+bag3
                + " "+list.get(4).getColor()+ " "+bag4+ " bags from your establishment " + details.getHceName();
    }

    /**
     * Fills both collections with the same HCE, device, route, territory, invoice, lapse text,
     * user, confirmation and time. Only the bag collection gets fresh scanned counts here. Each
     * keeps its own type, R.string.bag or R.string.bulk.
     */
    private void upDateCollectionDetails() {
        String lapseText=lapsCollection.getText().toString();
        mBagCollection.setHceID(details.getHceID());
        mBagCollection.setDeviceId(GetDeviceId.getDEviceImeNumber(getActivity()));
        // setBagCountsWithBarcode returns the same object it received, with bin1 to bin5 replaced
        // by scanned counts when colour rows exist.
        mBagCollection=setBagCountsWithBarcode(details.getHceID(),mBagCollection);
        mBagCollection.setRouteId(ImaApplication.getRouteId());
        mBagCollection.setTeritorryId(details.getTerritoryId());
        mBagCollection.setInvoiceSts(invoice);
        mBagCollection.setLapseText(lapseText);
        mBagCollection.setCollection_type(getString(R.string.bag));
        mBagCollection.setUserId(ImaApplication.mSupport.getUserId());
        mBagCollection.setConfirmationby(confirmationby);
        mBagCollection.setConfirmedOn(GetDateTime.currentTimeForCollection());
        mBulkCollection.setHceID(details.getHceID());
        mBulkCollection.setDeviceId(GetDeviceId.getDEviceImeNumber(getActivity()));
        mBulkCollection.setRouteId(ImaApplication.getRouteId());
        mBulkCollection.setTeritorryId(details.getTerritoryId());
        mBulkCollection.setInvoiceSts(invoice);
        mBulkCollection.setLapseText(lapseText);
        mBulkCollection.setCollection_type(getString(R.string.bulk));
        mBulkCollection.setUserId(ImaApplication.mSupport.getUserId());
        mBulkCollection.setConfirmationby(confirmationby);
        mBulkCollection.setConfirmedOn(GetDateTime.currentTimeForCollection());
    }

    /**
     * Runs only when some bag exists. A new dialog is built on every call, and its text depends on
     * id: 0 email, 1 SMS, 2 call.
     */
    private void showAlert(final int id) {
        if(isBagIsAvailable()) {
            dialgue = new Dialog(getActivity());
            dialgue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialgue.setContentView(R.layout.custom_alert);
            dialgue.show();
            text = (TextView) dialgue.findViewById(R.id.text_subject);
            but_OK = (Button) dialgue.findViewById(R.id.but_ok);
            but_cancel = (Button) dialgue.findViewById(R.id.but_cancel);

            if (id == 0) {
                text.setText(getString(R.string.alert_sendemail));
            } else if (id == 1) {
                text.setText(getString(R.string.alert_sendsms));
            } else if (id == 2) {
                text.setText(getString(R.string.alert_call));
            }
            but_OK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The location permission is asked before any send; on grant,
                    // initLocationManager refreshes coordinates and then the chosen action runs.
                    // The dialog is dismissed at once after the request is made as well.
                    new RxPermissions(getActivity())
                            .request(Manifest.permission.ACCESS_FINE_LOCATION)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) throws Exception {
                                    if (granted) {
                                        dialgue.dismiss();
                                        initLocationManager();
                                        sendSmsMailCall(id);
                                    } else {
                                        dialgue.dismiss();
                                        showDialogue(getString(R.string.no_location_permission));
                                    }
                                }
                            });
                    dialgue.dismiss();
                }
            });
            but_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialgue.dismiss();

                }
            });
        }else{
            Toast.makeText(getActivity(),getString(R.string.please_collect_bags),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each branch first clears the digital signature of the map's bag entry, or of the bulk entry
     * if there is no bag entry. If setCollectionListMap has not run yet, both lookups return null
     * and nothing changes. confirmationby is then set for the chosen channel.
     */
    private void sendSmsMailCall(int id) {
        if (id == 0) {
            confirmationby="1";
            if(collectionList.get(getString(R.string.bag))!=null){
                collectionList.get(getString(R.string.bag)).setDigisignature("");
            }else if(collectionList.get(getString(R.string.bulk))!=null){
                collectionList.get(getString(R.string.bulk)).setDigisignature("");
            }
            final ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage("Loading...");
            progress.show();
            // An address that is null, empty or the literal text "null" counts as missing, and the
            // user gets a toast instead.
            if(details.getEmail()!=null&&!details.getEmail().equalsIgnoreCase("")&&!details.getEmail().equalsIgnoreCase("null")){
                LogUtils.v("mail",details.getEmail());
                // Mail is sent on a background thread. Toasts, the dialog's message and the next
                // screen go through runOnUiThread.
                // getActivity() returns null if the fragment is detached before this runs.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkStatus.isInternetConnectionActive(getActivity())) {
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.setMessage("Sending ...");
                                    }
                                });
                                // The body comes from Message with the map's bulk entry, or
                                // mBulkCollection when that entry is null. Any exception thrown
                                // while sending goes to the catch below.
                                new SendMailTLS(getResources().getString(R.string.app_name),Message(collectionList.get(getString(R.string.bulk))!=null?collectionList.get(getString(R.string.bulk)):mBulkCollection),details.getEmail());
                                progress.cancel();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.cancel();
                                        Toast.makeText(getActivity(), "Successfully Mail Send .", Toast.LENGTH_LONG).show();
                                        // Moves on to the completion screen only after a send that
                                        // did not throw; failures and missing connectivity leave
                                        // the user here.
                                        setFragmentTransaction();
                                    }
                                });
                            } catch (final Exception e) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.cancel();
                                        LogUtils.v("email",e.getMessage());
                                        Toast.makeText(getActivity(), "Connection issue occured ,please try again .", Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.cancel();
                                    Toast.makeText(getActivity(), "Unable to send mail. Check your internet connection", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                t.start();
            }else{
                progress.cancel();
                Toast.makeText(getActivity(), "Unable to send mail.No Valid Email Found", Toast.LENGTH_LONG).show();
            }
        } else if (id == 1) {
            try {
            if(collectionList.get(getString(R.string.bag))!=null){
                collectionList.get(getString(R.string.bag)).setDigisignature("");
            }else if(collectionList.get(getString(R.string.bulk))!=null){
                collectionList.get(getString(R.string.bulk)).setDigisignature("");
            }
            confirmationby="0";
                LogUtils.v("println", details.getSmsMobile() + " numbet");
                // Falls back to the contact phone when the SMS number is missing, empty or the
                // text "null"; if both are missing, a toast is shown.
                String phone = details.getSmsMobile();

                if(phone == null || phone.equalsIgnoreCase("") || phone.equalsIgnoreCase("null")){
                    phone=details.getContactPhone();
                }
                if (phone != null && !phone.equalsIgnoreCase("") && !phone.equalsIgnoreCase("null")) {
                    // The smsto: URI with "sms_body" pre-fills the message. Because it is started
                    // for a result, onActivityResult continues the flow on both OK and cancel.
                    String uri1 = "smsto:" + phone;
                    Uri uri = Uri.parse(uri1);
                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                    i.putExtra("sms_body", Message(collectionList.get(getString(R.string.bulk))!=null?collectionList.get(getString(R.string.bulk)):mBulkCollection));
                    i.putExtra("exit_on_sent", true);
                    startActivityForResult(i, SMS_ACTIVITRESULT);
                } else {
                    Toast.makeText(getActivity(), "No Phone Number Found .", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
                LogUtils.v("Exception",e.getMessage());
            }
        } else if( id == 2){
            if(collectionList.get(getString(R.string.bag))!=null){
                collectionList.get(getString(R.string.bag)).setDigisignature("");
            }else if(collectionList.get(getString(R.string.bulk))!=null){
                collectionList.get(getString(R.string.bulk)).setDigisignature("");
            }
            confirmationby="2";
            // On API 22 and below the call is placed directly with ACTION_CALL inside the
            // permission consumer. On later versions ACTION_DIAL only opens the dialer with the
            // number filled in. Both move straight on to the completion screen.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                new RxPermissions(getActivity())
                        .request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe(new Consumer<Boolean>() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                if (granted) {
                                    Intent intent1 = new Intent(Intent.ACTION_CALL);
                                    intent1.setData(Uri.parse("tel:" + details.getContactPhone()));
                                    getActivity().startActivity(intent1);
                                    setFragmentTransaction();
                                } else {

                                    showDialogue(getString(R.string.call_permission));
                                }
                            }
                        });

            }else {
                Intent intent1 = new Intent(Intent.ACTION_DIAL);
                intent1.setData(Uri.parse("tel:" + details.getContactPhone()));
                getActivity().startActivity(intent1);
                setFragmentTransaction();
            }

        }
    }


    /**
     * Same order as the signature path: stamp both collections first, then build the map, so
     * HCECompleteProcessFragment receives current values and the confirmationby set just before.
     */
    private void setFragmentTransaction() {

        Fragment fragment=new HCECompleteProcessFragment();
        Bundle bundle=new Bundle();
        bundle.putSerializable("details",details);
        upDateCollectionDetails();
        setCollectionListMap();
        bundle.putSerializable("collection",collectionList);
        fragment.setArguments(bundle);
        MainActivity.switchFrahments(fragment);
    }

    @Override
    public void onDelete(BagList item, int position) {
        LogUtils.v("delete", item.getId());
        if (mDialog == null) {
            mDialog = new Dialog(getActivity());
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.custom_prompt_delete);
            button_Ok = (Button) mDialog.findViewById(R.id.button_Ok);
            button_cancel = (Button) mDialog.findViewById(R.id.button_cancel);
            txt_Message = (TextView) mDialog.findViewById(R.id.txt_Message);
        }
        String message = "Do you want to delete this bag with code '" + item.getCode() + "' ?";
        txt_Message.setText(message);
        button_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is deleted from the database before the recount, so the stored bin count
                // no longer includes it. The list removal is then reported to the adapter at the
                // same position.
                deleteBagListItem(item, position);
                mDialog.dismiss();
                list.remove(position);
                adapter.notifyItemRemoved(position);
                noBagsButtonVisibilityLogic();
                getSpecificBagCountFromDbUPdateIntoCollection(item);
                setBagCounts(details.getHceID());
            }
        });
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.cancel();
                mDialog.dismiss();
            }
        });
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        } else
            mDialog.show();
    }

    /**
     * get specific bag count from db and update into collection
     * **/
    private void getSpecificBagCountFromDbUPdateIntoCollection(BagList item)
    {
        ImaDatabase db=new ImaDatabase(getActivity());
        List<ColorList> colorList=new ArrayList<>();
        colorList=getColorCodeList(db);
        String color1=colorList.get(0).getCode();
        String color2=colorList.get(1).getCode();
        String color3=colorList.get(2).getCode();
        String color4=colorList.get(3).getCode();
        String color5=colorList.get(4).getCode();
        if (item.getColor().equalsIgnoreCase(color1))
        {
            db.updateCollectionBagCount(getNoOfBags(details.getHceID(), color1), details.getHceID(), false, "bin1");
        } else if (item.getColor().equalsIgnoreCase(color2))
        {
            db.updateCollectionBagCount(getNoOfBags(details.getHceID(), color2), details.getHceID(), false, "bin2");
        } else if (item.getColor().equalsIgnoreCase(color3))
        {
            db.updateCollectionBagCount(getNoOfBags(details.getHceID(), color3), details.getHceID(), false, "bin3");
        } else if (item.getColor().equalsIgnoreCase(color4))
        {
            db.updateCollectionBagCount(getNoOfBags(details.getHceID(), color4), details.getHceID(), false, "bin4");
        } else if (item.getColor().equalsIgnoreCase(color5))
        {
            db.updateCollectionBagCount(getNoOfBags(details.getHceID(), color5), details.getHceID(), false, "bin5");
        }

    }

    /**
     * Counts are read again from the database, so a row inserted or deleted just before is already
     * reflected.
     */
    private int getNoOfBags(String hceId, String color) {
        return new ImaDatabase(getActivity()).getCounbtOfSpecificBag(hceId, color);
    }

    /**
     * Removes the bag row by its database id; the position is not used here.
     */
    private void deleteBagListItem(BagList item, int position) {
        ImaDatabase imaDatabase = new ImaDatabase(getActivity());
        imaDatabase.deletBag(item.getId());
    }

    /**
     * Stores the result of showLocationAlert in isShowed; nothing else in the shown code reads
     * that flag.
     */
    private void turnGPSOn(){
        isShowed=ImaApplication.showLocationAlert(locationManager,false);
    }


    /**
     * Expects a Location in the "loc" extra; an intent with no extras makes extra.get throw. A
     * received location updates the coordinates, dismisses any progress dialog and sets apiActive.
     * stopRceiver unregisters it.
     */
    BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            Location location = (Location) extra.get("loc");
            if (location != null) {
                latitude = "" + location.getLatitude();
                longitude = "" + location.getLongitude();
                LogUtils.v("Location ", TAG + latitude + " lng " + longitude);
                if(progress!=null){
                    progress.dismiss();
                }
                apiActive = true;
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==SMS_ACTIVITRESULT) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Toast.makeText(getActivity(), "Message Sent",
                            Toast.LENGTH_LONG).show();
                    setFragmentTransaction();
                    break;
                case Activity.RESULT_CANCELED:
                    setFragmentTransaction();
                    break;
                default:
                    break;
            }
        }

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocationManager();
                } else {
                    showDialogue("Unable To continue the Application");
                }

                return;
            }

        }
    }
}
