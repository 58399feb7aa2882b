/*
 * Groups a list of CompltedHceList entries under one territory id and name.
 */
package com.melronor.ima.pojo;

import java.util.ArrayList;

public class CompletdHceWithTeritorry {

    String teritorry_id;
    String teritorry_name;
    /**
     * Starts as an empty list, so getList returns non-null unless setList is given null; getList
     * hands out this same list, so callers that add to it change this object.
     */
    ArrayList<CompltedHceList> list = new ArrayList<>();


    public String getTeritorry_id() {
        return teritorry_id;
    }

    public void setTeritorry_id(String teritorry_id) {
        this.teritorry_id = teritorry_id;
    }

    public String getTeritorry_name() {
        return teritorry_name;
    }

    public void setTeritorry_name(String teritorry_name) {
        this.teritorry_name = teritorry_name;
    }

    public ArrayList<CompltedHceList> getList() {
        return list;
    }

    public void setList(ArrayList<CompltedHceList> list) {
        this.list = list;
    }
}
