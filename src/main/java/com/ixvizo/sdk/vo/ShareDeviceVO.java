/*
 * Holds a device id, MAC and permission as Strings, each null until its setter runs.
 */
package com.ixvizo.sdk.vo;

public class ShareDeviceVO {
	private String deviceid;
	private String mac;
	private String permission;
	

	public String getDeviceid() {
		return deviceid;
	}
	public String getMac() {
		return mac;
	}

	public String getPermission() {
		return permission;
	}
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setPermission(String permission) {
		this.permission = permission;
	}
	

}
