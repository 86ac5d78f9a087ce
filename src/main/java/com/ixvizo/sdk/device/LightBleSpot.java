/*
 * Gives the spot light its default name: setDeviceDefaultName stores the light_spot string
 * resource in deviceName, and getDefaultName only returns it.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 * BLE spot light.
 */
public class LightBleSpot extends Light {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.light_spot);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.light_spot);
    }
}
