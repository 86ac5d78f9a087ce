/*
 * Holds the identity and link state shared by BLE devices: an upper-cased MAC used as the ORMLite
 * primary key, a signal strength that carries no DatabaseField and so is not stored, and child
 * network counters. getLinkMac derives a colon-separated form from a copy of the stored MAC padded
 * to twelve characters.
 */
package com.ixvizo.sdk.device;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of devices connected by 'BLE' way.
 */
public abstract class BaseBLEDevice {
    public static final int TYPE_IDENTIFY_3TIMES      = 1;
    public static final int TYPE_IDENTIFY_1MIN        = 2;

    /** Primary key of the device */
    @DatabaseField(id = true)
    private String mac;

    /** Signal strength (RSSI) */
    private int rssi;

    /**
     * Holds the last result of getLinkMac; it is rebuilt from mac on every call, so it is only
     * meaningful after that call.
     */
    private String linkMac;

    public int bleChildrenNetworkStatus = 0;

    public int bleChildrenNetworkCount = 0;

    /**
     * Upper-cases the value before storing it, so a null argument throws NullPointerException, and
     * lookups by this key need to match upper-case text.
     */
    public void setMac(String mac) {
        this.mac = mac.toUpperCase();
    }

    /**
     * linkMac 是 mac 加工过的，根据协议规则加工的
     **/
    public String getLinkMac() {

        // Pads a copy of a short MAC with 'f' up to 12 characters, leaving the mac field (the
        // primary key) as it is; for example, "A1B2C3D4E5" is read as "A1B2C3D4E5ff". Characters
        // past the twelfth are ignored by the substrings below.
        String paddedMac = mac;
        if (paddedMac.length() < 12) {
            for (int i = paddedMac.length(); i < 12; i++) {
                paddedMac = paddedMac + "f";
            }

        }

        // Byte pairs keep their order, so "A1B2C3D4E5F6" gives "A1:B2:C3:D4:E5:F6" and the
        // padded example above gives "A1:B2:C3:D4:E5:FF".
        String mac1 = paddedMac.substring(10, 12);
        String mac2 = paddedMac.substring(8, 10);
        String mac3 = paddedMac.substring(6, 8);
        String mac4 = paddedMac.substring(4, 6);
        String mac5 = paddedMac.substring(2, 4);
        String mac6 = paddedMac.substring(0, 2);
        linkMac = mac6.toUpperCase() + ":" + mac5.toUpperCase() + ":" + mac4.toUpperCase() + ":"
                + mac3.toUpperCase() + ":" + mac2.toUpperCase() + ":" + mac1.toUpperCase();
        return linkMac;
    }

    /**
     * Handles the smart config parameters; does nothing by default.
     */
    public void dealSmartParam(byte[] data) {

    }

    public int getBleChildrenNetworkCount() {
        return bleChildrenNetworkCount;
    }

    public int getBleChildrenNetworkStatus() {
        return bleChildrenNetworkStatus;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public void setBleChildrenNetworkCount(int bleChildrenNetworkCount) {
        this.bleChildrenNetworkCount = bleChildrenNetworkCount;
    }

    public void setBleChildrenNetworkStatus(int bleChildrenNetworkStatus) {
        this.bleChildrenNetworkStatus = bleChildrenNetworkStatus;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
