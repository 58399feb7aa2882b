/*
 * Groups a message string, a status string and a list of HceDetail records into one object. The
 * list is stored as the reference given. toString prints the whole list through each HceDetail's
 * own toString.
 */
package com.melronor.ima.support;

import java.util.List;

public class HceList {

	private String HcddetMsg;
	private String HcddetSts;
	private List<HceDetail> HcddetList;

	public HceList(String hcddetMsg, String hcddetSts,
			List<HceDetail> hcddetList) {
		super();
		HcddetMsg = hcddetMsg;
		HcddetSts = hcddetSts;
		HcddetList = hcddetList;
	}

	public HceList() {
	}

	public String getHcddetMsg() {
		return HcddetMsg;
	}

	public void setHcddetMsg(String hcddetMsg) {
		HcddetMsg = hcddetMsg;
	}

	public String getHcddetSts() {
		return HcddetSts;
	}

	public void setHcddetSts(String hcddetSts) {
		HcddetSts = hcddetSts;
	}

	public List<HceDetail> getHcddetList() {
		return HcddetList;
	}

	public void setHcddetList(List<HceDetail> hcddetList) {
		HcddetList = hcddetList;
	}

	@Override
	public String toString() {
		return "HceList [HcddetMsg=" + HcddetMsg + ", HcddetSts=" + HcddetSts
				+ ", HcddetList=" + HcddetList + "]";
	}

}
