/*
 * Gives the roller blind motor its default name: setDeviceDefaultName stores the curtain_roller
 * string resource in deviceName, and getDefaultName only returns it.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 * Roller blind motor.
 */
public class LightCurtainMotorRoller extends LightCurtainMotor {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.curtain_roller);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.curtain_roller);
    }
}
