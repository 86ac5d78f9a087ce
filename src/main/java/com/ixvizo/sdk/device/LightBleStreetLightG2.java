/*
 * Names the second-generation Bluetooth street light from a string resource and leaves everything
 * else to Light.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 * 蓝牙路灯2代
 */
public class LightBleStreetLightG2 extends Light {
    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.street_light_g2);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.street_light_g2);
    }

}
