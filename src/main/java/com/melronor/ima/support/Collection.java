/*
 * Holds one collection record as plain strings, plus an integer status and a JSON array of bags.
 * Each field is set and read through its own accessor, with no validation or conversion. Both
 * constructors leave every field at its Java default, so values come only from the setters.
 * toString prints a subset of the fields for logging.
 */
package com.melronor.ima.support;

import java.io.Serializable;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Collection implements Serializable {

    private static final String TAG = "Collection";

    private String id;
    private String collection_type;
    private String geo_lng;
    private String geo_lat;
    private String deviceid;
    private String routeid;
    private String hceid;
    private String userid;
    private String bin1;
    private String bin2;
    private String bin3;
    private String bin4;
    private String bin5;
    /**
     * Because this is an int, a new record reports 0 here and in toString, while every String
     * field reads null until it is set.
     */
    private int invoicests;
    private String lapsetext;
    private String confirmationby;
    private String confirmedOn;
    private String digisignature;
    private String teritorryId;
    private String processedOn;
    /**
     * The setter keeps the caller's own array, so later changes to that array show through
     * getArr_bags.
     */
    private JSONArray arr_bags;


    public String getCollection_type() {
        return collection_type;
    }

    public void setCollection_type(String collection_type) {
        this.collection_type = collection_type;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProcessedOn() {
        return processedOn;
    }

    public void setProcessedOn(String processedOn) {
        this.processedOn = processedOn;
    }


    public JSONArray getArr_bags() {
        return arr_bags;
    }

    public void setArr_bags(JSONArray arr_bags) {
        this.arr_bags = arr_bags;
    }


    public String getUserId() {
        return userid;
    }

    public void setUserId(String UserId) {
        this.userid = UserId;
    }

    public Collection(JSONObject obj) throws HttpException {
    }

    /**
     * Coordinates are kept as text exactly as given; nothing here parses them or checks their
     * range.
     */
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

    /**
     * The five bin values are independent strings, each stored unchanged.
     */
    public String getBin1() {
        return bin1;
    }

    public void setBin1(String bin1) {
        this.bin1 = bin1;
    }

    public String getBin2() {
        return bin2;
    }

    public void setBin2(String bin2) {
        this.bin2 = bin2;
    }

    public String getBin3() {
        return bin3;
    }

    public void setBin3(String bin3) {
        this.bin3 = bin3;
    }

    public String getBin4() {
        return bin4;
    }

    public void setBin4(String bin4) {
        this.bin4 = bin4;
    }

    public String getBin5() {
        return bin5;
    }

    public void setBin5(String bin5) {
        this.bin5 = bin5;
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
        return confirmedOn;
    }

    public void setConfirmedOn(String confirmedOn) {
        this.confirmedOn = confirmedOn;
    }

    public String getDigisignature() {
        return digisignature;
    }

    public void setDigisignature(String digisignature) {
        this.digisignature = digisignature;
    }


    public String getTeritorryId() {
        return teritorryId;
    }

    public void setTeritorryId(String teritorryId) {
        this.teritorryId = teritorryId;
    }


    public Collection() {
        super();
    }

    /**
     * Leaves out id, geo_lng, geo_lat, teritorryId, processedOn and arr_bags. A field that was
     * never set prints as null, for example DeviceId=null.
     */
    @Override
    public String toString() {
        return "Collection [" +
                "DeviceId=" + deviceid + ", RouteId=" + routeid + ", HceID="
                + hceid + ", bin1=" + bin1 + ", bin2=" + bin2 + ", bin3="
                + bin3 + ", bin4=" + bin4 + ", bin5=" + bin5 + ", InvoiceSts="
                + invoicests + ", lapseText=" + lapsetext + ", confirmationby="
                + confirmationby + ", confirmedOn=" + confirmedOn + ", collection_type=" + collection_type + ", digisignature=" + digisignature + ", UserId=" + userid + "]";

    }
}
