/*
 * Holds a return message and status pair with only the default constructor, so values arrive
 * through setters. toString labels them UpdateMsg and UpdateSts.
 */
package com.melronor.ima.support;

public class ProfilePicStatus {

	private String return_message;
	private String return_status;


	@Override
	public String toString() {
		return "ProfilePicStatus [UpdateMsg=" + return_message
				+ ", UpdateSts=" + return_status + "]";
	}

	public String getUpdateMsg() {
		return return_message;
	}

	public void setUpdateMsg(String updateMsg) {
		return_message = updateMsg;
	}

	public String getUpdateSts() {
		return return_status;
	}

	public void setUpdateSts(String updateSts) {
		return_status = updateSts;
	}

}
