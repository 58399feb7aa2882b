/*
 * Holds a return message and return status pair, exposed under the getUpdateMsg and getUpdateSts
 * names. The fields are package-private, so other classes in this package can also read them
 * directly.
 */
package com.melronor.ima.support;

public class LocationResponse {

	String return_message;
	String return_status;

	public String getUpdateMsg() {
		return return_message;
	}

	public void setUpdateMsg(String return_message) {
		this.return_message = return_message;
	}

	public String getUpdateSts() {
		return return_status;
	}

	public void setUpdateSts(String return_status) {
		this.return_status = return_status;
	}

	public LocationResponse(String return_message, String return_status) {
		super();
		this.return_message = return_message;
		this.return_status = return_status;
	}

	public LocationResponse() {
	}

}
