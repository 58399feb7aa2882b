/*
 * Holds one bag row as strings, and no setter checks its input. The scanner fills it by slicing
 * the scanned code, and which slices it takes depends on the code's length.
 */
package com.melronor.ima.pojo;

/**
 * One scanned bag, as kept in the bag_list table.
 */
public class BagList {

    private String id;
    private String code;
    /**
     * The code's first digit, matched against colorlist codes to choose the bin whose count is
     * updated.
     */
    private String color;
    private String hospital_id;
    /**
     * Filled by the scanner with the same digit as color.
     */
    private String type;
    private String time;
    private String mfg;
    /**
     * One digit at index 2 of a 20-digit code; two digits at [2,4) of a 13-digit code.
     */
    private String dist_butor;
    /**
     * Null for 13-digit codes; for 20-digit codes, the two digits at [3,5).
     */
    private String hce_type;
    /**
     * Eight digits from a 20-digit code, nine from a 13-digit one; for example, "3141234567890"
     * gives "234567890".
     */
    private String serial_number;
    /**
     * A string flag; new scans store "false".
     */
    private String isSynced;
    private String isOfflineSyncked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getHospital_id() {
        return hospital_id;
    }

    public void setHospital_id(String hospital_id) {
        this.hospital_id = hospital_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMfg() {
        return mfg;
    }

    public void setMfg(String mfg) {
        this.mfg = mfg;
    }

    public String getDist_butor() {
        return dist_butor;
    }

    public void setDist_butor(String dist_butor) {
        this.dist_butor = dist_butor;
    }

    public String getHce_type() {
        return hce_type;
    }

    public void setHce_type(String hce_type) {
        this.hce_type = hce_type;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public String getIsSynced() {
        return isSynced;
    }

    public void setIsSynced(String isSynced) {
        this.isSynced = isSynced;
    }

    public void setIsOfflineSyncked(String isOfflineSyncked) {
        this.isOfflineSyncked = isOfflineSyncked;
    }
}
