package com.ixvizo.sig.oppleblesiglib.foundation.bluestate;

/**
 * Told when the proxy connection comes up (logged in) or goes down, with CONNECTED or DISCONNECTED.
 */
public interface BluetoothChangeListener {
    String CONNECTED = "com.ixvizo.blue.tooth.connected";
    String DISCONNECTED = "com.ixvizo.blue.tooth.disconnected";

    void onBluetoothChange(String state);
}
