/*
 * Extends the curtain motor with a shutter (louvre) angle. The angle is read from notify byte 8
 * after the parent has parsed position and state, copied from a peer shutter on merge, and sent as
 * command 0x3E8. For scenes, getIftttSettingAngel returns 0xFFFF when the device is not joining,
 * the same value noBodyShutterAngle starts with.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.FastPacketUtil;
import com.ixvizo.sdk.util.LogUtils;

public class LightCurtainMotorShutter extends LightCurtainMotor {
    private static final int POS_NOTIFY_ANGEL = 8;              // 当前页叶角度位置
    private int angel;                                          // 百叶窗角度
    private int noBodyShutterAngle = 0xFFFF;                    // 空场景百叶窗预期值

    @Override
    public void setDeviceDefaultName() {
        this.deviceName = BLEApplication.getInstance().getString(R.string.curtain_shutter);
    }

    @Override
    public String getDefaultName() {
        return BLEApplication.getInstance().getString(R.string.curtain_shutter);
    }

    @Override
    public void processNotify(byte[] body) {
        super.processNotify(body);
        // The angle is read after super.processNotify, so the position and state bits are already
        // updated from the same packet.
        this.angel = ByteUtil.byteToShort(body[POS_NOTIFY_ANGEL]);
    }

    @Override
    public void setNotifyInfo(BaseControlDevice device) {
        super.setNotifyInfo(device);
        // The angle is copied only from another shutter, while the parent has already copied the
        // motor fields.
        if (device instanceof LightCurtainMotorShutter) {
            LightCurtainMotorShutter light = (LightCurtainMotorShutter) device;
            this.angel = light.getAngel();
        }
    }

    public void sendShutterAngle(int angle, final IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始百叶角度设置" + angle);
        byte[] payload = new byte[1];
        // The angle is packed into a single byte and sent with a 3000 timeout.
        System.arraycopy(ByteUtil.short8ToByte((short) angle), 0, payload, 0, 1);
        FastPacketUtil.FastData(this, (short) 0x3E8, payload, 3000, null);
    }

    public int getIftttSettingAngel() {
        if(isJoinScene()){
            return angel;
        }else {
            return 0xFFFF;
        }

    }

    public int getAngel() {
        return angel;
    }

    public int getNoBodyShutterAngle() {
        return noBodyShutterAngle;
    }

    public void setAngel(int angel) {
        this.angel = angel;
    }

    public void setNoBodyShutterAngle(int noBodyShutterAngle) {
        this.noBodyShutterAngle = noBodyShutterAngle;
    }
}
