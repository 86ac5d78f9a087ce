package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

/**
 * 控制盒 2A00
 */
public class LightControlBox2A00 extends LightCtControlBox2A implements Warm {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.ble_smart_light);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.ble_smart_light);
    }

    /**
     * When isState is true, an online lamp shows the on or off icon depending on bright > 0, and
     * an offline lamp shows the offline icon. When false, the plain icon is returned whatever the
     * state.
     */
    @Override
    public int getImage(boolean isState) {
        if(isState){

            if (isOnline()) {
                if (bright > 0) {
                    return R.drawable.device_light_bluesmart;
                } else {
                    return R.drawable.device_light_bluesmart_off;
                }
            } else {
                return R.drawable.device_light_bluesmart_offline;
            }

        } else {
            return R.drawable.device_light_bluesmart;
        }
    }


}
