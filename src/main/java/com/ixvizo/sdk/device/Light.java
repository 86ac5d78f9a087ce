/*
 * Holds a light's brightness, colour temperature, start-up and fade state. It encodes control
 * commands into short byte payloads and sends them through FastPacketUtil.FastData, each with its
 * own opcode and a 3000 timeout. It decodes notifications and smart-parameter replies back into
 * those fields. The key list starts with the start-up key and is mirrored into
 * lightSupportSmartParamKeys, so subclass constructors can build longer key arrays. sendStartUp
 * packs a 7-byte start-up record, and dealSmartParam walks reply bodies, handing each record to
 * dealAllLightParam. DELETE clears the device locally, then refreshes areas, the device list and
 * business data through chained callbacks.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMethod_Light;
import com.ixvizo.sdk.bleinterface.IMethod_Settings;
import com.ixvizo.sdk.bleinterface.IMethod_StartUpSettings;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.FastPacketUtil;
import com.ixvizo.sdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class Light extends BaseControlDevice implements IMethod_Light,
        IMethod_Settings, IMethod_StartUpSettings {

    // 启动设定亮度版本号下限
    public static final short VERSION_HAS_START_UP_BRIGHT_SETTING = 4266;

    // 扩展属性
    public static final byte KEY_SMART_PARAM_DRAGFORCE = (byte) 0X80;
    /**
     * Shares the byte 0x80 with KEY_SMART_PARAM_DRAGFORCE, so both constants name the same key on
     * the wire and only one of them can be a case label in a single switch.
     */
    public static final byte KEY_SMART_PARAM_GRADUAL_CHANGE_ENABLE = (byte) 0X80; // 渐变开关使能
    // （借用拖动力字段）

    public static final byte KEY_SMART_PARAM_GRADUAL_CHANGE_TIME = (byte) 0X81; // 渐变时间

    /**
     * 启动项设定
     */
    public static final byte KEY_SMART_PARAM_START_UP_SETTING = (byte) 0xEE;
    /**
     * First byte of the start-up record; with this type sendStartUp overwrites every level with
     * the no-value markers, and dealAllLightParam leaves the stored start-up levels untouched.
     */
    public static final byte TYPE_START_UP_SETTING_LAST_OFF = 0x0; // LAST OFF
    /**
     * Only with this type does dealAllLightParam read the preset brightness and colour temperature
     * from the record.
     */
    public static final byte TYPE_START_UP_SETTING_CUSTOM = 0x1; // 自定义

    /**
     * Filler values sent by sendStartUp in last-off mode; 0xff fills a one-byte field and 0xffff
     * the two-byte colour-temperature field.
     */
    public static final int VALUE_BRIGHT_NO_VALUE = 0xff;
    public static final int VALUE_CCT_NO_VALUE = 0xffff;
    public static final int VALUE_R_NO_VALUE = 0xff;
    public static final int VALUE_G_NO_VALUE = 0xff;
    public static final int VALUE_B_NO_VALUE = 0xff;

    // 部分型号灯具按灯具标准状态查询协议解析 正常 待机 查询未设置
    public static final short STATE_NORMAL = 0x0;
    // 部分型号灯具按灯具标准状态查询协议解析 故障
    public static final short STATE_FAULT = 0x10;
    // 部分型号灯具按灯具标准状态查询协议解析 寿终
    public static final short STATE_LIFE_END = 0x20;
    // 部分型号灯具按灯具标准状态查询协议解析 灯故障
    public static final short STATE_LIGHT_FAULT = 0x30;
    // 部分型号灯具按灯具标准状态查询协议解析 应急状态
    public static final short STATE_EMERGENCY = 0x40;

    /**
     * This class never sets it from a notification; it comes from setCct, keepUserInput or a
     * subclass parser, and getIftttSettingCct may clamp it in place.
     */
    protected int cct;// 色温
    /**
     * Updated from byte 7 of each notification; any value above 0 counts as on in getImage.
     */
    protected int bright;// 亮度
    /**
     * Mirror of the base key array made in the constructor, read by subclass constructors that
     * prepend their own keys.
     */
    protected List<Byte> lightSupportSmartParamKeys = new ArrayList<Byte>();// 这个集合是所有亮度色温类DeviceBody共有的，可用于解析和设置

    // 启动项设定
    protected int startUpType;
    // 自定义预设的值
    protected int startUpBright;// BYTE
    /**
     * Filled only for custom start-up records, from bytes 3 and 4 of the record.
     */
    protected int startUpCct;// CCT用两个字节
    /**
     * The red, green and blue presets change only through their setters here; dealAllLightParam
     * does not parse them.
     */
    protected int startUpR;
    protected int startUpG;
    protected int startUpB;

    /**
     * Defaults are 0xFFFF here and 0 for noBodyDim; this class only stores and returns both
     * values.
     */
    private int noBodyCct = 0xFFFF;//没有灯体时回显的色温值

    private int noBodyDim = 0;//没有灯体时回显的亮度值

    /**
     * Sets the key array to the single start-up key and mirrors it into the list; subclass
     * constructors run afterwards and may replace the array, as LightBleDownLightPlatinumdrill
     * does.
     */
    public Light() {
        SUPPORT_SMART_PARAM_KEYS = new byte[]{KEY_SMART_PARAM_START_UP_SETTING};
        lightSupportSmartParamKeys.clear();
        for (int i = 0; i < SUPPORT_SMART_PARAM_KEYS.length; i++) {
            lightSupportSmartParamKeys.add(SUPPORT_SMART_PARAM_KEYS[i]);
        }
    }

    public int getFadeChangeTimeValue() {
        // Divides the stored fade time by 1000 and rounds half up, so 2500 gives 3 and 1400 gives
        // 1.
        int value = Math.round(fadeChangeTime / 1000F);
        LogUtils.d("jas", "渐变时间  fadeChangeTime:" + fadeChangeTime + " value:" + value);
        return value;
    }

    @Override
    public void SEND_BRIGHT_SET(int Bright, IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始亮度设置" + Bright);
        byte msg[] = new byte[1];
        byte[] by = ByteUtil.short8ToByte((short) Bright);
        System.arraycopy(by, 0, msg, 0, 1);
        FastPacketUtil.FastData(this, (short) 0x0313, msg, 3000, null);
    }

    @Override
    public void SEND_BRIGHT_STEP(int HandType,int EachDiff, int Interval,
                                 int Time, IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始步长调节亮度" + HandType + " " + EachDiff + " " + Interval + " " + Time);
        byte msg[] = new byte[6];
        byte[] by = ByteUtil.short8ToByte((short) HandType);
        System.arraycopy(by, 0, msg, 0, 1);
        by = ByteUtil.short8ToByte((short) EachDiff);
        System.arraycopy(by, 0, msg, 1, 1);
        by = ByteUtil.shortToByte((short) Interval);
        System.arraycopy(by, 0, msg, 2, 2);
        by = ByteUtil.shortToByte((short) Time);
        System.arraycopy(by, 0, msg, 4, 2);
        FastPacketUtil.FastData(this, (short) 0x0315, msg, 3000, null);
    }

    @Override
    public void SEND_RGB_SET(int r, int g, int b, IMsgCallBack callBack) {
        short Red = (short) r;
        short Green = (short) g;
        short Blue = (short) b;
        LogUtils.d("Jas", "开始调节RGB " + Red + " " + Green + " " + Blue);
        byte msg[] = new byte[3];
        byte[] by = ByteUtil.short8ToByte(Red);
        System.arraycopy(by, 0, msg, 0, 1);
        by = ByteUtil.short8ToByte(Green);
        System.arraycopy(by, 0, msg, 1, 1);
        by = ByteUtil.short8ToByte(Blue);
        System.arraycopy(by, 0, msg, 2, 1);
        FastPacketUtil.FastData(this, (short) 0x0317, msg, 3000, null);
    }

    @Override
    public void SEND_RGB_STEP(int r, int g, int b, int sr, int sg, int sb,
                              IMsgCallBack callBack) {
        short Red = (short) r;
        short Green = (short) g;
        short Blue = (short) b;
        short RStep = (short) sr;
        short GStep = (short) sg;
        short BStep = (short) sb;

        LogUtils.d("Jas", "开始步长调节RGB " + Red + " " + Green + " " + Blue + " " + RStep + " " +GStep + " " +
                BStep);
        byte msg[] = new byte[6];
        byte[] by = ByteUtil.short8ToByte(Red);
        System.arraycopy(by, 0, msg, 0, 1);
        by = ByteUtil.short8ToByte(Green);
        System.arraycopy(by, 0, msg, 1, 1);
        by = ByteUtil.short8ToByte(Blue);
        System.arraycopy(by, 0, msg, 2, 1);
        by = ByteUtil.short8ToByte(RStep);
        System.arraycopy(by, 0, msg, 3, 1);
        by = ByteUtil.short8ToByte(GStep);
        System.arraycopy(by, 0, msg, 4, 1);
        by = ByteUtil.short8ToByte(BStep);
        System.arraycopy(by, 0, msg, 5, 1);
        FastPacketUtil.FastData(this, (short) 0x0319, msg, 3000, null);
    }

    @Override
    public void SEND_CCT(int cct,
                         IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始调节色温: " + cct);
        byte msg[] = new byte[2];
        byte[] by = ByteUtil.shortToByte((short) cct);
        System.arraycopy(by, 0, msg, 0, 2);
        FastPacketUtil.FastData(this, (short) 0x031B, msg, 3000, null);
    }

    @Override
    public void SEND_CCT_STEP(int HandType,int EachDiff,
                              int Interval, int Time, IMsgCallBack callBack) {
        short Type= (short) HandType;
        short Diff= (short) EachDiff;
        LogUtils.d("Jas", "开始步长调节色温: " + Type + " " + Diff + " " + Interval + " " +
                Time);
        byte msg[] = new byte[6];
        byte[] by = ByteUtil.short8ToByte(Type);
        System.arraycopy(by, 0, msg, 0, 1);
        by = ByteUtil.short8ToByte(Diff);
        System.arraycopy(by, 0, msg, 1, 1);
        by = ByteUtil.shortToByte((short) Interval);
        System.arraycopy(by, 0, msg, 2, 2);
        by = ByteUtil.shortToByte((short) Time);
        System.arraycopy(by, 0, msg, 4, 2);
        FastPacketUtil.FastData(this, (short) 0x0388, msg, 3000, null);
    }

    /**
     * 处理灯具的返回值
     */
    @Override
    public void processNotify(byte[] rxValue) {
        super.processNotify(rxValue);
        bright = ByteUtil.byteToShort(rxValue[7]);
        LogUtils.d("Jas", getMac() + " 设置亮度: " + bright+"  cct:"+cct);
    }

    @Override
    public void DELETE(IMsgCallBack resultCallBack, boolean isReMapping) {
        DataBaseUtil.deleteDevice(this);
        DeviceManager.getInstance().removeBleDevice(this);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 更新区域
        AreaManager.getInstance().init(new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String errorMsg, List<?> respone) {
                // 更新设备列表
                DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String errorMsg, List<?> respone) {
                        DataBaseUtil.deleteDeviceIftttByDevice(Light.this);
                        // 更新
                        BusinessManager.getInstance().updateAllDatas(
                                new IHttpCallBack() {
                                    @Override
                                    public void onSuccess(JSONObject msg,
                                                          String message) {
                                        // Both outcomes of the business-data refresh wait another
                                        // 500 ms before answering the caller.
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        resultCallBack.onSuccess(200, null,
                                                null);
                                    }

                                    @Override
                                    public void onFail(int errorCode,
                                                       String errorMsg) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Only error codes 104 and 131 are reported as failure;
                                        // any other refresh error still answers success with code
                                        // 200.
                                        if (errorCode == 104
                                                || errorCode == 131) {
                                            resultCallBack.onFail(errorCode,
                                                    null, null);
                                        } else {
                                            resultCallBack.onSuccess(200, null,
                                                    null);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onFail(int code, String errorMsg, List<?> respone) {
                        resultCallBack.onFail(code, errorMsg, respone);
                    }
                });
            }

            @Override
            public void onFail(int code, String errorMsg, List<?> respone) {
                resultCallBack.onFail(code, errorMsg, respone);
            }
        });

    }

    @Override
    public void setNotifyInfo(BaseControlDevice device) {
        super.setNotifyInfo(device);
        if (device instanceof Light) {
            bright = ((Light) device).getBright();
        }
    }

    /**
     * Sends the IFTTT id as the payload produced by ByteUtil.intToByte, under opcode 0x0233,
     * passing the caller's callback to FastData.
     */
    public void SEND_DEL_IFTTT(int iftttId, IMsgCallBack back) {
        LogUtils.d("Jas", getMac() + " 单播删除IFTTT: " + iftttId);
        FastPacketUtil.FastData(this, (short) 0x0233,
                ByteUtil.intToByte(iftttId), 3000, back);
    }

    @Override
    public void keepUserInput(BaseControlDevice user) {
        super.keepUserInput(user);
        if (user instanceof Light) {
            Light userLight = (Light) user;
            setBright(userLight.getBright());
            setCct(userLight.getCct());
        }

    }

    /**
     * 发送开机设制
     *
     * @param type       1自定义 0上次
     * @param bright     亮度值
     * @param cct        色温值
     * @param r          红色值
     * @param g          绿色值
     * @param b          蓝色值
     * @param msgCallBack 回调
     */
    @Override
    public void sendStartUp(int type, int bright, int cct, int r, int g, int b,
                            IMsgCallBack msgCallBack) {
        // Builds one 7-byte record under key 0xEE: type, brightness, two bytes of colour
        // temperature, then red, green and blue. For example, custom type 1 with brightness 80 and
        // 3000 gives 1, 80, the two bytes of 3000, then the given r, g, b.
        LogUtils.d("Jas", "开始启动亮度设定，使用智能设备参数接口 type:"+type+" bright:"+bright);

        int[] keys = new int[]{KEY_SMART_PARAM_START_UP_SETTING};

        // Only type 0 replaces the levels with no-value markers; any other type sends the caller's
        // values as given.
        if (type == TYPE_START_UP_SETTING_LAST_OFF){
            bright = VALUE_BRIGHT_NO_VALUE;
            cct = VALUE_CCT_NO_VALUE;
            r = VALUE_R_NO_VALUE;
            g = VALUE_G_NO_VALUE;
            b = VALUE_B_NO_VALUE;
        }

        // One key with a value length of 7, matching the length dealAllLightParam returns for this
        // key.
        int[] valueLens = new int[]{7};
        byte[][] param = new byte[1][7];
        byte[] by = ByteUtil.short8ToByte((short) type);
        System.arraycopy(by, 0, param[0], 0, 1);
        by = ByteUtil.short8ToByte((short) bright);
        System.arraycopy(by, 0, param[0], 1, 1);
        by = ByteUtil.shortToByte((short) cct);
        System.arraycopy(by, 0, param[0], 2, 2);
        by = ByteUtil.short8ToByte((short) r);
        System.arraycopy(by, 0, param[0], 4, 1);
        by = ByteUtil.short8ToByte((short) g);
        System.arraycopy(by, 0, param[0], 5, 1);
        by = ByteUtil.short8ToByte((short) b);
        System.arraycopy(by, 0, param[0], 6, 1);

        setAllSmartParam(keys,param,valueLens,true,msgCallBack);
    }

    /**
     * Reads body[0] as the key. For the start-up key it stores the type from body[1] and, for the
     * custom type, brightness from body[2] and colour temperature from body[3..4], then returns
     * the record length 7. The body is not advanced inside the loop, so every pass sees the same
     * key, and any other key yields 0.
     */
    public int dealAllLightParam(byte[] body){
        LogUtils.d("Jasparam", "Light 父类执行解析参数");
        int len = 0;
        byte[] keys = SUPPORT_SMART_PARAM_KEYS;
        LogUtils.d("Jasparam", "keys==" + ByteUtil.byteToHexStringNoBlank(keys));
        for (int j = 0; j < keys.length; j++) {
            LogUtils.d("Jasparam",
                    "Light body = "
                            + ByteUtil.byteToHexStringNoBlank(body));
            byte key = body[0];
            LogUtils.d("Jasparam", "Light key:" + key);
            switch (key) {
                case KEY_SMART_PARAM_START_UP_SETTING:
                    startUpType = ByteUtil.byteToInt(body[1]);
                    LogUtils.d("Jasparam", "Light startUpType = " + startUpType);
                    if (startUpType == TYPE_START_UP_SETTING_CUSTOM){
                        startUpBright = ByteUtil.byteToShortNew(body, 2, 1);
                        startUpCct = ByteUtil.byteToShortNew(body, 3, 2);
                        LogUtils.d("Jasparam", "Light startUpBright = " + startUpBright+" startUpCct:"+startUpCct);
                    }

                    LogUtils.d("jas", "解析===startUpType："+startUpType+"    startUpBright："+startUpBright);
                    //收到开灯启动项类型回调
                    len = 7;
                    return len;
            }
        }
        return len;
    }

    @Override
    public void dealSmartParam(byte[] body) {
        byte[] keys = SUPPORT_SMART_PARAM_KEYS;

        int len = 0;
        byte[] valuebody = null;
        for (int j = 0; j < keys.length; j++) {
            LogUtils.d("Jas",
                    "body = "
                            + ByteUtil.byteToHexStringNoBlank(body));
            byte key = body[0];
            if (key == 0X00) {
                LogUtils.d("Jasparam", "解析结束");
                break;
            }
            len = dealAllLightParam(body);
            if (j == keys.length - 1) {
                break;
            }
            // 即数组减去后面参数解析之外的参数部分，四个字节是前四个参数的内容
            valuebody = new byte[body.length - 1 - len - 4];
            System.arraycopy(body, len + 5, valuebody, 0, body.length - 1
                    - len - 4);
            body = valuebody;
        }
    }

    /**
     * Offline takes precedence over brightness; when online, brightness above 0 picks the on icon,
     * and isState false returns the on icon regardless of state.
     */
    public int getImage(boolean isState) {
        if (isState) {
            if (isOnline()) {
                if (bright > 0) {
                    return R.drawable.device_light_on;
                } else {
                    return R.drawable.device_light_off;
                }
            } else {
                return R.drawable.device_light_offline;
            }
        } else {
            return R.drawable.device_light_on;
        }
    }

    public int getBright() {
        return bright;
    }

    public int getCct() {
        return cct;
    }

    public int getFadeChangeTime() {
        return fadeChangeTime;
    }

    /**
     * Returns 0xFFFF when brightness is 0; otherwise clamps cct to 2700..6500 and writes the
     * clamped value back into the field, so 7000 becomes 6500 in both the result and cct.
     */
    public int getIftttSettingCct() {
        if (bright == 0) {
            return 0xFFFF;
        } else {
            if (cct > 6500) {
                cct = 6500;
            } else if (cct < 2700) {
                cct = 2700;
            }
            return cct;
        }
    }

    public int getNoBodyCct() {
        return noBodyCct;
    }

    public int getNoBodyDim() {
        return noBodyDim;
    }

    public int getStartUpB() {
        return startUpB;
    }

    public int getStartUpBright() {
        return startUpBright;
    }

    public int getStartUpCct() {
        return startUpCct;
    }

    public int getStartUpG() {
        return startUpG;
    }

    public int getStartUpR() {
        return startUpR;
    }

    public int getStartUpType() {
        return startUpType;
    }

    public boolean isFadeEnable() {
        return fadeEnable;
    }

    public void setBright(int bright) {
        this.bright = bright;
    }

    public void setCct(int cct) {
        this.cct = cct;
    }


    public void setFadeChangeTime(int fadeChangeTime) {
        this.fadeChangeTime = fadeChangeTime;
    }

    public void setFadeEnable(boolean fadeEnable) {
        this.fadeEnable = fadeEnable;
    }

    public void setNoBodyCct(int noBodyCct) {
        this.noBodyCct = noBodyCct;
    }

    public void setNoBodyDim(int noBodyDim) {
        this.noBodyDim = noBodyDim;
    }

    public void setStartUpB(int startUpB) {
        this.startUpB = startUpB;
    }

    public void setStartUpBright(int startUpBright) {
        this.startUpBright = startUpBright;
    }

    public void setStartUpCct(int startUpCct) {
        this.startUpCct = startUpCct;
    }

    public void setStartUpG(int startUpG) {
        this.startUpG = startUpG;
    }

    public void setStartUpR(int startUpR) {
        this.startUpR = startUpR;
    }

    public void setStartUpType(int startUpType) {
        this.startUpType = startUpType;
    }

    /**
     * Decoded from two value bytes by subclass parsing; getFadeChangeTimeValue divides it by 1000
     * and rounds.
     */
    protected int fadeChangeTime;// 渐变时间
    /**
     * Set to true by subclass parsing only when the value byte is exactly 1.
     */
    protected boolean fadeEnable;// 渐变开关使能
}
