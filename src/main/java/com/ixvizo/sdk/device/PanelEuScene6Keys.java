/*
 * Six-key scene panel with SKU 776 and its own default name; like the four-key model it sets
 * numberDelta to -2, so physical position 4 is named as button 2.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_Power;

public class PanelEuScene6Keys extends PanelEuScene implements IMethod_Power {
    public PanelEuScene6Keys(){
        setProductClass((short) 512);
        setProductSku((short) 776);
        numberDelta=-2;
        setOnline(true);
    }
    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.smart_switch_6key);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.smart_switch_6key);
    }
}
