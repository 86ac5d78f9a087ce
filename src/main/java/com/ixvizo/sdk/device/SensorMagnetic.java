/*
 * Magnetic sensor variant that inherits everything from SensorMotionDaylight, including its
 * product class and SKU, and overrides only the default name and the icon. Implementing
 * IMethod_NoMotion makes the inherited notify parser skip presence and daylight.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_LE;
import com.ixvizo.sdk.bleinterface.IMethod_NoDelayTime;
import com.ixvizo.sdk.bleinterface.IMethod_NoMotion;

import java.io.Serializable;

public class SensorMagnetic extends SensorMotionDaylight implements
		IMethod_NoDelayTime, IMethod_NoMotion, IMethod_LE, Serializable {
	
	public SensorMagnetic() {
		
	}

	@Override
	public void setDeviceDefaultName() {
		deviceName = BLEApplication.getInstance().getString(R.string.sensor_gate);
	}
	
	@Override
	public String getDefaultName() {
		return  BLEApplication.getInstance().getString(R.string.sensor_gate);
	}
	
	@Override
	public int getImage(boolean onStatus) {
		// The offline icon is returned only when onStatus is true and the device is offline;
		// otherwise the on icon is returned.
		if (onStatus)
			return isOnline() ? R.drawable.icon_magnetic_on : R.drawable.icon_magnetic_offline;
		else
			return R.drawable.icon_magnetic_on;
	}
}
