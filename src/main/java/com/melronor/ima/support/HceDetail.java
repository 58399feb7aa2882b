/*
 * Holds one HCE record of contact, address, geo and status values, and turns database cursor rows
 * into lists of string maps. The object itself is a plain serializable bean filled by the long
 * constructor or by setters. The two static parsers never build HceDetail objects. Instead they
 * walk a cursor from its current position to the end and produce one HashMap per row. Neither
 * parser closes the cursor, so the caller keeps ownership of it.
 */
package com.melronor.ima.support;

import android.database.Cursor;
import android.text.TextUtils;

import com.melronor.ima.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HceDetail implements Serializable {

	
	private String hce_barcode;
	private String hce_collectionmode;
	/**
	 * All values, including coordinates and dates, are kept as strings exactly as supplied;
	 * nothing in this class parses or checks them.
	 */
	private String HceID, HceName, Affiliation, Email, smsMobile, contactPhone,
			Territory, Address1, Address2, Address3, City, State, Pin, GeoLat,
			GeoLng, UniqueQRCode,veriFiedOn,Status,TerritoryId,ConfirmedOn;
	public String getHce_barcode() {
		return hce_barcode;
	}

	public void setHce_barcode(String hce_barcode) {
		this.hce_barcode = hce_barcode;
	}

	public String getHce_collectionmode() {
		return hce_collectionmode;
	}

	public void setHce_collectionmode(String hce_collectionmode) {
		this.hce_collectionmode = hce_collectionmode;
	}

	public String getVeriFiedOn() {
		return veriFiedOn;
	}

	public void setVeriFiedOn(String veriFiedOn) {
		this.veriFiedOn = veriFiedOn;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public String getHceID() {
		return HceID;
	}

	public void setHceID(String hceID) {
		HceID = hceID;
	}

	public String getHceName() {
		return HceName;
	}

	public void setHceName(String hceName) {
		HceName = hceName;
	}

	public String getAffiliation() {
		return Affiliation;
	}

	public void setAffiliation(String affiliation) {
		Affiliation = affiliation;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getSmsMobile() {
		return smsMobile;
	}

	public void setSmsMobile(String smsMobile) {
		this.smsMobile = smsMobile;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public String getTerritory() {
		return Territory;
	}

	public void setTerritory(String territory) {
		Territory = territory;
	}

	public String getAddress1() {
		return Address1;
	}

	public void setAddress1(String address1) {
		Address1 = address1;
	}

	public String getAddress2() {
		return Address2;
	}

	public void setAddress2(String address2) {
		Address2 = address2;
	}

	public String getAddress3() {
		return Address3;
	}

	public void setAddress3(String address3) {
		Address3 = address3;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		City = city;
	}

	public String getState() {
		return State;
	}

	public void setState(String state) {
		State = state;
	}

	public String getPin() {
		return Pin;
	}

	public void setPin(String pin) {
		Pin = pin;
	}

	public String getGeoLat() {
		return GeoLat;
	}

	public void setGeoLat(String geoLat) {
		GeoLat = geoLat;
	}

	public String getGeoLng() {
		return GeoLng;
	}

	public void setGeoLng(String geoLng) {
		GeoLng = geoLng;
	}

	public String getUniqueQRCode() {
		return UniqueQRCode;
	}

	public void setUniqueQRCode(String uniqueQRCode) {
		UniqueQRCode = uniqueQRCode;
	}

	/**
	 * After uniqueQRCode the parameters come in a different order from the field declarations:
	 * TerritoryId, Status, verifiedOn, ConfirmedOn, barcode, then collection mode. Positional
	 * callers must follow this list, not the field list.
	 */
	public HceDetail(String hceID, String hceName, String affiliation,
			String email, String smsMobile, String contactPhone,
			String territory, String address1, String address2,
			String address3, String city, String state, String pin,
			String geoLat, String geoLng, String uniqueQRCode,String TerritoryId,
			String Status, String verifiedOn, String ConfirmedOn, String hce_barcode,
			String hce_collectionmode) {
		super();
		HceID = hceID;
		HceName = hceName;
		Affiliation = affiliation;
		Email = email;
		this.smsMobile = smsMobile;
		this.contactPhone = contactPhone;
		Territory = territory;
		Address1 = address1;
		Address2 = address2;
		Address3 = address3;
		City = city;
		State = state;
		Pin = pin;
		GeoLat = geoLat;
		GeoLng = geoLng;
		UniqueQRCode = uniqueQRCode;
		this.TerritoryId = TerritoryId;
		this.veriFiedOn = verifiedOn;
		this.Status=Status;
		this.ConfirmedOn = ConfirmedOn;
		this.hce_barcode = hce_barcode;
		this.hce_collectionmode = hce_collectionmode;
		
	}

	/**
	 * Leaves every field null until setters fill them.
	 */
	public HceDetail() {
	}

	/**
	 * The printed text covers most fields but leaves out TerritoryId, Status and ConfirmedOn.
	 */
	@Override
	public String toString() {
		return "HceDetail [HceID=" + HceID + ", HceName=" + HceName
				+ ", Affiliation=" + Affiliation + ", Email=" + Email
				+ ", smsMobile=" + smsMobile + ", contactPhone=" + contactPhone
				+ ", Territory=" + Territory + ", Address1=" + Address1
				+ ", Address2=" + Address2 + ", Address3=" + Address3
				+ ", City=" + City + ", State=" + State + ", verifiedOn=" +veriFiedOn
				+ ", Pin=" + Pin + ", GeoLat=" + GeoLat + ", GeoLng=" + GeoLng
				+ ", hce_barcode=" + hce_barcode + ", hce_collectionmode=" + hce_collectionmode
				+", UniqueQRCode="
				+ UniqueQRCode + "]";
	}

	/**
	 * Builds one map per remaining cursor row, reading HceName, Affiliation and Address1 to
	 * Address3 by column name. Each map has the keys fletter, name_id and addr2.
	 */
	public static List<HashMap<String, String>> parsehceNames(Cursor cursor) {

		List<HashMap<String, String>> hcelist = new ArrayList<HashMap<String, String>>();
		while (cursor.moveToNext()) {
			// a faulty row is logged and skipped
			try{
			HashMap<String, String> row = new HashMap<String, String>();
			String name = cursor.getString(cursor
					.getColumnIndex("HceName"));
			LogUtils.v("println","name  " + name);
			String AffiName = cursor.getString(cursor
					.getColumnIndex("Affiliation"));
			String addr1 = cursor.getString(
					cursor.getColumnIndex("Address1"));
			String addr2 = cursor.getString(
					cursor.getColumnIndex("Address2"));
			String addr3 = cursor.getString(
					cursor.getColumnIndex("Address3"));
			// Only non-null, non-empty address lines are kept, so blanks leave no stray commas at
			// the join below. For example, "12 Main", "" and "Pune" become "12 Main,Pune", and
			// three blanks give an empty string.
			List<String> Addreslist = new ArrayList<String>();
			
			if (addr1 != null && !addr1.contentEquals("")) {
				Addreslist.add(addr1);
			}
			if (addr2 != null && !addr2.contentEquals("")) {
				Addreslist.add(addr2);
			}
			if (addr3 != null && !addr3.contentEquals("")) {
				Addreslist.add(addr3);
			}
			
			
			// With a null name the fletter key is simply absent. Otherwise it holds the
			// upper-cased first character, so "ravi" gives "R". An empty name makes charAt throw,
			// which the catch turns into a skipped row.
			if(name!=null)
			{
			row.put("fletter", "" + Character.toUpperCase(name.charAt(0)));

			}
			// For example, name "Ravi" and affiliation "City Clinic" give "Ravi -City Clinic".
			row.put("name_id", name + " -" +AffiName);
			
			// The addr2 key carries all kept address lines, not only Address2.
			row.put("addr2",TextUtils.join(",", Addreslist));
			hcelist.add(row);
			}catch(Exception e){LogUtils.e("Exception",e.getMessage());}
		}
		return hcelist;
	}

	/**
	 * Copies HceName, GeoLat and GeoLng of each remaining row into the keys name, lat and lng,
	 * unchanged and possibly null. Unlike parsehceNames it has no per-row catch, so any exception
	 * ends the whole call.
	 */
	public static List<HashMap<String, String>> parsehceLocations(
			Cursor cursor) {

		List<HashMap<String, String>> hcelist = new ArrayList<HashMap<String, String>>();

		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			String name = cursor.getString(cursor
					.getColumnIndex("HceName"));
			String lat = cursor.getString(cursor
					.getColumnIndex("GeoLat"));
			String lng = cursor.getString(cursor
					.getColumnIndex("GeoLng"));

			row.put("name", name);
			row.put("lat", lat);
			row.put("lng", lng);

			hcelist.add(row);
		}
		return hcelist;
	}

	public String getTerritoryId()
	{
		return TerritoryId;
	}

	public void setTerritoryId(String territoryId) {
		TerritoryId = territoryId;
	}

}
