/*
 * Base class for motorised curtain devices, one of which is the shutter subclass. From each notify
 * packet it derives orientation, the setup flag and the motor type out of the inherited state
 * bits, and the position from byte 7. Position and stop commands go out as fast packets. Drag
 * force is written through the smart-parameter call under key 0x80, and replies to that key are
 * read back in dealSmartParam. Scene-related fields exist only on this object: getters and setters
 * read and write them, and getIftttSettingPercent returns a marker value when the device does not
 * join scenes.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.FastPacketUtil;
import com.ixvizo.sdk.util.LogUtils;

import java.util.List;

public abstract class LightCurtainMotor extends Light {
    // 电机控制的错误码
    public static final int STATE_MOTOR_STUCK = 80;             // 堵转
    public static final int STATE_END_OF_LIFE = 32;             // 电机寿命耗尽
    public static final int STATE_MOTOR_FAULT = 16;             // 电机故障
    public static final int STATE_MOTOR_NORMAL = 0;             // 电机正常
    public static final int STATE_ORIENTATION_SET_OK = 1;       // 方向已设定

    // 方向
    public static final int COMMAND_ORIENTATION_FOWARD = 0;     // 电机方向：正转
    public static final int COMMAND_ORIENTATION_BACKWARD = 1;   // 电机方向：反转

    // 拖动力
    public static final int FORCE_LOW = 0;                      // 拖动力：低
    public static final int FORCE_MIDDLE = 1;                   // 拖动力：中
    public static final int FORCE_HIGH = 2;                     // 拖动力：高

    // 电机实时状态之上报方式
    public static final int COMMAND_REPORT_CHANGE = 0;
    public static final int COMMAND_REPORT_ALWAYS = 1;
    public static final int COMMAND_REPORT_NO = 2;

    // 手动模式开关
    public static final int COMMAND_MANNUAL_MODE_ON = 0;
    public static final int COMMAND_MANNUAL_MODE_OFF = 1;
    // 点动模式开关
    public static final int COMMAND_DOT_MODE_ON = 1;
    public static final int COMMAND_DOT_MODE_OFF = 0;

    /**
     * This starts as true and is replaced by bit 0 of state on every notify.
     */
    private boolean setted = true;                              // 是否已设定
    private int type;                                           // 电机类型
    private int orientation;                                    // 电机方向：0-正向，1反向
    private int dragForce = FORCE_MIDDLE;                       // 电机拖动力：0-2
    private int percent;                                        // 当前位置：0-100
    private boolean joinScene = true;                           // 是否参与动态调节场景
    /**
     * The default 0xFF is the same value getIftttSettingPercent returns when the device is not
     * joining scenes.
     */
    private int noBodyRunPercent = 0xFF;                        // 空场景动态调节预期值0～100
    private boolean joinNobodyScene = false;                    // 是否参与空场景动态调节
    protected static final int POS_NOTIFY_PERCENT = 7;          // 上报的当前位置所在位置
    protected static final int POS_NOTIFY_ANGEL = 8;            // 百叶窗角度上报的位置
    private int dotMode;                                        // 是否开启点动
    private int mannualMode;                                    // 是否开启手动
    private int motorReportRule;

    public LightCurtainMotor() {
        // Only key 0x80 (drag force) is listed, so a smart-parameter reply is read for at most one
        // record.
        SUPPORT_SMART_PARAM_KEYS = new byte[]{(byte) 0x80};
    }

    @Override
    public void setDeviceDefaultName() {
        this.deviceName = BLEApplication.getInstance().getString(R.string.ct_box);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.ct_box);
    }


    @Override
    public void processNotify(byte[] body) {
        super.processNotify(body);
        // Both orientation and setted come from bit 0, so they always agree: state 0x05 gives
        // orientation 1 and setted true.
        this.orientation = state & 0x01;
        this.setted = (state & 0x01) == 0x01;
        // Bits 2 and 3 are masked in place and not shifted, so state 0x05 gives type 0x04, not 1.
        this.type = state & 0x0C;
        // This reads the position byte after super.processNotify has already set state.
        this.percent = ByteUtil.byteToShort(body[POS_NOTIFY_PERCENT]);
    }

    @Override
    public void setNotifyInfo(BaseControlDevice device) {
        super.setNotifyInfo(device);
        // The motor fields are copied only from another curtain motor. Any other device updates
        // just the fields handled by the superclass.
        if (device instanceof LightCurtainMotor) {
            LightCurtainMotor light = (LightCurtainMotor) device;
            this.orientation = light.getOrientation();
            this.setted = light.isSetted();
            this.type = light.getType();
            this.percent = light.getPercent();
        }
    }

    public void sendRunPersent(int persent, final IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始电机位置设置" + persent);
        byte[] payload = new byte[1];
        // The target position is packed into a single byte and sent as command 0x362 with a 3000
        // timeout.
        System.arraycopy(ByteUtil.short8ToByte((short) persent), 0, payload, 0, 1);
        FastPacketUtil.FastData(this, (short) 0x362, payload, 3000, null);
    }

    public void sendMotorStop(IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始电机暂停");
        // The stop command, 0x3E6, carries no payload.
        FastPacketUtil.FastData(this, (short) 0x3E6, null, 3000, null);
    }

    public void sendDragForce(final int force, final IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始阻力设定，使用智能设备参数接口: " + force);
        int[] keys = new int[]{(byte) 0x80};
        int[] lengths = new int[]{1};
        int[] values = new int[]{force};
        byte[][] data = new byte[keys.length][1];
        data[0] = ByteUtil.short8ToByte((short) values[0]);
        // The cached dragForce changes only after the write succeeds, so a failed write keeps the
        // old value. callBack is called in both outcomes, so it must not be null.
        setAllSmartParam(keys, data, lengths, true, new IMsgCallBack() {
            @Override
            public void onSuccess(int cmdsend, String cmdRecvHex, List<?> msg) {
                LightCurtainMotor.this.dragForce = force;
                callBack.onSuccess(cmdsend, cmdRecvHex, msg);
            }

            @Override
            public void onFail(int cmdsend, String error, List<?> msg) {
                callBack.onFail(cmdsend, error, msg);
            }
        });
    }

    @Override
    public void dealSmartParam(byte[] body) {
        for (int i = 0; i < SUPPORT_SMART_PARAM_KEYS.length; i++) {
            if (body == null || body.length == 0) {
                return;
            }
            LogUtils.d("Jas", "body = " + ByteUtil.byteToHexStringNoBlank(body));

            int length = 0;
            // Any key other than 0x80 leaves length at 0 and changes nothing.
            switch (body[0]) {
                case (byte) 0x80:
                    length = 1;
                    if (body.length < 1 + length) {
                        return;
                    }
                    // This is the raw signed byte, and it is expected to be one of the FORCE_
                    // constants, 0 to 2.
                    this.dragForce = body[1];
                    LogUtils.d("Jas", "dragForce = " + this.dragForce);
                    break;
            }

            // With one supported key, the first pass always ends here, so the slicing below is not
            // reached with the current key list.
            if (i == SUPPORT_SMART_PARAM_KEYS.length - 1) {
                return;
            }

            // skip key (1 byte), 4 header bytes and the value just parsed
            int remainLength = body.length - 1 - length - 4;
            if (remainLength < 0) {
                return;
            }
            byte[] remain = new byte[remainLength];
            System.arraycopy(body, 1 + 4 + length, remain, 0, remainLength);
            LogUtils.d("Jas", "after body:" + ByteUtil.byteToHexStringNoBlank(remain));

            body = remain;
        }
    }


    /**
     * This returns the live position while joinScene is true, and 0xFF otherwise.
     */
    public int getIftttSettingPercent() {
        if(isJoinScene()){
            return percent;
        }else {
            return 0xFF;
        }
    }

    public int getDotMode() {
        return dotMode;
    }

    public int getDragForce() {
        return dragForce;
    }

    public int getMannualMode() {
        return mannualMode;
    }

    public int getMotorReportRule() {
        return motorReportRule;
    }

    public int getNoBodyRunPercent() {
        return noBodyRunPercent;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPercent() {
        return percent;
    }

    public int getType() {
        return type;
    }

    public boolean isJoinNobodyScene() {
        return joinNobodyScene;
    }

    public boolean isJoinScene() {
        return joinScene;
    }

    public boolean isSetted() {
        return setted;
    }

    public void setDotMode(int dotMode) {
        this.dotMode = dotMode;
    }

    public void setDragForce(int dragForce) {
        this.dragForce = dragForce;
    }

    public void setJoinNobodyScene(boolean joinNobodyScene) {
        this.joinNobodyScene = joinNobodyScene;
    }

    public void setJoinScene(boolean joinScene) {
        this.joinScene = joinScene;
    }

    public void setMannualMode(int mannualMode) {
        this.mannualMode = mannualMode;
    }

    public void setMotorReportRule(int motorReportRule) {
        this.motorReportRule = motorReportRule;
    }

    public void setNoBodyRunPercent(int noBodyRunPercent) {
        this.noBodyRunPercent = noBodyRunPercent;
    }

    /**
     * Values set here last only until the next processNotify or setNotifyInfo, which overwrite
     * orientation, setted, type and percent.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setSetted(boolean setted) {
        this.setted = setted;
    }

    public void setType(int type) {
        this.type = type;
    }
}
