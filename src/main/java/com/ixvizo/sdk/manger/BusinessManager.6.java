/*
 * Runs three control operations on the lighting mesh: setting one light's brightness, saving a
 * scene for every light in a room group, and sending an IFTTT rule to its action devices. Each
 * operation does the same setup first. It registers the caller's callback with OPGATTAdapter under
 * an operation code, sets that code as the current target, and loads the password stored under
 * "newpwd". It then checks the scan and connection state. If the connect state is 1 the command is
 * sent at once, if it is another value other than 0 a scan-and-connect runs first, and otherwise
 * 903 is reported. Scene saving adds a retry ladder of group re-sends, then per-device unicast,
 * then a failure that lists the lights that never answered.
 */
package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.model.TriggerActionIfttt;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.sdk.vo.SaveSceneParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Results go back only through the IMsgCallBack the caller passes in, never as return values, and
 * other managers are reached through their getInstance() singletons.
 */
public class BusinessManager {

    /**
     * Set to 1 by each of the three public methods before the scan and connection checks.
     */
    private int netType;
    //单播重试当前设备下标
    private int singleRetryDeviceNum;
    /**
     * Overwritten at the start of every setGroupDeviceSetScene call, so it only ever holds the
     * group, scene and callback of the most recent request.
     */
    private SaveSceneParam lastSaveSceneParam = new SaveSceneParam();
    //单播重试成功的设备集合
    private ArrayList<BaseControlDevice> singleRetrySuccessList = new ArrayList<>();

    /**
     * <p>Description:单灯调节亮度 </p>
     *
     * @param light 当前控制灯
     * @param bright       亮度值
     * @param callBack     返回数据
     */
    //单灯调节亮度
    public void deviceDimSet(int bright, Light light, IMsgCallBack callBack){
        // The callback is registered under code 16 and the same code becomes the current target
        // before any state check, so both are in place even when the call ends with 903.
        OPGATTAdapter.getInstance().setTopCallBack(16, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(16);
        // SPUtils.get returns Object, so the stored password is cast to String before being handed
        // on.
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));

