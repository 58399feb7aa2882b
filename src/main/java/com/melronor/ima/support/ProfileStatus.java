package com.melronor.ima.support;

/**
 * Same shape as ProfilePicStatus: return_message and return_status behind the UpdateMsg and
 * UpdateSts accessors.
 */
public class ProfileStatus {

	private String return_message;
	private String return_status;

	public ProfileStatus(String return_message, String return_status) {
		super();
		this.return_message = return_message;
		this.return_status = return_status;
	}

	public ProfileStatus() {
	}

	/**
	 * @return the UpdateMsg
	 */
	public String getUpdateMsg() {
		return return_message;
	}

	/**
	 * @param updateMsg
	 *            the UpdateMsg to set
	 */
	public void setUpdateMsg(String updateMsg) {
		return_message = updateMsg;
	}

	/**
	 * @return the UpdateSts
	 */
	public String getUpdateSts() {
		return return_status;
	}

	/**
	 * @param updateSts
	 *            the UpdateSts to set
	 */
	public void setUpdateSts(String updateSts) {
		return_status = updateSts;
	}

}
