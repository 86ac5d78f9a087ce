/*
 * Names the Bluetooth platform spot down light and sends its gradual-change settings through
 * setAllSmartParam. The constructor orders the fade switch key 0x80 and the fade delay key 0x81
 * before the inherited light keys. Both send methods turn off the appended device length only for
 * SKU 1288 below version 4250.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_GradualChange;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙平台点筒灯
 */
public class LightBleSpotPlatinumdrill extends Light implements IMethod_GradualChange {

    /**
     * Builds the same key order as the other fade-capable lights: 0x80, then 0x81, then
     * lightSupportSmartParamKeys in their list order.
     */
    public LightBleSpotPlatinumdrill() {
        //只设置适用于当前设备的keys
        List<Byte> supportKeys = new ArrayList<>();
        supportKeys.addAll(lightSupportSmartParamKeys);
        SUPPORT_SMART_PARAM_KEYS = new byte[supportKeys.size() + 2];
        SUPPORT_SMART_PARAM_KEYS[0] = (byte) 0x80;//渐变开关
        SUPPORT_SMART_PARAM_KEYS[1] = (byte) 0x81;//渐变延时
        for (int i = 0; i < SUPPORT_SMART_PARAM_KEYS.length - 2; i++) {
            SUPPORT_SMART_PARAM_KEYS[i + 2] = supportKeys.get(i);
        }
    }

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.light_spot);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.light_spot);
    }

    /**
     * 发送渐变开关设定，使用智能设备参数接口
     *
     * @param enable 是否
     */
    @Override
    public void sendGradualChangeEnable(boolean enable, IMsgCallBack msgCallBack) {
        LogUtils.d("Jas", "开始渐变开关设定，使用智能设备参数接口: " + enable);
        int[] keys = new int[]{(byte) 0x80};
        int[] values = new int[]{enable ? 0x01 : 0};
        int[] valueLength = new int[]{0x01};
        //SKU 1288 且版本低于 4250 的设备不附加长度
        boolean addDevLen = true;
        // Both conditions must hold. SKU 1288 at version 4250 or later, and any other SKU at any
        // version, still send the appended length.
        if (getProductSku() == 1288 && getVersion() < 4250) {
            addDevLen = false;
        }
        byte[][] transferBytes = new byte[values.length][values.length];
        // short8ToByte encodes 0 or 1 as the single value byte declared in valueLength; it
        // replaces the one-by-one row allocated above.
        transferBytes[0] = ByteUtil.short8ToByte((short) values[0]);
        setAllSmartParam(keys, transferBytes, valueLength, addDevLen, msgCallBack);
    }

    @Override
    public void sendGradualChangeTime(int gradualChangeTimeMillis, IMsgCallBack msgCallBack) {
        LogUtils.d("Jas", "开始渐变延时设定，使用智能设备参数接口: " + gradualChangeTimeMillis);
        int[] keys = new int[]{(byte) 0x81};
        int[] values = new int[]{gradualChangeTimeMillis};
        int[] valueLength = new int[]{0x02};
        //SKU 1288 且版本低于 4250 的设备不附加长度
        boolean addDevLen = true;
        if (getProductSku() == 1288 && getVersion() < 4250) {
            addDevLen = false;
        }
        byte[][] transferBytes = new byte[values.length][valueLength[0]];
        // Narrowing to short keeps two bytes, matching valueLength 2; a delay of 70000 ms wraps to
        // 4464.
        transferBytes[0] = ByteUtil.shortToByte((short) values[0]);
        setAllSmartParam(keys, transferBytes, valueLength, addDevLen, msgCallBack);
    }
}
