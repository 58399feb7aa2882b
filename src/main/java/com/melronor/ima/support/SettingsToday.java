/*
 * Holds one day's session settings: user, device, date, route, vehicle, crew roles, receipt
 * number, visit count and last route id. They are filled either by the full constructor or from a
 * single database row by parseSettings. parseSettings writes the route, crew, receipt and device
 * fields straight onto a new instance. It leaves the user, date and last route id null and the
 * visit count 0, so callers that need those must set them afterwards.
 */
package com.melronor.ima.support;

import android.database.Cursor;

import com.melronor.ima.util.LogUtils;

public class SettingsToday {
	
	private static String TAG = "SettingsToday";
	
	private String userid;
	private String deviceId;
	private String date_today;
	private String route;
	private String vehicle;
	private String incharge;
	private String supervisor;
	private String driver;
	private String picker;
	private String receiptno;
	
	/**
	 * Changes only through the constructor or setCount_Visits, so an instance made by
	 * parseSettings or the empty constructor holds 0.
	 */
	private long count_visits;
	
	private String last_route_id;
	
	
	public String getUserId() {
		return userid;
	}

	public void setUserId(String userid) {
		this.userid = userid;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDate_today() {
		return date_today;
	}

	public void setDate_today(String date_today) {
		this.date_today = date_today;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
	}

	public String getVehicle() {
		return vehicle;
	}

	public void setVehicle(String vehicle) {
	}

	public String getIncharge() {
		return incharge;
	}

	public void setIncharge(String incharge) {
	}

	public String getSupervisor() {
		return supervisor;
	}

	public void setSupervisor(String supervisor) {
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
	}

	public String getPicker() {
		return picker;
	}

	public void setPicker(String picker) {
	}

	public SettingsToday(String userid,String deviceId,String date_today,String route,String vehicle,String incharge,String supervisor,String driver,String picker,String receiptno,String last_route_id,long count_visits) {
		
		this.userid = userid;
		this.deviceId = deviceId;
		this.date_today = date_today;
		this.route = route;
		this.vehicle = vehicle;
		this.incharge = incharge;
		this.supervisor = supervisor;
		this.driver = driver;
		this.picker = picker;
		this.receiptno = receiptno;
		this.last_route_id = last_route_id;
		
		this.count_visits=count_visits;
		
	}
	
	public String getLast_Route_Id() {
		return last_route_id;
	}

	public void setLast_Route_Id(String last_route_id) {
		this.last_route_id = last_route_id;
	}
	
public long getCount_Visits() {
		
		return count_visits;
	
	}
	
	public void setCount_Visits(long count_visits) {
		this.count_visits = count_visits;
	}
	

	
	
	
	public String getReceiptNo() {
		return receiptno;
	}

	public void setReceiptNo(String receiptno) {
		this.receiptno = receiptno;
	}

	/**
	 * Leaves every reference field null and count_visits at 0; parseSettings starts from this and
	 * fills the fields it reads.
	 */
	public SettingsToday() {
	}
	/**
	 * Expects a cursor with exactly one row. A null cursor, zero rows, or two or more rows all log
	 * the warning and return null, so a query returning 2 rows gives null rather than its first
	 * row, and callers must check for null.
	 */
	public static SettingsToday parseSettings(Cursor c){
		
		if (c == null || c.getCount()==0 || c.getCount()>1) {
			
			LogUtils.w(TAG, "Cann't parse Cursor, bacause cursor is null or empty.");
			
			return null;
		}
		
		else{
			
			// A freshly queried cursor sits before its first row, so the row must be selected
			// before any getString call.
			c.moveToFirst();
			
			SettingsToday mSettings = new SettingsToday();
			
			// Columns are looked up by name on each read, so the order of columns in the query
			// does not matter.
			mSettings.route = c.getString(c.getColumnIndex("set_terittory"));
			mSettings.deviceId = c.getString(c.getColumnIndex("set_receipt"));
			mSettings.receiptno = c.getString(c.getColumnIndex("set_receipt"));
			mSettings.vehicle = c.getString(c.getColumnIndex("set_vehicl"));
			mSettings.incharge = c.getString(c.getColumnIndex("set_officer"));
			mSettings.supervisor = c.getString(c.getColumnIndex("set_supervisor"));
			mSettings.driver = c.getString(c.getColumnIndex("set_driver"));
			mSettings.picker = c.getString(c.getColumnIndex("set_picker"));
			
			
			return mSettings;
		}
	}
}
