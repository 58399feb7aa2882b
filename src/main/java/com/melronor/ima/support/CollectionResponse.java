/*
 * Holds one reply as four strings (routehceid, status, message and code), set together by the full
 * constructor or one at a time through the setters.
 */
package com.melronor.ima.support;

public class CollectionResponse {
    /**
     * These fields are package-private, so other classes in this package can read or assign them
     * without the accessors.
     */
    String routehceid;
    String return_status;
    String return_message;
    String return_code;

    /**
     * The arguments go in the order id, status, message, code; all four are Strings, so swapping
     * two of them still compiles.
     */
    public CollectionResponse(String routehceid, String return_status, String return_message, String return_code) {
        this.routehceid = routehceid;
        this.return_status = return_status;
        this.return_message = return_message;
        this.return_code = return_code;
    }

    public CollectionResponse() {

    }

    public String getRoutehceid() {
        return routehceid;
    }

    public void setRoutehceid(String routehceid) {
        this.routehceid = routehceid;
    }

    public String getReturn_status() {
        return return_status;
    }

    public void setReturn_status(String return_status) {
        this.return_status = return_status;
    }

    public String getReturn_message() {
        return return_message;
    }

    public void setReturn_message(String return_message) {
        this.return_message = return_message;
    }

    public String getReturn_code() {
        return return_code;
    }

    public void setReturn_code(String return_code) {
        this.return_code = return_code;
    }
}
