/*
 * Adds a sensor to the current room, or takes it out, over the mesh, keeping the group records in
 * the database in line. To add it, the code gathers the group numbers used by panel buttons and
 * sensor events on devices that already have a room. It refuses with 908 if any of this sensor's
 * event groups is among them, and otherwise calls JOIN_ROOM. To remove it, the code takes the
 * room's lights out of each sensor event group that has IFTTT records, one group at a time. It
 * tries a group broadcast first, then sends to each light in turn, and calls QUIT_ROOM after the
 * last group. The fields hold counters and indexes that the nested callbacks share, so only one
 * join or quit may run at a time.
 */
package com.ixvizo.sdk.manger;

import android.content.Intent;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.device.SensorMotionDaylight;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.SensorEvent;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of one sensor join or quit in progress; the anonymous callbacks below read and
 * change these fields instead of passing values to each other.
 */
public class BusinessManager {

    /**
     * Lights that confirmed the per-light group delete in the current round; it is cleared at the
     * start of each round and later matched to lights by MAC.
     */
    private ArrayList<BaseControlDevice> singleRetrySuccessList = new ArrayList<>();

    /**
     * Counts failed broadcast quits for the current event group in a row; it is reset on entry and
     * after each group succeeds, and at 3 the code switches to per-light sends.
     */
    private int sensorJoinQuitRoomFailTimes;
    private int panelJoinQuitRoomFailTimes;
    /**
     * Position in lightBaseControlDevices of the light now getting a per-light delete, so one
     * light is sent to at a time.
     */
    private int singleRetryDeviceNum;//单播重试当前设备序号

    /**
     * Index into hasSetIftttSensorEvents of the group being removed; it only moves on after that
     * group's database cleanup, so the progress text shows it plus one.
     */
    private int currentSensorEventNum;

    /**
     * 组操作，传感器加组或撤组
     */
    private void joinQuitSensor(BaseControlDevice device, boolean enterOrquit, IMsgCallBack me) {
        LogUtils.d("Jas", device.getMac() + " 传感器加退组: ");

        // The counter is a field shared with earlier runs, so it is reset before any callback can
        // read it.
        sensorJoinQuitRoomFailTimes = 0;
        // Keeps only devices whose room is non-null, since only those own event groups that could
        // clash with this sensor's.
        List<BaseControlDevice> panelBaseControlDevices = new ArrayList<>();//已分配房间的设备列表
        List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
        for (int i = 0; i < bleList.size(); i++) {
            if (bleList.get(i).getRoom() != null) {
                panelBaseControlDevices.add(bleList.get(i));
            }
        }

        // Only the quit branch reads this refreshed list, where it supplies the room's lights.
        List<BaseControlDevice> allDevices = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);
        List<BaseControlDevice> lightBaseControlDevices = new ArrayList<>();//灯类设备列表


