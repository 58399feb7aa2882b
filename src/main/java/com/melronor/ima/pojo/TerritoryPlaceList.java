package com.melronor.ima.pojo;

/**
 * A territory (id and name) that groups the completed or offline HCE lists.
 */
public class TerritoryPlaceList {

    /**
     * Both id and name are plain text, null until their setters run.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
