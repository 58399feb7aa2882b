/*
 * Scans an HCE's QR code through an embedded barcode capture child fragment, looks the scanned
 * value up in the local database, shows the HCE's name and address, records a verified-on time and
 * then opens a bag or bulk collection screen. onCreateView fills the date, territory and count
 * header, wires the flash and proceed buttons and configures the capture, which calls back into
 * onRetrieved and the other BarcodeRetriever methods. qrCodeScanLogic stores the looked-up record
 * in details and shows the one proceed button that matches the HCE's collection mode. Each proceed
 * handler reads details, runs the territory and status checks, and picks a details screen or a
 * location screen depending on whether coordinates are stored. The pause, stop, detach and destroy
 * callbacks stop scanning; onResume and the dialog's OK button start it again.
 */
package com.melronor.ima.fragments;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.LogUtils;
import com.melronor.ima.vision_barcode_reader.BarcodeCapture;
import com.melronor.ima.vision_barcode_reader.BarcodeGraphic;
import com.melronor.ima.vision_barcode_reader.scanner.BarcodeRetriever;
import com.windsonline.ima.R;

import java.util.ArrayList;
import java.util.List;

public class ScannerFragment extends Fragment implements BarcodeRetriever {
    /**
     * Assigned in initBarcode from the child fragment manager; the flash toggle and the lifecycle
     * methods check it for null before use.
     */
    BarcodeCapture barcodeCapture;
    /**
     * Stays -1 in this class and is only read by the log line in qrCodeScanLogic.
     */
    int qrcodeid = -1;
    /**
     * Last value handed to qrCodeScanLogic; an empty string skips the database lookup.
     */
    String qrcode = "";
    /**
     * Set to true when either proceed button is clicked and reset to false in onResume.
     */
    protected boolean active;
    /**
     * HCE record from the most recent successful lookup; both proceed handlers read its ID and
     * pass the whole object on under the key "details".
     */
    protected HceDetail details;
    private Button imag_proceed;
    private Button imag_proceed_bulk;
    private String TAG = "ScannerFragment";
    private ImageView flashButton;
    private TextView text_date;
    private TextView text_territory;
    private TextView text_count;
    private String mTerritory;
    private String userId;
    private TextView scanText, scanSubText;
    /**
     * Set to true at the end of each scan handled by qrCodeScanLogic, including an empty value or
     * an unknown code.
     */
    protected boolean barcodeScanned;
    private TextView header, subheader;
    private View mainView;

