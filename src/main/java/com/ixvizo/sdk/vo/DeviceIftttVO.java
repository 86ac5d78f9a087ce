package com.ixvizo.sdk.vo;

/**
 * Cloud record: the JSON of one local row.
 */
public class DeviceIftttVO {
    private String jsondata;

    public String getJsondata() {
        return jsondata;
    }

    public void setJsondata(String jsondata) {
        this.jsondata = jsondata;
    }
}
