/*
 * Wraps one server time string, exposed as ISTTime.
 */
package com.melronor.ima.support;

public class ServerTime {

	String ISTTime;

	public ServerTime(String iSTTime) {
		super();
		ISTTime = iSTTime;
	}

	public ServerTime() {
	}

	public String getISTTime() {
		return ISTTime;
	}

	public void setISTTime(String iSTTime) {
		ISTTime = iSTTime;
	}

}
