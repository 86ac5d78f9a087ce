package com.ixvizo.sig.oppleblesiglib;

import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;

/**
 * Progress of provisioning a list of devices, one device at a time.
 */
public interface OnProvisionDeviceCallback {
    void onBeginProvisionDevice(BridgeDevice bridgeDevice);

    void onProvisionDeviceSuccess(BridgeDevice bridgeDevice);

    void onProvisionDeviceFailed(BridgeDevice bridgeDevice);
}
