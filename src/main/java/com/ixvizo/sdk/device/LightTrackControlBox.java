/*
 * Models a track light control box that adds fade (gradual change) settings on top of the light
 * parameters inherited from Light. The constructor puts the fade on/off key 0x80 and the fade time
 * key 0x81 ahead of the inherited light keys in SUPPORT_SMART_PARAM_KEYS. The two send methods
 * write those keys through setAllSmartParam. dealSmartParam walks a reply body segment by segment,
 * storing fade values itself and handing every other key to dealAllLightParam, while processNotify
 * reads brightness after the parent class has parsed the notification.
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

public class LightTrackControlBox extends Light implements IMethod_Settings,IMethod_GradualChange {
    private static final int POS_NOTIFY_BRIGHT = 7;
    private static final int POS_NOTIFY_CCT = 8;
    public LightTrackControlBox()
    {
        List<Byte> list = new ArrayList();
        list.addAll(lightSupportSmartParamKeys);
        // The array is two slots longer than the inherited key list so the two fade keys fit in
        // slots 0 and 1; the loop below copies the light keys into slot 2 onward.
        SUPPORT_SMART_PARAM_KEYS = new byte[list.size() + 2];
        //渐变开关、渐变时间参数键在前，其后为灯控参数键
        SUPPORT_SMART_PARAM_KEYS[0] = (byte) 0x80;
        SUPPORT_SMART_PARAM_KEYS[1] = (byte) 0x81;
        for (int i = 0; i < SUPPORT_SMART_PARAM_KEYS.length - 2; i++) {
            SUPPORT_SMART_PARAM_KEYS[i + 2] = list.get(i);
        }

    }
    @Override
    public void setDeviceDefaultName() {
        this.deviceName = BLEApplication.getInstance().getString(R.string.track_light_control_box);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.track_light_control_box);
    }
    @Override
    public void processNotify(byte[] data) {
        super.processNotify(data);
        // Brightness sits at byte 7 of the notification, so data must be at least 8 bytes long or
        // this throws.
        bright = ByteUtil.byteToShort(data[POS_NOTIFY_BRIGHT]);
    }

    /*
     * 发送渐变开关设定
     */
    @Override
    public void sendGradualChangeEnable(boolean enable, IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始渐变开关设定，使用智能设备参数接口: " + enable);

        //单字节参数，长度1
        int[] lengths = new int[]{
                1
        };
        int[] contents = new int[]{
                enable?1:0
        };
        int[] keys = new int[]{
                ((byte) 0x80)
        };
        byte[][] contentsBytes = new byte[1][1];
        contentsBytes[0] = ByteUtil.short8ToByte((short) contents[0]);

        setAllSmartParam(keys, contentsBytes, lengths, true, callBack);
    }

    /*
     * 发送渐变延时设定
     */
    @Override
    public void sendGradualChangeTime(int delay, IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始渐变延时设定，使用智能设备参数接口: " + delay);
        //双字节参数，长度2
        int[] lengths = new int[]{
                2
        };
        int[] contents = new int[]{
                delay
        };
        int[] keys = new int[]{
                ((byte) 0x81)
        };
        byte[][] contentsBytes = new byte[1][2];
        // The delay is cast to short, so only its low 16 bits are sent; for example 70000 goes out
        // as 4464.
        contentsBytes[0] = ByteUtil.shortToByte((short) contents[0]);

        setAllSmartParam(keys, contentsBytes, lengths, true, callBack);
    }

    @Override
    public void dealSmartParam(byte[] body) {

        // Each pass consumes one segment: a key byte, typeLength content bytes, then 4 more bytes
        // that are skipped. For example a body 80 01 a b c d 81 ... sets fadeEnable from 01, then
        // drops the first 6 bytes so the next pass starts at 81.
        for (int i = 0; i < SUPPORT_SMART_PARAM_KEYS.length; i++) {
            int typeLength = 0;
            if (body == null || body.length == 0) {
                return;
            }
            LogUtils.d("Jas", "body = " + ByteUtil.byteToHexStringNoBlank(body));
            switch (body[0]){
                case (byte) 0x80://渐变开关
                    typeLength=1;
                    if (body.length < 1 + typeLength) {
                        return;
                    }
                    fadeEnable= body[1]==(byte)0x01;
                    LogUtils.d("Jas", "fadeEnable = " + fadeEnable);

                    break;
                case (byte) 0x81://渐变时间
                    typeLength=2;
                    if (body.length < 1 + typeLength) {
                        return;
                    }
                    fadeChangeTime = ByteUtil.byteToShortNew(body, 1, 2);
                    LogUtils.d("Jas", "fadeChangeTime = " + fadeChangeTime);

                    break;
                case 0x00://解析结束

                    LogUtils.d("Jasparam","解析结束");
                    return;
                default://其他情况为灯控字段
                    // The return value is used as this segment's content length for the skip
                    // below; a negative value ends parsing.
                    typeLength=dealAllLightParam(body);

                    break;
            }
            // On the last allowed pass nothing is sliced off, so any remaining bytes stay
            // unparsed.
            if(i==(SUPPORT_SMART_PARAM_KEYS.length-1))
            {
                break;
            }

            //跳过键、参数内容及其后4字节，取下一段
            if (typeLength < 0 || body.length < 1 + typeLength + 4) {
                return;
            }
            byte[] contents = new byte[body.length-1-typeLength-4];
            System.arraycopy(body,1+typeLength+4,contents,0,body.length-1-typeLength-4);
            body = contents;
        }

    }

}
