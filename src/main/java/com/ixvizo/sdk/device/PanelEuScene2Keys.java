/*
 * Two-key scene panel that reuses all of PanelEuScene's trigger parsing and changes only the SKU,
 * to 774, and the default name; numberDelta stays 0 from the parent constructor, so button numbers
 * match physical positions.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_Power;
import com.ixvizo.sdk.util.LogUtils;

public class PanelEuScene2Keys extends PanelEuScene implements IMethod_Power {
    public PanelEuScene2Keys(){
        LogUtils.d("Jas panel", "PanelEuScene2Keys init");
        setProductClass((short) 512);
        setProductSku((short) 774);
        setOnline(true);
    }

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.smart_switch_2key);
    }
    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.smart_switch_2key);
    }
}
