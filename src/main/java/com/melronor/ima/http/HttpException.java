/*
 * Checked exception for HTTP failures that can carry a status code; statusCode stays -1 unless a
 * constructor taking sc sets it.
 */
package com.melronor.ima.http;

public class HttpException extends Exception{

	private int statusCode = -1;

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Exception e) {
		super(e);
	}

	public HttpException(String detailMessage, Exception e) {
		super(detailMessage, e);
	}

	public HttpException(String detailMessage, int sc) {
		super(detailMessage);
		statusCode = sc;
	}

	public HttpException(String detailMessage, Exception e, int sc) {
		super(detailMessage, e);
		statusCode = sc;
	}

	public int getStatusCode() {
		return statusCode;
	}

}