        /**
         * 传感器加组
         */
        if (enterOrquit) {//加组
            // Group numbers of every panel button and sensor event on roomed devices; duplicates
            // are kept because only membership is tested.
            List<Integer> allEventGp = new ArrayList<>();//所有面板事件组,所有传感器事件组
            for (int i = 0; i < panelBaseControlDevices.size(); i++) {
                if (panelBaseControlDevices.get(i) instanceof Panel) {//面板
                    List<Button> buttons = ((Panel) panelBaseControlDevices.get(i)).getButtons();
                    for (int j = 0; j < buttons.size(); j++) {
                        allEventGp.add(buttons.get(j).getGpNo());
                    }
                }
                if (panelBaseControlDevices.get(i) instanceof Sensor) {//传感器
                    List<SensorEvent> sensorEvents = ((Sensor) panelBaseControlDevices.get(i)).getSensorEvents();
                    for (int j = 0; j < sensorEvents.size(); j++) {
                        allEventGp.add(sensorEvents.get(j).getGpNo());
                    }
                }
            }



            // Both loops compare every event of this sensor with every gathered group, so the
            // device must be a Sensor. For example, if a panel button already uses group 5 and
            // this sensor has an event on group 5, the code reports 908 before anything is sent.
            // If this sensor already has a room, its own events are in the gathered list too.
            for (int i = 0; i < ((Sensor) device).getSensorEvents().size(); i++) {//若是事件组已存在
                for (int j = 0; j < allEventGp.size(); j++) {
                    if (((Sensor) device).getSensorEvents().get(i).getGpNo() == allEventGp.get(j)) {
                        // Every path that finishes resets the current target to -1 unless it
                        // equals 24, and then reports to me.
                        if(getInstance().getCurrentTarget() != 24){
                            setCurrentTarget(-1);
                        }
                        me.onFail(908, null, null);
                        return;
                    }
                }
            }
            // Reached only when no group clashes; a successful join is reported to the caller as
            // 200.
            device.JOIN_ROOM(new IMsgCallBack() {

                @Override
                public void onSuccess(int errorCode, String errorMsg, List<?> t) {
                    LogUtils.d("Jas", "传感器加组成功");
                    if(getInstance().getCurrentTarget() != 24){
                        setCurrentTarget(-1);
                    }
                    me.onSuccess(200, null, null);
                }

                @Override
                public void onFail(int errorCode, String errorMsg, List<?> t) {
                    LogUtils.d("Jas", "传感器加组失败");
                }
            });



            /**
             * 传感器撤组
             */
        } else {


            // The quit branch casts to SensorMotionDaylight, which is narrower than the Sensor
            // cast in the join branch.
            SensorMotionDaylight sensorMotionDaylight = (SensorMotionDaylight) device;
            currentSensorEventNum = 0;
            List<SensorEvent> hasSetIftttSensorEvents = new ArrayList<>();
            List<SensorEvent> sensorEvents = sensorMotionDaylight.getSensorEvents();
            for (int i = 0; i < sensorEvents.size(); i++) {
                // An event counts as configured only when the database returns at least one
                // DeviceIfttt for its group; a null result and an empty result are treated the
                // same.
                List<DeviceIfttt> baseControlDeviceIfttt = DataBaseUtil.getBaseControlDeviceIftttBySensorGpNo(sensorEvents.get(i).getGpNo());
                if (baseControlDeviceIfttt != null && baseControlDeviceIfttt.size() > 0) {//这里区分出哪些事件组配置过ifttt
                    hasSetIftttSensorEvents.add(sensorEvents.get(i));
                }
            }
            // Only Light instances from the refreshed room list are taken out of the event groups.
            for (int i = 0; i < allDevices.size(); i++) {
                if (allDevices.get(i) instanceof Light) {//是灯信息
                    lightBaseControlDevices.add(allDevices.get(i));
                }
            }


            // Groups are removed only when at least one event is configured; otherwise the code
            // skips straight to QUIT_ROOM.
            if (hasSetIftttSensorEvents.size() > 0) {//需要逐个退组
                // At least one light in the current room must be online, or the code reports 910
                // without touching any group.
                if (DeviceManager.getInstance().isRoomLightOnline(AreaManager.getInstance().getCurrentRoom().getRoomId())) {//有灯在线
                    LogUtils.d("Jas", "需要退出" + hasSetIftttSensorEvents.size() + "个传感器事件组");
                    if(getInstance().getCurrentTarget() != 24){
                        // Sends the progress text built from the step resource; with three
                        // configured events the first message carries 1 and 3.
                        Intent intent = new Intent("progress_detail");
                        intent.putExtra("key_progress_detail",
                                String.format(BLEApplication.getInstance().getString(R.string.step), currentSensorEventNum + 1, hasSetIftttSensorEvents.size()));
                        BroadCastManager.getInstance().sendBroadCast(intent);
                        LogUtils.d("Jas", "(step " + (currentSensorEventNum + 1) + " of " + hasSetIftttSensorEvents.size() + ")");
                    }
                    // The first broadcast takes the room's lights out of the first configured
                    // event group, and the room's group number is passed with it. This one
                    // callback object handles every later group and every retry.
                    DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(lightBaseControlDevices, AreaManager.getInstance().getCurrentRoom().getGpNo(), hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo(), new IMsgCallBack() {
                        // Holds this callback so the next group's broadcast can be given the same
                        // object; both onSuccess and onFail set it before it is used.
                        public IMsgCallBack topSuccess;

                        @Override
                        public void onSuccess(int errorCode, String errorMsg, List<?> t) {
                            topSuccess = this;
                            sensorQuitSuccess();
                        }

                        // Finishes one group: it deletes every DeviceIfttt whose sensor group
                        // matches, and also the matching IFTTT rules when the record has a
                        // non-zero rule id. It then moves to the next group or ends the quit.
                        private void sensorQuitSuccess() {
                            sensorJoinQuitRoomFailTimes = 0;
                            List<DeviceIfttt> all = DataBaseUtil.getBaseControlDeviceIftttList();
                            for (int j = 0; j < all.size(); j++) {
                                if (all.get(j).getSensorGpNo() == hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo()) {
                                    LogUtils.d("Jas", currentSensorEventNum + " 删除灯和ifttt的关系 设备短地址：" + (int) all.get(j).getDeviceShortId() + " 事件组：" + hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo());
                                    DataBaseUtil.deleteBaseControlDeviceIfttt(all.get(j));
                                    if (all.get(j).getRuleInstID() != 0) {
                                        DataBaseUtil.deleteIftttByRuleInstIdAndSensor(all.get(j).getRuleInstID(), all.get(j).getSensorGpNo());
                                    }
                                }
                            }
                            // The index moves on only after the deletes, because the loop above
                            // reads the current group through it.
                            currentSensorEventNum++;


                            /**
                             * 设置间隔时间
                             */
                            if (currentSensorEventNum < hasSetIftttSensorEvents.size()) {//不是最后一个
                                try {
                                    Thread.sleep(320L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The light list is rebuilt because per-light retries may have
                                // removed confirmed lights from it, and the next group needs every
                                // light in the room.
                                lightBaseControlDevices.clear();
                                List<BaseControlDevice> allDevices = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);
                                //然后，如果没有异常出现，则跳到下一个
                                for (int i = 0; i < allDevices.size(); i++) {
                                    if (allDevices.get(i) instanceof Light) {//是灯信息
                                        lightBaseControlDevices.add(allDevices.get(i));
                                    }
                                }

                                // If the connection is gone between groups, the code stops and
                                // reports 901.
                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                    if(getInstance().getCurrentTarget() != 24){
                                        setCurrentTarget(-1);
                                    }
                                    me.onFail(901, null, null);
                                } else {

                                    if(getInstance().getCurrentTarget() != 24){
                                        Intent intent2 = new Intent("progress_detail");
                                        intent2.putExtra("key_progress_detail",
                                                String.format(BLEApplication.getInstance().getString(R.string.step), currentSensorEventNum + 1, hasSetIftttSensorEvents.size()));
                                        BroadCastManager.getInstance().sendBroadCast(intent2);
                                        LogUtils.d("Jas", "(step " + (currentSensorEventNum + 1) + " of " + hasSetIftttSensorEvents.size() + ")");
                                    }
                                    // Passing topSuccess means this group's result comes back into
                                    // the same onSuccess and onFail, which carries the chain
                                    // forward.
                                    DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(lightBaseControlDevices, AreaManager.getInstance().getCurrentRoom().getGpNo(),
                                            hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo(), topSuccess);
                                }

                            } else {//最后一个
                                // After the last group the mesh is stopped, if a connection
                                // exists, before the sensor leaves the room; success is reported
                                // as 200.
                                if (DeviceManager.getInstance().getConnectDevice() != null)
                                    DeviceManager.getInstance().getConnectDevice().stopMesh();
                                device.QUIT_ROOM(new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int errorCode, String errorMsg, List<?> t) {
                                        if(getInstance().getCurrentTarget() != 24){
                                            setCurrentTarget(-1);
                                        }
                                        me.onSuccess(200, null, null);

                                    }

                                    @Override
                                    public void onFail(int errorCode, String errorMsg, List<?> t) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> t) {
                            // Kept here as well, so that a group which only succeeds after a retry
                            // still has topSuccess set.
                            topSuccess = this;
                            /**
                             * 重试
                             */
                            sensorJoinQuitRoomFailTimes++;
                            // The first and second failures resend the same group after 320 ms,
                            // and the third turns to per-light sends. That makes three broadcast
                            // attempts per group at most.
                            if (sensorJoinQuitRoomFailTimes < 3) {
                                try {
                                    Thread.sleep(320L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                LogUtils.d("Jas", "传感器退组重试" + sensorJoinQuitRoomFailTimes + "次");
                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                    if(getInstance().getCurrentTarget() != 24){
                                        setCurrentTarget(-1);
                                    }
                                    me.onFail(901, null, null);
                                } else {
                                    DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(lightBaseControlDevices, AreaManager.getInstance().getCurrentRoom().getGpNo(),
                                            hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo(), this);
                                }
                            } else if (sensorJoinQuitRoomFailTimes == 3) {//重试达到3次

                                /**
                                 * 单播重试
                                 */
                                if (lightBaseControlDevices.size() > 0 && lightBaseControlDevices.size() <= ((Integer) SPUtils.get("single_retry_num_retry", 5)).intValue()) {
                                    // Each round starts from the first light with an empty success
                                    // list.
                                    singleRetryDeviceNum = 0;
                                    singleRetrySuccessList.clear();
                                    LogUtils.d("Jas", "单播重试：" + lightBaseControlDevices.get(singleRetryDeviceNum).getMac());

                                    // Sends a group delete to one light; the next light is sent to
                                    // only after this callback returns, so the sends never
                                    // overlap.
                                    lightBaseControlDevices.get(singleRetryDeviceNum).sendDelGroup(hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo(), new IMsgCallBack() {

                                        @Override
                                        public void onSuccess(int errorCode, String errorMsg, List<?> t) {
                                            singleRetrySuccessList.add(lightBaseControlDevices.get(singleRetryDeviceNum));
                                            singleNext(errorMsg);
                                        }


                                        // Both onSuccess and onFail call this, so each light gets
                                        // exactly one attempt whether it answers or not.
                                        private void singleNext(String errorMsg) {
                                            singleRetryDeviceNum++;
                                            if (singleRetryDeviceNum < lightBaseControlDevices.size()) {//继续

                                                LogUtils.d("Jas", "单播重试：" + lightBaseControlDevices.get(singleRetryDeviceNum).getMac());
                                                lightBaseControlDevices.get(singleRetryDeviceNum).sendDelGroup(hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo(), this);
                                            } else {//重试结束
                                                /**
                                                 * 筛出单播重试没成功的
                                                 */
                                                for (int k = 0; k < lightBaseControlDevices.size(); k++) {
                                                    for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                        if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(lightBaseControlDevices.get(k).getMac())) {
                                                            LogUtils.d("Jas", "设备单播重试成功：" + lightBaseControlDevices.get(k).getMac());
                                                            lightBaseControlDevices.remove(k);
                                                            k--;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // If every light confirmed, the group counts as
                                                // removed; sensorQuitSuccess then resets the failure
                                                // count and moves on.
                                                if (lightBaseControlDevices.size() == 0) {//重试成功
                                                    sensorQuitSuccess();
                                                } else {
                                                    // Lights that did not confirm are stored with
                                                    // setNoResDevices and returned with 901, or the code
                                                    // reports 903 if the connection is gone.
                                                    panelJoinQuitRoomFailTimes = 0;
                                                    if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                        if(getInstance().getCurrentTarget() != 24){
                                                            setCurrentTarget(-1);
                                                        }
                                                        me.onFail(903, null, null);
                                                    } else {
                                                        DeviceManager.getInstance().setNoResDevices(lightBaseControlDevices);
                                                        if(getInstance().getCurrentTarget() != 24){
                                                            setCurrentTarget(-1);
                                                        }
                                                        me.onFail(901, errorMsg, lightBaseControlDevices);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFail(int errorCode, String errorMsg, List<?> t) {
                                            singleNext(errorMsg);
                                        }
                                    });

                                } else {
                                    // There were no lights or too many for per-light sends, so the
                                    // broadcast's own error code is passed on with the list of
                                    // lights.
                                    sensorJoinQuitRoomFailTimes = 0;
                                    if (DeviceManager.getInstance().getConnectDevice() == null) {
                                        if(getInstance().getCurrentTarget() != 24){
                                            setCurrentTarget(-1);
                                        }
                                        me.onFail(901, null, null);
                                    } else {
                                        DeviceManager.getInstance().setNoResDevices(lightBaseControlDevices);
                                        if(getInstance().getCurrentTarget() != 24){
                                            setCurrentTarget(-1);
                                        }
                                        me.onFail(errorCode, errorMsg, lightBaseControlDevices);
                                    }
                                }
                            } else {
                                // Any count above 3 ends the same way as the case with no
                                // per-light sends: the counter is reset, 901 is reported if
                                // disconnected, and otherwise the broadcast error is reported with
                                // the lights.
                                sensorJoinQuitRoomFailTimes = 0;
                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                    if(getInstance().getCurrentTarget() != 24){
                                        setCurrentTarget(-1);
                                    }
                                    me.onFail(901, null, null);
                                } else {
                                    DeviceManager.getInstance().setNoResDevices(lightBaseControlDevices);
                                    if(getInstance().getCurrentTarget() != 24){
                                        setCurrentTarget(-1);
                                    }
                                    me.onFail(errorCode, errorMsg, lightBaseControlDevices);
                                }
                            }
                        }
                    });
                } else {
                    // No light in the room is online, so no group is changed and the code reports
                    // 910.
                    if(getInstance().getCurrentTarget() != 24){
                        setCurrentTarget(-1);
                    }
                    me.onFail(910, null, null);
                }

            } else {//不需要退组，直接撤房
                // No event group has IFTTT records, so nothing needs removing from the lights and
                // the sensor leaves the room at once.
                LogUtils.d("Jas", "没有需要退出的传感器事件组");
                device.QUIT_ROOM(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int errorCode, String errorMsg, List<?> t) {
                        if(getInstance().getCurrentTarget() != 24){
                            setCurrentTarget(-1);
                        }
                        me.onSuccess(200, null, null);

                    }
                    @Override
                    public void onFail(int errorCode, String errorMsg, List<?> t) {

                    }
                });
            }




        }
    }

}
