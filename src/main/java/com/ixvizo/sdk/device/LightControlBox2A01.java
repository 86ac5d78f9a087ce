/*
 * Gives a 2A-series light its display name and icon according to the product SKU: SKUs 1, 2, 4 and
 * 6 get their own string and drawable set, and any other SKU falls back to the generic smart-light
 * name and the bluesmart icons. When a notify is merged in, colour temperature is copied as well,
 * but only from a device of this same class.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.util.LogUtils;

public class LightControlBox2A01 extends LightCtControlBox2A implements Warm{


    @Override
    public void setNotifyInfo(BaseControlDevice device) {
        // The superclass copies the shared fields first; cct is then taken only from another 2A01,
        // so a peer of any other class leaves the current cct as it is.
        super.setNotifyInfo(device);
        if(device instanceof LightControlBox2A01){
            cct = ((LightControlBox2A01) device).getCct();
            LogUtils.d("jas","22A设备上报数据name：" + getDeviceName() + " bright:" + bright + "   色温：" + cct);
        }
    }

    @Override
    public void setDeviceDefaultName() {

        // The SKU-derived name is stored here, while getDefaultName computes the same string
        // without storing it.
        this.deviceName = get2A01DefaultName();
    }

    @Override
    public String getDefaultName() {
        return get2A01DefaultName();
    }

    /**
     * With isState true the icon follows the state: online with bright above 0 is on, online with
     * bright 0 is off, otherwise offline. With isState false the plain on icon is returned whatever
     * the state.
     */
    @Override
    public int getImage(boolean isState) {
        // The SKU is read once and checked in every branch. The state decides the variant (on, off
        // or offline) and the SKU decides the icon family, so SKU 4 online with bright 0 returns
        // device_ctdown_off.
        short productSku = getProductSku();
        if (isState) {
            if (isOnline()) {
                if (bright > 0) {
                    if(productSku == 1){
                        return R.drawable.device_decorative;
                    }else if(productSku == 2){
                        return R.drawable.device_light_bluesmart;
                    }else if(productSku == 4){
                        return R.drawable.device_ctdown;
                    }else if(productSku == 6){
                        return R.drawable.device_ctpanel;
                    }
                    // SKUs other than 1, 2, 4 and 6 end here and in the matching fallbacks below,
                    // getting the bluesmart icon for the same state.
                    return R.drawable.device_light_bluesmart;
                } else {
                    if(productSku == 1){
                        return R.drawable.device_decorative_off;
                    }else if(productSku == 2){
                        return R.drawable.device_light_bluesmart_off;
                    }else if(productSku == 4){
                        return R.drawable.device_ctdown_off;
                    }else if(productSku == 6){
                        return R.drawable.device_ctpanel_off;
                    }
                    return R.drawable.device_light_bluesmart_off;
                }
            } else {
                if(productSku == 1){
                    return R.drawable.device_decorative_offline;
                }else if(productSku == 2){
                    return R.drawable.device_light_bluesmart_offline;
                }else if(productSku == 4){
                    return R.drawable.device_ctdown_offline;
                }else if(productSku == 6){
                    return R.drawable.device_ctpanel_offline;
                }
                return R.drawable.device_light_bluesmart_offline;
            }
        }
        // When isState is false, online state and brightness are not read at all.
        if(productSku == 1){
            return R.drawable.device_decorative;
        }else if(productSku == 2){
            return R.drawable.device_light_bluesmart;
        }else if(productSku == 4){
            return R.drawable.device_ctdown;
        }else if(productSku == 6){
            return R.drawable.device_ctpanel;
        }
        return R.drawable.device_light_bluesmart;
    }

    /**
     * The name starts as the generic smart-light string and is replaced only for SKUs 1, 2, 4 and
     * 6, so SKU 3 keeps the generic name.
     */
    private String get2A01DefaultName() {
        short productSku = getProductSku();
        String name = BLEApplication.getInstance().getString(R.string.ble_smart_light);
        if (productSku == 1) {
            name = BLEApplication.getInstance().getString(R.string.decorative_light);
        } else if (productSku == 2) {
            name = BLEApplication.getInstance().getString(R.string.celling_light);
        } else if (productSku == 4) {
            name = BLEApplication.getInstance().getString(R.string.ct_down_light);
        } else if (productSku == 6) {
            name = BLEApplication.getInstance().getString(R.string.ct_panel_light);
        }
        return name;
    }
}
