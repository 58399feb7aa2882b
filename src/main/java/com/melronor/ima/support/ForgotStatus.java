/*
 * Turns a JSON reply into a message string and a status string, both empty by default. The
 * JSONObject constructor parses the reply and throws HttpException when the status is false, so
 * the caller gets an object only for a reply not marked as failed.
 */
package com.melronor.ima.support;

import com.melronor.ima.http.HttpException;
import com.melronor.ima.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotStatus {

    private String SendpwdMsg = "";

    private String SendpwdSts = "";

    public ForgotStatus() {
    }

    public ForgotStatus(String SendpwdMsg, String SendpwdSts) {
        this.SendpwdMsg = SendpwdMsg;
        this.SendpwdSts = SendpwdSts;
    }

    public ForgotStatus(JSONObject obj) throws HttpException {

        init(obj);
    }

    private void init(JSONObject obj) throws HttpException {

        try {

            this.SendpwdMsg = obj.optString("return_message");
            // optString gives an empty string for a missing return_message, but getString throws
            // when return_status is missing. The catch only logs, so SendpwdSts keeps its empty
            // default.
            this.SendpwdSts = obj.getString("return_status");
        } catch (JSONException e) {

            LogUtils.e("Exception", e.getMessage());
        }

        // Only false, in any letter case, counts as failure, so {"return_status":"FALSE"} throws
        // while a missing status passes. A null obj is not caught here and raises a
        // NullPointerException.
        if (this.SendpwdSts.equalsIgnoreCase("false")) {

            throw new HttpException("test");
        }
    }

    public String getSendpwdMsg() {
        return SendpwdMsg;
    }

    public void setSendpwdMsg(String sendpwdMsg) {
        SendpwdMsg = sendpwdMsg;
    }

    public String getSendpwdSts() {
        return SendpwdSts;
    }

    public void setSendpwdSts(String sendpwdSts) {
        SendpwdSts = sendpwdSts;
    }

}
