/*
 * Holds a JsonData String and an int Version, which start as null and 0 and change only through
 * the setters.
 */
package com.ixvizo.sdk.vo;

public class DeviceIftttDownloadVO {
	private String JsonData;
	private int Version;

	
	public String getJsonData() {
		return JsonData;
	}
	public int getVersion() {
		return Version;
	}
	public void setJsonData(String jsonData) {
		JsonData = jsonData;
	}
	public void setVersion(int version) {
		Version = version;
	}
	

}
