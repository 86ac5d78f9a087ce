/*
 * Four-key scene panel with SKU 775 and its own default name; numberDelta -2 shifts button name
 * numbers down by two, so physical position 3 is named as button 1.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_Power;

public class PanelEuScene4Keys extends PanelEuScene implements IMethod_Power {
    public PanelEuScene4Keys(){
        setProductClass((short) 512);
        setProductSku((short) 775);
        numberDelta=-2;
        setOnline(true);
    }
    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.smart_switch_4key);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.smart_switch_4key);
    }
}
