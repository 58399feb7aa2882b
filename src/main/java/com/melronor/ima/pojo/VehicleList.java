package com.melronor.ima.pojo;

/**
 * A vehicle of GET_API_VEHICLELIST and of the vehicles table.
 */
public class VehicleList {

    /**
     * Both fields are kept as the text given, null until set; nothing is checked.
     */
    private String id;
    private String vname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVname() {
        return vname;
    }

    public void setVname(String vname) {
        this.vname = vname;
    }
}
