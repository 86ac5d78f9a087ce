/*
 * Models a colour-temperature light that reads its brightness, colour temperature and a combined
 * power/status byte from each notify packet. It adds fade (gradual change) settings on top of the
 * generic light parameters. Fade on/off and fade time go out through the shared smart-parameter
 * call under keys 0x80 and 0x81. Replies come back through dealSmartParam, which walks a packed
 * buffer of key/value records, handles those two keys itself and hands every other key to
 * dealAllLightParam. The constructor fills the key list, and that list also limits how many
 * records a reply may hold.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.bleinterface.IMethod_GradualChange;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SKUUtil;

import java.util.ArrayList;
import java.util.List;

public class LightCtControlBox2A extends Light implements IMethod_GradualChange {
    /**
     * These are byte offsets into the notify body, and processNotify reads each one directly.
     */
    private static final int POS_NOTIFY_BRIGHT = 6;
    private static final int POS_NOTIFY_CCT = 7;
    private static final int POS_NOTIFY_POWER_STATE = 9;

    // 状态
    public static final int STATE_OVERTEMPERATURE = 250;        // 过温保护状态
    /**
     * These are status codes that arrive in the same byte as instantaneous power, at offset 9.
     */
    public static final int STATE_EMERGENCY = 251;              // 应急模式
    public static final int STATE_SHORT = 252;                  // 短路
    public static final int STATE_OPEN = 253;                   // 开路
    public static final int STATE_FAULT = 254;                  // 调光调色通道故障状态



    public LightCtControlBox2A() {
       // The fade keys 0x80 and 0x81 go first and the inherited light keys follow, so the array is
       // two longer than lightSupportSmartParamKeys.
       List<Byte> paramKeyList = new ArrayList<>();
        paramKeyList.addAll(lightSupportSmartParamKeys);
        SUPPORT_SMART_PARAM_KEYS = new byte[paramKeyList.size() + 2];
        SUPPORT_SMART_PARAM_KEYS[0] = (byte) 0x80;
        SUPPORT_SMART_PARAM_KEYS[1] = (byte) 0x81;
        for (int i = 0; i < SUPPORT_SMART_PARAM_KEYS.length - 2; i++) {
            SUPPORT_SMART_PARAM_KEYS[i + 2] = paramKeyList.get(i);
        }
    }

    @Override
    public void processNotify(byte[] body) {
        // The parent parses its shared fields first, and the fields below are then overwritten
        // from this packet.
        super.processNotify(body);
        bright = ByteUtil.byteToShort(body[POS_NOTIFY_BRIGHT]);
        // The colour temperature is read starting at offset 7, while brightness uses the single
        // byte at offset 6.
        cct = ByteUtil.byteToShort(body, POS_NOTIFY_CCT);
        short power=ByteUtil.byteToShort(body[POS_NOTIFY_POWER_STATE]);
        // Readings from 0 to 250 are kept as power and anything else becomes 0. A byte read as
        // 252, for example, gives instantaneousPower 0 while state keeps 252, which equals
        // STATE_SHORT.
        instantaneousPower=(power<0||power>250)?0:power;
        // The same byte is stored again as the raw state, so status codes survive even though they
        // are zeroed as power.
        state = ByteUtil.byteToShort(body[POS_NOTIFY_POWER_STATE]);
        LogUtils.d("jas", "12A设备上报数据name：" + getDeviceName() + " mac:" + getMac() + " sku:" + SKUUtil.getStringClassSKu(getProductClass(), getProductSku()) + " bright:" + bright + " cct:" + cct+" instantaneousPower："+instantaneousPower+" state："+(int) state);
    }

    @Override
    public void sendGradualChangeEnable(boolean enable, final IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始渐变开关设定，使用智能设备参数接口: " + enable);
        // Key 0x80 carries a one-byte value: 1 turns fading on and 0 turns it off.
        int[] keys = {(byte) 0x80};
        int[] lengths = {1};
        int[] values = {enable ? 1 : 0};
        byte[][] data = new byte[keys.length][1];
        data[0] = ByteUtil.short8ToByte((short) values[0]);
        setAllSmartParam(keys, data, lengths, true, callBack);
    }

    @Override
    public void sendGradualChangeTime(final int fadeChangeT, final IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始渐变延时设定，使用智能设备参数接口: " + fadeChangeT);
        int[] keys = {(byte) 0x81};
        int[] lengths = {2};
        int[] values = {fadeChangeT};
        byte[][] data = new byte[keys.length][2];
        // The time is cast to short before it is packed into two bytes, so 70000 wraps to 4464.
        data[0] = ByteUtil.shortToByte((short) values[0]);

        setAllSmartParam(keys, data, lengths, true, callBack);
    }

    @Override
    public void dealSmartParam(byte[] body) {
        // Each pass handles the record at the front of body and then slices that record off, so
        // the number of records read is capped at the number of supported keys.
        for (int i = 0; i < SUPPORT_SMART_PARAM_KEYS.length; i++) {
            if (body == null || body.length == 0) {
                return;
            }
            LogUtils.d("Jas", "body = " + ByteUtil.byteToHexStringNoBlank(body));

            int length = 0;
            byte key = body[0];
            LogUtils.d("jas", "智能参数key：" + (int) key);
            switch (key) {
                case (byte) 0x80:
                    length = 1;
                    if (body.length < 1 + length) {
                        return;
                    }
                    // Any value other than exactly 1 counts as disabled.
                    fadeEnable = body[1] == 1;
                    LogUtils.d("Jas", "fadeEnable = " + fadeEnable);
                    break;

                case (byte) 0x81:
                    length = 2;
                    if (body.length < 1 + length) {
                        return;
                    }
                    // This is a two-byte value read from offsets 1 and 2.
                    fadeChangeTime = ByteUtil.byteToShortNew(body, 1, length);
                    LogUtils.d("Jas", "fadeChangeTime = " + fadeChangeTime);
                    break;

                case (byte) 0x00:
                    LogUtils.d("Jasparam", "解析结束");
                    return;
                default:
                    // dealAllLightParam parses the record itself and reports its value length,
                    // which is used for the slicing below.
                    length = dealAllLightParam(body);
                    break;
            }

            // On the last allowed pass, parsing stops without building a remainder.
            if (i == SUPPORT_SMART_PARAM_KEYS.length - 1) {
                return;
            }

            // skip key (1 byte), 4 header bytes and the value just parsed
            int remainLength = body.length - 1 - length - 4;
            // A negative length reported for an unrecognised record, or a body too short to hold
            // the next record, ends parsing.
            if (length < 0 || remainLength < 0) {
                return;
            }
            byte[] remain = new byte[remainLength];
            System.arraycopy(body, 1 + 4 + length, remain, 0, remainLength);
            body = remain;
        }
    }

}
