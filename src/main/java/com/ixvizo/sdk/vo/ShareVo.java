/*
 * Carries four String values (device info, IFTTT device-map info, IFTTT info and room info)
 * through plain getters and setters.
 */
package com.ixvizo.sdk.vo;

/**
 * Fields are package-private Strings, so other classes in com.ixvizo.sdk.vo can access them
 * directly.
 */
public class ShareVo {
	/**
	 * All four Strings start null, and no method here checks or parses their content.
	 */
	String deviceinfo;
	String iftttdevicemapinfo;
	String iftttinfo;
	String roominfo;
	public String getDeviceinfo() {
		return deviceinfo;
	}
	public String getIftttdevicemapinfo() {
		return iftttdevicemapinfo;
	}
	public String getIftttinfo() {
		return iftttinfo;
	}
	public String getRoominfo() {
		return roominfo;
	}
	public void setDeviceinfo(String deviceinfo) {
		this.deviceinfo = deviceinfo;
	}
	public void setIftttdevicemapinfo(String iftttdevicemapinfo) {
		this.iftttdevicemapinfo = iftttdevicemapinfo;
	}
	public void setIftttinfo(String iftttinfo) {
		this.iftttinfo = iftttinfo;
	}
	public void setRoominfo(String roominfo) {
		this.roominfo = roominfo;
	}
	
}
