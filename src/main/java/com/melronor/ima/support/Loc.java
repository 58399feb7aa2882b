/*
 * Carries an HCE id, a latitude and longitude pair and a user id, all as strings set by the
 * constructor or by setters.
 */
package com.melronor.ima.support;

public class Loc {
	/**
	 * TAG is static and has a public setter, so changing it affects every Loc at once and is not
	 * tied to one instance.
	 */
	private static String TAG = "Loc";

	private String hceid;
	private String geo_lat;
	private String geo_lng;
	private String userid;

	public Loc(String hceid, String geo_lat, String geo_lng, String userid) {
		super();
		this.hceid = hceid;
		this.geo_lat = geo_lat;
		this.geo_lng = geo_lng;
		this.userid = userid;
	}

	public Loc() {
	}

	public static String getTAG() {
		return TAG;
	}

	public static void setTAG(String tAG) {
		TAG = tAG;
	}

	public String getHceId() {
		return hceid;
	}

	public void setHceId(String hceid) {
		this.hceid = hceid;
	}

	public String getGEO_lat() {
		return geo_lat;
	}

	public void setGEO_lat(String geo_lat) {
		this.geo_lat = geo_lat;
	}

	public String getGEO_lng() {
		return geo_lng;
	}

	public void setGEO_lng(String geo_lng) {
		this.geo_lng = geo_lng;
	}

	public String getUserId() {
		return userid;
	}

	public void setUserId(String userid) {
		this.userid = userid;
	}

}
