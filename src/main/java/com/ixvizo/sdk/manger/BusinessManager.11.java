/*
 * Runs device jobs over the current BLE connection: notify-all, notify-one, add or remove devices
 * in a group, read a sensor's delay time, and delete IFTTT rules. Every entry point starts the
 * same way. It registers the caller's callback with OPGATTAdapter under a target code, sets that
 * code as the current target, and loads the password saved under "newpwd". It fails with 903 while
 * a scan is running or the connect state is 0. If the state is anything other than 1, it scans and
 * connects first and runs the job inside that connect callback. List jobs send to one device at a
 * time, start each send from the previous send's callback, and broadcast "progress_detail" step
 * text; because the index and failure fields are instance state, only one list job can be in
 * flight at a time.
 */
package com.ixvizo.sdk.manger;

import android.content.Intent;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.SensorMotionDaylight;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class BusinessManager{

    /**
     * Set to 1 at the start of every entry point below.
     */
    private int netType;

    /**
     * Position in deviceList for the running doDeleteIfttt job; read by the send callback to find
     * the device and rule that just answered.
     */
    private int curDeviceNum = 0;

    /**
     * Failed SEND_DEL_IFTTT attempts, zeroed when doDeleteIfttt starts; the third failure makes
     * the job give up on the current device and move on.
     */
    private int curFailTimes;
    /**
     * Devices whose addDelGroup call failed in the current addRemoveDevices run; rebuilt at the
     * start of each run and handed to the caller with code 901.
     */
    private ArrayList<BaseControlDevice> failDealDevices;

    /**
     * Position in devices for the running addRemoveDevices job, advanced by setNextDevice.
     */
    private int nowOneByOneNum;


    /**
     * The target is set to 23 only when isUserOperation is true, so the delayed 200 fires for a
     * background call only if something else has left the target at 23. On the reconnect path the
     * caller gets the connect callback's code and data instead of a delayed 200.
     */
    public void allDeviceNotify(final IMsgCallBack callBack, final boolean isUserOperation){
        if (null != callBack){
            OPGATTAdapter.getInstance().setTopCallBack(23,callBack);
        }
        netType = 1;
        if (isUserOperation){
            getInstance().setCurrentTarget(23);
        }
        // Read again on every call, so a changed stored password applies to the next job; an empty
        // string is used when none is stored.
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        // The scan state is checked before the connect state, so a running scan fails with 903
        // even when a link is already up.
        if (OPScanAdapter.getInstance().getScanState() == 1){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() == 0){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        // Any state other than 0 and 1 leads here: connect first and finish the notify in the
        // callback, then return so the connected-path code below does not also run.
        if (OPGATTAdapter.getInstance().getConnectState() != 1){
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {
                    // A successful connect can still leave no connected device, so this reports
                    // 903 instead of dereferencing null.
                    if (null == DeviceManager.getInstance().getConnectDevice()){
                        if (null != callBack){
                            callBack.onFail(903,null,null);
                        }
                        return;
                    }
                    // The notify goes through the connected device, not through any device passed
                    // by the caller.
                    DeviceManager.getInstance().getConnectDevice().allDeviceNotify();
                    if (null != callBack){
                        callBack.onSuccess(code,msg,successdata);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    if (null != callBack){
                        callBack.onFail(code, msg, faildata);
                    }
                }
            }, 10000, 3);

            return;
        }
        // Connected path: the same null guard as in the reconnect callback.
        if (null == DeviceManager.getInstance().getConnectDevice()){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        DeviceManager.getInstance().getConnectDevice().allDeviceNotify();
        // report success after a fixed wait if the notify target is still current
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A 20-second fixed wait on a new thread. An interrupt only prints the stack
                    // trace and falls through to the target check.
                    Thread.sleep(20000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If another entry point changed the target during the wait (for example
                // addRemoveDevices set it to 24), no success is reported for this notify.
                if (getInstance().getCurrentTarget() == 23){
                    if (null != callBack){
                        callBack.onSuccess(200,null,null);
                    }
                }
            }
        }).start();

    }

    /**
     * Works like allDeviceNotify, but always sets target 23 and sends SEND_BEGIN_NOTIFY to the
     * given device. The connected device is only checked for null, so device must be non-null.
     */
    public void singleDeviceNotify(final BaseControlDevice device,final IMsgCallBack callBack){
        if (null != callBack){
            OPGATTAdapter.getInstance().setTopCallBack(23,callBack);
        }
        netType = 1;
        getInstance().setCurrentTarget(23);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if (OPScanAdapter.getInstance().getScanState() == 1){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() == 0){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() != 1){
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {
                    if (null == DeviceManager.getInstance().getConnectDevice()){
                        if (null != callBack){
                            callBack.onFail(903,null,null);
                        }
                        return;
                    }
                    // The begin-notify goes to the caller's device once the link exists; success
                    // is reported right away with the connect callback's values.
                    device.SEND_BEGIN_NOTIFY();
                    if (null != callBack){
                        callBack.onSuccess(code,msg,successdata);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    if (null != callBack){
                        callBack.onFail(code,msg,faildata);
                    }
                }
            }, 10000, 3);

            return;
        }
        if (null == DeviceManager.getInstance().getConnectDevice()){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        // Connected path: send now; the background thread below reports 200 after 20 seconds if
        // target 23 is still current.
        device.SEND_BEGIN_NOTIFY();
        // report success after a fixed wait if the notify target is still current
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (getInstance().getCurrentTarget() == 23){
                    if (null != callBack){
                        callBack.onSuccess(200,null,null);
                    }
                }
            }
        }).start();
    }

    /**
     * Adds or removes each device in gpNo through addDelGroup, one after another. Failures are
     * collected, not aborted on, and the target is reset to -1 on every exit. callBack is invoked
     * without a null check in several branches, so callers must pass one.
     */
    public void addRemoveDevices(final List<BaseControlDevice> devices, final int gpNo , final boolean join , final IMsgCallBack callBack){
        OPGATTAdapter.getInstance().setTopCallBack(24,callBack);
        netType = 1;
        getInstance().setCurrentTarget(24);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if (OPScanAdapter.getInstance().getScanState() == 1){
            // Unlike the notify methods, this job clears the current target on every early
            // failure.
            setCurrentTarget(-1);
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }

        if (OPGATTAdapter.getInstance().getConnectState() == 0){
            setCurrentTarget(-1);
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() != 1){
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {
                    if (null == DeviceManager.getInstance().getConnectDevice()){
                        setCurrentTarget(-1);
                        if (null != callBack){
                            callBack.onFail(903,null,null);
                        }
                        return;
                    }
                    // The counter and failure list are reset only after the link is confirmed,
                    // because the chained callbacks read these fields later.
                    nowOneByOneNum = 0;
                    failDealDevices = new ArrayList<>();
                    Intent intent = new Intent("progress_detail");
                    // The step text is R.string.step formatted with a 1-based step and the total,
                    // e.g. step 1 of 3 for three devices. It is broadcast even for an empty list
                    // (step 1 of 0) before the size check.
                    intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step),nowOneByOneNum + 1 , devices.size()));
                    BroadCastManager.getInstance().sendBroadCast(intent);
                    LogUtils.d("Jas", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
                    if (devices.size() != 0){
                        // Only the first device is sent here; each later one starts from this same
                        // callback object once the previous answer arrives.
                        addDelGroup(devices.get(nowOneByOneNum), join, gpNo, 0, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> successdata) {
                                setNextDevice();
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> faildata) {
                                // The failed device is recorded before setNextDevice advances
                                // nowOneByOneNum, so the index still points at it.
                                failDealDevices.add(devices.get(nowOneByOneNum));
                                setNextDevice();
                            }

                            // Advances to the next device or finishes. For devices [a, b, c] where
                            // only b fails, it broadcasts steps 1, 2 and 3 of 3 and then calls
                            // onFail(901) with [b].
                            private void setNextDevice(){
                                nowOneByOneNum ++ ;
                                if (nowOneByOneNum < devices.size()){
                                    Intent intent = new Intent("progress_detail");
                                    intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step),nowOneByOneNum + 1 , devices.size()));
                                    BroadCastManager.getInstance().sendBroadCast(intent);
                                    LogUtils.d("Jas", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
                                    // Passing this reuses the callback, keeping the shared index
                                    // and failure list in one chain.
                                    addDelGroup(devices.get(nowOneByOneNum), join,gpNo, 0, this);
                                }else{
                                    // Any failure turns the whole run into 901, carrying only the
                                    // failed devices; otherwise the full input list comes back
                                    // with 200.
                                    if (failDealDevices.size() != 0){
                                        LogUtils.d("Jas", failDealDevices.size() + "个设备添加/移除到房间失败");
                                        setCurrentTarget(-1);
                                        callBack.onFail(901,null,failDealDevices);
                                    }else{
                                        LogUtils.d("Jas", "添加/移除" + devices.size() + "个设备到房间成功");
                                        setCurrentTarget(-1);
                                        callBack.onSuccess(200,null,devices);
                                    }
                                }
                            }
                        });
                    }else{
                        // An empty list succeeds at once with the same empty list.
                        setCurrentTarget(-1);
                        callBack.onSuccess(200,null,devices);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    setCurrentTarget(-1);
                    if (null != callBack){
                        callBack.onFail(code, msg, faildata);
                    }
                }
            }, 10000, 3);

            return;
        }
        // Connected path: the same steps as the reconnect callback above, run right away.
        if (null == DeviceManager.getInstance().getConnectDevice()){
            setCurrentTarget(-1);
            callBack.onFail(903,null,null);
            return;
        }
        // Reset here as in the reconnect callback; starting a second run before the first finishes
        // would share these fields.
        nowOneByOneNum = 0;
        failDealDevices = new ArrayList<>();
        Intent intent = new Intent("progress_detail");
        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step),nowOneByOneNum + 1 , devices.size()));
        BroadCastManager.getInstance().sendBroadCast(intent);
        LogUtils.d("Jas", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
        if (devices.size() != 0){
            addDelGroup(devices.get(nowOneByOneNum), join,gpNo, 0,new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {
                    setNextDevice();
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    // Recorded by the current index before setNextDevice moves on.
                    failDealDevices.add(devices.get(nowOneByOneNum));
                    setNextDevice();
                }

                // Same stepping and finishing logic as setNextDevice in the reconnect callback.
                private void setNextDevice(){
                    nowOneByOneNum ++ ;
                    if (nowOneByOneNum < devices.size()){
                        Intent intent = new Intent("progress_detail");
                        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step),nowOneByOneNum + 1 , devices.size()));
                        BroadCastManager.getInstance().sendBroadCast(intent);
                        LogUtils.d("Jas", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
                        addDelGroup(devices.get(nowOneByOneNum), join,gpNo, 0, this);
                    }else{
                        if (failDealDevices.size() != 0){
                            LogUtils.d("Jas", failDealDevices.size() + "个设备添加/移除到房间失败");
                            setCurrentTarget(-1);
                            callBack.onFail(901,null,failDealDevices);
                        }else{
                            LogUtils.d("Jas", "添加/移除" + devices.size() + "个设备到房间成功");
                            setCurrentTarget(-1);
                            callBack.onSuccess(200,null,devices);
                        }
                    }
                }
            });

        }else{
            setCurrentTarget(-1);
            callBack.onSuccess(200,null,devices);
        }
    }


    /**
     * Asks the sensor for its delay time under target 25 and passes the sensor's success result
     * through unchanged. Any read failure becomes 901 with no message or data.
     */
    public void readSensorDelayTime(final SensorMotionDaylight sensor,final IMsgCallBack callBack){

        OPGATTAdapter.getInstance().setTopCallBack(25,callBack);
        netType = 1;
        getInstance().setCurrentTarget(25);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if (OPScanAdapter.getInstance().getScanState() == 1){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() == 0){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() != 1){
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {
                    // On the reconnect path the read is sent right after the connect succeeds.
                    sensor.sendReadDelayTime(new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> successdata) {
                            callBack.onSuccess(code, msg, successdata);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> faildata) {
                            // The sensor's own failure code and data are replaced with 901 and
                            // nulls.
                            callBack.onFail(901, null, null);
                        }
                    });
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    if (null != callBack){
                        callBack.onFail(code, msg, faildata);
                    }
                }
            }, 10000, 3);
            return;
        }
        // Connected path: a missing connected device fails with 903 before the read is sent.
        if (null == DeviceManager.getInstance().getConnectDevice()){
            callBack.onFail(903,null,null);
            return;
        }
        sensor.sendReadDelayTime(new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> successdata) {
                callBack.onSuccess(code, msg, successdata);
            }

            @Override
            public void onFail(int code, String msg, List<?> faildata) {
                callBack.onFail(901, null, null);
            }
        });
    }


    /**
     * 删除ifttt逻辑
     */
    public void deleteIfttt(final List<BaseControlDevice> deviceList , final short gpNo, final List<Integer> ruleIds ,  final IMsgCallBack callBack){
        // Target 26. Before doDeleteIfttt runs, every device in deviceList must pass
        // DeviceManager.isLightOnline; otherwise the job fails with 910 and nothing is sent.
        OPGATTAdapter.getInstance().setTopCallBack(26,callBack);
        netType = 1;
        getInstance().setCurrentTarget(26);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if (OPScanAdapter.getInstance().getScanState() == 1){
            setCurrentTarget(-1);
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() == 0){
            setCurrentTarget(-1);
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() != 1){
            // Unlike the other entry points, this one sets the GATT connect-state type to 2 and
            // disconnects before scanning and connecting again.
            OPGATTAdapter.getInstance().setGattConnectStateType(2);
            OPGATTAdapter.getInstance().disConnect();
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {

                    // The online check runs after the reconnect, so it sees the state of the new
                    // link.
                    if (DeviceManager.getInstance().isLightOnline(deviceList)){
                        doDeleteIfttt(deviceList,gpNo,ruleIds,callBack);
                    }else {
                        callBack.onFail(910,null,null);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    setCurrentTarget(-1);
                    if (null != callBack){
                        callBack.onFail(code, msg, faildata);
                    }
                }
            }, 10000, 3);
            return;
        }
        // Registers the callback again under the current target, which is 26 from the line above.
        OPGATTAdapter.getInstance().setTopCallBack(getInstance().getCurrentTarget(),callBack);
        if (DeviceManager.getInstance().isLightOnline(deviceList)){
            doDeleteIfttt(deviceList,gpNo,ruleIds,callBack);
        }else {
            callBack.onFail(910,null,null);
        }
    }
    /**
     * Sends SEND_DEL_IFTTT to each device, pairing deviceList.get(i) with ruleIds.get(i). So
     * ruleIds must be at least as long as deviceList, and every element must be a Light or the
     * cast fails. The local database is updated only after a device confirms the delete. An empty
     * or null list succeeds at once with null data.
     */
    private void doDeleteIfttt(final List<BaseControlDevice>deviceList, final short gpNo, final List<Integer> ruleIds, final IMsgCallBack callBack){
        if (DeviceManager.getInstance().getConnectDevice() == null){
            setCurrentTarget(-1);
            callBack.onFail(903,null,null);
            return;
        }
        if (deviceList == null || deviceList.size() == 0){
            callBack.onSuccess(200,null,null);
            return;
        }

        // Collects lights that failed three times; handed to the caller with 901 when the list
        // ends.
        final List<Light> failLightList = new ArrayList<>();
        curFailTimes = 0;
        curDeviceNum = 0;

        Intent intent = new Intent("progress_detail");
        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step),curDeviceNum+1,deviceList.size()));
        BroadCastManager.getInstance().sendBroadCast(intent);
        LogUtils.d("Jas",String.format(BLEApplication.getInstance().getString(R.string.step),curDeviceNum+1,deviceList.size()));

        // Only the first send starts here; later sends chain from the callback's nextTest or retry
        // path.
        Light light = (Light)deviceList.get(curDeviceNum);
        light.SEND_DEL_IFTTT(ruleIds.get(curDeviceNum), new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> successdata) {
                // The callback runs later, so the device is looked up again through the shared
                // index instead of being captured.
                Light light = (Light)deviceList.get(curDeviceNum);
                // Removes the local link between this rule and this light's short ID before
                // checking whether the rule has any devices left.
                DataBaseUtil.deleteDeviceIftttByRuleIdAndDevice(ruleIds.get(curDeviceNum),light.getShortID());

                // drop the rule itself once no device references it any more
                List<?> iftttDeviceNums = DataBaseUtil.getBaseControlDeviceIftttByRuleId(ruleIds.get(curDeviceNum).intValue());
                if (iftttDeviceNums.size() == 0){
                    LogUtils.d("Jas","删除ifttt ruid:" + ruleIds.get(curDeviceNum));
                    DataBaseUtil.deleteIftttByRuleInstId(ruleIds.get(curDeviceNum));
                }
                nextTest();
            }
            // Moves to the next device or finishes. For three lights where none fails it
            // broadcasts steps 1, 2 and 3 of 3, then reports 200.
            private void nextTest(){
                curDeviceNum ++;
                if (curDeviceNum < deviceList.size()){
                    Intent intent = new Intent("progress_detail");
                    intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),curDeviceNum+1,deviceList.size()));
                    LogUtils.d("Jas",String.format(BLEApplication.getInstance().getString(R.string.step),curDeviceNum+1,deviceList.size()));
                    BroadCastManager.getInstance().sendBroadCast(intent);
                    try {
                        // A 320 ms pause between sends, taken on whatever thread delivered the
                        // callback, so that thread is blocked for that time.
                        Thread.sleep(320L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Light light = (Light)deviceList.get(curDeviceNum);
                    // Passes this, so the next device's answer returns to the same callback and
                    // shared counters.
                    light.SEND_DEL_IFTTT(ruleIds.get(curDeviceNum), this);
                }else{
                    setCurrentTarget(-1);
                    // Success data is null; on failure the caller gets only the lights that could
                    // not be updated.
                    if (failLightList.size() == 0){
                        callBack.onSuccess(200,null,null);
                    }else{
                        callBack.onFail(901,null,failLightList);
                    }
                }
            }
            @Override
            public void onFail(int code, String msg, List<?> faildata) {
                // Counts failures before deciding. If the first light keeps failing, counts 1 and
                // 2 each resend after 320 ms, and count 3 records the light and moves on, so that
                // light gets three sends in total.
                curFailTimes ++;
                if (curFailTimes < 3){
                    try {
                        Thread.sleep(320L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Light light = (Light)deviceList.get(curDeviceNum);
                    // A retry sends the same rule to the same light, because curDeviceNum has not
                    // changed.
                    light.SEND_DEL_IFTTT(ruleIds.get(curDeviceNum), this);
                }else{
                    setCurrentTarget(-1);
                    // The failed light's database rows are left as they are; only confirmed
                    // deletes touch the database.
                    Light light = (Light)deviceList.get(curDeviceNum);
                    failLightList.add(light);
                    nextTest();
                }
            }
        });

    }

}