        // 检查扫描与连接状态
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            // A scan state of 1 ends the call with 903 at once, without looking at the connection.
            if (OPGATTAdapter.getInstance().getConnectState() != 0) {
                // A connect state of 0 falls through to 903 below, state 1 sends directly, and any
                // other value triggers a scan-and-connect first.
                if (OPGATTAdapter.getInstance().getConnectState() != 1){
                    // The brightness command waits until beginScanAndConnect (called with true,
                    // 10000 and 3) reports success, and the scan's own success code, message and
                    // data are then forwarded to the caller.
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int succCode, String msg, List<?> object) {
                            // The command is sent with a null callback, so the success reported
                            // next reflects the connection, not a reply from the light.
                            light.SEND_BRIGHT_SET(bright, null);
                            // Every path in this method checks callBack for null before using it.
                            if (callBack != null) {
                                callBack.onSuccess(succCode, msg, object);
                            }
                        }

                        @Override
                        public void onFail(int failCode, String msg, List<?> object) {
                            // A scan or connect failure is passed through with its original code,
                            // message and data.
                            if (callBack != null) {
                                callBack.onFail(failCode, msg, object);
                            }
                        }
                    }, 10000, 3);
                } else {
                    // Already connected with state 1, so the command goes out and 200 is reported
                    // straight away without waiting for any reply.
                    light.SEND_BRIGHT_SET(bright, null);
                    if (callBack != null) {
                        callBack.onSuccess(200, null, null);
                    }
                }
            } else {
                // Connect state 0 is reported as 903.
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            // Reached when the scan state is 1.
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }


    /**
     * <p>Description:为房间群组内的灯保存场景</p>
     *
     * @param roomGpNo  需要保存场景的群组ID（房间ID）
     * @param scene    需要保存到某个组中的场景的值
     * @param callBack 返回数据
     */

    public void setGroupDeviceSetScene(final int roomGpNo, final int scene,final IMsgCallBack callBack) {
        //保存上次执行场景信息
        lastSaveSceneParam.setGpNo(roomGpNo);
        // These are stored before any check, so lastSaveSceneParam holds this request even if the
        // call fails at once.
        lastSaveSceneParam.setScene(scene);
        lastSaveSceneParam.setCallBack(callBack);
        netType = 1;
        // Code 17 marks the scene-save operation, and every end of it resets the current target to
        // -1.
        OPGATTAdapter.getInstance().setTopCallBack(17, callBack);
        BusinessManager.getInstance().setCurrentTarget(17);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));

        //需要发送指令的设备集合
        final List<BaseControlDevice> needAckDevices = new ArrayList<BaseControlDevice>();

        // Same gate as deviceDimSet, except that the 903 failures here also reset the current
        // target to -1.
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            if (OPGATTAdapter.getInstance().getConnectState() != 0) {
                // A connect state other than 0 and 1 scans and connects first, and state 1 runs
                // the same logic directly in the else branch below.
                if (OPGATTAdapter.getInstance().getConnectState() != 1){
                    //扫描并连接
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        //失败次数
                        public int setGroupDeviceSceneFailTimes = 0;

                        @Override
                        public void onSuccess(int succCode, String msg, List<?> data) {
                            // The current room must have at least one online light, otherwise the
                            // call ends with 910.
                            if (DeviceManager.getInstance()
                                    .isRoomLightOnline(AreaManager.getInstance().getCurrentRoom().getRoomId())) {
                                //房间数据刷新，并获取当前房间在线设备集合
                                List<BaseControlDevice> devices = AreaManager.getInstance().getCurrentRoom()
                                        .REFRESH_DATA(true, (short) 0, (short) 0);

                                // Only Light instances become targets. needAckDevices is created
                                // outside the callbacks so that group re-sends and the unicast
                                // pass all share and shrink the same list.
                                for (int i = 0; i < devices.size(); i++) {
                                    if (devices.get(i) instanceof Light) {
                                        needAckDevices.add(devices.get(i));
                                    }
                                }

                                final List<BaseControlDevice> allGroupsavescne = new ArrayList<BaseControlDevice>();
                                allGroupsavescne.addAll(needAckDevices);
                                // The group save covers every light in roomGpNo, and this callback
                                // is passed again as this on each re-send, so its counter keeps
                                // counting across attempts.
                                DeviceManager.getInstance().getConnectDevice()
                                        .allGroupSaveScene(needAckDevices, roomGpNo, scene,
                                                new IMsgCallBack() {
                                                    @Override
                                                    public void onSuccess(int succCode, String msg,
                                                                          List<?> object) {
                                                        // On success the mesh on the connected device is
                                                        // stopped if that device still exists, then the
                                                        // target is cleared and the result forwarded.
                                                        if (DeviceManager.getInstance().getConnectDevice()
                                                                != null) {
                                                            DeviceManager.getInstance().getConnectDevice()
                                                                    .stopMesh();
                                                        }
                                                        setCurrentTarget(-1);
                                                        callBack.onSuccess(succCode, msg, object);

                                                    }

                                                    @Override
                                                    public void onFail(int failCode, String msg,
                                                                       List<?> object) {
                                                        // Waits 320 ms before deciding how to retry, which
                                                        // blocks whichever thread delivered the failure.
                                                        try {
                                                            Thread.sleep(320L);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Failures 1 and 2 re-send the group command,
                                                        // failure 3 falls back to unicast or gives up, and
                                                        // any higher count reports failure. For example,
                                                        // three failures in a row count 1, 2 and 3, and only
                                                        // the third triggers the fallback.
                                                        setGroupDeviceSceneFailTimes =
                                                                setGroupDeviceSceneFailTimes + 1;
                                                        //未收到所有回复时重发
                                                        if (setGroupDeviceSceneFailTimes
                                                                < 3){
                                                            // If the connected device has gone, the retry is
                                                            // abandoned with 903.
                                                            if (DeviceManager.getInstance()
                                                                    .getConnectDevice() == null) {
                                                                setCurrentTarget(-1);
                                                                callBack.onFail(903, null,
                                                                        null);
                                                                return;
                                                            }
                                                            // The same list, group, scene and callback are
                                                            // reused, so the counter continues from its current
                                                            // value.
                                                            DeviceManager.getInstance()
                                                                    .getConnectDevice()
                                                                    .allGroupSaveScene(needAckDevices,
                                                                            roomGpNo, scene, this);
                                                        } else if (setGroupDeviceSceneFailTimes
                                                                == 3){
                                                            //补发集控无响应设备下发场景
                                                            if (needAckDevices.size() <= 0 || needAckDevices.size()
                                                                    > (int) SPUtils.get("single_retry_num_retry", 5))
                                                            {
                                                                // Reached when the list is empty or has more lights
                                                                // than the stored "single_retry_num_retry" value,
                                                                // which defaults to 5. With the default, 6 lights
                                                                // give up here and 5 lights get unicast. The counter
                                                                // is reset so that a later failure on this callback
                                                                // starts again at 1.
                                                                setGroupDeviceSceneFailTimes = 0;
                                                                if (DeviceManager.getInstance()
                                                                        .getConnectDevice() == null) {
                                                                    setCurrentTarget(-1);
                                                                    // With no connected device left this reports 901
                                                                    // with no device list.
                                                                    callBack.onFail(901, null, null);
                                                                    return;
                                                                }
                                                                // The unanswered lights are recorded through
                                                                // setNoResDevices before the failure is reported
                                                                // with the group command's own failCode and msg.
                                                                DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                                setCurrentTarget(-1);
                                                                callBack.onFail(failCode, msg, needAckDevices);
                                                            }else{
                                                                //单播重试
                                                                singleRetryDeviceNum = 0;
                                                                // The unicast pass sends to one light at a time, and
                                                                // each reply, success or failure, triggers the next
                                                                // send, so lights are retried one after another and
                                                                // never in parallel.
                                                                singleRetrySuccessList.clear();
                                                                LogUtils.d("Jas", "单播重试：" + needAckDevices.get(singleRetryDeviceNum).getMac());
                                                                // Only the scene value goes to sendAddUpdateScene,
                                                                // and roomGpNo is not passed.
                                                                needAckDevices.get(singleRetryDeviceNum).sendAddUpdateScene(scene,
                                                                        new IMsgCallBack() {
                                                                            @Override
                                                                            public void onSuccess(int retryCode, String msg, List<?> object) {
                                                                                // The light at the current index is recorded before
                                                                                // singleNext advances the index.
                                                                                singleRetrySuccessList.add(needAckDevices.get(singleRetryDeviceNum));
                                                                                singleNext(msg);
                                                                            }

                                                                            @Override
                                                                            public void onFail(int failCode, String msg, List<?> object) {
                                                                                singleNext(msg);
                                                                            }

                                                                            // Advances to the next light and re-sends with this
                                                                            // same callback. After the last light, it drops the
                                                                            // lights that answered and decides the final result.
                                                                            private void singleNext(String msg) {
                                                                                singleRetryDeviceNum++;
                                                                                if (singleRetryDeviceNum < needAckDevices.size()) {
                                                                                    LogUtils.d("Jas", "单播重试：" + needAckDevices.get(singleRetryDeviceNum).getMac());
                                                                                    needAckDevices.get(singleRetryDeviceNum).sendAddUpdateScene(scene, this);
                                                                                } else {
                                                                                    // Removal is by case-insensitive MAC match, and i--
                                                                                    // undoes the shift caused by remove. For example,
                                                                                    // with lights A, B, C and only B answering, i=1
                                                                                    // removes B, i goes back to 0, and the loop's i++
                                                                                    // moves on to C, which now sits at index 1.
                                                                                    for (int i = 0; i < needAckDevices.size(); i++) {
                                                                                        for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                                                            if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(needAckDevices.get(i).getMac())) {
                                                                                                LogUtils.d("Jas", "设备单播重试成功：" + needAckDevices.get(i).getMac());
                                                                                                needAckDevices.remove(i);
                                                                                                i--;
                                                                                                break;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    // Every light answered, so the mesh is stopped and
                                                                                    // success is reported. The code is the succCode from
                                                                                    // the scan-and-connect callback and the message is
                                                                                    // from the last unicast reply.
                                                                                    if (needAckDevices.size() == 0) {
                                                                                        if (DeviceManager.getInstance().getConnectDevice() != null)
                                                                                            DeviceManager.getInstance().getConnectDevice().stopMesh();
                                                                                        setCurrentTarget(-1);
                                                                                        callBack.onSuccess(succCode, msg, null);
                                                                                    } else{
                                                                                        // Some lights still did not answer, so the counter
                                                                                        // is reset, 903 is reported if no connected device
                                                                                        // remains, and otherwise the remaining list is
                                                                                        // recorded and reported with 901.
                                                                                        setGroupDeviceSceneFailTimes = 0;
                                                                                        if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                                                            setCurrentTarget(-1);
                                                                                            callBack.onFail(903, null, null);
                                                                                            return;
                                                                                        }
                                                                                        DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                                                        setCurrentTarget(-1);
                                                                                        callBack.onFail(901, msg, needAckDevices);
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
                                                            }
                                                        } else{
                                                            // Reached only when the counter has passed 3. The
                                                            // counter is reset and the full remaining list is
                                                            // reported with the group failure's code.
                                                            setGroupDeviceSceneFailTimes = 0;
                                                            DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                            setCurrentTarget(-1);
                                                            callBack.onFail(failCode, msg, needAckDevices);
                                                        }


                                                    }

                                                });
                            } else {

                                // No online light in the room, so the group command is never sent.
                                setCurrentTarget(-1);
                                callBack.onFail(910, null, null);
                            }

                        }

                        @Override
                        public void onFail(int failCode, String msg, List<?> object) {
                            // A scan or connect failure clears the target and is passed through
                            // unchanged.
                            setCurrentTarget(-1);
                            callBack.onFail(failCode, msg, object);
                        }
                    }, 10000, 3);
                } else {
                    // Already connected with state 1, so this runs the same online check, target
                    // selection, group save and retry ladder without scanning first.
                    if (DeviceManager.getInstance()
                            .isRoomLightOnline(AreaManager.getInstance().getCurrentRoom().getRoomId())) {
                        //房间数据刷新，并获取当前房间在线设备集合
                        List<BaseControlDevice> devices = AreaManager.getInstance().getCurrentRoom()
                                .REFRESH_DATA(true, (short) 0, (short) 0);

                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i) instanceof Light) {
                                needAckDevices.add(devices.get(i));
                            }
                        }

                        final List<BaseControlDevice> allGroupsavescne = new ArrayList<BaseControlDevice>();
                        allGroupsavescne.addAll(needAckDevices);
                        DeviceManager.getInstance().getConnectDevice()
                                .allGroupSaveScene(needAckDevices, roomGpNo, scene,
                                        new IMsgCallBack() {
                                            //失败次数
                                            public int setGroupDeviceSceneFailTimes = 0;
                                            @Override
                                            public void onSuccess(int succCode, String msg,
                                                                  List<?> object) {
                                                // Success stops the mesh on the connected device
                                                // when it exists, then clears the target before
                                                // forwarding the result.
                                                if (DeviceManager.getInstance().getConnectDevice()
                                                        != null) {
                                                    DeviceManager.getInstance().getConnectDevice()
                                                            .stopMesh();
                                                }
                                                setCurrentTarget(-1);
                                                callBack.onSuccess(succCode, msg, object);

                                            }

                                            @Override
                                            public void onFail(int failCode, String msg,
                                                               List<?> object) {
                                                try {
                                                    // Same 320 ms pause before counting the failure and
                                                    // choosing a retry step.
                                                    Thread.sleep(320L);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                setGroupDeviceSceneFailTimes =
                                                        setGroupDeviceSceneFailTimes + 1;
                                                //未收到所有回复时重发
                                                if (setGroupDeviceSceneFailTimes
                                                        < 3){
                                                    // A vanished connected device ends the retries with
                                                    // 903 before a re-send is tried.
                                                    if (DeviceManager.getInstance()
                                                            .getConnectDevice() == null) {
                                                        setCurrentTarget(-1);
                                                        callBack.onFail(903, null,
                                                                null);
                                                        return;
                                                    }
                                                    DeviceManager.getInstance()
                                                            .getConnectDevice()
                                                            .allGroupSaveScene(needAckDevices,
                                                                    roomGpNo, scene, this);
                                                } else if (setGroupDeviceSceneFailTimes
                                                        == 3){
                                                    //补发集控无响应设备下发场景
                                                    if (needAckDevices.size() <= 0 || needAckDevices.size()
                                                            > (int) SPUtils.get("single_retry_num_retry", 5))
                                                    {
                                                        // The list is empty or larger than
                                                        // "single_retry_num_retry" (default 5), so unicast
                                                        // is skipped and the counter reset.
                                                        setGroupDeviceSceneFailTimes = 0;
                                                        if (DeviceManager.getInstance()
                                                                .getConnectDevice() == null) {
                                                            setCurrentTarget(-1);
                                                            callBack.onFail(901, null, null);
                                                            return;
                                                        }
                                                        DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                        setCurrentTarget(-1);
                                                        callBack.onFail(failCode, msg, needAckDevices);
                                                    }else{
                                                        //单播重试
                                                        singleRetryDeviceNum = 0;
                                                        // Starts a fresh sequential unicast pass over the
                                                        // lights still in needAckDevices, from index 0 and
                                                        // with an empty success list.
                                                        singleRetrySuccessList.clear();
                                                        LogUtils.d("Jas", "单播重试：" + needAckDevices.get(singleRetryDeviceNum).getMac());
                                                        needAckDevices.get(singleRetryDeviceNum).sendAddUpdateScene(scene,
                                                                new IMsgCallBack() {
                                                                    @Override
                                                                    public void onSuccess(int succCode, String msg, List<?> object) {
                                                                        // The success is recorded against the light at the
                                                                        // current index, which singleNext then moves past.
                                                                        singleRetrySuccessList.add(needAckDevices.get(singleRetryDeviceNum));
                                                                        singleNext(msg);
                                                                    }

                                                                    @Override
                                                                    public void onFail(int failCode, String msg, List<?> object) {
                                                                        singleNext(msg);
                                                                    }

                                                                    private void singleNext(String msg) {
                                                                        singleRetryDeviceNum++;
                                                                        if (singleRetryDeviceNum < needAckDevices.size()) {
                                                                            LogUtils.d("Jas", "单播重试：" + needAckDevices.get(singleRetryDeviceNum).getMac());
                                                                            needAckDevices.get(singleRetryDeviceNum).sendAddUpdateScene(scene, this);
                                                                        } else {
                                                                            // Same case-insensitive MAC pruning, with i--
                                                                            // keeping the index correct after each removal.
                                                                            for (int i = 0; i < needAckDevices.size(); i++) {
                                                                                for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                                                    if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(needAckDevices.get(i).getMac())) {
                                                                                        LogUtils.d("Jas", "设备单播重试成功：" + needAckDevices.get(i).getMac());
                                                                                        needAckDevices.remove(i);
                                                                                        i--;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                            }
                                                                            if (needAckDevices.size() == 0) {
                                                                                if (DeviceManager.getInstance().getConnectDevice() != null)
                                                                                    DeviceManager.getInstance().getConnectDevice().stopMesh();
                                                                                setCurrentTarget(-1);
                                                                                // Here success is always reported as 200, since no
                                                                                // scan callback code exists in this branch.
                                                                                callBack.onSuccess(200, msg, null);
                                                                            } else{
                                                                                // Lights remain unanswered, so after the counter
                                                                                // reset they are recorded and reported with 901, or
                                                                                // 903 if the device is gone.
                                                                                setGroupDeviceSceneFailTimes = 0;
                                                                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                                                    setCurrentTarget(-1);
                                                                                    callBack.onFail(903, null, null);
                                                                                    return;
                                                                                }
                                                                                DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                                                setCurrentTarget(-1);
                                                                                callBack.onFail(901, msg, needAckDevices);
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                } else{
                                                    // A count above 3 resets the counter and reports the
                                                    // remaining lights with the group failure's code.
                                                    setGroupDeviceSceneFailTimes = 0;
                                                    DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                    setCurrentTarget(-1);
                                                    callBack.onFail(failCode, msg, needAckDevices);
                                                }


                                            }

                                        });
                    } else {
                        // No online light in the current room gives 910.
                        setCurrentTarget(-1);
                        callBack.onFail(910, null, null);
                    }
                }
            } else {
                // Connect state 0 gives 903.
                setCurrentTarget(-1);
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            // Scan state 1 gives 903 without checking the connection.
            setCurrentTarget(-1);
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }

    /**
     * <p>Description:向IFTT设备发送指令 </p>
     *
     * @param triggerActionIfttt 触发动作数据模型
     * @param callBack           返回数据
     */
    public void sendIftttToDevice(final TriggerActionIfttt triggerActionIfttt,final IMsgCallBack callBack) {
        // Code 13 is both the registration key for the callback and the current target for this
        // operation.
        OPGATTAdapter.getInstance().setTopCallBack(13, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(13);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // 检查扫描与连接状态
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            // Same gate as the other two methods: scan state 1 and connect state 0 give 903, state
            // 1 acts at once, and other states scan and connect first.
            if (OPGATTAdapter.getInstance().getConnectState() != 0) {
                if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int succCode, String msg, List<?> object) {
                            // After connecting, every action device of the rule must be online
                            // according to isLightOnline, otherwise the call reports 910.
                            boolean result = DeviceManager.getInstance().isLightOnline(triggerActionIfttt.getActionDevices());
                            if (result) {
                                // On this path the callback is handed to setIfttt and is not
                                // called here.
                                setIfttt(triggerActionIfttt, callBack);
                            } else {
                                callBack.onFail(910, null, null);
                            }
                        }

                        @Override
                        public void onFail(int failCode, String msg, List<?> object) {
                            // The scan or connect failure is forwarded unchanged when a callback
                            // was given.
                            if (callBack != null) {
                                callBack.onFail(failCode, msg, object);
                            }
                        }

                    }, 10000, 3);
                } else {
                    // Already connected, so the same online check over the action devices runs at
                    // once.
                    boolean result = DeviceManager.getInstance().isLightOnline(triggerActionIfttt.getActionDevices());
                    if (result) {
                        setIfttt(triggerActionIfttt, callBack);
                    } else {
                        callBack.onFail(910, null, null);
                    }
                }

            } else {
                // Connect state 0 gives 903.
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            // Scan state 1 gives 903.
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }

}
