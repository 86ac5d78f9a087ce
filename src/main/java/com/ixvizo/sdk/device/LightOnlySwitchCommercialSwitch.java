/*
 * Gives the commercial relay its default name: setDeviceDefaultName stores the relay string
 * resource in deviceName, and getDefaultName only returns it.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 * Commercial on/off relay.
 */
public class LightOnlySwitchCommercialSwitch extends LightOnlySwitch {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.relay);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.relay);
    }
}
