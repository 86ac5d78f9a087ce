/*
 * Holds a UserId and UserName pair of Strings, both null until set.
 */
package com.ixvizo.sdk.vo;

public class ManagerVO {
	private String UserId;
	private String UserName;
	public String getUserId() {
		return UserId;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserId(String userId) {
		UserId = userId;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}


}
