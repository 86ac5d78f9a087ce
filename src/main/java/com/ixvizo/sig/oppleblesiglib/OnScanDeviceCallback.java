package com.ixvizo.sig.oppleblesiglib;

import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;

/**
 * 扫描结果回调
 */
public interface OnScanDeviceCallback {

    /**
     * 发现设备回调
     * @param bridgeDevice
     */
    void onFoundDevice(BridgeDevice bridgeDevice);

    /**
     * 扫描完成回调
     */
    void onEndOfScan();

    /**
     * 时间超时
     */
    void onScanTimeout();

    /**
     * 扫描失败
     */
    void onScanFail();
}
