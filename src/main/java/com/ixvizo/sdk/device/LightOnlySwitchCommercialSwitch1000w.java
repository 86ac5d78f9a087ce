/*
 * A commercial-switch subclass that changes only its name: setDeviceDefaultName stores the
 * light_blereply1000w string and getDefaultName returns that same string.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

public class LightOnlySwitchCommercialSwitch1000w extends LightOnlySwitchCommercialSwitch{
    @Override
    public void setDeviceDefaultName() {
        deviceName=BLEApplication.getInstance().getString(R.string.light_blereply1000w);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.light_blereply1000w);
    }
}
