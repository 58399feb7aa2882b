/*
 * Scans a bag code with the back camera and returns a valid code to the calling activity. onCreate
 * inflates the layout and asks for camera permission. Once permission is granted, initBarcode
 * registers this activity as the BarcodeCapture retriever. Every scan callback then goes to
 * barCodeScanLogic, which either finishes with RESULT_OK and a "qrcode" extra or shows an error
 * text and stays open. A missing camera or refused permission ends in cancelRequest. The
 * awaitingPermission flag carries a permission answer that arrives later back into buscinessLogic.
 */
package com.melronor.ima.barcode_activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.melronor.ima.base.BaseActivity;
import com.melronor.ima.pojo.BagList;
import com.melronor.ima.util.LogUtils;
import com.melronor.ima.vision_barcode_reader.BarcodeCapture;
import com.melronor.ima.vision_barcode_reader.BarcodeGraphic;
import com.melronor.ima.vision_barcode_reader.scanner.BarcodeRetriever;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.windsonline.ima.R;

import io.reactivex.functions.Consumer;

import java.math.BigInteger;
import java.util.List;

public class BarCodeScannerWebViewActivity extends BaseActivity implements BarcodeRetriever {
    private static final String TAG = "BarCodeScannerActivity";


    private View mainView;
    private Button BTNclose;
    private ImageView flashButton;
    /**
     * Single dialog reused by showDialogue; it is built on the first call and only its message
     * changes afterwards.
     */
    Dialog dialogue;

    private TextView subheader;
    private TextView header;
    protected boolean previewing;
    protected boolean barcodeScanned;
    private Button scanButton;
    protected boolean active;
    private boolean mPreviewing = true;

    private TextView scanSubText;
    private TextView scanText;

    BarcodeCapture barcodeCapture;
    protected boolean flash;

