/*
 * Programs a trigger-action rule onto its action devices one at a time, in list order. setIfttt
 * fills the rule object at index 0 from the matching action device and sends it. A single shared
 * callback then stores the result in the database on success, or retries up to three sends before
 * recording the device as failed. Either way it moves on to the next index. The three fields hold
 * the progress of one run, and the caller's callback fires once, after the last device.
 */
package com.ixvizo.sdk.manger;

import android.content.Intent;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.LightCurtainMotor;
import com.ixvizo.sdk.device.LightCurtainMotorShutter;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.model.ButtonCanEnable;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.Ifttt;
import com.ixvizo.sdk.model.IftttDaylight;
import com.ixvizo.sdk.model.IftttMotion;
import com.ixvizo.sdk.model.IftttMotionCutrain;
import com.ixvizo.sdk.model.SensorEvent;
import com.ixvizo.sdk.model.TriggerActionIfttt;
import com.ixvizo.sdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the sequential rule setup; its state lives in instance fields because the asynchronous
 * callback advances it across calls.
 */
public class BusinessManager {
    /**
     * Index into both getIfttts() and getActionDevices(); the two lists are read in parallel, so
     * entry i of one must belong to entry i of the other.
     */
    private int curSetIftttDeviceNum = 0;
    /**
     * Rule object being filled and sent for the device at curSetIftttDeviceNum; the success
     * handler reads it back to persist it.
     */
    private Ifttt curDeviceIfttt;
    /**
     * Failed sends for the current device, reset whenever the index moves so each device gets its
     * own three attempts.
     */
    private int setIftttFailTImes;

