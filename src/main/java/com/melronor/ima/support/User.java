/*
 * Builds a user from a login response JSON object, copying its message, status, login id, user
 * type and auth token into fields. getId and getLoginID return the same login id.
 */
package com.melronor.ima.support;

import com.melronor.ima.http.HttpException;
import com.melronor.ima.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user built from the login response.
 *
 */
public class User  {
	private String return_message;
	private String return_status="";
	private String loginid;
	private String authtoken;
	private String user_type;
	
	public User(JSONObject user) throws HttpException {
		this.init(user);
	}

	public String getName() {
		return null;
	}
	
	public String getAuthToken() {
		return authtoken; 
	}
	
	public void setAuthToken(String authtoken){
		this.authtoken=authtoken;
	}
	
	public String getId() {
		return loginid;
	}
	

	/**
	 * Reads keys in the order return_message, return_status, loginid, user_type, authtoken.
	 * getString throws on a missing key; the exception is logged and stops the copy, so later
	 * fields stay null. A response without user_type keeps loginid but leaves user_type and
	 * authtoken null. One without return_message leaves return_status at its "" default.
	 */
	private void init(JSONObject json) throws HttpException {
		try {
			// optString yields an empty string for a missing key instead of throwing, so this log
			// line works even when the status is absent.
			LogUtils.v("responce", "LOGIN"+json.optString("return_status"));
			this.return_message   = json.getString("return_message");
			this.return_status  = json.getString("return_status");
			
			this.loginid    = json.getString("loginid");
			this.user_type  = json.getString("user_type");
			this.authtoken  = json.getString("authtoken");
			
			
		} catch (JSONException e) {
			LogUtils.e("Exception", e.getMessage());
		}
	}
	
	public String getLoginSts() {
		return return_status;
	}

	public void setLoginSts(String return_status) {
		this.return_status = return_status;
	}


	public String getLoginMsg() {
		return return_message;
	}

	public void setLoginMsg(String return_message) {
		this.return_message = return_message;
	}


	public String getLoginID() {
		return loginid;
	}

	public void setLoginID(String loginid) {
		this.loginid = loginid;
	}


	public String getUser_type() {
		return user_type;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

}
