/*
 * Names the Bluetooth down light and walks a smart-parameter reply entry by entry, handing every
 * key to the shared light parser and then stepping past that entry's trailing bytes. Parsing stops
 * at a zero key, or once it has read as many entries as SUPPORT_SMART_PARAM_KEYS holds.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

/**
 * 蓝牙筒灯
 */
public class LightBleDownTown extends Light {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.down_light);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.down_light);
    }


    @Override
    public void dealSmartParam(byte[] body) {
        byte[] supportSettings = SUPPORT_SMART_PARAM_KEYS;
        LogUtils.d("Jasparam", "keys = " + ByteUtil.byteToHexStringNoBlank(supportSettings));
        byte[] settings = body;
        int againAddLen = 0;
        for (int i = 0; i < supportSettings.length; i++) {
            LogUtils.d("Jasparam", "body = " + ByteUtil.byteToHexStringNoBlank(settings));

            // The body must hold at least this key byte; the byte is sign-extended to an int
            // before the zero test.
            int key = settings[0];

            LogUtils.d("Jasparam", "key:" + key);

            if (key == 0) {
                LogUtils.d("Jasparam", "解析结束");
                break;
            }

            // Every key, the fade keys included, goes to dealAllLightParam, whose return value is
            // taken as the number of value bytes after the key.
            int consumeLen =  dealAllLightParam(settings);

            // SKU 1288 且版本低于 4250 的设备每项参数后没有附加的 4 字节
            boolean addDevLen = true;
            if (getProductSku() == 1288 && getVersion() < 4250) {
                addDevLen = false;
            }
            if (addDevLen) {
                againAddLen = 4;
            } else {
                againAddLen = 0;
            }

            //解析 到最后一个  不管是什么 都退出解析
            if (i == (supportSettings.length - 1)) {
                return;
            }

            // Drops the key byte, the value bytes and the trailer; e.g. a 12-byte body with
            // consumeLen 2 and a 4-byte trailer leaves 5 bytes, copied from index 7.
            byte[] tempBody = new byte[settings.length - 1 - consumeLen - againAddLen];
            System.arraycopy(settings, consumeLen + 1 + againAddLen, tempBody, 0, settings.length - 1 - consumeLen-againAddLen);

            settings = tempBody;
        }
    }
}
