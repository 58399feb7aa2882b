/*
 * Models a user profile and can build one from a single-row database cursor. parseProfile reads
 * seven named columns into a new Profile. Password, status and data are left null there and can be
 * filled only through the long constructor or setters. Several accessor names differ from the
 * fields they use; for example, getsPhone returns mobile.
 */
package com.melronor.ima.support;

import android.database.Cursor;

import com.melronor.ima.util.LogUtils;

public class Profile {
	
	/**
	 * Tag for the log lines written by parseProfile.
	 */
	private static String TAG = "Profile";
	// Attributes
		private String  userid, firstname, lastname, email, mobile, sPassword, address, iStatus, data,
        profilepic;
		
/**
 * Accepts only a cursor with exactly one row. A null cursor, zero rows or more than one row all
 * log the same warning and return null. For a valid cursor it moves to the first row itself, so
 * the caller's position does not matter, and it leaves the cursor open.
 */
public static Profile parseProfile(Cursor cursor) {
if ((cursor == null) || (cursor.getCount() == 0) || (cursor.getCount() > 1)) {
LogUtils.w(TAG, "Cann't parse Cursor, bacause cursor is null or empty.");
return null;
}
LogUtils.d("image", (cursor.getCount()) + "");
cursor.moveToFirst();
Profile user = new Profile();

user.userid = cursor.getString(cursor.getColumnIndex("pr_id"));
user.firstname = cursor.getString(cursor.getColumnIndex("pr_name"));
user.lastname = cursor.getString(cursor.getColumnIndex("pr_lastname"));
user.address = cursor.getString(cursor.getColumnIndex("pr_address"));
user.email = cursor.getString(cursor.getColumnIndex("user_email"));
user.mobile = cursor.getString(cursor.getColumnIndex("user_mobile"));
user.profilepic = cursor.getString(cursor.getColumnIndex("user_image"));
return user;
}

public String getID() {
return userid;
}

public void setID(String userid) {
this.userid = userid;
}

public String getsFirstName() {
return firstname;
}

public void setsFirstName(String sFirstName) {
this.firstname = sFirstName;
}

public String getsLastName() {
return lastname;
}

public void setsLastName(String sLastName) {
this.lastname = sLastName;
}

public String getsEmail() {
return email;
}

public void setsEmail(String sEmail) {
this.email = sEmail;
}

public String getsPhone() {
return mobile;
}

public void setsPhone(String sPhone) {
this.mobile = sPhone;
}

public String getsPassword() {
return sPassword;
}

public void setsPassword(String sPassword) {
this.sPassword = sPassword;
}

public String getsAddress() {
return address;
}

public void setsAddress(String address) {
this.address = address;
}

public String getiStatus() {
return iStatus;
}

public void setiStatus(String iStatus) {
this.iStatus = iStatus;
}

public String getData() {
return data;
}

public void setData(String data) {
this.data = data;
}

public String getProfileImage() {
return profilepic;
}

public void setProfileImage(String profilepic) {
this.profilepic = profilepic;
}

/**
 * profilepic is not a parameter, so it stays null unless setProfileImage is called.
 */
public Profile(String userid, String firstname, String lastname, String email,
			String mobile, String sPassword, String address, String iStatus,
			String data) {
		super();
		this.userid = userid;
		this.firstname = firstname;
		this.lastname = lastname;
		this.email = email;
		this.mobile = mobile;
		this.sPassword = sPassword;
		this.address = address;
		this.iStatus = iStatus;
		this.data = data;
	}

public Profile() {
}


@Override
public String toString() {
return "Profile [ID=" + userid + ", sFirstName=" + firstname
+ ", sLastName =" + lastname + ", sEmail="
+ email + ", sPhone=" + mobile + ", sPassword="
+ sPassword + ", address=" + address + ", iStatus="
+ iStatus + ", data=" + data +", ProfileImage="+profilepic+"]";
}

}
