package com.melronor.ima.vision_barcode_reader.scanner;

import android.util.SparseArray;

import com.google.android.gms.vision.barcode.Barcode;
import com.melronor.ima.vision_barcode_reader.BarcodeGraphic;

import java.util.List;

/**
 * Callbacks of a BarcodeCapture: the codes its camera reads, and the state of the camera
 * permission.
 */
public interface BarcodeRetriever {

    /** One code was read (single-code mode). Called on the main thread. */
    void onRetrieved(Barcode barcode);

    /** Several codes are supported: the chosen one and every code in the frame. */
    void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcode);

    /** The codes found in a still picture. */
    void onBitmapScanned(SparseArray<Barcode> sparseArray);

    /** The camera could not be started; reason says why. */
    void onRetrievedFailed(String reason);

    /** Scanning was asked for while the camera permission is not granted. */
    void onPermissionRequestDenied();

    /** The camera permission is granted and the camera starts. */
    void onPermissionGranded();
}