    int qrcodeid = -1;
    /**
     * Display value of the last scan; cleared again when the value fails isValidQrCode.
     */
    String qrcode = "";
    /** True while the camera permission dialog waits for the user's answer. */
    private boolean awaitingPermission;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must run first because buscinessLogic reads the inflated views; when it returns
        // true, cancelRequest has already called finish, so the layout is never set.
        initView();
        boolean isCancel = buscinessLogic();
        if (isCancel)
            return;
        setContentView(mainView);

    }

    /**
     * Returns true only when the activity was cancelled; it returns false both when scanning is
     * set up and while the permission answer is pending, in which case the callback in
     * isCameraAvailable calls this method again.
     */
    private boolean buscinessLogic() {

        scanButton.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the flash button's layout space on devices without a
        // flash.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            flashButton.setVisibility(View.VISIBLE);
        else
            flashButton.setVisibility(View.INVISIBLE);
        // isCameraAvailable reads a flag that the permission callback sets; while the user has not
        // answered the permission dialog it is false, and the answer sets up or cancels later.
        if (isCameraAvailable()) {
            initBarcode();
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes and starts a new instance with the same intent, so the caller's
                    // extras carry over to the fresh scan.
                    finish();

                    startActivity(getIntent());
                }
            });
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flasOnOff();
                }
            });
            BTNclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }else if (!awaitingPermission) {
            // Reached when there is no camera, or permission was refused before subscribe
            // returned; the caller gets RESULT_CANCELED.
            cancelRequest();
            return true;
        }
        return false;
    }

    private void initView() {
        mainView = getLayoutInflater().inflate(
                R.layout.fragment_web_view_bag_scanner, null, false);
        scanButton = (Button) mainView.findViewById(R.id.imag_scan);
        scanText = (TextView) mainView.findViewById(R.id.scanText);
        scanSubText = (TextView) mainView.findViewById(R.id.scanSubText);
        header = (TextView) mainView.findViewById(R.id.text_scanner);
        subheader = (TextView) mainView.findViewById(R.id.textView1);
        BTNclose = (Button) mainView.findViewById(R.id.BTNclose);
        flashButton = (ImageView) mainView.findViewById(R.id.imag_flash);

    }

    /**
     * Configures the barcode capture fragment and starts scanning.
     */
    private void initBarcode() {
        // Registering this activity as retriever routes onRetrieved, onRetrievedMultiple,
        // onBitmapScanned and onRetrievedFailed here; scanning starts single-code, all formats,
        // back camera, flash off.
        barcodeCapture = (BarcodeCapture) getSupportFragmentManager().findFragmentById(R.id.cameraPreview);
        barcodeCapture.setRetrieval(this);
        barcodeCapture.setShowDrawRect(true)
                .setSupportMultipleScan(false)
                .setTouchAsCallback(false)
                .shouldAutoFocus(true)
                .setShowFlash(false)
                .setBarcodeFormat(Barcode.ALL_FORMATS)
                .setCameraFacing(CameraSource.CAMERA_FACING_BACK)
                .setShouldShowText(true);
        barcodeCapture.resume();
        barcodeCapture.refresh(true);
    }


    private void flasOnOff() {
        if (barcodeCapture != null) {

            // Both branches flip showFlash and refresh; the icon is set to the state being
            // switched to, full_light when turning the flash on.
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


    @Override
    protected void onResume() {
        super.onResume();
        // Stays null until permission is granted and initBarcode has run.
        if (barcodeCapture != null) {
            barcodeCapture.resume();
            barcodeCapture.refresh(true);
        }
        mPreviewing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopScanning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopScanning();

    }

    @Override
    protected void onStop() {
        super.onStop();
        stopScanning();
    }

    /**
     * stop camera
     */
    private void stopScanning() {
        // barcodeCapture is null when scanning was never set up, so pause, stop and destroy all
        // pass through this check.
        if (barcodeCapture != null)
            barcodeCapture.stopScanning();

    }

    @Override
    public void onPermissionGranded() {

    }

    @Override
    public void onPermissionRequestDenied() {
        // A denial reported by the capture fragment shows the same message as a denial seen in
        // isCameraAvailable.
        showDialogue(getString(R.string.no_camera_permission));
    }

    /**
     * Returns true only when permission was granted before subscribe returned and the device has a
     * camera; a later answer leaves the result false and sets awaitingPermission instead.
     */
    public boolean isCameraAvailable() {

        // One-element arrays let the anonymous Consumer write results that the enclosing method
        // reads after subscribe returns.
        final boolean isCameraAvailable[] = {false};
        final boolean answered[] = {false};
        // Request permission

        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions
                    .request(Manifest.permission.CAMERA)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            answered[0] = true;
                            if (granted) {
                                isCameraAvailable[0] = true;
                                PackageManager pm = getPackageManager();
                                // The granted flag is overwritten by the hardware check, so
                                // granted permission on a device without a camera still yields
                                // false.
                                isCameraAvailable[0] = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
                                // Granted after this method returned: scanning is set up now.
                                if (awaitingPermission) {
                                    awaitingPermission = false;
                                    // Re-entering buscinessLogic calls isCameraAvailable again,
                                    // which requests the permission once more before setting up
                                    // scanning.
                                    buscinessLogic();
                                }

                            } else {
                                isCameraAvailable[0] = false;
                                showDialogue(getString(R.string.no_camera_permission));
                                if (awaitingPermission) {
                                    awaitingPermission = false;
                                    cancelRequest();
                                }
                            }
                        }
                    });
            // If the callback already ran during subscribe, answered is true and nothing is
            // pending; otherwise the callback uses this flag to resume or cancel.
            awaitingPermission = !answered[0];
        } else {
            // No camera hardware: no request is made and awaitingPermission keeps its value.
            isCameraAvailable[0] = false;
            showDialogue(getString(R.string.no_camera));
        }
        return isCameraAvailable[0];
    }

    /**
     * cancel camera request
     */
    public void cancelRequest() {
        Intent dataIntent = new Intent();
        // The caller reads the reason from the ZBarConstants.ERROR_INFO extra.
        dataIntent.putExtra(ZBarConstants.ERROR_INFO, "Camera unavailable");
        setResult(Activity.RESULT_CANCELED, dataIntent);
        finish();

    }


    private void barCodeScanLogic(final Barcode result) {
        // The view changes and finish are posted to the UI thread, whatever thread the scanner
        // callback used; a null result is ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (result != null) {
                    previewing = false;
                    scanText.setVisibility(View.VISIBLE);
                    header.setVisibility(View.INVISIBLE);
                    subheader.setVisibility(View.INVISIBLE);
                    qrcode = "";
                    qrcode = result.displayValue;
                    barcodeScanned = true;
                    LogUtils.v("qrcode", "normal :" + qrcode);

                    BagList bagList = new BagList();
                    final boolean isValidSBagId = isValidQrCode(qrcode);
                    // An invalid code leaves the activity open with an error text in scanText
                    // instead of returning.
                    if (!isValidSBagId) {
                        scanText.setText(R.string.inavlid_bag_code);
                        qrcode = "";
                        mPreviewing = false;
                        LogUtils.v("qrcode", "invalid :" + qrcode);
                    } else {
                        // The caller receives the code under the "qrcode" extra with RESULT_OK.
                        Intent dataIntent = new Intent();
                        dataIntent.putExtra("qrcode",qrcode);
                        setResult(Activity.RESULT_OK,dataIntent);
                        finish();

                    }
                }



            }
        });
    }

    /**
     * For example, "1234567890123" is accepted (13 digits, starts with 1); "6234567890123" fails
     * the first-digit test, a 12-digit code fails the length test, and "12345abc90123" throws
     * while parsing and returns false.
     */
    private boolean isValidQrCode(String code) {
        try {
            if (code.length() == 20 || code.length() == 13) {
                String firstDigit = "" + code.charAt(0);/* only numeric codes starting with 1 to 5 are accepted */

                // Any character BigInteger cannot parse throws NumberFormatException, caught below
                // as invalid.
                BigInteger intQrCode=new BigInteger(code);

                if (intQrCode.compareTo(new BigInteger("1"))>0){
                    if (firstDigit.equalsIgnoreCase("1")) {
                        return true;
                    } else if (firstDigit.equalsIgnoreCase("2")) {
                        return true;
                    } else if (firstDigit.equalsIgnoreCase("3")) {
                        return true;
                    } else if (firstDigit.equalsIgnoreCase("4")) {
                        return true;
                    } else if (firstDigit.equalsIgnoreCase("5")) {
                        return true;
                    }
                }

            }
        } catch (NumberFormatException e) {
            LogUtils.e("Exception", e.getMessage());
            return false;
        }
        return false;
    }


    private void showDialogue(String msg) {

        if (dialogue == null) {
            dialogue = new Dialog(this);
            dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogue.setContentView(R.layout.custom_alert_new);
        }
        Button button_ok = (Button) dialogue.findViewById(R.id.button_Ok);
        TextView txt_Message = (TextView) dialogue.findViewById(R.id.txt_Message);
        txt_Message.setText(msg);
        if (!dialogue.isShowing()) {
            dialogue.show();
        }

        // The OK listener is set again on each call; it cancels the shared dialog, which stays
        // cached for the next message.
        button_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogue.cancel();

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult gives the caller RESULT_CANCELED with no data.
        finish();
    }

    //FOR SCANNING

    @Override
    public void onRetrieved(Barcode barcode) {
        barCodeScanLogic(barcode);
    }

    @Override
    public void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcode) {
        // Only the barcode closest to the touch is used; the list of graphics is ignored.
        barCodeScanLogic(closetToClick);
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {

        String barcode = "";
        Barcode result = null;
        // After the loop, result holds the last entry, and only that one reaches barCodeScanLogic;
        // an empty array passes null, which barCodeScanLogic ignores.
        for (int size = 0; size < sparseArray.size(); size++) {
            result = sparseArray.valueAt(size);
            if (result != null && result.displayValue != null && result.displayValue.equalsIgnoreCase(""))
                barcode = result.displayValue;
            LogUtils.v(TAG, barcode);
        }
        barCodeScanLogic(result);
        barcodeCapture.stopScanning();
    }

    @Override
    public void onRetrievedFailed(String reason) {
        // Shows the failure reason from the capture fragment in the shared dialog.
        showDialogue(reason);
    }

}
