package com.melronor.ima.vision_barcode_reader;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * One code found in the camera's frame, as handed to BarcodeRetriever.onRetrievedMultiple.
 */
public class BarcodeGraphic {

    /**
     * The code as it was read; this class only holds it and never replaces it.
     */
    private final Barcode mBarcode;

    public BarcodeGraphic(Barcode barcode) {
        mBarcode = barcode;
    }

    public Barcode getBarcode() {
        return mBarcode;
    }
}
