/*
 * Gives the time-of-flight sensor its default name: setDeviceDefaultName stores the sensor_tof
 * string resource in deviceName, and getDefaultName only returns it.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 * Time-of-flight presence and daylight sensor.
 */
public class SensorMotionDaylightTOF extends SensorMotionDaylight {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.sensor_tof);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.sensor_tof);
    }
}
