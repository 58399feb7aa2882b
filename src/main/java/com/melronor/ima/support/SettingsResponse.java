/*
 * Holds a route setting reply made of a message, a status and a route id, built either from
 * strings or from a JSONObject. collectionId is set only through its setter.
 */
package com.melronor.ima.support;

import com.melronor.ima.http.HttpException;
import com.melronor.ima.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsResponse {

	private String SetRouteMsg;
	private String SetRouteSts;
	private String SetRouteID;
	private String collectionId;

	public SettingsResponse(String setRouteMsg, String setRouteSts,
			String setRouteID) {
		super();
		SetRouteMsg = setRouteMsg;
		SetRouteSts = setRouteSts;
		SetRouteID = setRouteID;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getSetRouteMsg() {
		return SetRouteMsg;
	}

	public void setSetRouteMsg(String setRouteMsg) {
		SetRouteMsg = setRouteMsg;
	}

	public String getSetRouteSts() {
		return SetRouteSts;
	}

	public void setSetRouteSts(String setRouteSts) {
		SetRouteSts = setRouteSts;
	}

	public String getSetRouteID() {
		return SetRouteID;
	}

	public void setSetRouteID(String setRouteID) {
		SetRouteID = setRouteID;
	}

	/**
	 * The printed text leaves out collectionId.
	 */
	@Override
	public String toString() {
		return "SettingsResponse [SetRouteMsg=" + SetRouteMsg
				+ ", SetRouteSts=" + SetRouteSts + ", SetRouteID="
				+ SetRouteID + "]";
	}

	public SettingsResponse(JSONObject jsonObject) throws HttpException {
		init(jsonObject);
	}

	/**
	 * Fields are read in order, and getString throws on a missing key; that exception is caught
	 * and logged. Earlier fields therefore keep their values and later ones stay null. For
	 * example, without setrouteid the message and status are set and SetRouteID is null.
	 */
	private void init(JSONObject jsonObj) throws HttpException {
		try {
			SetRouteMsg = jsonObj.getString("return_message");
			SetRouteSts = jsonObj.getString("return_status");
			SetRouteID = jsonObj.getString("setrouteid");
		} catch (JSONException e) {
			LogUtils.e("Exception", e.getMessage());
		}
	}

	public SettingsResponse() {
	}

}
