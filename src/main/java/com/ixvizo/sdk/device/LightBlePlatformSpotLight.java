/*
 * Names the Bluetooth platform spotlight and handles its gradual-change (fade) settings over the
 * smart-parameter interface. The constructor puts the fade switch key 0x80 and the fade delay key
 * 0x81 ahead of the inherited light keys. The two send methods each encode one key and hand it to
 * setAllSmartParam with the appended device length always on. dealSmartParam decodes a reply back
 * into fadeEnable and fadeChangeTime and passes other keys to the shared light parser.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_GradualChange;
import com.ixvizo.sdk.bleinterface.IMethod_Settings;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙平台聚光灯
 */
public class LightBlePlatformSpotLight extends Light implements IMethod_Settings, IMethod_GradualChange {

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.glamour_light);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.glamour_light);
    }

    /**
     * The key table is sized to the inherited key list plus two, so its length also caps how many
     * entries dealSmartParam reads from one reply.
     */
    public LightBlePlatformSpotLight() {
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

    /**
     * 发送渐变开关设定，使用智能设备参数接口
     *
     * @param enable 是否
     */
    @Override
    public void sendGradualChangeEnable(boolean enable, IMsgCallBack msgCallBack) {
        LogUtils.d("Jas", "开始渐变开关设定，使用智能设备参数接口: " + enable);
        // Casting to byte makes the key -128 as an int, the same value dealSmartParam gets when it
        // sign-extends a 0x80 byte read from a reply.
        int[] keys = new int[]{(byte) 0x80};
        int[] values = new int[]{enable ? 0x01 : 0};
        int[] valueLength = new int[]{0x01};
        // Only row 0 is used, and it is replaced by the one-byte encoding of 0 or 1.
        byte[][] transferBytes = new byte[values.length][values.length];
        transferBytes[0] = ByteUtil.short8ToByte((short) values[0]);
        setAllSmartParam(keys, transferBytes, valueLength, true, msgCallBack);
    }


    /**
     * 发送渐变延时设定，使用智能设备参数接口
     */
    @Override
    public void sendGradualChangeTime(int gradualChangeTimeMillis, IMsgCallBack msgCallBack) {
        LogUtils.d("Jas", "开始渐变延时设定，使用智能设备参数接口: " + gradualChangeTimeMillis);
        int[] keys = new int[]{(byte) 0x81};
        int[] values = new int[]{gradualChangeTimeMillis};
        int[] valueLength = new int[]{0x02};
        byte[][] transferBytes = new byte[values.length][valueLength[0]];
        // The millisecond value is narrowed to a short before it is encoded into two bytes, so
        // anything above 32767 wraps; e.g. 40000 is sent as -25536.
        transferBytes[0] = ByteUtil.shortToByte((short) values[0]);
        setAllSmartParam(keys, transferBytes, valueLength, true, msgCallBack);
    }

    @Override
    public void dealSmartParam(byte[] body) {
        byte[] supportSettings = SUPPORT_SMART_PARAM_KEYS;
        byte[] settings = body;
        for (int i = 0; i < supportSettings.length; i++) {
            LogUtils.d("Jas", "body = " + ByteUtil.byteToHexStringNoBlank(settings));
            String result = "";
            int key = settings[0];

            int consumeLen = 0;
            switch (key) {
                // Key 0x80 carries a single value byte, and only exactly 0x01 means enabled; any
                // other value turns fading off.
                case (byte) 0x80:
                    consumeLen = 1;
                    super.fadeEnable = settings[1] == 0x01;
                    result = "fadeEnable = " + super.fadeEnable;
                    LogUtils.d("Jas", result);
                    break;
                // Key 0x81 carries a two-byte delay, read from indexes 1 and 2.
                case (byte) 0x81:
                    consumeLen = 2;
                    super.fadeChangeTime = ByteUtil.byteToShortNew(settings, 1, 2);
                    result = "fadeChangeTime = " + super.fadeChangeTime;
                    LogUtils.d("Jas", result);
                    break;
                case 0:
                    result = "解析结束";
                    LogUtils.d("Jasparam", result);
                    return;
                default:
                    consumeLen = dealAllLightParam(settings);
                    break;
            }

            //解析 到最后一个  不管是什么 都退出解析
            if (i == supportSettings.length - 1) {
                return;
            }

            // 每项参数后固定跳过 4 字节
            byte[] tempBody = new byte[settings.length - 1 - consumeLen - 4];
            System.arraycopy(settings, consumeLen + 1 + 4, tempBody, 0, settings.length - 1 - consumeLen - 4);

            settings = tempBody;
        }
    }
}
