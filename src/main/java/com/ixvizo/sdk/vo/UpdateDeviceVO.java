/*
 * Holds the values for a device update: a short id, a name, a MAC and a jsondata String, each with
 * a getter and setter and no checks.
 */
package com.ixvizo.sdk.vo;

public class UpdateDeviceVO {
	/**
	 * Unlike DeviceVO and ShareDeviceVO, this id is a short, so only values from -32768 to 32767
	 * fit.
	 */
	private short deviceid;
	private String devicename;
	private String mac;
	private String jsondata;

	
	public short getDeviceid() {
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
	public void setDeviceid(short deviceid) {
		this.deviceid = deviceid;
	}
	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}
	public void setJsondata(String jsondata) {
		this.jsondata = jsondata;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	
	
	
}
