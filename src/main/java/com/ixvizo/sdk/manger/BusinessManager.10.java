/*
 * Uploads the local project data to the server and handles user actions that go over the Bluetooth
 * link. updateAllDatas starts four uploads at once (devices, rooms, IFTTT rules, device IFTTT
 * links). Each success adds an entry to a shared list, while a checker thread waits until that
 * list holds four entries, a failure is flagged, or 20 seconds pass. The shared fields
 * canUpdateAllDatasCallBack, curUpdateCallBackHashCode and returnMsg decide which single outcome
 * reaches the caller. The three control methods share one gate: register the caller as top
 * callback, set the target, and then act on the scan and connection state.
 */
package com.ixvizo.sdk.manger;

import com.google.gson.Gson;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.SensorMotionDaylight;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.ButtonCanEnable;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps per-instance state for one upload batch at a time, so a second updateAllDatas call
 * overwrites the first batch's fields.
 */
public class BusinessManager{

    /**
     * True while a batch is running and no outcome has been sent; the first path that reports to
     * the caller sets it to false, which stops the checker loop and silences later failures.
     */
    private Boolean canUpdateAllDatasCallBack;


    private int netType;// 1: Bluetooth
    /**
     * Hash of the callback for the latest batch; failure handlers from an earlier batch compare
     * against it and return without reporting.
     */
    private int curUpdateCallBackHashCode;
    /**
     * Message from a devices upload that failed with code 303; a non-null value ends the checker
     * loop early.
     */
    private String returnMsg;
    /**
     * One Integer per finished upload (1 to 4); the checker counts entries, so four entries mean
     * all uploads have reported success.
     */
    private ArrayList<Object> uploadProjectDataCallBacks = new ArrayList<>();


