/*
 * Turns the JS map of the find-device modal into plain fields, so native code reads them without
 * touching bridge types.
 */
package com.ixvizo.hud.bean;

import com.facebook.react.bridge.ReadableMap;

/**
 * Content of the "device found" modal, as JS passes it to RNOPHudManager.showNativeFindDeviceModal. Keys JS leaves
 * out stay 0 or null.
 */
public class ApModalBean {
    public int count;
    public int startRange;
    public int endRange;
    public String rangeColor;
    public String title;
    public String iconDesc;
    public String iconUrl;
    public String confirmTitle;

    /**
     * Each key is checked with hasKey first because getInt throws on a missing key. Example:
     * {count: 3, title: "Found"} yields count 3, title "Found", startRange 0 and confirmTitle
     * null.
     */
    public static ApModalBean parseReadableMap(ReadableMap map) {
        ApModalBean bean = new ApModalBean();
        bean.count = map.hasKey("count") ? map.getInt("count") : 0;
        bean.startRange = map.hasKey("startRange") ? map.getInt("startRange") : 0;
        bean.endRange = map.hasKey("endRange") ? map.getInt("endRange") : 0;
        bean.rangeColor = map.hasKey("rangeColor") ? map.getString("rangeColor") : null;
        bean.title = map.hasKey("title") ? map.getString("title") : null;
        bean.iconDesc = map.hasKey("iconDesc") ? map.getString("iconDesc") : null;
        bean.iconUrl = map.hasKey("iconUrl") ? map.getString("iconUrl") : null;
        bean.confirmTitle = map.hasKey("confirmTitle") ? map.getString("confirmTitle") : null;
        return bean;
    }
}
