package com.melronor.ima.support;

/**
 * The profile fields sent with GET_API_PROFILEUPDATE; Gson turns the field names into the request's
 * keys, named like the server's profile keys (see Profile).
 */
public class ProfileEdit {

    /**
     * Each field name is a request key, so renaming one breaks the match with the server's profile
     * keys.
     */
    private String userid, firstname, email, mobile, address;

    public ProfileEdit(String userid, String firstname, String email, String mobile,
                       String address) {
        this.userid = userid;
        this.firstname = firstname;
        this.email = email;
        this.mobile = mobile;
        this.address = address;
    }
}