    /**
     * Uploads all devices, rooms, IFTTT rules and device IFTTT links to the server.
     * Once all four uploads have reported success, the server DB version is synced,
     * the areas and the device list are reloaded and the callback gets its success.
     * @param callBack callBack
     */
    public void updateAllDatas(final IHttpCallBack callBack){
        // Stored before validation, so a rejected call still becomes the current batch for hash
        // checks.
        curUpdateCallBackHashCode = callBack.hashCode();
        LogUtils.d("Jas","\u4e0a\u4f20\u8f93\u5165\u56de\u8c03\u5bf9\u8c61\uff1a"+callBack.hashCode());
        // Invalid device data is rejected with 915 before any upload starts or any batch state is
        // reset.
        if (!isDeviceDataLeagal()) {
            callBack.onFail(915,null);
            LogUtils.d("Jas","\u6570\u636e\u9519\u8bef\uff1a");
            return;
        }
        // All three fields are reset before the uploads start because their callbacks may write to
        // them at any time afterwards.
        canUpdateAllDatasCallBack = true;
        uploadProjectDataCallBacks.clear();
        returnMsg = null;
        new PublicManager().IUPDATE_ALL_DEVICES(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject, String msg) {
                addToUploadProjectDataList(1);
            }

            @Override
            public void onFail(int code, String msg) {
                // Code 12 is counted as a success for this upload; code 303 only records the
                // message and lets the checker report it; any other code is a hard failure.
                if(code == 12) {
                    addToUploadProjectDataList(1);
                }else if(code == 303) {
                    returnMsg = msg;
                }else {
                    // The lock and the flag test together let only the first hard failure among
                    // the four uploads reach the caller.
                    synchronized (canUpdateAllDatasCallBack) {
                        // A failure from an older batch returns here because a newer call has
                        // replaced curUpdateCallBackHashCode.
                        if(callBack.hashCode() != curUpdateCallBackHashCode){return;}
                        if (canUpdateAllDatasCallBack) {
                            // Cleared before the 5 s sleep so the checker thread leaves its loop
                            // and sends nothing itself.
                            canUpdateAllDatasCallBack = false;
                            LogUtils.d("Jas","\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c611\uff1a"+callBack.hashCode());
                            try {
                                // The failure is passed on only after 5 seconds, and the lock is
                                // held during the wait, so other failing uploads in this batch
                                // block here and then find the flag already false.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (callBack != null) {
                                LogUtils.d("Jas","\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c611\uff1a"+"sleep 5s"+callBack.hashCode());
                                callBack.onFail(code, msg);
                            } else {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c611\uff1a"+"sleep 5s callBack = null");
                            }
                        }
                    }
                }
            }
        });
        // Same handling as the devices upload, except that code 303 is treated as a hard failure
        // here and is not stored in returnMsg.
        new PublicManager().IUPDATE_ALL_ROOMS(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject, String msg) {
                addToUploadProjectDataList(2);
            }

            @Override
            public void onFail(int code, String msg) {
                if(code == 12) {
                    addToUploadProjectDataList(2);
                }else {
                    synchronized (canUpdateAllDatasCallBack) {
                        if(callBack.hashCode() != curUpdateCallBackHashCode){return;}
                        if (canUpdateAllDatasCallBack) {
                            canUpdateAllDatasCallBack = false;
                            LogUtils.d("Jas","\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c612\uff1a"+callBack.hashCode());
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (callBack != null) {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c612\uff1a" + "sleep 5s" + callBack.hashCode());
                                callBack.onFail(code, msg);
                            } else {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c612\uff1a" + "sleep 5s  callBack = null");
                            }
                        }
                    }
                }
            }
        });

        // IFTTT rule upload; code 12 counts as success, and any other failure code goes through
        // the shared report-once path.
        new PublicManager().IUPDATE_ALL_IFTTTS(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject, String msg) {
                addToUploadProjectDataList(3);
            }

            @Override
            public void onFail(int code, String msg) {
                if(code == 12) {
                    addToUploadProjectDataList(3);
                }else {
                    synchronized (canUpdateAllDatasCallBack) {
                        if (callBack.hashCode() != curUpdateCallBackHashCode) {
                            return;
                        }
                        if (canUpdateAllDatasCallBack) {
                            canUpdateAllDatasCallBack = false;
                            LogUtils.d("Jas", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c613\uff1a" + callBack.hashCode());
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (callBack != null) {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c613\uff1a" + "sleep 5s" + callBack.hashCode());
                                callBack.onFail(code, msg);
                            } else {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c613\uff1a" + "sleep 5s  callBack = null");
                            }
                        }
                    }
                }
            }
        });

        // Device IFTTT link upload, handled like the IFTTT rule upload with type 4.
        new PublicManager().IUPDATE_ALL_DEVICESIFTTTS(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject, String msg) {
                addToUploadProjectDataList(4);
            }

            @Override
            public void onFail(int code, String msg) {
                if(code == 12) {
                    addToUploadProjectDataList(4);
                }else {
                    synchronized (canUpdateAllDatasCallBack) {
                        if (callBack.hashCode() != curUpdateCallBackHashCode) {
                            return;
                        }
                        if (canUpdateAllDatasCallBack) {
                            canUpdateAllDatasCallBack = false;
                            LogUtils.d("Jas", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c614\uff1a" + callBack.hashCode());
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (callBack != null) {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c614\uff1a" + "sleep 5s" + callBack.hashCode());
                                callBack.onFail(code, msg);
                            } else {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c614\uff1a" + "sleep 5s  callBack = null");
                            }
                        }
                    }
                }
            }
        });

        // Start of the 20 second window that the checker thread allows for all four uploads.
        final long startTime = System.currentTimeMillis();
        // If a hard failure has already cleared the flag during the calls above, no checker thread
        // is started.
        if(canUpdateAllDatasCallBack){
            LogUtils.d("Jas","\u542f\u52a8\u68c0\u67e5\u7ebf\u7a0b\uff0ccanUpdateAllDatasCallBack = "+canUpdateAllDatasCallBack);
            // The thread spins without sleeping until one of its exit conditions holds: four
            // entries, a hard failure clearing the flag, 20 s elapsed, or returnMsg set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // wait until all four uploads report back, one fails, or 20 s pass
                    while(uploadProjectDataCallBacks.size()<4&&canUpdateAllDatasCallBack&&(System.currentTimeMillis()-startTime<=(20*1000))&&returnMsg == null){

                    }
                    // A hard failure that cleared the flag while the thread was waiting is
                    // reported by its own handler, so this thread then ends silently.
                    if(canUpdateAllDatasCallBack){
                        // Example: the devices, IFTTT and device-link uploads succeed and rooms
                        // fails with code 12, giving entries [1, 3, 4, 2]; the size is 4, so the
                        // success path runs.
                        if(uploadProjectDataCallBacks.size() >= 4){
                            LogUtils.d("Jas","\u6210\u529f\u56de\u8c034\u4e2a");
                            for (int i=0;i<uploadProjectDataCallBacks.size();i++){
                                LogUtils.d("Jas","s uploadProjectDataCallBacks: "+uploadProjectDataCallBacks.get(i));
                            }
                            if(callBack != null){
                                LogUtils.d("Jas","\u521d\u59cb\u5316\u6570\u636e");
                                LogUtils.d("sunshine","\u521d\u59cb\u5316\u6570\u636e");
                                 // Once all uploads have been accepted, the server DB version is
                                 // set to the client version, before local data is reloaded.
                                 VersionManager.getInstance().setServerDeviceDbVersion(VersionManager.getInstance().getClientDeviceDbVersion());
                                // The caller's success comes only from the innermost onSuccess,
                                // after the area init and then the device list init have both
                                // succeeded.
                                AreaManager.getInstance().init(new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int msgType, String op, List<?> areas) {
                                        LogUtils.d("Jas","\u533a\u57df\u521d\u59cb\u5316\u6210\u529f");
                                        DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                                            @Override
                                            public void onSuccess(int msgType, String msg, List<?> devices) {
                                                LogUtils.d("Jas","\u6570\u636e\u521d\u59cb\u5316\u6210\u529f");
                                                callBack.onSuccess(null,null);
                                                LogUtils.d("Jas","\u4e0a\u4f20\u6700\u7ec8\u56de\u8c03\u5bf9\u8c61\uff1a"+callBack.hashCode());
                                                // Cleared only after success is delivered, which
                                                // ends this batch.
                                                canUpdateAllDatasCallBack = false;
                                            }

                                            @Override
                                            public void onFail(int msgType, String op, List<?> devices) {

                                            }
                                        });

                                    }

                                    @Override
                                    public void onFail(int msgType, String op, List<?> devices) {

                                    }
                                });
                            }else{
                                LogUtils.d("Jas","\u56de\u8c03\u4e3a\u7a7a");
                            }
                        }else{
                            // Reached on timeout or after a 303. Example: only [1, 3] arrive
                            // within 20 s with returnMsg null, giving onFail(11, null); if devices
                            // returned 303 with message m, the result is onFail(303, m).
                            for (int i=0;i<uploadProjectDataCallBacks.size();i++){
                                LogUtils.d("Jas","uploadProjectDataCallBacks: "+uploadProjectDataCallBacks.get(i));
                            }
                            if(callBack != null){
                                if(returnMsg == null) {
                                    callBack.onFail(11, null);
                                    canUpdateAllDatasCallBack = false;
                                    LogUtils.d("Jas","\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c615\uff1a"+callBack.hashCode());
                                }else {
                                    callBack.onFail(303, returnMsg);
                                    canUpdateAllDatasCallBack = false;
                                    LogUtils.d("Jas","\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c616\uff1a"+callBack.hashCode());
                                }
                            }
                        }
                    }
                }
            }).start();
        }else{
            LogUtils.d("Jas","\u4e0d\u542f\u52a8\u68c0\u67e5\u7ebf\u7a0b\uff0ccanUpdateAllDatasCallBack = "+canUpdateAllDatasCallBack);
        }
    }

    /**
     * Records that one of the four uploads has finished.
     * @param type 1: devices, 2: rooms, 3: ifttts, 4: device ifttts
     */
    private void addToUploadProjectDataList(int type){
        // The four upload callbacks may add from different threads, so each add takes a lock on
        // the class object.
        synchronized (BusinessManager.class) {
            uploadProjectDataCallBacks.add(type);
        }
    }


    /**
     * Whether the button is bound to a scene rule. A panel button that is only bound to
     * the default group gets its default name and rule id back.
     * @param button button
     * @return true if the button is bound to a scene rule
     */
    public boolean isButtonHasSetScene(Button button){
        // Reports true if any stored device IFTTT entry for this button has a non-zero rule
        // instance id; otherwise it may reset a panel button before returning false.
        LogUtils.d("Jas","\u6309\u952egpNo\uff1a"+button.getGpNo()+" msgtype:"+button.getMsgType()+" content:"+button.getContent());
        // Taken from the DeviceManager's current device; only a Panel triggers the name and rule
        // reset below.
        BaseControlDevice baseControlDevice = DeviceManager.getInstance().getCurrentDevice();
        List deviceIftttList = DataBaseUtil.getBaseControlDeviceIftttByButton(button);
        if(deviceIftttList != null && deviceIftttList.size()>0){
            for(int i=0;i<deviceIftttList.size();i++){
                // The first entry with a rule id other than 0 ends the search; entries whose id is
                // 0 are treated as the default group only.
                if(((DeviceIfttt) deviceIftttList.get(i)).getRuleInstID() != 0){
                    LogUtils.d("Jas","\u7ed1\u5b9a\u4e86\u573a\u666f\u7ec4 "+new Gson().toJson(deviceIftttList));
                    return true;
                }
            }
            LogUtils.d("Jas","\u53ea\u6709\u7ed1\u5b9a\u9ed8\u8ba4\u7ec4");

            // With only default-group entries, a panel button whose name differs from its default
            // name is renamed back to the default.
            if (baseControlDevice instanceof Panel) {
                LogUtils.d("Jas","\u8bbe\u5907\u662f\u9762\u677f");
                // The comparison ignores case, so "Scene" against a default of "scene" counts as
                // unchanged and is not reset.
                if(!button.getName().equalsIgnoreCase(button.getDefaultName())){
                    LogUtils.d("Jas","\u540d\u5b57\u548c\u9ed8\u8ba4\u540d\u79f0\u4e0d\u4e00\u6837");
                    Panel panel = (Panel)baseControlDevice;
                    button.REFRESH_NAME(panel, button.getDefaultName(), null);

                    // Only ButtonCanEnable buttons also have their rule id set back to 0 on the
                    // panel.
                    if(button instanceof ButtonCanEnable) {
                        ((ButtonCanEnable)button).refreshRuleId(panel, 0);
                    }
                }
            }
            return false;
        }else{
            // With no IFTTT entries at all, the same panel reset runs as in the default-group-only
            // case, and the result is false.
            LogUtils.d("Jas","\u6ca1\u6709\u7ed1\u5b9aifttt");
            if (baseControlDevice instanceof Panel) {
                LogUtils.d("Jas","\u8bbe\u5907\u662f\u9762\u677f");
                if(!button.getName().equalsIgnoreCase(button.getDefaultName())){
                    LogUtils.d("Jas","\u540d\u5b57\u548c\u9ed8\u8ba4\u540d\u79f0\u4e0d\u4e00\u6837");
                    Panel panel = (Panel)baseControlDevice;
                    button.REFRESH_NAME(panel, button.getDefaultName(), null);

                    if(button instanceof ButtonCanEnable) {
                        ((ButtonCanEnable)button).refreshRuleId(panel, 0);
                    }
                }
            }
            return false;
        }
    }


    /**
     * Logs the user out: clears local project data and settings and drops the Bluetooth connection.
     */
    public void logOut(){
        // Each store is emptied and then its manager is re-initialised without a callback, so the
        // in-memory lists are rebuilt from the now-empty data.
        DataBaseUtil.deleteAllDevices(true);
        DeviceManager.getInstance().initBleList(null);
        DataBaseUtil.deleteAllRooms();
        AreaManager.getInstance().init(null);
        // The project code, download marker and stored password are blanked; "newpwd" is the same
        // key the control methods below read before they connect.
        SPUtils.put("opcode", "");
        SPUtils.put("opcode_download_success", "");
        SPUtils.put("newpwd", "");

        // Projects and user info are deleted, then the session values oppid, token, user_type and
        // now_share are reset.
        DataBaseUtil.deleteAllProjects();
        ProjectManager.getInstance().init();
        DataBaseUtil.deleteUserInfo();
        SPUtils.put("oppid","");
        SPUtils.put("token","");
        SPUtils.put("user_type",0);
        SPUtils.put("now_share","");
        // Version state is re-initialised after the data it tracks has been deleted.
        VersionManager.getInstance().init();
        // A disconnect is requested only when the connect state is 1, after the connect state type
        // is set to 2.
        if(OPGATTAdapter.getInstance().getConnectState() == 1){
            OPGATTAdapter.getInstance().setGattConnectStateType(2);
            OPGATTAdapter.getInstance().disConnect();
        }
    }


    /**
     * Group dimming by one step
     * @param groupNo group number
     * @param up true to step up, false to step down
     * @param callBack callBack
     */
    public void groupDeviceDimStep(int groupNo, final boolean up, final IMsgCallBack callBack){
        // The caller's callback is registered under 15 and the current target is set to 15 before
        // any connection step, and the value stored under "newpwd" (empty string if absent) is
        // passed to setPsd.
        OPGATTAdapter.getInstance().setTopCallBack(15,callBack);
        netType = 1;
        getInstance().setCurrentTarget(15);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        // Scan state 1 or connect state 0 gives onFail(903); connect state 1 sends the step at
        // once; any other connect state scans and connects first, then sends.
        if(OPScanAdapter.getInstance().getScanState() != 1){
            if(OPGATTAdapter.getInstance().getConnectState() != 0) {
                if(OPGATTAdapter.getInstance().getConnectState() != 1){
                    // The step is sent only after beginScanAndConnect succeeds; a connect failure
                    // passes the callback's values through unchanged.
                    OPScanAdapter.getInstance().beginScanAndConnect(true,new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgType, String op, List<?> devices) {
                            if(up) {
                                // The second argument selects the direction: 0 when up is true, 1
                                // when it is false; the other arguments are the same in both
                                // cases.
                                DeviceManager.getInstance().getConnectDevice().allGroupBrightStep(groupNo, 0, 50,20,1);
                            } else {
                                DeviceManager.getInstance().getConnectDevice().allGroupBrightStep(groupNo, 1,  50,20,1);
                            }
                            callBack.onSuccess(msgType,op,devices);
                        }

                        @Override
                        public void onFail(int msgType,String op, List<?> devices) {
                            callBack.onFail(msgType,op,devices);
                        }
                    },10000, 3);
                }else{
                    if(up) {
                        DeviceManager.getInstance().getConnectDevice().allGroupBrightStep(groupNo, 0, 50,20,1);
                    } else {
                        DeviceManager.getInstance().getConnectDevice().allGroupBrightStep(groupNo, 1, 50,20,1);
                    }
                    // 200 is reported right after the step is sent, without waiting for any reply
                    // from the devices.
                    callBack.onSuccess(200,null,null);
                }
            }else {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        }else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }


    /**
     * Panel button click
     * @param button button
     * @param callBack callBack
     */
    public void panelButtonClick(final Button button,  final IMsgCallBack callBack){
        // Uses the same gate as groupDeviceDimStep, with 21 as both the top-callback key and the
        // current target.
        OPGATTAdapter.getInstance().setTopCallBack(21,callBack);
        netType = 1;
        getInstance().setCurrentTarget(21);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if(OPScanAdapter.getInstance().getScanState() != 1){
            if(OPGATTAdapter.getInstance().getConnectState() != 0) {
                if(OPGATTAdapter.getInstance().getConnectState() != 1){
                    OPScanAdapter.getInstance().beginScanAndConnect(true,new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgType, String op, List<?> devices) {
                            // The click is sent only after the connection succeeds, and success is
                            // then passed on with the values from the connect callback.
                            button.BUTTON_CLICK();
                            callBack.onSuccess(msgType,op,devices);
                        }

                        @Override
                        public void onFail(int msgType,String op, List<?> devices) {
                            callBack.onFail(msgType,op,devices);
                        }
                    },10000, 3);
                }else{
                    button.BUTTON_CLICK();
                    // On a link that is already connected, success is reported as 200 right after
                    // the click is sent.
                    callBack.onSuccess(200,null,null);
                }
            }else {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        }else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }


    /**
     * Set the motion sensor delay off time.
     * @param sensor motion sensor to configure
     * @param delayTime delay time
     * @param callBack  callBack
     */
    public void setPirSensorDelayTime(final SensorMotionDaylight sensor, final int delayTime,  final IMsgCallBack callBack){
        // Uses the same gate as the other control methods, with 22 as the key and target; unlike
        // them, success waits for the sensor's own reply.
        OPGATTAdapter.getInstance().setTopCallBack(22,callBack);
        netType = 1;
        getInstance().setCurrentTarget(22);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if(OPScanAdapter.getInstance().getScanState() != 1){
            if(OPGATTAdapter.getInstance().getConnectState() != 0) {
                if(OPGATTAdapter.getInstance().getConnectState() != 1){
                    OPScanAdapter.getInstance().beginScanAndConnect(true,new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgType, String op, List<?> devices) {
                            // The delay is sent with 0 as the first argument; the sensor's reply
                            // is passed through on success, while any failure from it becomes
                            // onFail(901, null, null).
                            sensor.sendPirSensorDelayTime(0, delayTime, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int msgType, String op, List<?> devices) {
                                    callBack.onSuccess(msgType,op,devices);
                                }

                                @Override
                                public void onFail(int msgType, String op, List<?> devices) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int msgType,String op, List<?>devices) {
                            // A failed scan-and-connect is passed through unchanged, so the caller
                            // can tell it apart from a failed send, which gives 901.
                            callBack.onFail(msgType,op,devices);
                        }
                    },10000, 3);
                }else{
                    // On a connection that already exists, the sensor call is made directly, with
                    // the same mapping of success and of failure to 901.
                    sensor.sendPirSensorDelayTime(0, delayTime, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgType, String op, List<?> devices) {
                            callBack.onSuccess(msgType,op,devices);
                        }

                        @Override
                        public void onFail(int msgType, String op, List<?> devices) {
                            callBack.onFail(901, null, null);
                        }
                    });
                }
            }else {
                // Connect state 0 fails with 903 here, and a null callback gets no report.
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        }else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }

}
