/*
 * Pairs a user id with a profile picture string. It has no empty constructor, so both values are
 * given at creation and may later be replaced by setters.
 */
package com.melronor.ima.support;

public class ProfilePic {
	private String userid;
	private String profilepic;

	public ProfilePic(String userid, String profilepic) {
		super();
		this.userid = userid;
		this.profilepic = profilepic;
	}

	public String getUserId() {
		return userid;
	}

	public void setUserId(String uSERID) {
		userid = uSERID;
	}

	public String getProfilePic() {
		return profilepic;
	}

	public void setProfilePic(String profilepic) {
		this.profilepic = profilepic;
	}

}
