/*
 * Holds one HCE entry of the completed or offline lists as plain fields, with no checks. The
 * address comes both as three separate strings and as a list, and nothing here keeps the two in
 * step.
 */
package com.melronor.ima.pojo;

import java.util.List;

/**
 * One completed or offline HCE in the lists grouped by territory.
 */
public class CompltedHceList {

    private String id;
    private String affl;
    private String name;
    /**
     * A territory id, of the kind TerritoryPlaceList holds, by which the lists are grouped.
     */
    private String tritorry_id;
    private String address1;
    private String address2;
    private String address3;
    /**
     * The setter stores the given list itself, so later changes to that list show here.
     */
    private List<String> address;
    private String collection_id;
    /**
     * Kept as text; no format is enforced.
     */
    private String processedOn;

    public void setId(String id) {
        this.id = id;
    }

    public String getAffl() {
        return affl;
    }

    public void setAffl(String affl) {
        this.affl = affl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTritorry_id() {
        return tritorry_id;
    }

    public void setTritorry_id(String tritorry_id) {
        this.tritorry_id = tritorry_id;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public void setAddress(List<String> address) {
        this.address = address;
    }

    public String getCollection_id() {
        return collection_id;
    }

    public void setCollection_id(String collection_id) {
        this.collection_id = collection_id;
    }

    public String getProcessedOn() {
        return processedOn;
    }

    public void setProcessedOn(String processedOn) {
        this.processedOn = processedOn;
    }
}