    public ScannerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mainView must be assigned before showSubheader runs, because that method finds its
        // TextViews through mainView.
        mainView = inflater.inflate(R.layout.fragment_scanner,
                container, false);
        showSubheader();
        scanText = (TextView) mainView.findViewById(R.id.scanText);
        scanSubText = (TextView) mainView.findViewById(R.id.scanSubText);
        header = (TextView) mainView.findViewById(R.id.text_scanner);
        subheader = (TextView) mainView.findViewById(R.id.textView1);
        imag_proceed = (Button) mainView.findViewById(R.id.imag_proceed);
        imag_proceed_bulk = (Button) mainView.findViewById(R.id.imag_proceed_bulk);
        flashButton = (ImageView) mainView.findViewById(R.id.imag_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flasOnOff();
            }
        });
        // Bag collection path: with both coordinates stored it opens HCEBagDetailsFragment with
        // "lat" and "lng" added; otherwise it opens HCELocationFragment with "value" 0.
        imag_proceed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                active = true;
                ImaDatabase db = new ImaDatabase(getActivity());
                // The HCE must pass both the territory check and the status check before any
                // collection screen opens; otherwise a dialog explains which check failed. The
                // status is looked up within the current territory, so the territory goes first.
                if (db.checkHceUnderTerritory(details.getHceID())) {
                    if (db.checkHceStatus(details.getHceID())) {
                        // Element 0 is passed on as "lat" and element 1 as "lng"; for example
                        // ["12.9", null] fails the null check and goes to the location screen.
                        ArrayList<String> latlong = new ImaDatabase(
                                getActivity()).selectLocation(details.getHceID());
                        // An empty list means no location is stored and is routed the same way as
                        // a missing coordinate.
                        if (latlong.size() > 0) {
                            if ((latlong.get(0) != null)
                                    && (latlong.get(1) != null)) {
                                Fragment fragment = new HCEBagDetailsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("details",
                                        details);
                                bundle.putString("lat", latlong.get(0));
                                bundle.putString("lng", latlong.get(1));
                                fragment.setArguments(bundle);
                                MainActivity.switchFrahments(fragment);
                            } else {
                                Fragment fragment = new HCELocationFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("details",
                                        details);
                                bundle.putInt("value", 0);
                                fragment.setArguments(bundle);
                                MainActivity.switchFrahments(fragment);
                            }
                        } else {
                            Fragment fragment = new HCELocationFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("details", details);
                            bundle.putInt("value", 0);
                            fragment.setArguments(bundle);
                            MainActivity.switchFrahments(fragment);
                        }
                    } else {
                        showDialogue(getActivity().getResources().getString(R.string.invalid_status));
                    }
                } else {
                    showDialogue(getActivity().getResources().getString(R.string.hce_under_territoy));
                }
            }
        });
        // Bulk collection path, with the same checks and routing as the bag button but targeting
        // HCEbulkCollectionFragment or HCELocationForBulkFragment.
        imag_proceed_bulk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                active = true;
                ImaDatabase db = new ImaDatabase(getActivity());
                if (db.checkHceUnderTerritory(details.getHceID())) {
                    if (db.checkHceStatus(details.getHceID())) {
                        ArrayList<String> latlong = new ImaDatabase(
                                getActivity()).selectLocation(details.getHceID());
                        if (latlong.size() > 0) {
                            if ((latlong.get(0) != null)
                                    && (latlong.get(1) != null)) {
                                Fragment fragment = new HCEbulkCollectionFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("details",
                                        details);
                                bundle.putString("lat", latlong.get(0));
                                bundle.putString("lng", latlong.get(1));
                                fragment.setArguments(bundle);
                                MainActivity.switchFrahments(fragment);
                            } else {
                                Fragment fragment = new HCELocationForBulkFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("details",
                                        details);
                                bundle.putInt("value", 0);
                                fragment.setArguments(bundle);
                                MainActivity.switchFrahments(fragment);
                            }
                        } else {
                            Fragment fragment = new HCELocationForBulkFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("details", details);
                            bundle.putInt("value", 0);
                            fragment.setArguments(bundle);
                            MainActivity.switchFrahments(fragment);
                        }
                    } else {
                        showDialogue(getActivity().getResources().getString(R.string.invalid_status));
                    }
                } else {
                    showDialogue(getActivity().getResources().getString(R.string.hce_under_territoy));
                }
            }
        });
        // The flash toggle is shown only on devices that report a camera flash; INVISIBLE keeps
        // its space in the layout.
        if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            flashButton.setVisibility(View.VISIBLE);
        } else {
            flashButton.setVisibility(View.INVISIBLE);
        }
        // Runs after all views are found, since scan callbacks write to scanText, header and the
        // proceed buttons.
        initBarcode();
        return mainView;
    }

    /**
     * Picks the icon for the state being switched to, flips the capture's flash flag and calls
     * refresh(true) to apply it; for example with flash off the icon becomes full_light and the
     * flag becomes true.
     */
    private void flasOnOff() {
        if (barcodeCapture != null) {
            if (!barcodeCapture.getShowFlash()) {
                flashButton.setImageResource(R.drawable.full_light);
                barcodeCapture.setShowFlash(!barcodeCapture.getShowFlash());
                barcodeCapture.refresh(true);
            } else {
                flashButton.setImageResource(R.drawable.off_light);
                barcodeCapture.setShowFlash(!barcodeCapture.getShowFlash());
                barcodeCapture.refresh(true);
            }
        }
    }

    /**
     * Requires a BarcodeCapture child with id barcode in the layout; registering this fragment as
     * the retrieval target is what routes results to onRetrieved and the other callbacks. It is
     * set for a single scan, no touch callback, autofocus, flash off, all barcode formats and the
     * back camera, then resume and refresh start the preview.
     */
    private void initBarcode() {
        barcodeCapture = (BarcodeCapture) getChildFragmentManager()
                .findFragmentById(R.id.barcode);
        barcodeCapture.setRetrieval(this);

        barcodeCapture.setShowDrawRect(true).setSupportMultipleScan(false)
                .setTouchAsCallback(false).shouldAutoFocus(true)
                .setShowFlash(false).setBarcodeFormat(Barcode.ALL_FORMATS)
                .setCameraFacing(CameraSource.CAMERA_FACING_BACK)
                .setShouldShowText(true);
        barcodeCapture.resume();
        barcodeCapture.refresh(true);
    }

    /**
     * Message is final so the OK listener can read it. Because a scan stops the scanner, OK
     * cancels the dialog and restarts scanning; if the text contains the no-camera-permission
     * string it also switches to HCEQrCodeScanningFragment.
     */
    private void showDialogue(final String Message) {
        final Dialog dialogue = new Dialog(getActivity());
        dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogue.setContentView(R.layout.custom_alert_new);
        Button okButton = (Button) dialogue.findViewById(R.id.button_Ok);
        TextView mMessageTextView = (TextView) dialogue
                .findViewById(R.id.txt_Message);
        mMessageTextView.setText(Message);
        dialogue.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogue.cancel();
                refreshCamera();
                if (Message.contains(getString(R.string.no_camera_permission))) {
                    MainActivity.switchFrahments(new HCEQrCodeScanningFragment());
                }
            }
        });
    }

    /**
     * Unlike onResume this has no null check, so it depends on initBarcode having set
     * barcodeCapture.
     */
    private void refreshCamera() {
        barcodeCapture.resume();
        barcodeCapture.refresh(true);
    }

    /**
     * method which was used to display the sub heading which contains Date,
     * Territory and count of the HCE's
     */
    private void showSubheader() {
        // The count is the number of completed HCEs for today's collection date, the logged-in
        // user and the current territory ID, with the final argument passed as true.
        text_date = (TextView) mainView.findViewById(R.id.text_date);
        text_territory = (TextView) mainView.findViewById(R.id.text_location);
        text_count = (TextView) mainView.findViewById(R.id.text_hcecount);
        mTerritory = ImaApplication.mSupport.getTerritory();
        text_date.setText(GetDateTime.currentTime());
        text_territory.setText(mTerritory);
        userId = ImaApplication.mSupport.getUserId();
        int count = new ImaDatabase(getActivity())
                .getCompletedHcesCountBasedOnRouteId(
                        GetDateTime.currentTimeForCollection(), userId,
                        ImaApplication.mSupport.getTerritoryId(), true);
        // Appending "" turns the count into text, since TextView.setText(int) would read an int as
        // a string resource ID.
        text_count.setText(count + "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopScanning is null-guarded, so this and the stop, detach and destroy callbacks may run
        // even if initBarcode never did.
        stopScanning();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag set by a proceed click, so it is false again when the user comes back to
        // this screen.
        active = false;
        if (barcodeCapture != null) {
            // Restarts the preview stopped in onPause, but only once initBarcode has assigned the
            // capture.
            barcodeCapture.resume();
            barcodeCapture.refresh(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopScanning();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopScanning();
    }

    private void stopScanning() {
        if (barcodeCapture != null)
            barcodeCapture.stopScanning();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScanning();
    }

    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private boolean isVerifiedOnExist(String hceId) {
        ImaDatabase db = new ImaDatabase(getActivity());
        // Decides in qrCodeScanLogic whether the verified-on time is updated in an existing row or
        // inserted as a new one.
        return db.isVrifiedOnExcist(hceId);
    }

    @Override
    public void onRetrieved(final Barcode barcode) {
        Log.v(TAG, "BArcode " + barcode.displayValue);
        qrCodeScanLogic(barcode.displayValue);
        barcodeCapture.stopScanning();
    }

    private void qrCodeScanLogic(final String bardCode) {

        // The work is posted with runOnUiThread so the views are changed on the main thread
        // whichever thread delivers the callback.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The scan result text takes the place of the scanner header and subheader.
                scanText.setVisibility(View.VISIBLE);
                header.setVisibility(View.INVISIBLE);
                subheader.setVisibility(View.INVISIBLE);
                qrcode = bardCode;
                if (!qrcode.equals("")) {
                    LogUtils.v("println", "qrcodeid " + qrcodeid);

                    // A null result means the code matches no HCE and leads to the invalid-ID text
                    // and dialog below.
                    details = ImaDatabase.getInstance(getActivity()).getQRCodeDetails(
                            qrcode);
                    if (details != null) {


                        // The comparison ignores case, so "bags" or "Bags" shows the bag button;
                        // any other mode shows the bulk button.
                        if (details.getHce_collectionmode().equalsIgnoreCase("BAGS")) {
                            imag_proceed.setVisibility(View.VISIBLE);
                            imag_proceed_bulk.setVisibility(View.INVISIBLE);
                        } else {
                            imag_proceed.setVisibility(View.INVISIBLE);
                            imag_proceed_bulk.setVisibility(View.VISIBLE);
                        }

                        // Hides the flash toggle once a known HCE has been scanned.
                        flashButton.setVisibility(View.INVISIBLE);

                        // The label is changed only when both name and affiliation are present;
                        // otherwise scanText keeps its previous text.
                        if (details.getHceName() != null && details.getAffiliation() != null) {

                            scanText.setText(details.getHceName() + "-" + details.getAffiliation());
                        }

                        // Starts from address1 and appends address2 and address3 when non-empty,
                        // adding a comma only if text already exists; for example "", "B St", "C
                        // Town" gives "B St,C Town".
                        String scanSublabelText = details.getAddress1();

                        if (details.getAddress2() != null && !details.getAddress2().equals("")) {
                            if (scanSublabelText.equals("")) {
                                scanSublabelText = scanSublabelText + details.getAddress2();
                            } else {
                                scanSublabelText = scanSublabelText + "," + details.getAddress2();
                            }
                        }

                        if (details.getAddress3() != null && !details.getAddress3().equals("")) {
                            if (scanSublabelText.equals("")) {
                                scanSublabelText = scanSublabelText + details.getAddress3();
                            } else {
                                scanSublabelText = scanSublabelText + "," + details.getAddress3();
                            }
                        }

                        scanSubText.setText(scanSublabelText);

                        ImaDatabase database = new ImaDatabase(getActivity());
                        // The verified-on time, formatted dd-MM-yyyy HH:mm:ss, is stored on
                        // details and written to the database, updating an existing row for this
                        // HCE instead of inserting a second one.
                        details.setVeriFiedOn(ImaApplication
                                .getCurrentTime("dd-MM-yyyy HH:mm:ss"));
                        if (isVerifiedOnExist(details.getHceID())) {
                            database.updateVerifiedOnInTable(
                                    details.getHceID(), details.getVeriFiedOn());
                        } else {
                            database.insertVerifiedOnInTable(
                                    details.getHceID(), details.getVeriFiedOn());
                        }

                        stopScanning();
                    } else {
                        scanText.setText(R.string.inavlid_hceid);
                        stopScanning();
                        // The dialog's OK button restarts scanning, so the user can try another
                        // code.
                        showDialogue(getActivity().getResources().getString(R.string.inavlid_hceid));
                    }
                }
                barcodeScanned = true;

            }
        });

    }

    @Override
    public void onRetrievedMultiple(Barcode closetToClick,
                                    List<BarcodeGraphic> barcode) {
        // Builds the selected code followed by a numbered list; for example two graphics with
        // values X and Y add "1. X" and "2. Y" on separate lines.
        String message = "Code selected : " + closetToClick.displayValue
                + "\n\nother codes in frame include : \n";
        int index = 0;
        for (BarcodeGraphic b : barcode) {
            message += (++index) + ". " + b.getBarcode().displayValue + "\n";
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        barcodeCapture.stopScanning();
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {

        // Each pass overwrites result, so the toast shows only the last item's value, and an empty
        // array gives an empty toast.
        String result = "";
        for (int i = 0; i < sparseArray.size(); i++) {
            Barcode item = sparseArray.valueAt(i);
            result = item.displayValue;
        }

        Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
        barcodeCapture.stopScanning();
    }

    @Override
    public void onRetrievedFailed(String reason) {
        // Shows the failure reason; the dialog's OK button restarts scanning.
        showDialogue(reason);

    }

    @Override
    public void onPermissionRequestDenied() {
        // This exact string is what showDialogue matches to send the user to
        // HCEQrCodeScanningFragment after OK.
        showDialogue(getString(R.string.no_camera_permission));

    }

    @Override
    public void onPermissionGranded() {

    }

}
