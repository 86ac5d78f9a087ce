/*
 * Pairs a control device with a chosen flag so devices can be shown as selectable entries; both
 * fields are set together by the constructor and stay mutable.
 */
package com.ixvizo.sdk.entity;

import com.ixvizo.sdk.device.BaseControlDevice;

public class BaseControlDeviceEntity {

    private BaseControlDevice baseControlDevice;


    public BaseControlDeviceEntity(BaseControlDevice baseControlDevice, boolean isChoose) {
        this.baseControlDevice = baseControlDevice;
        this.isChoose = isChoose;
    }

    public BaseControlDevice getBaseControlDevice() {
        return baseControlDevice;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setBaseControlDevice(BaseControlDevice baseControlDevice) {
        this.baseControlDevice = baseControlDevice;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    /**
     * A plain flag with no link to the device's own state; changing one does not touch the other.
     */
    private boolean isChoose;



}
