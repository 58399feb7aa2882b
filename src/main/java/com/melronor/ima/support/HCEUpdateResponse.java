/*
 * Holds a sync reply made of a message, a status and a list of HceDetail entries, set together by
 * the full constructor or one at a time through the setters.
 */
package com.melronor.ima.support;

import java.util.List;

public class HCEUpdateResponse {

    String SyncMsg;

    String SyncSts;

    List<HceDetail> SyncDataArr;

    public HCEUpdateResponse(String SyncMsg, String SyncSts, List<HceDetail> SyncDataArr) {
        this.SyncMsg = SyncMsg;
        this.SyncSts = SyncSts;
        this.SyncDataArr = SyncDataArr;

    }

    public HCEUpdateResponse() {

    }


    public String getSyncMsg() {
        return SyncMsg;
    }

    public void setSyncMsg(String syncMsg) {
        SyncMsg = syncMsg;
    }

    public String getSyncSts() {
        return SyncSts;
    }

    public void setSyncSts(String syncSts) {
        SyncSts = syncSts;
    }

    public List<HceDetail> getSyncDataArr() {
        return SyncDataArr;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it are seen through
     * getSyncDataArr.
     */
    public void setSyncDataArr(List<HceDetail> syncDataArr) {
        SyncDataArr = syncDataArr;
    }


}
