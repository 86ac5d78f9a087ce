/*
 * A light with colour temperature and fade settings. Its notifications carry brightness at byte 7,
 * colour temperature from byte 8 and a power/state byte at 10. The constructor puts the
 * fade-enable and fade-time keys ahead of the inherited start-up key. dealSmartParam decodes the
 * fade records itself and hands others to dealAllLightParam. The fade setters send a single smart
 * parameter whose flag depends on whether the device is SKU 1288 below version 4250, as does the
 * padding skipped in parsing.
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

public class LightBleDownLightPlatinumdrill extends Light implements
        Warm, IMethod_GradualChange {// 铂钻筒灯

    /**
     * Byte offsets in the notification packet; power and state share offset 10.
     */
    private static final int POS_NOTIFY_BRIGHT = 7;
    private static final int POS_NOTIFY_CCT = 8;
    private static final int POS_NOTIFY_POWER_STATE=10;

    /**
     * Runs after the Light constructor, so lightSupportSmartParamKeys already holds the start-up
     * key; the resulting array is [0x80, 0x81, 0xEE], three keys.
     */
    public LightBleDownLightPlatinumdrill(){
        List<Byte> supportKeys = new ArrayList<Byte>();
        supportKeys.addAll(lightSupportSmartParamKeys);
        SUPPORT_SMART_PARAM_KEYS = new byte[supportKeys.size() + 2];
        SUPPORT_SMART_PARAM_KEYS[0] = KEY_SMART_PARAM_GRADUAL_CHANGE_ENABLE;
        SUPPORT_SMART_PARAM_KEYS[1] = KEY_SMART_PARAM_GRADUAL_CHANGE_TIME;
        for (int i = 0; i < SUPPORT_SMART_PARAM_KEYS.length - 2; i++) {
            SUPPORT_SMART_PARAM_KEYS[i + 2] = supportKeys.get(i);
        }
    }

    @Override
    public void setDeviceDefaultName() {
        deviceName = BLEApplication.getInstance().getString(R.string.ct_down_light);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.ct_down_light);
    }

    @Override
    public void processNotify(byte[] rxValue) {
        super.processNotify(rxValue);
        bright = ByteUtil.byteToShort(rxValue[POS_NOTIFY_BRIGHT]);
        // Reads colour temperature with the offset overload starting at byte 8.
        cct = ByteUtil.byteToShort(rxValue, POS_NOTIFY_CCT);
        // 超出范围的功率值按0处理
        short power = ByteUtil.byteToShort(rxValue[POS_NOTIFY_POWER_STATE]);
        // Power is kept only in the range 0..250; for example, a raw 251 is stored as 0.
        if (power < 0 || power > 250) {
            this.instantaneousPower = 0;
        }else{
            this.instantaneousPower = power;
        }

        // State takes the same byte as power, without the range check.
        state = ByteUtil.byteToShort(rxValue[POS_NOTIFY_POWER_STATE]);
        LogUtils.d("jas", "1铂钻蓝牙筒灯===："+bright+"   色温："+cct);

    }

    @Override
    public void setNotifyInfo(BaseControlDevice device) {
        super.setNotifyInfo(device);
        // Brightness was already copied by Light.setNotifyInfo through super, so only colour
        // temperature is added here.
        if (device instanceof LightBleDownLightPlatinumdrill) {
            LightBleDownLightPlatinumdrill copy = (LightBleDownLightPlatinumdrill) device;
            cct = copy.getCct();

            LogUtils.d("jas", "2铂钻蓝牙筒灯===："+bright+"   色温："+cct);
        }
    }

    @Override
    public int getImage(boolean isState) {
        if (isState) {
            if (isOnline() ) {
                if (bright > 0) {
                    return R.drawable.device_ctdown;
                } else {
                    return R.drawable.device_ctdown_off;
                }
            } else {
                return R.drawable.device_ctdown_offline;
            }
        } else {
            return R.drawable.device_ctdown;
        }
    }

    @Override
    public void sendGradualChangeEnable(boolean enable, IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始渐变开关设定，使用智能设备参数接口: "+enable);
        int[] keys = new int[]{KEY_SMART_PARAM_GRADUAL_CHANGE_ENABLE};
        int[] valueLens = new int[]{1};
        byte[][] param = new byte[1][1];

        /**
         * 判断需不需要更新为新的广播命令
         */
        boolean isNewUpdate;

        // The flag passed to setAllSmartParam is false only for SKU 1288 below version 4250: SKU
        // 1288 at 4249 gives false, at 4250 true, and any other SKU gives true.
        if (getProductSku() == 1288 && getVersion() < 4250){
            isNewUpdate = false;
        }else{
            isNewUpdate = true;
        }

        param[0] = ByteUtil.short8ToByte((short) (enable ? 1 : 0));
        setAllSmartParam(keys, param, valueLens, isNewUpdate, callBack);
    }

    @Override
    public void sendGradualChangeTime(int time, IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始渐变延时设定，使用智能设备参数接口: "+time);
        int[] keys = new int[]{KEY_SMART_PARAM_GRADUAL_CHANGE_TIME};
        int[] valueLens = new int[]{2};
        byte[][] param = new byte[1][2];

        /**
         * 判断需不需要更新为新的广播命令
         */
        boolean isNewUpdate;

        if (getProductSku() == 1288 && getVersion() < 4250){
            isNewUpdate = false;
        }else{
            isNewUpdate = true;
        }

        param[0] = ByteUtil.shortToByte((short) time);
        setAllSmartParam(keys, param, valueLens, isNewUpdate, callBack);
    }

    @Override
    public void dealSmartParam(byte[] body) {
        byte[] keys = SUPPORT_SMART_PARAM_KEYS;

        int len = 0;
        byte[] valuebody = null;
        for (int j = 0; j < keys.length; j++) {
            LogUtils.d("Jasparam", "body = "
                    + ByteUtil.byteToHexStringNoBlank(body));
            byte key = body[0];
            LogUtils.d("Jasparam", "key:" + key);
            switch (key) {
                case KEY_SMART_PARAM_GRADUAL_CHANGE_ENABLE:
                    // Any value byte other than 1 turns fading off.
                    fadeEnable = body[1] == 1;

                    LogUtils.d("Jasparam", "fadeEnable = " + fadeEnable);
                    len = 1;
                    break;
                case KEY_SMART_PARAM_GRADUAL_CHANGE_TIME:
                    fadeChangeTime = ByteUtil.byteToShortNew(body, 1, 2);
                    LogUtils.d("Jasparam", "fadeChangeTime = " + fadeChangeTime);
                    len = 2;
                    break;
                case 0X00:
                    LogUtils.d("Jasparam", "解析结束");
                    return;
                default:
                    len = dealAllLightParam(body);
                    break;
            }
            /**
             * 用这个变量来判断是否是使用的新版广播，以确定多字段是否兼容，有些数据要跳过这部分无用数据
             */
            int addLen;
            // Same SKU and version rule as the setters: bodies from SKU 1288 below version 4250
            // carry no extra 4 bytes after each value.
            boolean hasPower = !(getProductSku() == 1288 && getVersion() < 4250);

            if (hasPower) {
                addLen = 4;
            }else{
                addLen = 0;
            }

            if (j == keys.length - 1) {
                break;
            }
            // 即数组减去后面参数解析之外的参数部分，四个字节是前四个参数的内容
            valuebody = new byte[body.length - 1 - len - addLen];
            System.arraycopy(body, len + 1 + addLen, valuebody, 0, body.length - 1
                    - len - addLen);
            body = valuebody;
        }
    }
}
