// Stand-in for the Ezviz SDK's EZProbeDeviceInfo: a device's state on the camera cloud (1 online, 2 offline).
package com.videogo.openapi.bean;

public class EZProbeDeviceInfo {
    private final int status;

    public EZProbeDeviceInfo(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
