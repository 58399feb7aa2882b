/*
 * Carries one bag's barcode, colour code and time as strings, all set by the constructor and
 * changeable later through setters; it implements Serializable so instances can go through Java
 * serialization.
 */
package com.melronor.ima.pojo;

import java.io.Serializable;

public class BagsForJson implements Serializable {
    String barcode;
    String colorcode;
    String time;

    public BagsForJson(String barcode, String colorcode, String time) {
        this.barcode = barcode;
        this.colorcode = colorcode;
        this.time = time;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes and a null field prints as null, e.g.
        // BagsForJson{barcode='B1', colorcode='null', time='10:00'}.
        return "BagsForJson{" +
                "barcode='" + barcode + '\'' +
                ", colorcode='" + colorcode + '\'' +
                ", time='" + time + '\'' +
                '}';
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getColorcode() {
        return colorcode;
    }

    public void setColorcode(String colorcode) {
        this.colorcode = colorcode;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
