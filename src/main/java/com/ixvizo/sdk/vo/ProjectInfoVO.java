/*
 * A plain mutable record of a project: its code, name and installer, a device count, and the cloud
 * ID, email and level of a user. Each value is read and written through a getter and setter pair
 * with no checks. The two ints start at 0 and the five Strings start at null.
 */
package com.ixvizo.sdk.vo;

public class ProjectInfoVO {
	private int DeviceCount;
	private String ProjectCode;
	private String ProjectInstaller;
	private String ProjectName;
	private String UserCloudID;
	private String UserEmail;
	private int UserLevel;
	

	public int getDeviceCount() {
		return DeviceCount;
	}
	public String getProjectCode() {
		return ProjectCode;
	}
	public String getProjectInstaller() {
		return ProjectInstaller;
	}
	public String getProjectName() {
		return ProjectName;
	}
	public String getUserCloudID() {
		return UserCloudID;
	}
	public String getUserEmail() {
		return UserEmail;
	}
	public int getUserLevel() {
		return UserLevel;
	}
	/**
	 * Stores the count exactly as given, and negative values are not rejected.
	 */
	public void setDeviceCount(int deviceCount) {
		DeviceCount = deviceCount;
	}
	public void setProjectCode(String projectCode) {
		ProjectCode = projectCode;
	}
	public void setProjectInstaller(String projectInstaller) {
		ProjectInstaller = projectInstaller;
	}
	public void setProjectName(String projectName) {
		ProjectName = projectName;
	}
	public void setUserCloudID(String userCloudID) {
		UserCloudID = userCloudID;
	}
	public void setUserEmail(String userEmail) {
		UserEmail = userEmail;
	}
	public void setUserLevel(int userLevel) {
		UserLevel = userLevel;
	}



}
