/*
 * Bundles a sync message, a sync status and the Territory list that came with them. The fields are
 * package-visible and the list is kept as given, so classes in this package can read or change it
 * without the accessors.
 */
package com.melronor.ima.support;

import java.util.List;

public class TerritoyUpdateResponse {

	String SyncMsg;
	String SyncSts;
	List<Territory> SyncDataArr;

	public TerritoyUpdateResponse(String SyncMsg, String SyncSts,List<Territory> SyncDataArr) {
		
		this.SyncMsg = SyncMsg;
		this.SyncSts = SyncSts;
		this.SyncDataArr = SyncDataArr;
		
	}

	public TerritoyUpdateResponse() {
	}

	public String getSyncMsg() {
		return SyncMsg;
	}

	public void setSyncMsg(String SyncMsg) {
		this.SyncMsg = SyncMsg;
	}

	public String getSyncSts() {
		return SyncSts;
	}

	public void setSyncSts(String SyncSts) {
		this.SyncSts = SyncSts;
	}

	public List<Territory> getSyncDataArr() {
		return SyncDataArr;
	}

	public void setSyncDataArr(List<Territory> SyncDataArr) {
		this.SyncDataArr = SyncDataArr;
	}

}
