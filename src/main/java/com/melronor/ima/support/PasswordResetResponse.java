/*
 * Holds a return message and return status pair, read through getResetpwdMsg and getResetpwdSts.
 * The accessor names differ from the field names return_message and return_status.
 */
package com.melronor.ima.support;

public class PasswordResetResponse {
	private String return_message;
	private String return_status;

	public String getResetpwdMsg() {
		return return_message;
	}

	public void setResetpwdMsg(String return_message) {
		this.return_message = return_message;
	}

	public String getResetpwdSts() {
		return return_status;
	}

	public void setResetpwdSts(String return_status) {
		this.return_status = return_status;
	}

	public PasswordResetResponse(String return_message, String return_status) {
		super();
		this.return_message = return_message;
		this.return_status = return_status;
	}

	public PasswordResetResponse() {
	}

}
