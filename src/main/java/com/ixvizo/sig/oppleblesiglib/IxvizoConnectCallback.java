package com.ixvizo.sig.oppleblesiglib;

/**
 * 连接设备回调
 */

public interface IxvizoConnectCallback {

    void onConnectSuccess();

    /**
     * Reports a failed connection, with errorCode passed by the caller.
     */
    void onConnectFail(int errorCode);
}
