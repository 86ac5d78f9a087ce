/*
 * Gives this light its default name: setDeviceDefaultName stores the lima string resource in
 * deviceName, and getDefaultName only returns it.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 * Lima light.
 */
public class LightLima extends Light {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.lima);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.lima);
    }
}
