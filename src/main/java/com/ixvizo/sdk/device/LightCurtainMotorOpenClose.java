/*
 * Gives the open-close curtain motor its default name: setDeviceDefaultName stores the
 * curtain_open_close string resource in deviceName, and getDefaultName only returns it.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 * Open-close curtain motor.
 */
public class LightCurtainMotorOpenClose extends LightCurtainMotor {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.curtain_open_close);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.curtain_open_close);
    }
}
