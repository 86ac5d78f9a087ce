/*
 * Holds one device's id, name, MAC, permission and jsondata Strings together with an int version
 * and a share flag. Each value has a plain getter and setter with no checks. The Strings start
 * null, version starts at 0 and the flag starts false.
 */
package com.ixvizo.sdk.vo;

public class DeviceVO {
	private String deviceid;
	private String jsondata;
	private String mac;
	private String permission;
	private int version;
	private boolean isshare;
	private String devicename;
	public String getDeviceid() {
		return deviceid;
	}
	public String getDevicename() {
		return devicename;
	}	
	public String getJsondata() {
		return jsondata;
	}
	public String getMac() {
		return mac;
	}
	public String getPermission() {
		return permission;
	}
	public int getVersion() {
		return version;
	}
	/**
	 * The boolean getter is named isshare() while its setter is setIsshare(), so the two names
	 * differ in case.
	 */
	public boolean isshare() {
		return isshare;
	}
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}
	public void setIsshare(boolean isshare) {
		this.isshare = isshare;
	}
	public void setJsondata(String jsondata) {
		this.jsondata = jsondata;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setPermission(String permission) {
		this.permission = permission;
	}
	public void setVersion(int version) {
		this.version = version;
	}

}
