package com.ixvizo.sig.oppleblesiglib.entity;

import android.bluetooth.BluetoothDevice;

/**
 * A device heard while scanning: its advertising data (with the scan response) and RSSI.
 */
public class AdvertisingDevice {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;

    public AdvertisingDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
