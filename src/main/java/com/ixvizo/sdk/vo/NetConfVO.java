package com.ixvizo.sdk.vo;

/**
 * Fields are package-private, so other classes in com.ixvizo.sdk.vo can access them directly.
 */
public class NetConfVO {
	/**
	 * Each field is a signed byte (-128..127). A value above 127 cast to byte wraps negative, e.g.
	 * (byte) 200 becomes -56.
	 */
	byte beaconTime;
	byte bridgeTimes;
	byte notifyTime;
	public byte getBeaconTime() {
		return beaconTime;
	}
	public byte getBridgeTimes() {
		return bridgeTimes;
	}
	public byte getNotifyTime() {
		return notifyTime;
	}
	public void setBeaconTime(byte beaconTime) {
		this.beaconTime = beaconTime;
	}
	public void setBridgeTimes(byte bridgeTimes) {
		this.bridgeTimes = bridgeTimes;
	}
	public void setNotifyTime(byte notifyTime) {
		this.notifyTime = notifyTime;
	}

	
		
}
