/*
 * Models the CT control box light. It reads brightness, color temperature and a combined
 * power/state byte from device notifications, and handles fade settings through the
 * smart-parameter interface. processNotify fills bright, cct, instantaneousPower and state;
 * setNotifyInfo copies cct from another notification; isStateNormal reads the state codes. The
 * send methods and dealSmartParam both drop the four appended bytes for SKU 1288 below version
 * 4250, so writes and reply parsing follow the same layout. The CT down light and CT panel light
 * reuse all of this.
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
 * ct调色控制盒杆灯
 */
public class LightCTControlBox extends Light implements Warm, IMethod_Settings, IMethod_GradualChange {

    /**
     * Byte offsets into a notification payload; cct is read starting at 7, and byte 9 feeds both
     * instantaneousPower and state.
     */
    private static final int POS_NOTIFY_BRIGHT = 6;
    private static final int POS_NOTIFY_CCT = 7;
    private static final int POS_NOTIFY_POWER_STATE = 9;
    /**
     * Codes 251 to 254 in the power/state byte fall outside the normal range in isStateNormal,
     * while 0 to 250 are stored as power readings.
     */
    public static final int STATE_END_OF_LIFE = 251;
    public static final int STATE_SHORT = 252;
    public static final int STATE_OPEN = 253;
    public static final int STATE_FAULT = 254;
    public LightCTControlBox() {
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
        deviceName = BLEApplication.getInstance().getString(R.string.ct_box);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.ct_box);
    }

    /**
     * 处理设备返回的消息
     */
    @Override
    public void processNotify(byte[] content) {
        // The parent handles the common fields first, and the fields below are then read from
        // fixed offsets, so content must be at least 10 bytes long.
        super.processNotify(content);
        bright = ByteUtil.byteToShort(content[POS_NOTIFY_BRIGHT]);
        cct = ByteUtil.byteToShort(content, POS_NOTIFY_CCT);
        short powerVal = ByteUtil.byteToShort(content[POS_NOTIFY_POWER_STATE]);
        // A reading of 0 to 250 is stored as power; a code such as 253 gives power 0, while state
        // below still receives 253.
        instantaneousPower = (short) (((powerVal >= 0) && (powerVal <= 250)) ? powerVal : 0);
        state = ByteUtil.byteToShort(content[POS_NOTIFY_POWER_STATE]);
    }


    /**
     * 保存来自设备的响应数据
     *
     * @param notifyDevice 通知中的设备
     */
    @Override
    public void setNotifyInfo(BaseControlDevice notifyDevice) {
        super.setNotifyInfo(notifyDevice);

        if (notifyDevice instanceof LightCTControlBox) {
            // cct is copied only when the source is this class or a subclass such as the CT down
            // or panel light; other device types leave cct as it was.
            cct = ((LightCTControlBox) notifyDevice).getCct();
        }
    }

    /**
     * 当前灯头状态是否正常
     */
    public boolean isStateNormal() {
        // e.g. state 120 or 255 is normal and 252 is not; a negative state is also not normal.
        return (state >= 0 && state < STATE_END_OF_LIFE) || state == 255;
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
        // dealSmartParam applies the same SKU and version test, so the length layout sent here
        // matches the one parsed from replies.
        if (getProductSku() == 1288 && getVersion() < 4250) {
            addDevLen = false;
        }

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

        //SKU 1288 且版本低于 4250 的设备不附加长度
        boolean addDevLen = true;
        if (getProductSku() == 1288 && getVersion() < 4250) {
            addDevLen = false;
        }

        byte[][] transferBytes = new byte[values.length][valueLength[0]];
        transferBytes[0] = ByteUtil.shortToByte((short) values[0]);
        setAllSmartParam(keys, transferBytes, valueLength, addDevLen, msgCallBack);
    }

    @Override
    public void dealSmartParam(byte[] body) {
        byte[] supportSettings = SUPPORT_SMART_PARAM_KEYS;
        byte[] settings = body;
        for (int i = 0; i < supportSettings.length; i++) {
            LogUtils.d("Jasparam", "body = " + ByteUtil.byteToHexStringNoBlank(settings));
            String result = "";
            int key = settings[0];
            LogUtils.d("Jasparam", "key:" + key);
            int consumeLen = 0;
            switch (key) {
                case (byte) 0x80:
                    consumeLen = 1;
                    super.fadeEnable = settings[1] == 0x01;
                    result = "fadeEnable = " + super.fadeEnable;
                    LogUtils.d("Jasparam", result);
                    break;
                case (byte) 0x81:
                    consumeLen = 2;
                    super.fadeChangeTime = ByteUtil.byteToShortNew(settings, 1, 2);
                    result = "fadeChangeTime = " + super.fadeChangeTime;
                    LogUtils.d("Jasparam", result);
                    break;
                case 0:
                    result = "解析结束";
                    LogUtils.d("Jasparam", result);
                    return;
                default: //其他指令解析
                    consumeLen = dealAllLightParam(settings);
                    break;
            }


            //SKU 1288 且版本低于 4250 的设备每项参数后没有附加的 4 字节
            boolean addDevLen = true;
            if (getProductSku() == 1288 && getVersion() < 4250) {
                addDevLen = false;
            }

            // The trailer after each entry is skipped: 4 bytes normally, 0 on SKU 1288 below 4250.
            // With 0, a body [0x81, b1, b2, 0x80, ...] drops 3 bytes and the next pass starts at
            // 0x80.
            int lenApend = addDevLen ? 4 : 0;


            //解析 到最后一个  不管是什么 都退出解析
            if (i == supportSettings.length - 1) {
                return;
            }

            byte[] tempBody = new byte[settings.length - 1 - consumeLen - lenApend];
            System.arraycopy(settings, consumeLen + 1 + lenApend, tempBody, 0, settings.length - 1 - consumeLen - lenApend);

            settings = tempBody;
        }
    }
}
