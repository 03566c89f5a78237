/*
 * Holds a user's numeric id, which can be changed later, and a nickname fixed at construction.
 */
package com.jalvedex.social;

public class PPYUser {
	private int userID;
	private String nickname;

	public PPYUser(int userID, String nickname) {
		this.userID = userID;
		this.nickname = nickname;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getNickname() {
		return nickname;
	}
}
