package com.melronor.ima.support;

/**
 * The request body of GET_API_RESETPASS; Gson turns the field names into the request's keys.
 */
public class PasswordReset {

    /**
     * Renaming a field changes the key the server receives for that value.
     */
    private String userid, oldpassword, newpassword;

    public PasswordReset(String userid, String oldpassword, String newpassword) {
        this.userid = userid;
        this.oldpassword = oldpassword;
        this.newpassword = newpassword;
    }
}
