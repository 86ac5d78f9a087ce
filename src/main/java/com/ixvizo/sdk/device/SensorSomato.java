/*
 * Extends SensorMotionDaylight and overrides only its naming and icon choice: both name methods
 * read the same string resource through the application instance, and the icon depends on online
 * state only when the caller asks for it.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_LE;
import com.ixvizo.sdk.bleinterface.IMethod_NoDelayTime;
import com.ixvizo.sdk.bleinterface.IMethod_NoMotion;

import java.io.Serializable;

/**
 * 体感传感器
 */

@SuppressWarnings("all")
public class SensorSomato extends SensorMotionDaylight implements IMethod_NoDelayTime, IMethod_NoMotion, IMethod_LE, Serializable {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.sensor_somatosensor);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.sensor_somatosensor);
    }

    /**
     * With judgeOnLine false the online icon is returned whatever isOnline reports, so a caller
     * that wants only the type icon skips the state check.
     */
    @Override
    public int getImage(boolean judgeOnLine) {
        if (judgeOnLine) {
            if (this.isOnline()) {
                return R.drawable.icon_sensorsomato_on;
            } else {
                return R.drawable.icon_sensorsomato_offline;
            }
        } else {
            return R.drawable.icon_sensorsomato_on;
        }
    }

}
