/*
 * Callback telling whether a connection attempt succeeded or failed.
 */
package com.ixvizo.sig.oppleblesiglib;

public interface ConnectCallback {
    void onConnectSuccess();

    void onConnectFail();
}
