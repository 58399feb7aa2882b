/*
 * Holds ten string attributes of one HCE bag entry, such as its id, number, barcode, colour,
 * serial number and territory. Each is read and written through a plain getter and setter with no
 * checks or conversion.
 */
package com.melronor.ima.pojo;

public class BagBarCode {

    /**
     * Fields are package-private and start as null, so classes in this package can bypass the
     * accessors, and any value never set reads back as null.
     */
    String hce_id;
    String hce_number;
    String hce_barcode;
    String code;
    String color;
    String serial_number;
    String mfg;
    String distibutor;
    String type_of_hce;
    String terittorry;

    public String getHce_id() {
        return hce_id;
    }

    public void setHce_id(String hce_id) {
        this.hce_id = hce_id;
    }

    public String getHce_barcode() {
        return hce_barcode;
    }

    public void setHce_barcode(String hce_barcode) {
        this.hce_barcode = hce_barcode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getMfg() {
        return mfg;
    }

    public void setMfg(String mfg) {
        this.mfg = mfg;
    }

    public String getDistibutor() {
        return distibutor;
    }

    public void setDistibutor(String distibutor) {
        this.distibutor = distibutor;
    }

    public String getType_of_hce() {
        return type_of_hce;
    }

    public void setType_of_hce(String type_of_hce) {
        this.type_of_hce = type_of_hce;
    }

    public String getTerittorry() {
        return terittorry;
    }

    public void setTerittorry(String terittorry) {
        this.terittorry = terittorry;
    }

    /**
     * The hce_number and serial_number accessors sit after the others, not in field order.
     */
    public String getHce_number() {
        return hce_number;
    }

    public void setHce_number(String hce_number) {
        this.hce_number = hce_number;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }
}
