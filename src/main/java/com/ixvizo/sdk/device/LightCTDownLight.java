/*
 * Gives the CT control box behaviour a CT down light name; notification parsing, fade settings and
 * state checks are all inherited.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 *
 * ct筒灯
 */
public class LightCTDownLight extends LightCTControlBox {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.ct_down_light);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.ct_down_light);
    }
}
