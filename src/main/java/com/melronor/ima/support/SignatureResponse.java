/*
 * Carries a message and a status string from a signature update. The fields are package-visible,
 * so classes in this package can read them without the getters.
 */
package com.melronor.ima.support;

public class SignatureResponse {

	String UpdateMsg;
	String UpdateSts;
	
	public SignatureResponse() {
	}
	public SignatureResponse(String updateMsg,String updateSts) {
		
		this.UpdateMsg = updateMsg;
		this.UpdateSts = updateSts;
	}
	public String getUpdateMsg() {
		return UpdateMsg;
	}
	public void setUpdateMsg(String updateMsg) {
		this.UpdateMsg = updateMsg;
	}
	public String getUpdateSts() {
		return UpdateSts;
	}
	public void setUpdateSts(String updateSts) {
		this.UpdateSts = updateSts;
	}
}
