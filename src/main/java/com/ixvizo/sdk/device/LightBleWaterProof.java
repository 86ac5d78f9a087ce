/*
 * Gives the waterproof light its default name: setDeviceDefaultName stores the light_waterproof
 * string resource in deviceName, and getDefaultName only returns it.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 * BLE waterproof light.
 */
public class LightBleWaterProof extends Light {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.light_waterproof);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.light_waterproof);
    }
}
