/*
 * Gives this light its default name: setDeviceDefaultName stores the zenith string resource in
 * deviceName, and getDefaultName only returns it.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 * Zenith light.
 */
public class LightZenith extends Light {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.zenith);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.zenith);
    }
}
