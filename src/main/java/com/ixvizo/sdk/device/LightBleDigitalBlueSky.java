/*
 * A variant of LightCtControlBox2A that changes only its default name, taken from the
 * light_digital_blue_sky string resource, and its icons; control and parsing come from the parent
 * class.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

public class LightBleDigitalBlueSky extends LightCtControlBox2A {
    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.light_digital_blue_sky);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.light_digital_blue_sky);
    }

    @Override
    public int getImage(boolean isState) {
        if (isState) {
            if (isOnline()) {
                if (bright > 0) {
                    return R.drawable.device_bluesky;
                } else {
                    return R.drawable.device_bluesky_off;
                }
            } else {
                return R.drawable.device_bluesky_offline;
            }
        } else {
            return R.drawable.device_bluesky;
        }
    }
}
