/*
 * Carries one collection record: location, device, route, user, confirmation and signature
 * strings, five per-bin totals, an integer status and two JSON arrays of bags. Every non-transient
 * field goes through Java's default serialization. writeObject and readObject carry the two arrays
 * as JSON text written after those fields, so both methods must handle the arrays in the same
 * order. parseCollectionCursor turns a non-empty cursor into an instance. The JSONObject and
 * no-argument constructors leave every field at its default.
 */
package com.melronor.ima.support;

import android.database.Cursor;

import com.melronor.ima.util.LogUtils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionNew implements Serializable {

    private static final String TAG = "CollectionNew";

    private String geo_lng;
    private String geo_lat;
    private String deviceid;
    private String routeid;
    private String hceid;
    private String userid;
    private String total_bin1;
    private String total_bin2;
    private String total_bin3;
    private String total_bin4;
    private String total_bin5;

    /**
     * Because this is an int, it reads 0 until it is set, while the String fields read null.
     */
    private int invoicests;
    private String lapsetext;
    private String confirmationby;
    private String confirmedon;
    private String digisignature;
    private String verifiedon;

    // JSONArray is not Serializable: the two bag lists are written as their JSON text instead
    // (writeObject, readObject).
    private transient JSONArray arr_bags;
    private transient JSONArray total_arr_bags;

    /**
     * Per-bin totals are kept as strings and stored as given, with no numeric check.
     */
    public String getTotal_bin1() {
        return total_bin1;
    }

    public void setTotal_bin1(String total_bin1) {
        this.total_bin1 = total_bin1;
    }

    public String getTotal_bin2() {
        return total_bin2;
    }

    public void setTotal_bin2(String total_bin2) {
        this.total_bin2 = total_bin2;
    }

    public String getTotal_bin3() {
        return total_bin3;
    }

    public void setTotal_bin3(String total_bin3) {
        this.total_bin3 = total_bin3;
    }

    public String getTotal_bin4() {
        return total_bin4;
    }

    public void setTotal_bin4(String total_bin4) {
        this.total_bin4 = total_bin4;
    }

    public String getTotal_bin5() {
        return total_bin5;
    }

    public void setTotal_bin5(String total_bin5) {
        this.total_bin5 = total_bin5;
    }

    public JSONArray getArr_bags() {
        return arr_bags;
    }

    public JSONArray getTotal_arr_bags() {
        return total_arr_bags;
    }

    public void setTotal_arr_bags(JSONArray total_arr_bags) {
        this.total_arr_bags = total_arr_bags;
    }

    public void setArr_bags(JSONArray arr_bags) {
        this.arr_bags = arr_bags;
    }

    /**
     * defaultWriteObject must come first so that readObject can call defaultReadObject before
     * reading the extra values. arr_bags and then total_arr_bags follow as two objects in that
     * order, each either null or the array's JSON text. For example, an arr_bags holding one
     * object whose key a is 1 is written as the string [{"a":1}].
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(arr_bags == null ? null : arr_bags.toString());
        out.writeObject(total_arr_bags == null ? null : total_arr_bags.toString());
    }

    /**
     * Mirrors writeObject: the default fields, then the bag string, then the totals string. A null
     * string restores a null array. Text that JSONArray cannot parse becomes an
     * InvalidObjectException carrying the parse message, because readObject cannot declare
     * JSONException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String bags = (String) in.readObject();
        String totalBags = (String) in.readObject();
        try {
            arr_bags = bags == null ? null : new JSONArray(bags);
            total_arr_bags = totalBags == null ? null : new JSONArray(totalBags);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    public String getUserId() {
        return userid;
    }

    public void setUserId(String UserId) {
        this.userid = UserId;
    }

    public CollectionNew(JSONObject obj) throws HttpException {

    }

    public String getGEO_lng() {
        return geo_lng;
    }

    public void setGEO_lng(String gEOLng) {
        geo_lng = gEOLng;
    }

    public String getGEO_lat() {
        return geo_lat;
    }

    public void setGEO_lat(String gEOLat) {
        geo_lat = gEOLat;
    }

    public String getDeviceId() {
        return deviceid;
    }

    public void setDeviceId(String deviceId) {
        deviceid = deviceId;
    }

    public String getRouteId() {
        return routeid;
    }

    public void setRouteId(String routeId) {
        routeid = routeId;
    }

    public String getHceID() {
        return hceid;
    }

    public void setHceID(String hceID) {
        hceid = hceID;
    }


    public int getInvoiceSts() {
        return invoicests;
    }

    public void setInvoiceSts(int invoicests) {
        this.invoicests = invoicests;
    }

    public String getLapseText() {
        return lapsetext;
    }

    public void setLapseText(String lapseText) {
        this.lapsetext = lapseText;
    }

    public String getConfirmationby() {
        return confirmationby;
    }

    public void setConfirmationby(String confirmationby) {
        this.confirmationby = confirmationby;
    }

    public String getConfirmedOn() {
        return confirmedon;
    }

    public void setConfirmedOn(String confirmedOn) {
        this.confirmedon = confirmedOn;
    }

    public String getDigisignature() {
        return digisignature;
    }

    public void setDigisignature(String digisignature) {
        this.digisignature = digisignature;
    }

    public String getVerifiedon() {
        return verifiedon;
    }

    public void setVerifiedon(String verifiedon) {
        this.verifiedon = verifiedon;
    }

    public CollectionNew() {
        super();
    }


    /**
     * Logs a warning and returns null for a null cursor or one with no rows. Otherwise it returns
     * a new CollectionNew whose fields keep their defaults, since nothing is read from the cursor.
     */
    public static CollectionNew parseCollectionCursor(Cursor cursor) {

        CollectionNew collection = null;

        if (cursor == null || cursor.getCount() == 0) {

            LogUtils.w(TAG, "Cann't parse Cursor, bacause cursor is null or empty.");
            return null;
        }

        // Position -1 means the cursor is before its first row. Moving only in that case leaves a
        // cursor that is already positioned on its current row.
        if (-1 == cursor.getPosition()) cursor.moveToFirst();

        collection = new CollectionNew();

        return collection;
    }


    /**
     * Prints every scalar field and arr_bags, but not total_arr_bags; a null array prints as null.
     */
    @Override
    public String toString() {
        return "CollectionNew{" +
                "deviceid='" + deviceid + '\'' +
                ", geo_lat='" + geo_lat + '\'' +
                ", geo_lng='" + geo_lng + '\'' +
                ", hceid='" + hceid + '\'' +
                ", invoicests=" + invoicests +
                ", routeid='" + routeid + '\'' +
                ", userid='" + userid + '\'' +
                ", confirmationby='" + confirmationby + '\'' +
                ", confirmedOn='" + confirmedon + '\'' +
                ", digisignature='" + digisignature + '\'' +
                ", lapsetext='" + lapsetext + '\'' +
                ", verifiedon='" + verifiedon + '\'' +
                ", total_bin1='" + total_bin1 + '\'' +
                ", total_bin2='" + total_bin2 + '\'' +
                ", total_bin3='" + total_bin3 + '\'' +
                ", total_bin4='" + total_bin4 + '\'' +
                ", total_bin5='" + total_bin5 + '\'' +
                ", arr_bags=" + arr_bags +
                '}';
    }
}
