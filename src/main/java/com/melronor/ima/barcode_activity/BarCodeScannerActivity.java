package com.melronor.ima.barcode_activity;

import android.Manifest;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.base.BaseActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.pojo.BagList;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.util.LogUtils;
import com.melronor.ima.vision_barcode_reader.BarcodeCapture;
import com.melronor.ima.vision_barcode_reader.BarcodeGraphic;
import com.melronor.ima.vision_barcode_reader.scanner.BarcodeRetriever;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.windsonline.ima.R;

import io.reactivex.functions.Consumer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans the bags of one HCE (extra "details", an HceDetail) and stores every valid code the way
 * the bag screen stores a typed code (HCEBagDetailsFragment barcode20Logic / barcode13Logic). It
 * keeps scanning until BTNclose; the bag screen reloads its list from the database in onResume.
 */
public class BarCodeScannerActivity extends BaseActivity implements BarcodeRetriever {
    private static final String TAG = "BarCodeScannerActivity";

    private HceDetail details;
    private TextView scanText;
    private TextView scanSubText;
    private Button BTNclose;
    private Dialog dialogue;

    BarcodeCapture barcodeCapture;
    /** Set once the camera permission is granted; onResume restarts scanning only then. */
    private boolean cameraAllowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code_scanner);
        // Every stored bag, the duplicate check and the HCE check use this extra, so the screen
        // needs it set.
        details = (HceDetail) getIntent().getSerializableExtra("details");

        scanText = (TextView) findViewById(R.id.scanText);
        scanSubText = (TextView) findViewById(R.id.scanSubText);
        BTNclose = (Button) findViewById(R.id.BTNclose);
        BTNclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fragment comes from the layout; its results come back through the BarcodeRetriever
        // methods below.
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

        // Scanning starts only once the permission is there; without it the user is told and the
        // screen closes.
        new RxPermissions(this)
                .request(Manifest.permission.CAMERA)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            cameraAllowed = true;
                            barcodeCapture.resume();
                        } else {
                            showDialogue(getString(R.string.no_camera_permission), true);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraAllowed)
            barcodeCapture.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops on every pause; onResume restarts it only once the camera permission was
        // granted.
        barcodeCapture.stopScanning();
    }

    /**
     * Stores one scanned code. Valid codes are 13 or 20 digits starting with 1 to 5; a 20-digit
     * code must also carry this HCE's barcode at [3,12). The outcome is shown in scanText, and
     * scanning goes on.
     */
    private void barCodeScanLogic(Barcode result) {
        if (result == null || result.displayValue == null)
            return;
        String qrCode = result.displayValue;
        LogUtils.v(TAG, "scanned :" + qrCode);
        scanText.setVisibility(View.VISIBLE);
        scanSubText.setText(qrCode);

        if (!isValidQrCode(qrCode)) {
            scanText.setText(R.string.inavlid_bag_code);
            return;
        }
        ImaDatabase db = new ImaDatabase(this);
        // A code already stored for this HCE is not stored again; the screen says so and keeps
        // scanning.
        if (db.isBagSubmitted(qrCode, details.getHceID())) {
            scanText.setText(R.string.bag_submitted);
            return;
        }

        BagList barCode = new BagList();
        barCode.setCode(qrCode);
        // Example: "12345678901234567890" gives colour and type "1", mfg "2", distributor "3", HCE
        // barcode "456789012", hce_type "45" and serial "34567890".
        barCode.setColor(qrCode.substring(0, 1));
        barCode.setHospital_id(details.getHceID());
        // As on the bag screen, the type is the colour digit.
        barCode.setType(qrCode.substring(0, 1));
        barCode.setTime(ImaApplication.getCurrentTime("dd-MM-yyyy HH:mm:ss"));
        barCode.setMfg(qrCode.substring(1, 2));
        // The HCE check runs before anything is written, so a bag for another HCE leaves the
        // database unchanged.
        if (qrCode.length() == 20) {
            // [3,12) is the HCE barcode: type + territory + number.
            if (!qrCode.substring(3, 12).equalsIgnoreCase(details.getHce_barcode())) {
                scanText.setText(R.string.bag_not_for_the_hce);
                return;
            }
            barCode.setDist_butor(qrCode.substring(2, 3));
            barCode.setHce_type(qrCode.substring(3, 5));
            barCode.setSerial_number(qrCode.substring(12, 20));
        } else {
            // A 13-digit code carries no HCE; it is taken for the current one.
            barCode.setDist_butor(qrCode.substring(2, 4));
            barCode.setHce_type(null);
            barCode.setSerial_number(qrCode.substring(4, 13));
        }
        // A new bag starts unsynced for both the online and the offline sync.
        barCode.setIsSynced("false");
        barCode.setIsOfflineSyncked("false");

        ImaDatabase.getInstance(this).createBagList(barCode);
        // This is counted after the insert, so the stored bin count includes this bag.
        updateBagCount(barCode);
        scanText.setText(qrCode);
        scanSubText.setText("");
    }

    /**
     * The bin count step of the bag screen (getSpecificBagCountFromDbUPdateIntoCollection): colour
     * row i of colorlist is bin i+1, and the value stored is that colour's bag count, the stored
     * bag included.
     */
    private void updateBagCount(BagList item) {
        ImaDatabase db = new ImaDatabase(this);
        List<String> colorCodes = new ArrayList<>();
        Cursor colorCodeList = db.getColorCodeList();
        // The colour table must have a "code" column, and its row order decides the bin numbers.
        while (colorCodeList.moveToNext()) {
            colorCodes.add(colorCodeList.getString(colorCodeList.getColumnIndex("code")));
        }
        colorCodeList.close();
        db.close();
        // Only the first five colours have bins, bin1 to bin5. A bag of any later colour is
        // stored, but no bin count changes.
        for (int i = 0; i < colorCodes.size() && i < 5; i++) {
            String color = colorCodes.get(i);
            if (item.getColor().equalsIgnoreCase(color)) {
                int count = new ImaDatabase(this).getCounbtOfSpecificBag(details.getHceID(), color);
                db.updateCollectionBagCount(count, details.getHceID(), false, "bin" + (i + 1));
                break;
            }
        }
    }

    /**
     * The bag screen's rule: 13 or 20 characters, an integer above 1 without spaces, first digit
     * 1 to 5.
     */
    private boolean isValidQrCode(String barCode) {
        try {
            // Length is checked first: anything other than 13 or 20 characters is rejected without
            // parsing.
            if (barCode.length() != 20 && barCode.length() != 13)
                return false;
            if (barCode.contains(" "))
                return false;
            // The parse throws on letters and other non-numeric text. A leading sign passes the
            // parse but then fails the first-digit check.
            if (new BigInteger(barCode).compareTo(BigInteger.ONE) <= 0)
                return false;
            char first = barCode.charAt(0);
            return first >= '1' && first <= '5';
        } catch (NumberFormatException e) {
            LogUtils.e("Exception", e.getMessage());
            return false;
        }
    }

    /**
     * One dialog reused for every message; with close set, its OK button also closes the screen.
     */
    private void showDialogue(String msg, final boolean close) {
        // The dialog is built once and reused, so a second message replaces the text of a dialog
        // already showing.
        if (dialogue == null) {
            dialogue = new Dialog(this);
            dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogue.setContentView(R.layout.custom_alert_new);
        }
        Button button_ok = (Button) dialogue.findViewById(R.id.button_Ok);
        TextView txt_Message = (TextView) dialogue.findViewById(R.id.txt_Message);
        txt_Message.setText(msg);
        if (!dialogue.isShowing())
            dialogue.show();
        // The OK handler is replaced on every call, so close follows the most recent message.
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogue.cancel();
                if (close)
                    finish();
            }
        });
    }

    //FOR SCANNING

    @Override
    public void onRetrieved(Barcode barcode) {
        barCodeScanLogic(barcode);
    }

    @Override
    public void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcode) {
        barCodeScanLogic(closetToClick);
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
        // Each code found in the bitmap goes through the same checks and is stored on its own.
        for (int i = 0; i < sparseArray.size(); i++)
            barCodeScanLogic(sparseArray.valueAt(i));
    }

    @Override
    public void onRetrievedFailed(String reason) {
        // A retrieval failure is shown, but the screen stays open and scanning can go on.
        showDialogue(reason, false);
    }

    @Override
    public void onPermissionRequestDenied() {
        showDialogue(getString(R.string.no_camera_permission), true);
    }

    @Override
    public void onPermissionGranded() {

    }
}
