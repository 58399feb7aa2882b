/*
 * Extends HttpException with the same five constructors, each passing its arguments unchanged to
 * the parent, so callers can catch response failures separately.
 */
package com.melronor.ima.http;

public class ResponseException extends HttpException {

    private static final long serialVersionUID = -9161304367990941666L;

    public ResponseException(String detailMessage) {
        super(detailMessage);
    }

    public ResponseException(Exception e) {
        super(e);
    }

    public ResponseException(String detailMessage, Exception e) {
        super(detailMessage, e);
    }

    public ResponseException(String detailMessage, int sc) {
        super(detailMessage, sc);
    }

    public ResponseException(String detailMessage, Exception e, int sc) {
        super(detailMessage, e, sc);
    }
}
