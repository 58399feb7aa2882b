/*
 * Lets the user enter or scan a bag code, checks its format, and loads a details page for that
 * code into a WebView. A lookup can start in three ways: typing 20 characters, tapping either
 * image, or double-tapping the field. Tapping an image with an empty field opens the scanner; with
 * text in the field, the text is checked first. Scanner results come back through onActivityResult
 * under request code 1 and go straight to getData. getData builds the URL from the Configuration
 * base, the code and stored credentials, then hides the scan hint views. One ProgressDialog and
 * one Dialog are created when first needed and reused after that.
 */
package com.melronor.ima.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melronor.ima.barcode_activity.BarCodeScannerWebViewActivity;
import com.melronor.ima.support.Configuration;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.windsonline.ima.R;

import io.reactivex.functions.Consumer;

import java.math.BigInteger;

/**
 * A simple {@link Fragment} subclass that scans or takes a bag code and shows
 * its details in a WebView.
 */
public class BagScannigWebViewFragment extends Fragment {

    private View mainView;
    private EditText EDTsearch;
    WebView mWebView;
    ImageView mImage, IMGscan;
    TextView textView1;
    LinearLayout layidication;
    /**
     * Created by showDialogue or showDialogu on first use and then reused, so both methods write
     * into the same dialog views.
     */
    Dialog dialogue;
    /**
     * Survives view re-creation because onCreateView only builds it when it is null; getData shows
     * and dismisses it.
     */
    private ProgressDialog progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_webviewbagdetails, container, false);
        EDTsearch = (EditText) mainView.findViewById(R.id.EDTsearch);
        mWebView = (WebView) mainView.findViewById(R.id.mWebView);
        mImage = (ImageView) mainView.findViewById(R.id.mImage);
        IMGscan = (ImageView) mainView.findViewById(R.id.IMGscan);
        textView1 = (TextView) mainView.findViewById(R.id.textView1);
        layidication = (LinearLayout) mainView.findViewById(R.id.layidication);

        // The scan hint views start out visible; getData hides them once a code is loaded and
        // shows them again when there is no connection.
        scanIdicationVisibleLogic(true);
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
        }
        mImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field means there is nothing to look up, so the scanner opens. Any
                // other text must pass isValidQrCode, which puts an error on the field when the
                // text fails.
                if (EDTsearch.getText().toString().equalsIgnoreCase("")) {
                    startScan();
                } else if (isValidQrCode(EDTsearch.getText().toString())) {
                    getData(EDTsearch.getText().toString());
                }
            }
        });

        // Double-tapping the search field opens the scanner whether or not the field already holds
        // text.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        startScan();
                        return true;
                    }
                });
        EDTsearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result means the EditText skips its own touch handling
                // only for events the detector reports as consumed.
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Takes the same branches as the mImage listener above.
        IMGscan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (EDTsearch.getText().toString().equalsIgnoreCase("")) {
                    startScan();
                } else if (isValidQrCode(EDTsearch.getText().toString())) {
                    getData(EDTsearch.getText().toString());
                }
            }
        });
        EDTsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only 20-character input starts a lookup by itself; a 13-character code, which
                // isValidQrCode also accepts, needs a tap on one of the images. Clearing the field
                // in scanIdicationVisibleLogic fires this with length 0, so it never loops back
                // into getData.
                if (s.length() == 20) {
                    if (isValidQrCode(EDTsearch.getText().toString())) {
                        getData(EDTsearch.getText().toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return mainView;
    }

    /**
     * Passing true shows the scan hint views; false hides them and clears the search field so the
     * next entry starts empty.
     */
    private void scanIdicationVisibleLogic(boolean isScanClickable) {
        if (isScanClickable) {
            IMGscan.setVisibility(View.VISIBLE);
            textView1.setVisibility(View.VISIBLE);
            layidication.setVisibility(View.VISIBLE);
        } else {
            IMGscan.setVisibility(View.GONE);
            textView1.setVisibility(View.GONE);
            layidication.setVisibility(View.GONE);
            EDTsearch.setText("");
        }

    }

    // Button onClick for scan
    private void startScan() {
        //check whether device has camera or not
        if (isCameraAvailable()) {
            //check internet connection whether it is active
            if (NetworkStatus.isInternetConnectionActive(getActivity())) {
                Intent intent = new Intent(getActivity(), BarCodeScannerWebViewActivity.class);
                // onActivityResult switches on this request code of 1 to pick up the scanned code.
                startActivityForResult(intent, 1);
            } else
                Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }

    }

    //camera permission check
    public boolean isCameraAvailable() {
        // The one-element array lets the anonymous Consumer set the flag, because an inner class
        // can only capture final locals. The method returns whatever the array holds at the moment
        // subscribe returns.
        final boolean[] isCameraAvailable = {false};
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            RxPermissions rxPermissions = new RxPermissions(getActivity());
            // If the user refuses, the no-permission dialog is shown and the flag stays false.
            rxPermissions.request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean isGranted) throws Exception {
                    if (isGranted) {
                        isCameraAvailable[0] = true;
                        PackageManager pm = getActivity().getPackageManager();
                        // After permission is granted, the camera feature is checked again, so the
                        // flag ends up equal to hasSystemFeature.
                        isCameraAvailable[0] = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
                    } else {
                        isCameraAvailable[0] = false;
                        showDialogue(getString(R.string.no_camera_permission));
                    }
                }
            });
        } else {
            // A device without the camera feature never reaches the permission request.
            isCameraAvailable[0] = false;
            showDialogue(getString(R.string.no_camera));
        }
        return isCameraAvailable[0];
    }


    private void getData(String barcode) {
        //Internet availability check
        if (NetworkStatus.isInternetConnectionActive(getActivity())) {
            // The loading dialog is shown only if it is not already up, so repeated calls do not
            // stack it.
            if (!progress.isShowing()) {
                progress.show();
                progress.setMessage(getString(R.string.loading));
            }
            // Retrieving user id and auth token
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // With no stored user id, string concatenation writes the literal text null into the
            // userid parameter; a missing token gives an empty authtoken.
            String userId = mPref.getString("user_id", null);
            String token = mPref.getString("token", "");

            // WebView for BagScanning
            String url = Configuration.getWebViewUrl() + "barcode=" + barcode + "&userid=" + userId + "&authtoken=" + token;
            // The URL is the Configuration base followed by the barcode, userid and authtoken
            // query parameters. The barcode is appended as given, so a code from the scanner
            // reaches here without passing through isValidQrCode.
            mWebView.loadUrl(url);
            // Hiding the hints also clears the search field, which is safe here because the code
            // has already been copied into the URL.
            scanIdicationVisibleLogic(false);
            progress.dismiss();
        } else {
            progress.dismiss();
            scanIdicationVisibleLogic(true);
            Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses one title-less Dialog built from custom_alert_new; if it is already showing, only its
     * message text changes. The OK listener is set again on every call and only cancels the
     * dialog, so the dialog can be shown again later.
     */
    private void showDialogue(String msg) {
        if (dialogue == null) {
            dialogue = new Dialog(getActivity());
            dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogue.setContentView(R.layout.custom_alert_new);
        }
        Button btnOk = (Button) dialogue.findViewById(R.id.button_Ok);
        TextView textView = (TextView) dialogue
                .findViewById(R.id.txt_Message);
        textView.setText(msg);
        if (!dialogue.isShowing()) {
            dialogue.show();
        }
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogue.cancel();
            }
        });
    }

    //hide Keyboard
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getView() is non-null only while the fragment's view exists, so this must be called
        // between onCreateView and the view's destruction.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    //Show Keyboard
    private void showKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request the system may ignore, and it has effect only once EDTsearch
        // is attached to the window.
        inputMethodManager.showSoftInput(EDTsearch, InputMethodManager.SHOW_IMPLICIT);


    }

    //showdialogue
    private void showDialogu(String msg) {
        // Shares the dialogue field with showDialogue, so whichever method runs first builds the
        // dialog that the other one reuses.
        if (dialogue == null) {
            dialogue = new Dialog(getActivity());
            dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogue.setContentView(R.layout.custom_alert_new);
        }
        Button btnOk = (Button) dialogue.findViewById(R.id.button_Ok);
        TextView textView = (TextView) dialogue.findViewById(R.id.txt_Message);
        textView.setText(msg);
        if (!dialogue.isShowing()) {
            dialogue.show();
        }
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogue.cancel();
            }
        });
    }

    public BagScannigWebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Checks, in order: length 13 or 20, that BigInteger can parse the text, a value above 1, no
     * space, and a first digit from 1 to 5. Each failure sets an error on EDTsearch and returns
     * false. For example, 1000000000123 passes, 6000000000123 fails on its first digit, and a
     * 12-character entry gets Invalid Field !.
     */
    private boolean isValidQrCode(String barcode) {
        try {

            // An empty string throws here, and the catch turns that into the invalid bag code
            // error.
            String firstLetter = String.valueOf(barcode.charAt(0));
            if (barcode.length() == 20 || barcode.length() == 13) {
                // Text that is not a number throws NumberFormatException, which the catch reports
                // as an invalid code. A leading minus sign does parse, but the value is then not
                // above 1, so the code is rejected.
                BigInteger bigInt = new BigInteger(barcode);
                if (bigInt.compareTo(new BigInteger("1")) > 0) {

                    if (barcode.contains(" ")) {
                        EDTsearch.setError(getString(R.string.inavlid_bag_code));
                        return false;
                    } else if (firstLetter.equalsIgnoreCase("1")) {
                        return true;
                    } else if (firstLetter.equalsIgnoreCase("2")) {
                        return true;
                    } else if (firstLetter.equalsIgnoreCase("3")) {
                        return true;
                    } else if (firstLetter.equalsIgnoreCase("4")) {
                        return true;
                    } else if (firstLetter.equalsIgnoreCase("5")) {
                        return true;
                    } else {

                        EDTsearch.setError(getString(R.string.inavlid_bag_code));
                        return false;
                    }
                } else {

                    EDTsearch.setError(getString(R.string.inavlid_bag_code));
                    return false;
                }
            } else {
                EDTsearch.setError("Invalid Field !");
                return false;
            }
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
            EDTsearch.setError(getString(R.string.inavlid_bag_code));
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed scans are ignored, so the field and the hint views stay as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The scanner activity returns the code under the qrcode extra.
                    String qrcode = data.getStringExtra("qrcode");
                    getData(qrcode);
                    break;
            }
        }
    }

}
