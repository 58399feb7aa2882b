/*
 * Holds a single HCE id string, null until setHceid is called.
 */
package com.melronor.ima.pojo;

public class OfflineHces {

    String hceid;

    public String getHceid() {
        return hceid;
    }

    public void setHceid(String hceid) {
        this.hceid = hceid;
    }
}
