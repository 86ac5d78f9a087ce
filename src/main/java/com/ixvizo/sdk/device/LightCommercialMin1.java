/*
 * Names the first-generation commercial mini panel light and handles its fade switch and fade
 * delay through the smart-parameter interface. Keys 0x80 and 0x81 lead the supported key table,
 * followed by the inherited light keys. The send methods each encode one key for setAllSmartParam,
 * and dealSmartParam walks a reply entry by entry until it meets a zero key or reaches the table
 * length. The version gate here uses SKU 1283 rather than 1288, and sending and parsing apply the
 * same gate.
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
 * 商用一代mini面板灯
 */
public class LightCommercialMin1 extends Light implements IMethod_Settings, IMethod_GradualChange {

    /**
     * The table length is the inherited key count plus two, which also bounds how many entries one
     * reply can yield.
     */
    public LightCommercialMin1() {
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
        deviceName = BLEApplication.getInstance().getString(R.string.lamp);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.lamp);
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

        //SKU 1283 且版本低于 4250 的设备不附加长度
        boolean addDevLen = true;
        // Only SKU 1283 below version 4250 omits the appended length; e.g. SKU 1283 at version
        // 4250 keeps it.
        if (getProductSku() == 1283 && getVersion() < 4250) {
            addDevLen = false;
        }

        // The value is 0x01 or 0 and fits the one byte that valueLength declares.
        byte[][] transferBytes = new byte[values.length][values.length];
        transferBytes[0] = ByteUtil.short8ToByte((short) values[0]);
        setAllSmartParam(keys, transferBytes, valueLength, addDevLen, msgCallBack);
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
        //SKU 1283 且版本低于 4250 的设备不附加长度
        boolean addDevLen = true;
        if (getProductSku() == 1283 && getVersion() < 4250) {
            addDevLen = false;
        }

        byte[][] transferBytes = new byte[values.length][valueLength[0]];
        // The delay is narrowed to a short and sent as two bytes, so values past 32767 wrap to
        // negatives.
        transferBytes[0] = ByteUtil.shortToByte((short) values[0]);
        setAllSmartParam(keys, transferBytes, valueLength, addDevLen, msgCallBack);
    }

    /**
     * The loop returns early on key 0; otherwise it reads at most SUPPORT_SMART_PARAM_KEYS.length
     * entries.
     */
    @Override
    public void dealSmartParam(byte[] body) {

        //设备支持的key
        byte[] supportSettings = SUPPORT_SMART_PARAM_KEYS;
        //等待解析的设备返回value内容
        byte[] settings = body;

        // 对支持的设备key 逐个遍历  ====================遍历开始
        for (int i = 0; i < supportSettings.length; i++) {
            LogUtils.d("Jas", "body = " + ByteUtil.byteToHexStringNoBlank(settings));

            String result = "";
            //当前待解析的key
            int key = settings[0];

            int consumeLen = 0;
            switch (key) {
                case (byte) 0x80:
                    consumeLen = 1;
                    // Only a value byte of exactly 0x01 enables fading.
                    super.fadeEnable = settings[1] == 0x01;
                    result = "fadeEnable = " + super.fadeEnable;
                    LogUtils.d("Jas", result);
                    break;
                case (byte) 0x81:
                    consumeLen = 2;
                    // The delay comes from the two bytes after the key, matching the two bytes
                    // sendGradualChangeTime writes.
                    super.fadeChangeTime = ByteUtil.byteToShortNew(settings, 1, 2);
                    result = "fadeChangeTime = " + super.fadeChangeTime;
                    LogUtils.d("Jas", result);
                    break;
                case 0:
                    result = "解析结束";
                    LogUtils.d("Jasparam", result);
                    return;
                default: //其他指令解析
                    consumeLen = dealAllLightParam(settings);
                    break;
            }


            //SKU 1283 且版本低于 4250 的设备每项参数后没有附加的 4 字节
            boolean addDevLen = true;
            if (getProductSku() == 1283 && getVersion() < 4250) {
                addDevLen = false;
            }

            // Trailer after each value: 4 bytes normally, 0 for SKU 1283 below 4250.
            int lenApend = addDevLen ? 4 : 0;


            //解析 到最后一个  不管是什么 都退出解析
            if (i == supportSettings.length - 1) {
                return;
            }

            // Keeps what follows the key, value and trailer; e.g. a 9-byte body [0x80, 0x01,
            // t1..t4, 0x81, b1, b2] with lenApend 4 becomes the 3-byte [0x81, b1, b2].
            byte[] tempBody = new byte[settings.length - 1 - consumeLen - lenApend];
            System.arraycopy(settings, consumeLen + 1 + lenApend, tempBody, 0, settings.length - 1 - consumeLen - lenApend);

            settings = tempBody;
        }
    }
}
