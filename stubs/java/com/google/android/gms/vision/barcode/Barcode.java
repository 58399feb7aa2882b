/*
 * Stand-in for Google vision's Barcode, written for this project: a code that the camera stand-in
 * (CameraSource) saw, with its format and value.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int EAN_13 = 32;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode(int format, String value) {
        this.format = format;
        this.rawValue = value;
        this.displayValue = value;
    }

    @Override
    public String toString() {
        return "Barcode{format=" + format + ", value=" + rawValue + "}";
    }
}