    /**
     * Starts a run and returns at once; completion is reported through callBack with 200 when
     * every device accepted the rule, or 901 with the failed devices. Needs at least one entry in
     * getIfttts() and getActionDevices(), since index 0 is read unconditionally.
     */
    private void setIfttt(final TriggerActionIfttt mTriggerActionIfttt, final IMsgCallBack callBack) {
        // Both counters are reset so a new run never inherits progress or failures from an earlier
        // one.
        setIftttFailTImes = 0;
        curSetIftttDeviceNum = 0;
        curDeviceIfttt = mTriggerActionIfttt.getIfttts().get(curSetIftttDeviceNum);
        // The cast chosen here fixes the device type each rule kind needs: a curtain rule requires
        // a LightCurtainMotor at the same index, and every other rule requires a Light, or the
        // cast throws.
        if (curDeviceIfttt instanceof IftttMotionCutrain) {
            ((IftttMotionCutrain)curDeviceIfttt).setRunPercent(((LightCurtainMotor)mTriggerActionIfttt.getActionDevices()
                    .get(curSetIftttDeviceNum)).getIftttSettingPercent());
        } else {
            curDeviceIfttt.setBright(((Light)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getBright());
        }
        // Delay, do-id, button group, message type, content, template id and attribute are shared
        // by all devices of the rule, so every index gets the same values.
        curDeviceIfttt.setDelayTime(mTriggerActionIfttt.getDelayParam());
        curDeviceIfttt.setDoId(mTriggerActionIfttt.getIftttDoId());
        curDeviceIfttt.setGroupNo(mTriggerActionIfttt.getButton().getGpNo());
        curDeviceIfttt.setMsgId(mTriggerActionIfttt.getButton().getMsgType());
        curDeviceIfttt.setPara(mTriggerActionIfttt.getButton().getContent());
        curDeviceIfttt.setRuleTmp1ID(mTriggerActionIfttt.getRuleTmpId());
        curDeviceIfttt.setRuleAttr(mTriggerActionIfttt.getRuleAttr());

        // Daylight rules also carry the mode and threshold, taken from the rule rather than from
        // the device.
        if (curDeviceIfttt instanceof IftttDaylight) {
            int daylightMode = mTriggerActionIfttt.getDaylightMode();
            int sensorThreshold = mTriggerActionIfttt.getThresHold();
            ((IftttDaylight)curDeviceIfttt).setDaylightMode(daylightMode);
            ((IftttDaylight)curDeviceIfttt).setSensorThreshold(sensorThreshold);
            LogUtils.d("Rin","设置的是恒照度传感器 daylightMode:"+daylightMode+"   sensorThreshold:"+sensorThreshold);
        }

        // Motion rules take their no-body dim level and colour temperatures from the individual
        // Light, but the no-body off delay from the rule as a whole.
        if (curDeviceIfttt instanceof IftttMotion) {
            int noBodyDim = ((Light)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyDim();
            int noBodyOffDelayTime = mTriggerActionIfttt.getNoBodyOffDelayTime();
            int cct = ((Light)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getIftttSettingCct();
            int noBodyCct = ((Light)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyCct();
            ((IftttMotion)curDeviceIfttt).setNoBodyDim(noBodyDim);
            ((IftttMotion)curDeviceIfttt).setNoBodyOffDelayTime(noBodyOffDelayTime);
            ((IftttMotion)curDeviceIfttt).setCct(cct);
            ((IftttMotion)curDeviceIfttt).setNoBodyCct(noBodyCct);
            LogUtils.d("Rin","1设置的是无人调亮度 noBodyDim:"+noBodyDim+"  noBodyOffDelayTime:"+noBodyOffDelayTime+"   cct:"+cct+"   noBodyCct:"+noBodyCct);
        }

        if (curDeviceIfttt instanceof IftttMotionCutrain) {
            LogUtils.d("Rin", "设置的是电机无人状态");
            // When the motor is not part of the no-body scene, both no-body fields are filled with
            // 255 instead of the device's values.
            if (((LightCurtainMotor)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).isJoinNobodyScene()) {
                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyRunPercent(
                        ((LightCurtainMotor)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyRunPercent());
                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyOffDelayTime(mTriggerActionIfttt.getNoBodyOffDelayTime());
            } else {
                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyRunPercent(255);
                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyOffDelayTime(255);
            }

            // Only shutter motors get angle fields; a shutter outside the no-body scene gets 65535
            // as its no-body angle.
            if (mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum) instanceof LightCurtainMotorShutter) {
                ((IftttMotionCutrain)curDeviceIfttt).setShutterAngel(((LightCurtainMotorShutter)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getIftttSettingAngel());
                if (((LightCurtainMotorShutter)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).isJoinNobodyScene()) {
                    ((IftttMotionCutrain)curDeviceIfttt).setNoBodyShutterAngel(((LightCurtainMotorShutter)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyShutterAngle());
                } else {
                    ((IftttMotionCutrain)curDeviceIfttt).setNoBodyShutterAngel(65535);
                }
            }
        }

        // Each trigger must be a Sensor with at least one event; only the first event's group
        // number is used. For example, two sensors whose first events have group numbers 3 and 7
        // give sensorGpNos {3, 7} and a sensor count of 2. With no triggers, these fields are left
        // as the rule object already holds them.
        if (mTriggerActionIfttt.getTriggerDevices() != null && mTriggerActionIfttt.getTriggerDevices().size() > 0) {
            int length = mTriggerActionIfttt.getTriggerDevices().size();
            int[] sensorGpNos = new int[length];
            for (int i = 0; i < mTriggerActionIfttt.getTriggerDevices().size(); i++) {
                sensorGpNos[i] = ((SensorEvent) ((Sensor) mTriggerActionIfttt.getTriggerDevices().get(i)).getSensorEvents().
                        get(0)).getGpNo();
            }
            curDeviceIfttt.setSensorGpNos(sensorGpNos);
            curDeviceIfttt.setSensorNum(length);
        }
        // Called only after every field is set, so whatever it derives from the fields sees the
        // final values.
        curDeviceIfttt.saveToByteMsg();

        LogUtils.d("Rin", "第" + curSetIftttDeviceNum + "个设备设定");

        // Progress goes out as a "progress_detail" broadcast with the step string formatted from
        // the 1-based position and the total. For example, index 1 of 4 devices yields arguments 2
        // and 4.
        Intent intent = new Intent("progress_detail");
        intent.putExtra("key_progress_detail", String.format(BLEApplication.
                getInstance().getString(R.string.step), curSetIftttDeviceNum + 1, mTriggerActionIfttt.getActionDevices().size()));
        LogUtils.d("Rin", "(step " + (curSetIftttDeviceNum + 1) + " of " + mTriggerActionIfttt.getActionDevices().size() + ")");

        BroadCastManager.getInstance().sendBroadCast(intent);
        LogUtils.d("Rin","ruleId = " + curDeviceIfttt.getRuleInstID());

        // Created once per run and captured by the callback, so it collects failures across every
        // device until the final report.
        final List<BaseControlDevice> failDevices = new ArrayList<>();
        // The same anonymous callback is reused for every later send and retry by passing this, so
        // onSuccess and onFail always act on the device at the current index.
        mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).sendIftttSetting(curDeviceIfttt, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String period, List<?> list) {
                //先删除旧的记录，再存储
                DataBaseUtil.deleteDeviceIftttByButtonAndDevice(mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum), mTriggerActionIfttt.getButton());
                // After this device's old link is removed, a rule instance that no device
                // references any more is deleted too; it is written again just below.
                if (DataBaseUtil.getBaseControlDeviceIftttByRuleId(curDeviceIfttt.getRuleInstID()).size() == 0) {
                    DataBaseUtil.deleteIftttByRuleInstId(curDeviceIfttt.getRuleInstID());
                }

                // The rule row is saved once per sensor group number, with setSensorGpNo and
                // setJsonIfttt run first so each saved copy carries its own sensor. With no
                // sensors, it is saved once.
                int[] sensorGpNos = curDeviceIfttt.getSensorGpNos();
                if (sensorGpNos == null || curDeviceIfttt.getSensorGpNos().length <= 0) {
                    curDeviceIfttt.setJsonIfttt();
                    DataBaseUtil.saveIfttt(curDeviceIfttt, true, null);
                } else {
                    for (int i = 0; i < curDeviceIfttt.getSensorGpNos().length; i++) {
                        curDeviceIfttt.setSensorGpNo(curDeviceIfttt.getSensorGpNos()[i]);
                        curDeviceIfttt.setJsonIfttt();
                        DataBaseUtil.saveIfttt(curDeviceIfttt, true, null);
                    }
                }

                // The device-to-rule link rows mirror the rule rows: one per sensor group number,
                // or a single row without a sensor group when there are none.
                if (curDeviceIfttt.getSensorGpNos() != null && curDeviceIfttt.getSensorGpNos().length > 0) {
                    for (int i = 0; i < curDeviceIfttt.getSensorGpNos().length; i++) {
                        DeviceIfttt deviceIfttt = new DeviceIfttt();
                        deviceIfttt.setDeviceShortId(mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).getShortID());
                        deviceIfttt.setGpNo(curDeviceIfttt.getGroupNo());
                        deviceIfttt.setRuleInstID(curDeviceIfttt.getRuleInstID());
                        deviceIfttt.setSensorGpNo(curDeviceIfttt.getSensorGpNos()[i]);
                        deviceIfttt.setMsgType(mTriggerActionIfttt.getButton().getMsgType());
                        deviceIfttt.setContent(mTriggerActionIfttt.getButton().getContent());
                        DataBaseUtil.saveBaseControlDeviceIfttt(deviceIfttt, true, null);
                    }
                } else {
                    DeviceIfttt deviceIfttt = new DeviceIfttt();
                    deviceIfttt.setDeviceShortId(mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).getShortID());
                    deviceIfttt.setGpNo(curDeviceIfttt.getGroupNo());
                    deviceIfttt.setRuleInstID(curDeviceIfttt.getRuleInstID());
                    deviceIfttt.setMsgType(mTriggerActionIfttt.getButton().getMsgType());
                    deviceIfttt.setContent(mTriggerActionIfttt.getButton().getContent());
                    DataBaseUtil.saveBaseControlDeviceIfttt(deviceIfttt, true, null);
                }

                // Advancing happens only after the database writes, so the index those writes use
                // still points at the device that just succeeded.
                nextDevice();
            }

            // Moves to the next device or finishes the run. The per-device setup repeats the same
            // field filling as setIfttt. With three devices, the index runs 0, 1, 2, and at 2 the
            // check 2 < 2 fails, so the run ends.
            private void nextDevice() {
                // A failed device reaches here too, so the count is cleared before the next device
                // starts.
                setIftttFailTImes = 0;
                if (curSetIftttDeviceNum < mTriggerActionIfttt.getActionDevices().size() - 1) {
                    curSetIftttDeviceNum++;
                    curDeviceIfttt = mTriggerActionIfttt.getIfttts().get(curSetIftttDeviceNum);
                    if (curDeviceIfttt instanceof IftttMotionCutrain) {
                        ((IftttMotionCutrain) curDeviceIfttt).setRunPercent(((LightCurtainMotor) mTriggerActionIfttt.getActionDevices()
                                .get(curSetIftttDeviceNum)).getIftttSettingPercent());
                    } else {
                        curDeviceIfttt.setBright(((Light) mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getBright());
                    }
                    curDeviceIfttt.setDelayTime(mTriggerActionIfttt.getDelayParam());
                    curDeviceIfttt.setDoId(mTriggerActionIfttt.getIftttDoId());
                    curDeviceIfttt.setGroupNo(mTriggerActionIfttt.getButton().getGpNo());
                    curDeviceIfttt.setMsgId(mTriggerActionIfttt.getButton().getMsgType());
                    curDeviceIfttt.setPara(mTriggerActionIfttt.getButton().getContent());
                    curDeviceIfttt.setRuleTmp1ID(mTriggerActionIfttt.getRuleTmpId());
                    curDeviceIfttt.setRuleAttr(mTriggerActionIfttt.getRuleAttr());

                    if (curDeviceIfttt instanceof IftttDaylight) {
                        LogUtils.d("Rin", "设置的是恒照度传感器");

                        ((IftttDaylight) curDeviceIfttt).setDaylightMode(mTriggerActionIfttt.getDaylightMode());
                        ((IftttDaylight) curDeviceIfttt).setSensorThreshold(mTriggerActionIfttt.getThresHold());
                    }

                    if (curDeviceIfttt instanceof IftttMotion) {
                        int noBodyDim = ((Light) mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyDim();
                        int noBodyOffDelayTime = mTriggerActionIfttt.getNoBodyOffDelayTime();
                        int cct = ((Light) mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getIftttSettingCct();
                        int noBodyCct = ((Light) mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyCct();
                        ((IftttMotion) curDeviceIfttt).setNoBodyDim(noBodyDim);
                        ((IftttMotion) curDeviceIfttt).setNoBodyOffDelayTime(noBodyOffDelayTime);
                        ((IftttMotion) curDeviceIfttt).setCct(cct);
                        ((IftttMotion) curDeviceIfttt).setNoBodyCct(noBodyCct);
                        LogUtils.d("Rin", "2设置的是无人调亮度 noBodyDim:" + noBodyDim + "  noBodyOffDelayTime:" + noBodyOffDelayTime + "   cct:" + cct + "   noBodyCct:" + noBodyCct);
                    }

                    if (curDeviceIfttt instanceof IftttMotionCutrain) {
                        LogUtils.d("Rin", "设置的是电机无人状态");
                        if (((LightCurtainMotor) mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).isJoinNobodyScene()) {
                            ((IftttMotionCutrain) curDeviceIfttt).setNoBodyRunPercent(
                                    ((LightCurtainMotor)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyRunPercent());
                            ((IftttMotionCutrain) curDeviceIfttt).setNoBodyOffDelayTime(mTriggerActionIfttt.getNoBodyOffDelayTime());
                        } else {
                            ((IftttMotionCutrain) curDeviceIfttt).setNoBodyRunPercent(255);
                            ((IftttMotionCutrain) curDeviceIfttt).setNoBodyOffDelayTime(255);
                        }

                        if (mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum) instanceof LightCurtainMotorShutter) {
                            ((IftttMotionCutrain)curDeviceIfttt).setShutterAngel(((LightCurtainMotorShutter)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getIftttSettingAngel());
                            if (((LightCurtainMotorShutter)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).isJoinNobodyScene()) {
                                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyShutterAngel(((LightCurtainMotorShutter)mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyShutterAngle());
                            } else {
                                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyShutterAngel(65535);
                            }

                        }
                    }

                    if (mTriggerActionIfttt.getTriggerDevices() != null && mTriggerActionIfttt.getTriggerDevices().size() > 0) {
                        int length = mTriggerActionIfttt.getTriggerDevices().size();
                        int[] sensorGpNo = new int[length];
                        for (int i = 0; i < mTriggerActionIfttt.getTriggerDevices().size(); i++) {
                            sensorGpNo[i] = ((SensorEvent) ((Sensor) mTriggerActionIfttt.getTriggerDevices().get(i)).getSensorEvents().
                                    get(0)).getGpNo();
                        }
                        curDeviceIfttt.setSensorGpNos(sensorGpNo);
                        curDeviceIfttt.setSensorNum(length);
                    }

                    curDeviceIfttt.saveToByteMsg();
                    LogUtils.d("Rin", "第" + curSetIftttDeviceNum + "个设备设定");
                    Intent intent = new Intent("progress_detail");
                    intent.putExtra("key_progress_detail", String.format(BLEApplication.
                            getInstance().getString(R.string.step), curSetIftttDeviceNum + 1, mTriggerActionIfttt.getActionDevices().size()));
                    BroadCastManager.getInstance().sendBroadCast(intent);
                    LogUtils.d("Rin", "(step " + (curSetIftttDeviceNum + 1) + " of " + mTriggerActionIfttt.getActionDevices().size() + ")");
                    LogUtils.d("Rin", "ruleId = " + curDeviceIfttt.getRuleInstID());
                    // Sending with this keeps the chain going: the next success or failure
                    // re-enters this callback for the new index.
                    mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).sendIftttSetting(curDeviceIfttt, this);
                } else {
                    // A button that can be enabled is given the rule instance id of the first rule
                    // object.
                    if (mTriggerActionIfttt.getButton() instanceof ButtonCanEnable) {
                        ((ButtonCanEnable) mTriggerActionIfttt.getButton()).setRuleInstID(mTriggerActionIfttt.getIfttts().get(0).getRuleInstID());
                    }
                    // The run waits five seconds on the calling thread before reporting the
                    // result.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (failDevices.size() == 0) {
                        // Only a fully successful run asks the connected device to notify all
                        // devices, and only when one is connected.
                        if (DeviceManager.getInstance().getConnectDevice() != null) {
                            DeviceManager.getInstance().getConnectDevice().allDeviceNotify();
                        }
                        callBack.onSuccess(200, null, null);
                    } else {
                        // On partial failure the list passed back holds the BaseControlDevice
                        // objects that ran out of attempts; devices that succeeded stay saved in
                        // the database.
                        callBack.onFail(901, null, failDevices);
                    }
                }
            }

            @Override
            public void onFail(int action, String period, List<?> list) {
                // The count is raised before the check, so a device is sent three times in all:
                // failures one and two trigger a resend, and the third gives up.
                setIftttFailTImes++;
                if (setIftttFailTImes < 3) {
                    LogUtils.d("Rin", "重试第" + curSetIftttDeviceNum + "个设定ifttt");
                    mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).sendIftttSetting(curDeviceIfttt, this);
                } else {
                    // The count is reset here as well as in nextDevice, before the device is
                    // recorded in failDevices and the chain moves on rather than stopping.
                    setIftttFailTImes = 0;
                    LogUtils.d("Rin", "失败设备：" + mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).getMac());
                    failDevices.add(mTriggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum));
                    nextDevice();
                }
            }
        });
    }
}
