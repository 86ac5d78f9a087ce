/*
 * Gives a second 2A-series light its display name and icon from the product SKU. Its own cases are
 * 1, 2, 6 and 0x0B (11), and SKU 6 maps to the mbd icons and the panel-light name. Every other SKU
 * gets the generic smart-light name and bluesmart icons. Notify parsing and the fade settings come
 * unchanged from the parent class.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

public class LightControlBox2A02 extends LightCtControlBox2A{

    @Override
    public void setDeviceDefaultName() {
        // The SKU-derived name is stored as deviceName, while getDefaultName returns the same
        // string without storing it.
        this.deviceName = get2A02DefaultName();
    }

    @Override
    public String getDefaultName() {
        return get2A02DefaultName();
    }

    /**
     * bright 0 selects the off branch. With isState false the icon is chosen from the SKU alone,
     * ignoring online state and brightness.
     */
    @Override
    public int getImage(boolean isState) {
        // The icon family is picked from the SKU, and when isState is true it is further split by
        // online state and brightness. For example, SKU 0x0B online with bright 0 returns
        // device_track_off.
        short productSku = getProductSku();
        if (isState) {
            if (isOnline()) {
                if (bright > 0) {
                    if(productSku == 1){
                        return R.drawable.device_decorative;
                    }else if(productSku == 2){
                        return R.drawable.device_light_bluesmart;
                    }else if(productSku == 6){
                        return R.drawable.device_mbd;
                    }else if(productSku == 0x0B){
                        return R.drawable.device_track;
                    }
                    return R.drawable.device_light_bluesmart;
                } else {
                    if(productSku == 1){
                        return R.drawable.device_decorative_off;
                    }else if(productSku == 2){
                        return R.drawable.device_light_bluesmart_off;
                    }else if(productSku == 6){
                        return R.drawable.device_mbd_off;
                    }else if(productSku == 0x0B){
                        return R.drawable.device_track_off;
                    }
                    return R.drawable.device_light_bluesmart;
                }
            } else {
                if(productSku == 1){
                    return R.drawable.device_decorative_offline;
                }else if(productSku == 2){
                    return R.drawable.device_light_bluesmart_offline;
                }else if(productSku == 6){
                    return R.drawable.device_mbd_offline;
                }else if(productSku == 0x0B){
                    return R.drawable.device_track_offline;
                }
                return R.drawable.device_light_bluesmart;
            }
        }
        // This path is taken only when isState is false, and it matches the SKU against the same
        // four values.
        if(productSku == 1){
            return R.drawable.device_decorative;
        }else if(productSku == 2){
            return R.drawable.device_light_bluesmart;
        }else if(productSku == 6){
            return R.drawable.device_mbd;
        }else if(productSku == 0x0B){
            return R.drawable.device_track;
        }
        return R.drawable.device_light_bluesmart;
    }

    /**
     * The result is the generic string unless the SKU is 1, 2, 6 or 0x0B. For example, SKU 6
     * yields the panel-light string, while in the 2A01 variant the same SKU yields the CT-panel
     * string.
     */
    private String get2A02DefaultName() {
        short productSku = getProductSku();
        String name = BLEApplication.getInstance().getString(R.string.ble_smart_light);
        if (productSku == 1) {
            name = BLEApplication.getInstance().getString(R.string.decorative_light);
        } else if (productSku == 2) {
            name = BLEApplication.getInstance().getString(R.string.celling_light);
        } else if (productSku == 6) {
            name = BLEApplication.getInstance().getString(R.string.panel_light);
        } else if (productSku == 0x0B) {
            name = BLEApplication.getInstance().getString(R.string.track_light_control_box);
        }
        return name;
    }
}
