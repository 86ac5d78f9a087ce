/*
 * Drives a connected mesh bridge through provisioning, version checks, firmware upgrade and group
 * control by building small byte payloads and passing them, with numeric opcodes, to
 * FastPacketUtil. Provisioning is a chain of rounds. briefSearch repeats a broadcast query, and
 * its poller hands off to checkBriefList, which assigns short IDs through checkDeviceShortID and
 * setShortID. readyToDetailScan then sets the new password and breaks the GATT link, and
 * detailSearchQuick later gathers details and ends in beginFindForgetNewNetDevices. Steps
 * coordinate through singletons: BusinessManager holds the business and target codes, each change
 * is announced with a BUSINESS_CHANGE broadcast, and OPGATTAdapter's allow-callback flag is
 * cleared before the search paths report a failure. Retry counters and need-ack lists are instance
 * fields, and many steps sleep on the calling thread.
 */
package com.ixvizo.sdk.device;

import android.content.Intent;
import android.text.TextUtils;

import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.manger.BroadCastManager;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.IftttManager;
import com.ixvizo.sdk.manger.InterFaceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.OTAMaganer;
import com.ixvizo.sdk.manger.PublicMessanger;
import com.ixvizo.sdk.manger.wifi.IxvizoWifiManager;
import com.ixvizo.sdk.model.BLEProtocal;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.FastPacketUtil;
import com.ixvizo.sdk.util.FileUtil;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.PhoneUtil;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.sdk.util.SPUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The bridge is passed as the sending device to FastPacketUtil for its own unicast packets and for
 * ack-tracked multicasts. The inherited getMac is how its own entry is found in DeviceManager's
 * BLE list.
 */
public class BridgeDevice extends BaseBLEDevice implements Serializable{
    /**
     * Group 0. The two quick searches also pass 0 as the group argument to fastDataForTL.
     */
    public static final short GROUP_ALL = 0;
    /**
     * Number of brief rounds checkBriefList always sends. The counter is 1 after the first round,
     * so rounds 2 and 3 are forced, and with no new devices exactly three rounds go out.
     */
    public static final int BRIEF_SCAN_SEND_TIMES = 3;

    /**
     * Hard cap on brief rounds. Once nowBriefScanSendTimes reaches 10, no further round is sent
     * even if the brief list keeps growing.
     */
    public static final int BRIEF_MAX_SCAN_SEND_TIMES = 10;

    /**
     * Held only through its accessors here. Nothing in this class reads it.
     */
    public int posFactoryTestResult = 3;

    private String broadName;
    /**
     * cls and sku go to SKUUtil.isPanel when a session winds down, which decides whether the
     * bridge is first asked to break its GATT link.
     */
    private short cls;
    private short sku;
    private int net;

    public int getPosFactoryTestResult() {
        return posFactoryTestResult;
    }

    public void setPosFactoryTestResult(int posFactoryTestResult) {
        this.posFactoryTestResult = posFactoryTestResult;
    }

    private int version;

    private byte SupportFast;
    private int supportGattIdentify=0;
    /**
     * A new manager is created for each access-point upgrade in otaSingleDevice. It is kept in a
     * field so the nested callbacks can disconnect and forget the network afterwards.
     */
    private IxvizoWifiManager opWifiManager;

    /**
     * Cleared at the start of each one-by-one retry pass in both quick searches.
     */
    private List<BaseControlDevice> singleRetrySuccessList = new ArrayList<>();

    /**
     * Device whose upgrade checkSingleOtaResult is verifying. It is a field so the anonymous retry
     * callbacks can resend the query to it. It is an empty placeholder when no BLE-list entry
     * matches.
     */
    private BaseControlDevice checkVersionDevice;
    private int otaRetryTimes;

    private short shortId;
    protected boolean isWindow=false;
    /**
     * Defaults to true. In sendPwd it makes an empty stored password fall back to
     * BusinessManager.PSD_SIG.
     */
    private boolean isSig = true;

    public int fctTestResult = -1;
    public int machineTestResult = -1;

    /**
     * Counts consecutive multicast failures of the detail search. The third failure switches to
     * unicast or gives up, and each ending path sets it back to 0.
     */
    private int detailSearchFailTimes;
    private int detailSearchForOneDeviceRetry;
    private boolean isAllowCheckDetailSearch;
    private int nowSendDetailDeviceNum;
    private int packageNum;
    private int refreshProgressTime;
    /**
     * Position in the current need-ack list during a unicast retry pass. Both quick searches share
     * it, so their retry passes must not run at the same time.
     */
    private int singleRetryDeviceNum;
    /**
     * Failure counter for sourceTypeVersionSearchQuick. It is reset to 0 at the start of each call
     * and after a unicast pass.
     */
    private int sourceTypeSearchFailTimes;

    public boolean isSig() {
        return isSig;
    }

    public void setSig(boolean sig) {
        isSig = sig;
    }

    public int getSupportGattIdentify() {
        return supportGattIdentify;
    }

    public void setSupportGattIdentify(int supportGattIdentify) {
        this.supportGattIdentify = supportGattIdentify;
    }

    public byte getSupportFast() {
        return SupportFast;
    }

    public void setSupportFast(byte supportFast) {
        SupportFast = supportFast;
    }

    public String getBroadName() {
        return broadName;
    }

    public void setBroadName(String broadname) {
        this.broadName = broadname;
    }

    public int getNet() {
        return net;
    }

    public void setNet(int net) {
        this.net = net;
    }

    public short getCls() {
        return cls;
    }

    public void setCls(short cls) {
        this.cls = cls;
    }


    public short getSku() {
        return sku;
    }

    public void setSku(short sku) {
        this.sku = sku;
    }


    public short getShortId() {
        return shortId;
    }

    public void setShortId(short shortId) {
        this.shortId = shortId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    public boolean isWindow() {
        return isWindow;
    }

    public void setWindow(boolean window) {
        isWindow = window;
    }

    private int nodeMesh;
    public int getNodeMesh() {
        return nodeMesh;
    }

    public void setNodeMesh(int nodeMesh) {
        this.nodeMesh = nodeMesh;
    }

    public void setDetailSearchFailTimes(int detailSearchFailTimes) {
        this.detailSearchFailTimes = detailSearchFailTimes;
    }

    public void setNowSendDetailDeviceNum(int nowSendDetailDeviceNum) {
        this.nowSendDetailDeviceNum = nowSendDetailDeviceNum;
    }

    /**
     * 概要搜索超时重发次数(第一次为0)
     */
    public int nowBriefScanSendTimes = 0;
    /**
     * List sizes from this round and the previous one. Comparing them lets checkBriefList continue
     * past the third round only while new devices keep appearing.
     */
    private int thisBriefDevicesNum;
    private int lastBriefDevicesNum;
    /**
     * Scratch flag for the new-network loop in briefSearch. It is reset for each candidate device.
     */
    private boolean isDeviceSameShortId;
    /**
     * Keeps the briefSearch polling thread spinning. Clearing it ends that poller and any other
     * poller still waiting on it.
     */
    private volatile boolean isAllowCheckBrief;

    /**
     * Multicasts the detail query with opcode 549 to every device that must answer, through this
     * bridge. The list comes from the forgotten new-network list when the target is 0 or 7, and
     * from the brief-search list otherwise. It is copied into a new ArrayList, so later changes to
     * the source list do not change who must ack. On success the counter resets,
     * beginFindForgetNewNetDevices runs, and the caller gets 200. Failures escalate from multicast
     * resends to unicast queries, as traced below.
     */
    public void detailSearchQuick(final boolean needAck, final IMsgCallBack callBack) {
        detailSearchFailTimes=0;
        // Business 4 is published through the BUSINESS_CHANGE broadcast before any packet is sent.
        BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_DETAIL_SEARCH);
        Intent intent = new Intent("BUSINESS_CHANGE");
        BroadCastManager.getInstance().sendBroadCast(intent);

        isAllowCheckDetailSearch=true;
        List<BaseControlDevice> deviceList;
        if(BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_REFRESH_DEVICES||BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_FIND_FORGET_DEVICES){
            deviceList=DeviceManager.getInstance().getForgetNewNetDeviceList();
        }else {
            deviceList=DeviceManager.getInstance().getBriefSearchList();
        }
        // The field is replaced on every call. The callbacks below read the field rather than a
        // captured list.
        detailSearchNeedAckDevices = new ArrayList<>();
        detailSearchNeedAckDevices.addAll(deviceList);
        LogUtils.d("BleLog", hashCode() + " 发送详细查询");
        // Each attempt waits the stored brief_search_cost_time, 2000 ms when unset. The caller's
        // needAck applies only to this first send, and every resend below passes true.
        FastPacketUtil.fastDataForTL(this, 0, detailSearchNeedAckDevices, needAck, (short) 549, null, (Integer) SPUtils.get("brief_search_cost_time", 2000), new IMsgCallBack() {
            @Override
            public void onSuccess(int type, String content, List<?> list) {
                detailSearchFailTimes=0;
                beginFindForgetNewNetDevices();

                if(callBack!=null){
                    callBack.onSuccess(200,null,null);
                }
            }

            @Override
            public void onFail(int type, String content, List<?> list) {
                // Failures 1 and 2 resend the multicast. Failure 3 queries devices one by one if
                // the list holds between 1 and single_retry_num_retry devices (default 5), and
                // otherwise gives up. Example with 4 devices: fail, fail, fail, then 4 unicast
                // queries in order.
                detailSearchFailTimes++;
                if (detailSearchFailTimes < 3) {
                    LogUtils.d("BleLog", "详细查询重试" + detailSearchFailTimes + "次");
                    DeviceManager.getInstance().updateBriefSearchList(detailSearchNeedAckDevices);
                    LogUtils.d("BleLog", "设置回调设备数：" + detailSearchNeedAckDevices.size());
                    // Passes this same callback object, so the failure count keeps rising across
                    // resends instead of starting again.
                    FastPacketUtil.fastDataForTL(BridgeDevice.this, 0, detailSearchNeedAckDevices, true, (short) 549, null, (Integer) SPUtils.get("brief_search_cost_time", 2000), this);
                } else {
                    if (detailSearchFailTimes == 3) {
                        // An empty list, or one longer than the limit, skips the unicast pass and
                        // ends the search at once.
                        if (detailSearchNeedAckDevices.size() > 0 && detailSearchNeedAckDevices.size() <= (int) SPUtils.get("single_retry_num_retry", 5)) {
                            singleRetryDeviceNum = 0;
                            singleRetrySuccessList.clear();
                            LogUtils.d("BleLog", "11 单播重试：" + detailSearchNeedAckDevices.get(singleRetryDeviceNum).getMac());
                            // Unicast queries run strictly in sequence. Each device's reply,
                            // success or failure, calls singleNext, so a silent device does not
                            // stop the pass.
                            detailSearchNeedAckDevices.get(singleRetryDeviceNum).sendDetailQuest(new IMsgCallBack() {
                                @Override
                                public void onSuccess(int i, String s, List<?> list) {
                                    LogUtils.d("BleLog", "单播重试成功：");
                                    singleNext(s);
                                }

                                // The index is advanced before the bounds test. After the last
                                // device it equals the list size, and the pass ends.
                                private void singleNext(String s) {
                                    singleRetryDeviceNum++;
                                    if (singleRetryDeviceNum < detailSearchNeedAckDevices.size()) {
                                        LogUtils.d("BleLog", "12 单播重试：" + detailSearchNeedAckDevices.get(singleRetryDeviceNum).getMac());
                                        detailSearchNeedAckDevices.get(singleRetryDeviceNum).sendDetailQuest(this);
                                    } else {
                                        LogUtils.d("BleLog", "全部设备重试完成");
                                        detailSearchFailTimes = 0;
                                        // Targets 19, 10 and 11 receive the end of the pass as
                                        // failure 901 with the last content. Any other target
                                        // moves on to beginFindForgetNewNetDevices without calling
                                        // back.
                                        if (BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_QUERY_VERSION
                                                ||BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_MESH_OTA
                                                ||BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_SINGLE_OTA) {
                                            if (callBack != null) {
                                                callBack.onFail(901, s, null);
                                            }
                                        } else {
                                            beginFindForgetNewNetDevices();
                                        }
                                    }
                                }

                                @Override
                                public void onFail(int i, String s, List<?> list) {
                                    LogUtils.d("BleLog", "单播重试失败：");
                                    singleNext(s);
                                }
                            });
                        } else {
                            // Skipped unicast: the same target split applies, with 901 and the
                            // content of the last multicast failure.
                            LogUtils.d("BleLog", "12345 ");
                            detailSearchFailTimes = 0;

                            if (BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_QUERY_VERSION
                                    ||BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_MESH_OTA
                                    ||BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_SINGLE_OTA) {
                                if (callBack != null) {
                                    callBack.onFail(901, content, null);
                                }
                            } else {
                                beginFindForgetNewNetDevices();
                            }
                        }
                    } else {
                        // Counter above 3. The caller on targets 19, 10 or 11 receives the raw
                        // type, content and list unchanged.
                        LogUtils.d("BleLog", "123456 ");
                        detailSearchFailTimes = 0;
                        if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_QUERY_VERSION
                                || BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA
                                || BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SINGLE_OTA) {
                            if (callBack != null) {
                                callBack.onFail(type, content, list);
                            }
                        } else {
                            beginFindForgetNewNetDevices();
                        }
                    }
                }
            }
        });
    }

    /**
     * Same multicast-then-unicast pattern as detailSearchQuick, using opcode 619 and a one-byte
     * payload from search1OrOta0. Success only reports 200 and does not move on to
     * beginFindForgetNewNetDevices. The ending paths notify the caller only for targets 55, 10 and
     * 11, and other targets end without any callback.
     */
    public void sourceTypeVersionSearchQuick(final int search1OrOta0, final boolean needAck, final IMsgCallBack callBack) {
        sourceTypeSearchFailTimes=0;
        BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_SOURCETYPE_VERSION_SEARCH);
        Intent intent = new Intent("BUSINESS_CHANGE");
        BroadCastManager.getInstance().sendBroadCast(intent);

        isAllowCheckDetailSearch=true;
        List<BaseControlDevice> deviceList;
        if(BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_REFRESH_DEVICES||BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_FIND_FORGET_DEVICES){
            deviceList=DeviceManager.getInstance().getForgetNewNetDeviceList();
        }else {
            deviceList=DeviceManager.getInstance().getBriefSearchList();
        }
        sourceTypeQueryNeedAckDevices = new ArrayList<>();
        sourceTypeQueryNeedAckDevices.addAll(deviceList);
        LogUtils.d("blelog","组播查询026b的设备需要ack的数目："+sourceTypeQueryNeedAckDevices.size());

        LogUtils.d("BleLog", hashCode() + " 发送sourceType及Version查询 sourceTypeNum:" + search1OrOta0);
        byte[] content = new byte[1];
        // Only the first byte of short8ToByte's result is copied into the one-byte payload.
        System.arraycopy(ByteUtil.short8ToByte((short) search1OrOta0), 0, content, 0, 1);

        FastPacketUtil.fastDataForTL(this, 0, sourceTypeQueryNeedAckDevices, needAck,
                (short) 619, content, (Integer) SPUtils.get("brief_search_cost_time", 2000), new IMsgCallBack() {
                    @Override
                    public void onSuccess(int type, String content, List<?> list) {
                        sourceTypeSearchFailTimes = 0;

                        if(callBack!=null){
                            callBack.onSuccess(200,null,null);
                        }
                    }

                    @Override
                    public void onFail(int type, String content, List<?> list) {
                        sourceTypeSearchFailTimes++;
                        if (sourceTypeSearchFailTimes < 3) {
                            LogUtils.d("BleLog", "sourceType查询重试" + sourceTypeSearchFailTimes + "次");
                            DeviceManager.getInstance().updateBriefSearchList(sourceTypeQueryNeedAckDevices);
                            LogUtils.d("BleLog", "设置回调设备数：" + sourceTypeQueryNeedAckDevices.size());

                            // The payload is rebuilt for each resend from the captured parameter,
                            // so every resend carries the same byte.
                            byte[] retryContent = new byte[1];
                            System.arraycopy(ByteUtil.short8ToByte((short) search1OrOta0), 0, retryContent, 0, 1);

                            FastPacketUtil.fastDataForTL(BridgeDevice.this, 0,
                                    sourceTypeQueryNeedAckDevices, true, (short) 619, retryContent, (Integer) SPUtils.get("brief_search_cost_time", 2000), this);
                        } else {
                            if (sourceTypeSearchFailTimes == 3) {
                                if (sourceTypeQueryNeedAckDevices.size() > 0 && sourceTypeQueryNeedAckDevices.size() <= (int) SPUtils.get("single_retry_num_retry", 5)) {
                                    singleRetryDeviceNum = 0;
                                    singleRetrySuccessList.clear();
                                    LogUtils.d("BleLog", "11 单播重试：" + sourceTypeQueryNeedAckDevices.get(singleRetryDeviceNum).getMac());
                                    // Unicast retries call sendSourceTypeVersionQuery with 65535
                                    // rather than the multicast byte. Devices are queried one
                                    // after another, as in the detail search.
                                    sourceTypeQueryNeedAckDevices.get(singleRetryDeviceNum).sendSourceTypeVersionQuery(65535,new IMsgCallBack() {
                                        @Override
                                        public void onSuccess(int i, String s, List<?> list) {
                                            LogUtils.d("BleLog", "单播重试成功：");
                                            singleNext(s);
                                        }

                                        private void singleNext(String s) {
                                            singleRetryDeviceNum++;
                                            if (singleRetryDeviceNum < sourceTypeQueryNeedAckDevices.size()) {
                                                LogUtils.d("BleLog", "12 单播重试：" + sourceTypeQueryNeedAckDevices.get(singleRetryDeviceNum).getMac());
                                                sourceTypeQueryNeedAckDevices.get(singleRetryDeviceNum).sendSourceTypeVersionQuery(65535,this);
                                            } else {
                                                LogUtils.d("BleLog", "全部设备重试完成");
                                                // After the unicast pass only targets 55, 10 and 11
                                                // get failure 901. Every other target ends here
                                                // silently.
                                                sourceTypeSearchFailTimes = 0;
                                                if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_GROUP_SOURCETYPE_VERSION_QUERY
                                                        ||BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA
                                                        ||BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SINGLE_OTA) {
                                                    if (callBack != null) {
                                                        callBack.onFail(901, s, null);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFail(int i, String s, List<?> list) {
                                            LogUtils.d("BleLog", "单播重试失败：");
                                            singleNext(s);
                                        }
                                    });
                                } else {
                                    // List empty or over the limit: targets 55, 10 and 11 receive
                                    // 901 with the last multicast failure content.
                                    LogUtils.d("BleLog", "12345 ");
                                    detailSearchFailTimes = 0;

                                    if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_GROUP_SOURCETYPE_VERSION_QUERY
                                            ||BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA
                                            ||BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SINGLE_OTA) {
                                        if (callBack != null) {
                                            callBack.onFail(901, content, null);
                                        }
                                    }
                                }
                            } else {
                                // Counter above 3: the raw failure arguments are passed through
                                // for targets 55, 10 and 11.
                                LogUtils.d("BleLog", "123456 ");
                                detailSearchFailTimes = 0;
                                if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_GROUP_SOURCETYPE_VERSION_QUERY
                                        ||BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA
                                        ||BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SINGLE_OTA) {
                                    if (callBack != null) {
                                        callBack.onFail(type, content, list);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Chooses what follows a finished detail search. For target 2 it waits one second on a new
     * thread, sets target 7 and starts another brief search. Because the target is then 7, the
     * next detailSearchQuick draws from the forgotten new-network list. Any other target winds
     * down: a panel bridge is asked to break its link, mesh is stopped, devices are notified, and
     * unless the target is 10 or 11 business and target are cleared to -1.
     */
    private void beginFindForgetNewNetDevices() {
        // The forgotten new-network list is reinitialised on both branches, before either one
        // runs.
        DeviceManager.getInstance().initForgetNewNetList();
        if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_PAIR) {
            LogUtils.d("BleLog", "详细查询结束，开始寻找遗留设备");
            // The one-second wait runs on a new thread, so the callback that reached here returns
            // immediately.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The target must be 7 before briefSearch starts, so the round that follows is
                    // treated as a search for leftover devices.
                    BusinessManager.getInstance().setCurrentTarget(BusinessManager.TARGET_FIND_FORGET_DEVICES);
                    briefSearch(null);
                    LogUtils.d("BleLog", "详细查询结束");
                }
            }).start();
        } else {
            LogUtils.d("BleLog", "准备结束");
            // If the break request fails, the adapter is disconnected directly. A success needs no
            // further action.
            if (SKUUtil.isPanel(getCls(), getSku())) {
                OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                gattBreak(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int type, String content, List<?> list) {
                    }

                    @Override
                    public void onFail(int type, String content, List<?> list) {
                        OPGATTAdapter.getInstance().disConnect();
                    }
                });
                // These 320 ms pauses space out consecutive commands and block whichever thread
                // finished the detail search.
                try {
                    Thread.sleep(320);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            stopMesh();
            try {
                Thread.sleep(320);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // false here, whereas the new-network path in briefSearch passes true.
            BusinessManager.getInstance().allDeviceNotify(null, false);
            try {
                Thread.sleep(320);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogUtils.d("BleLog", "准备结束 target=" + BusinessManager.getInstance().getCurrentTarget());
            // Targets 10 and 11 keep their business, target and callback permission. Every other
            // target is reset to -1, announced, and further adapter callbacks are blocked.
            if (BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_MESH_OTA
                    && BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_SINGLE_OTA) {
                LogUtils.d("BleLog", "发出没有业务广播");
                BusinessManager.getInstance().setCurrentTarget(BusinessManager.TARGET_NONE);
                BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_NONE);
                Intent intent = new Intent("BUSINESS_CHANGE");
                BroadCastManager.getInstance().sendBroadCast(intent);
                OPGATTAdapter.getInstance().setAllowCallBack(false);
            }
        }
    }

    /**
     * Starts a mesh-wide upgrade through this bridge. It finds the bridge's own BLE-list entry by
     * MAC. If that entry's class and SKU match the upgrade in progress, the bridge's own upgrade
     * is verified first: version query, BLE list reload, then OTAMaganer's check. Only when that
     * passes are opcode 752 and checkOTABegin sent; a failed check reports 913. When class or SKU
     * differ, opcode 752 is sent straight away.
     */
    public void meshOta(final IMsgCallBack callBack) {
        BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_OTA_BEGIN_MESH_OTA);

        // Placeholder with no MAC. It stays in place when no entry matches, and its class and SKU
        // are then compared as they are.
        BaseControlDevice connectedDevice = new BaseControlDevice();

        // The brief list is emptied and then holds only this bridge's entry.
        DeviceManager.getInstance().initBriefList();
        List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
        for (int i = 0; i < bleList.size(); i++) {
            if (bleList.get(i).getMac().equalsIgnoreCase(getMac())) {
                connectedDevice = bleList.get(i);
                DeviceManager.getInstance().addOrUpdateBriefScanDevice(bleList.get(i), false);
            }
        }

        LogUtils.d("blelog", "当前连接的设备cls:" + connectedDevice.getProductClass() + "  sku:" + connectedDevice.getProductSku() + "    mac:" + connectedDevice.getMac());
        if (connectedDevice.getProductClass() == OTAMaganer.getInstance().getCurCls() && connectedDevice.getProductSku() == OTAMaganer.getInstance().getCurSku()) {

            // A fresh device carrying just the MAC and short ID sends the version queries. It
            // lives in a field so the retry callbacks can reach it.
            meshBridgeDevice = new BaseControlDevice();
            meshBridgeDevice.setMac(connectedDevice.getMac());
            meshBridgeDevice.setShortID(connectedDevice.getShortID());

            int sourcetypeVersion = OTAMaganer.getInstance().getSkuCloudVersion(connectedDevice.getProductClass(), connectedDevice.getProductSku(), 0);
            LogUtils.d("blelog","meshota查询版本："+sourcetypeVersion);
            // Cloud version for source type 0 is compared with 4266. Lower versions use the detail
            // query and the rest use the source-type query.
            if (sourcetypeVersion < 4266) {

                LogUtils.d("BleLog", "meshota查询版本： 小于10aa 0225");
                meshBridgeDevice.sendDetailQuest(new IMsgCallBack() {
                    // Per-callback attempt count. The first and second failures resend, and the
                    // third goes on to checkVersion anyway, so at most three queries are sent.
                    public int checkFailTimes;

                    @Override
                    public void onSuccess(int i, String s, List<?> list) {
                        checkVersion();
                    }

                    @Override
                    public void onFail(int i, String s, List<?> list) {
                        ++checkFailTimes;
                        if (checkFailTimes < 3) {
                            meshBridgeDevice.sendDetailQuest(this);
                        } else {
                            checkVersion();
                        }
                    }

                    public void checkVersion() {
                        // The BLE list is reloaded before the version is read. The reload's onFail
                        // does nothing.
                        DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String content, List<?> list) {
                                List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                                for (int i = 0; i < bleList.size(); i++) {
                                    if (bleList.get(i).getMac().equalsIgnoreCase(getMac())) {
                                        LogUtils.d("BleLogOta", bleList.get(i).getMac() + " ota后设备版本：" + bleList.get(i).getVersion());
                                        // Only the entry whose MAC equals this bridge's is judged.
                                        // If no entry matches, neither outcome below runs.
                                        if (OTAMaganer.getInstance().isDeviceUpgradeSuccess(bleList.get(i), OTAMaganer.getInstance().getCurSourceType())) {//升级成功
                                            try {
                                                Thread.sleep(320);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            LogUtils.d("BleLogOta", "单点升级成功，通知开始meshOta1");
                                            OTAMaganer.getInstance().setCurPorgress(0);
                                            // Opcode 752 goes to the connected device with no
                                            // payload, a 3000 ms wait and no callback. The upgrade
                                            // progress is zeroed just before it.
                                            FastPacketUtil.FastData(DeviceManager.getInstance().getConnectDevice(), (short) 752, null, 3000, null);
                                            OTAMaganer.getInstance().checkOTABegin();
                                        } else {
                                            //升级失败
                                            LogUtils.d("BleLogOta", "1mesh升级失败");
                                            // callBack is called without a null check here, so
                                            // meshOta needs a real callback whenever this branch
                                            // can run.
                                            callBack.onFail(913, null, null);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFail(int i, String s, List<?> list) {

                            }
                        });
                    }
                });
            } else {
                LogUtils.d("blelog","meshota查询版本： 大于10aa 026b");
                // Newer firmware path: the same three-attempt pattern with the source-type query
                // for 65535, followed by the same reload and check.
                meshBridgeDevice.sendSourceTypeVersionQuery(65535, new IMsgCallBack() {
                    public int checkFailTimes = 0;

                    @Override
                    public void onSuccess(int type, String content, List<?> msg) {
                        LogUtils.d("BleLogOta", "获取到设备的版本，开始检查版本号");

                        checkVersion();
                    }

                    @Override
                    public void onFail(int type, String content, List<?> msg) {
                        checkFailTimes++;
                        if (checkFailTimes < 3) {
                            meshBridgeDevice.sendSourceTypeVersionQuery(65535, this);
                        } else {
                            checkVersion();
                        }
                    }

                    public void checkVersion() {
                        DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String content, List<?> list) {
                                List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                                LogUtils.d("BleLogOta","bleList长度: "+bleList.size());
                                for (int i = 0; i < bleList.size(); i++) {
                                    if (bleList.get(i).getMac().equalsIgnoreCase(getMac())) {
                                        LogUtils.d("BleLogOta", bleList.get(i).getMac() + " ota后设备版本："+bleList.get(i).getVersion());
                                        if (OTAMaganer.getInstance().isDeviceUpgradeSuccess(bleList.get(i), OTAMaganer.getInstance().getCurSourceType())) {//升级成功
                                            try {
                                                Thread.sleep(320);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            LogUtils.d("BleLogOta", "当前连接的设备mesh升级成功，通知开始meshOta");
                                            OTAMaganer.getInstance().setCurPorgress(0);

                                            FastPacketUtil.FastData(DeviceManager.getInstance().getConnectDevice(), (short) 752, null, 3000, null);
                                            OTAMaganer.getInstance().checkOTABegin();
                                        } else {
                                            //升级失败
                                            LogUtils.d("BleLogOta", "2mesh升级失败");
                                            callBack.onFail(913, null,null);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFail(int i, String s, List<?> list) {

                            }
                        });
                    }
                });
            }
        } else {
            //不用OTA直接对其meshOta
            LogUtils.d("BleLog", "连接设备不需要OTA，通知开始meshOta");
            //通知开始meshOta
            FastPacketUtil.FastData(DeviceManager.getInstance().getConnectDevice(), (short) 752, null, 3000, null);
        }
    }

    /**
     * Sends one brief-search round and arms its deadline. With no connected device it reports 903,
     * guarded by the allow-callback flag. Otherwise it sets business 1, sends the query through
     * task, stores the deadline, and starts a thread that spins until the deadline passes. For net
     * type 0 it then calls checkBriefList, which may call briefSearch again for the next round;
     * the new network handles leftover devices inline.
     */
    public void briefSearch(final IMsgCallBack topCallBack) {
        if(DeviceManager.getInstance().getConnectDevice()==null){
            if(topCallBack!=null){
                // The flag is cleared before onFail, so a later failure path that checks the flag
                // will not report again.
                if( OPGATTAdapter.getInstance().isAllowCallBack()){
                    OPGATTAdapter.getInstance().setAllowCallBack(false);
                    topCallBack.onFail(903,null,null);
                }
            }
            return;
        }

        BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_BRIEF_SEARCH);
        Intent intent = new Intent("BUSINESS_CHANGE");
        BroadCastManager.getInstance().sendBroadCast(intent);

        isAllowCheckBrief=true;

        // Runs synchronously and increments nowBriefScanSendTimes, the round count checkBriefList
        // relies on.
        task.run();

        // Example: at 10 000 ms with the default 2000 ms, brief_time becomes 12 000. The deadline
        // lives in SPUtils rather than a local, so a later round's write moves the deadline seen
        // by any earlier poller too.
        SPUtils.put("brief_time", System.currentTimeMillis()+(Integer) SPUtils.get("brief_search_cost_time",2000));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls the stored deadline repeatedly without sleeping between checks.
                while (isAllowCheckBrief){
                    if(System.currentTimeMillis()>(Long) SPUtils.get("brief_time",0L)){
                        // Clearing the shared flag under the lock on this bridge stops this loop
                        // and any other poller reading it.
                        synchronized (BridgeDevice.this){
                            isAllowCheckBrief=false;
                            if(BusinessManager.getInstance().getNetType()==BusinessManager.TYPE_NET_OLD) {
                                LogUtils.d("BleLog", "老网设备概要搜索 ");
                                checkBriefList(topCallBack);
                            }else {
                                LogUtils.d("BleLog", "新网设备概要搜索 ");
                                BLEApplication.getOPThreadPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // New network: each leftover device is compared by short
                                        // ID with every BLE-list entry.
                                        List<BaseControlDevice> canBeUserDeviceList = DeviceManager.getInstance().getForgetNewNetDeviceList();
                                        for (int i = 0; i < canBeUserDeviceList.size(); i++) {
                                            isDeviceSameShortId = false;
                                            BaseControlDevice baseControlDevice = canBeUserDeviceList.get(i);
                                            LogUtils.d("BleLog", "发现遗漏新网设备: " + baseControlDevice.getMac() + " " + baseControlDevice.getShortID());
                                            List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                                            for (int m = 0; m < bleList.size(); m++) {
                                                if (baseControlDevice.getShortID() == bleList.get(m).getShortID()) {
                                                    isDeviceSameShortId = true;
                                                    break;
                                                }
                                            }
                                            // On a clash the device is added with true and short
                                            // IDs are assigned at once. Without a clash it is
                                            // added with false.
                                            if (isDeviceSameShortId) {
                                                LogUtils.d("BleLog", "短地址设备重复");
                                                DeviceManager.getInstance().addOrUpdateBriefScanDevice(baseControlDevice, true);
                                                checkDeviceShortID(topCallBack);
                                            } else {
                                                LogUtils.d("BleLog", "短地址设备不重复");
                                                DeviceManager.getInstance().addOrUpdateBriefScanDevice(baseControlDevice, false);
                                            }
                                        }

                                        // Any leftover device starts a detail search with no ack
                                        // waiting and no caller callback. With none, the session
                                        // ends here.
                                        if (canBeUserDeviceList.size() > 0) {
                                            detailSearchQuick(true, null);
                                        } else {
                                            LogUtils.d("BleLog", "没有发现遗漏设备，新网概要搜索结束");
                                            //发出停止广播
                                            stopMesh();

                                            try {
                                                Thread.sleep(320);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // Devices are notified with true here, unlike the
                                            // false passed when a detail search winds down.
                                            BusinessManager.getInstance().allDeviceNotify(null, true);

                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // Panel bridges get connect-state type 2 and a break
                                            // request. A failed break disconnects directly.
                                            if(SKUUtil.isPanel(getCls(),getSku())) {
                                                OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                                                LogUtils.d("BleLog", "连接的是面板，断开");
                                                gattBreak(new IMsgCallBack() {
                                                    @Override
                                                    public void onSuccess(int type, String content, List<?> list) {
                                                    }

                                                    @Override
                                                    public void onFail(int type, String content, List<?> list) {
                                                        OPGATTAdapter.getInstance().disConnect();
                                                    }
                                                });

                                                try {
                                                    Thread.sleep(320);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            LogUtils.d("BleLog", "brief 发出没有业务广播");
                                            BusinessManager.getInstance().setCurrentTarget(BusinessManager.TARGET_NONE);
                                            BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_NONE);
                                            Intent intent = new Intent("BUSINESS_CHANGE");
                                            BroadCastManager.getInstance().sendBroadCast(intent);

                                            // A NOTIFY broadcast follows the BUSINESS_CHANGE
                                            // broadcast only on this path.
                                            Intent notifyIntent = new Intent("NOTIFY");
                                            BroadCastManager.getInstance().sendBroadCast(notifyIntent);
                                            OPGATTAdapter.getInstance().setAllowCallBack(false);
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Shared runnable: sends one brief-search broadcast through a new PublicMessanger and counts
     * it. briefSearch runs it on its own thread.
     */
    Runnable task = new Runnable() {

        @Override
        public void run() {
            LogUtils.d("BleLog", "发起概要搜索");
            new PublicMessanger().SEND_BRIEFSEARCH(BridgeDevice.this, null);
            nowBriefScanSendTimes++;
        }
    };

    /**
     * Runs on the pool after each round's deadline. If business is -1 (stopWorking), it reports
     * 903 and stops. Otherwise it assigns short IDs to unmarked devices and then decides whether
     * to send another round. Example with rounds finding 4, 6 and 6 devices: rounds 2 and 3 are
     * forced. After round 3 the count of 6 equals the previous 6, so the counter resets and
     * readyToDetailScan runs.
     */
    private void checkBriefList(final IMsgCallBack topCallBack) {
        BLEApplication.getOPThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (BusinessManager.getInstance().getCurrentBusiness() == BusinessManager.BUSINESS_NONE) {
                    LogUtils.d("BleLog", "用户停止，准备改短地址");
                    if (topCallBack != null && OPGATTAdapter.getInstance().isAllowCallBack()) {
                        OPGATTAdapter.getInstance().setAllowCallBack(false);
                        topCallBack.onFail(903, null, null);
                    }
                    return;
                }
                checkDeviceShortID(topCallBack);
                if (nowBriefScanSendTimes == 0) {
                    lastBriefDevicesNum = 0;
                    thisBriefDevicesNum = 0;
                }
                // Read after checkDeviceShortID has written the list back to DeviceManager.
                thisBriefDevicesNum = DeviceManager.getInstance().getBriefSearchList().size();
                //前几次必定重发，之后只有新增设备时才继续重发
                if (nowBriefScanSendTimes < BRIEF_SCAN_SEND_TIMES) {
                    briefSearch(topCallBack);
                    // Updated only when another round is sent, so growth is always measured
                    // against the previous round.
                    lastBriefDevicesNum = thisBriefDevicesNum;
                } else if (nowBriefScanSendTimes < BRIEF_MAX_SCAN_SEND_TIMES && thisBriefDevicesNum > lastBriefDevicesNum) {
                    briefSearch(topCallBack);
                    lastBriefDevicesNum = thisBriefDevicesNum;
                } else {
                    // Reset before moving on, so the next briefSearch session counts its rounds
                    // from 1 again.
                    nowBriefScanSendTimes = 0;
                    if (BusinessManager.getInstance().getCurrentBusiness() == BusinessManager.BUSINESS_NONE) {
                        LogUtils.d("BleLog", "用户停止，准备改密码");
                        if (topCallBack != null && OPGATTAdapter.getInstance().isAllowCallBack()) {
                            OPGATTAdapter.getInstance().setAllowCallBack(false);
                            topCallBack.onFail(903, null, null);
                        }
                        return;
                    }
                    readyToDetailScan(topCallBack);
                }
            }
        });
    }

    /**
     * Ends the brief stage. With no connected device it reports 903, and with an empty brief list
     * it logs and reports 905. Otherwise, after 400 ms, it broadcasts the new password and asks
     * the bridge to break its link with connect-state type 3. A failed break disconnects directly
     * when the adapter state is 1 or 3, and otherwise reports 903.
     */
    public void readyToDetailScan(final IMsgCallBack topCallBack) {
        List<BaseControlDevice> briefSearchList = DeviceManager.getInstance().getBriefSearchList();
        LogUtils.d("blelog", "设备配网-2概要搜索设备数目：" + briefSearchList.size());
        for (BaseControlDevice device : briefSearchList) {
            LogUtils.d("blelog", "设备配网-2概要搜索设备：" + device.getMac() + "  shortId" + device.getShortID());
        }
        if (DeviceManager.getInstance().getConnectDevice() == null) {
            if (topCallBack != null && OPGATTAdapter.getInstance().isAllowCallBack()) {
                OPGATTAdapter.getInstance().setAllowCallBack(false);
                topCallBack.onFail(903, null, null);
            }
            return;
        }
        // No devices were found: the 905 failure is logged, broadcast as LOG_GET and then
        // reported, without any password change.
        if (DeviceManager.getInstance().getBriefSearchList().size() == 0) {
            LogUtils.d("BleLog", "改密码，没有未配对过的新设备");
            Intent intent = new Intent("LOG_GET");
            intent.putExtra("log", "改密码，没有未配对过的新设备");
            BroadCastManager.getInstance().sendBroadCast(intent);
            if (topCallBack != null && OPGATTAdapter.getInstance().isAllowCallBack()) {
                OPGATTAdapter.getInstance().setAllowCallBack(false);
                topCallBack.onFail(905, null, null);
            }
            return;
        }
        LogUtils.d("BleLog", "短地址全部分配成功");
        Intent intent = new Intent("LOG_GET");
        intent.putExtra("log", "短地址全部分配成功");
        BroadCastManager.getInstance().sendBroadCast(intent);
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        setAllNewControlDevicePsd();
        // Type 3 here, while the wind-down paths set 2 before breaking the link.
        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_READY_FOR_DETAIL_SEARCH);
        gattBreak(new IMsgCallBack() {
            @Override
            public void onSuccess(int type, String content, List<?> list) {
                LogUtils.d("BleLog", "断开成功");
            }

            @Override
            public void onFail(int type, String content, List<?> list) {
                int connectState = OPGATTAdapter.getInstance().getConnectState();
                LogUtils.d("BleLog", "断开失败state:" + connectState);
                // States 1 and 3 lead to an explicit disconnect. Any other state counts as already
                // disconnected and fails the caller.
                if (connectState != OPGATTAdapter.STATE_CONNECTED && connectState != OPGATTAdapter.STATE_BREAK_READY_FOR_DETAIL_SEARCH) {
                    LogUtils.d("BleLog", "连接已经断开，失败");
                    if (topCallBack != null && OPGATTAdapter.getInstance().isAllowCallBack()) {
                        OPGATTAdapter.getInstance().setAllowCallBack(false);
                        topCallBack.onFail(903, null, null);
                    }
                } else {
                    OPGATTAdapter.getInstance().disConnect();
                }
            }
        });
    }

    /**
     * Reads the newpwd preference and stores it in BusinessManager, so later pairing through
     * sendPwd uses it. It then broadcasts it with SEND_CHANGEADD under business 3 and waits 400
     * ms. With no connected device it reports 903 through the adapter's top callback instead.
     */
    private void setAllNewControlDevicePsd() {
        if (DeviceManager.getInstance().getConnectDevice() == null) {
            if (OPGATTAdapter.getInstance().getTopCallBack() != null && OPGATTAdapter.getInstance().isAllowCallBack()) {
                OPGATTAdapter.getInstance().setAllowCallBack(false);
                OPGATTAdapter.getInstance().getTopCallBack().onFail(903, null, null);
            }
            return;
        }
        LogUtils.d("BleLog", "设定密码，开始广播");
        Intent intent = new Intent("LOG_GET");
        intent.putExtra("log", "设定密码，开始广播");
        BroadCastManager.getInstance().sendBroadCast(intent);
        // Business 3 is announced before the password broadcast.
        BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_CHANGE_PWD);
        Intent businessChangeIntent = new Intent("BUSINESS_CHANGE");
        BroadCastManager.getInstance().sendBroadCast(businessChangeIntent);
        String newPwd = (String) SPUtils.get("newpwd", "");
        BusinessManager.getInstance().setPsd(newPwd);
        new PublicMessanger().SEND_CHANGEADD(newPwd);
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a short-ID assignment for each brief-list device not yet marked, waiting 500 ms after
     * each one, and announces business 2 first. Example: with three devices of which only the
     * second is unmarked, one assignment goes out and the method waits once.
     */
    private void checkDeviceShortID(IMsgCallBack topCallBack) {
        BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_SET_SHORT_ID);
        Intent intent = new Intent("BUSINESS_CHANGE");
        BroadCastManager.getInstance().sendBroadCast(intent);
        List<BaseControlDevice> briefSearchList = DeviceManager.getInstance().getBriefSearchList();
        LogUtils.d("BleLog", "分配短地址，读取概要搜索列表");
        Intent logIntent = new Intent("LOG_GET");
        logIntent.putExtra("log", "分配短地址，读取概要搜索列表");
        BroadCastManager.getInstance().sendBroadCast(logIntent);
        for (int i = 0; i < briefSearchList.size(); i++) {
            // Marking happens before sending, so a later call never assigns that device again,
            // even if this broadcast is lost.
            if (!briefSearchList.get(i).isShortIdSet()) {
                briefSearchList.get(i).setShortIdSet(true);
                setShortID(briefSearchList, i);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The marked list is handed back to DeviceManager.
        DeviceManager.getInstance().setBriefSearchList(briefSearchList);
    }

    /**
     * Builds the six-byte assignment and broadcasts it with opcode 547 and no callback. Byte 0
     * holds the short ID and bytes 1 to 5 hold the MAC with its first two characters removed,
     * decoded by hexStrToByte.
     */
    private void setShortID(List<BaseControlDevice> deviceList, int index) {
        String mac = deviceList.get(index).getMac();
        short shortID = deviceList.get(index).getShortID();
        //1字节短地址 + 5字节mac
        byte[] content = new byte[6];
        // The cast keeps only the low 8 bits, so short ID 300 is sent as 44.
        content[0] = (byte) shortID;
        String macPart = mac.substring(2);
        LogUtils.d("BleLog", "mac: " + macPart);
        // hexStrToByte must yield at least five bytes from the trimmed MAC, or arraycopy throws.
        // Only the first five bytes are used.
        System.arraycopy(ByteUtil.hexStrToByte(macPart), 0, content, 1, 5);
        LogUtils.d("BleLog", "设定网络地址:" + shortID + " mac：" + macPart);
        Intent intent = new Intent("LOG_GET");
        intent.putExtra("log", "设定网络地址:" + shortID + " mac：" + macPart);
        BroadCastManager.getInstance().sendBroadCast(intent);
        FastPacketUtil.FastData_Broadcast((short) 547, content, 3000, null);
    }

    /**需要应答详细查询的设备*/
    private ArrayList<BaseControlDevice> detailSearchNeedAckDevices;
    /**
     * Devices that must answer the source-type query. The list is rebuilt on every
     * sourceTypeVersionSearchQuick call.
     */
    private ArrayList<BaseControlDevice> sourceTypeQueryNeedAckDevices;
    /**
     * Pairs with the bridge. If the adapter reports state 1, it waits 320 ms and sends the
     * password. Otherwise it connects first and sends the password only after a success with type
     * 200; any other success type does nothing. A connect failure sets type 2, disconnects and
     * forwards the failure, so pairCallBack must not be null.
     */
    public void pair(final IMsgCallBack pairCallBack){
        if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED){
            try {
                Thread.sleep(320);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendPwd(pairCallBack);
        }else {
            connectGatt(new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String content, List<?> list) {
                    if(type==200) {
                        LogUtils.d("PairLog","连接成功，开始密码验证");
                        try {
                            Thread.sleep(320);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendPwd(pairCallBack);
                    }
                }

                @Override
                public void onFail(int type, String content, List<?> list) {
                    OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                    OPGATTAdapter.getInstance().disConnect();

                    pairCallBack.onFail(type, content, list);
                }
            });
        }
    }

    /**
     * Sends the first four bytes of the hex-decoded password with opcode 736 to no particular
     * device (null), with a 3000 ms wait. The stored password set by setAllNewControlDevicePsd is
     * used first.
     */
    private void sendPwd(final IMsgCallBack backCallBack) {
        String pwd = BusinessManager.getInstance().getPsd();
        LogUtils.d("BleLog","配对，进行密码验证 issig:"+isSig);
        // With isSig set, an empty stored password is replaced by BusinessManager.PSD_SIG before
        // decoding.
        if (isSig && TextUtils.isEmpty(pwd)) {
            pwd = BusinessManager.PSD_SIG;
        }
        byte[] pwdByte;
        pwdByte = ByteUtil.hexStrToByte(pwd);
        LogUtils.d("BleLog","配对，进行密码验证新密码长度："+pwdByte.length);

        byte[] sendPwd = new byte[4];
        // The decoded password must be at least four bytes, or arraycopy throws. Longer passwords
        // are cut to four bytes.
        System.arraycopy(pwdByte, 0, sendPwd, 0, 4);
        FastPacketUtil.FastData(null,(short) 736,sendPwd,3000,backCallBack);
    }

    /**
     * The result arrives asynchronously in backMsg. pair continues only on type 200.
     */
    public void connectGatt(IMsgCallBack backMsg) {
        OPGATTAdapter.getInstance().connect(this,backMsg);
    }

    /**
     * Broadcasts opcode 519 to all devices with backMsg. Connect-state type 2 is set straight
     * after sending, without waiting for the reply.
     */
    public void restoreAllDevice(IMsgCallBack backMsg) {
        LogUtils.d("BleLog", "设备重置");
        FastPacketUtil.FastData_Broadcast((short) 519, null, 3000,backMsg);
        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
    }

    /**
     * Broadcasts opcode 525 to all devices. sendRebootOneDevice sends the same opcode to this
     * bridge only.
     */
    public void reStartDevive(IMsgCallBack backMsg) {
        LogUtils.d("BleLog", "所有设备重启");
        FastPacketUtil.FastData_Broadcast((short) 525, null, 3000,backMsg);
    }
    /**
     * Only sets business to -1. checkBriefList checks this value and stops with 903 at its next
     * check.
     */
    public void stopWorking() {
        BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_NONE);
    }
    /**
     * Set by meshOta and used by its retry callbacks to resend version queries.
     */
    private BaseControlDevice meshBridgeDevice;

    /**
     * One-byte payload, 1 for on and 0 for off, sent to the group with opcode 785.
     */
    public void allGroupOnOff(int groupNo, boolean on) {
        byte[] content = new byte[1];
        byte[] onoff;
        if (on) {
            onoff = new byte[]{0x01};
            LogUtils.d("BleLog", "打开所有房间设备");
        } else {
            onoff = new byte[]{0x00};
            LogUtils.d("BleLog", "关闭所有房间设备");
        }
        System.arraycopy(onoff, 0, content, 0, 1);
        FastPacketUtil.fastDataGroup(groupNo, (short) 785, content, 3000,null);
    }

    /**
     * Only the first byte of short8ToByte's result is sent, with opcode 787 to the group.
     */
    public void allGroupDim(int groupNo, int dim) {
        LogUtils.d("BleLog", "房间亮度设置" + dim+" gpNo："+groupNo);
        byte[] content = new byte[1];
        System.arraycopy(ByteUtil.short8ToByte((short) dim), 0, content, 0, 1);
        FastPacketUtil.fastDataGroup(groupNo, (short) 787, content, 3000,null);
    }

    /**
     * The same opcode 785 and payload as allGroupOnOff, but broadcast to every device instead of
     * one group.
     */
    public void allMeshOnOff(boolean on) {
        byte[] content = new byte[1];
        byte[] onoff;
        if (on) {
            onoff = new byte[]{0x01};
            LogUtils.d("BleLog", "打开所有设备");
        } else {
            onoff = new byte[]{0x00};
            LogUtils.d("BleLog", "关闭所有设备");
        }
        System.arraycopy(onoff, 0, content, 0, 1);
        FastPacketUtil.FastData_Broadcast((short) 785, content, 3000, null);
    }

    /**
     * Fills a LENGTH_IFTTT_MOVE buffer and sends it to the group with opcode 551. Every byte not
     * written below stays zero. The buffer must be at least 11 bytes long for these copies.
     */
    public void allRoomJoinGroupByIfttt(int groupNo, int ruleInstId) {
        LogUtils.d("BleLog","ifttt组播绑定组 "+groupNo+" "+ruleInstId);
        //组播下发ifttt规则至设备
        byte[] content = new byte[BLEProtocal.LENGTH_IFTTT_MOVE];
        // Bytes 1–2 hold IftttManager's current rule instance ID, bytes 9–10 hold the given
        // ruleInstId, and bytes 5–6 hold 0.
        System.arraycopy(ByteUtil.shortToByte(IftttManager.getInstance().getRuleInstId()), 0, content, 1, 2);
        System.arraycopy(ByteUtil.shortToByte((short)ruleInstId), 0, content, 9, 2);
        System.arraycopy(ByteUtil.shortToByte((short)0), 0, content, 5, 2);
        FastPacketUtil.fastDataGroup(groupNo, (short) 551, content, 3000, null);
    }

    public void allRoomQuitGroupByIfttt(int groupNo, int ruleInstId) {
        LogUtils.d("BleLog","ifttt组播退出组 "+groupNo+" "+ruleInstId);
        //组播下发ifttt规则至设备
        byte[] content = new byte[BLEProtocal.LENGTH_IFTTT_MOVE];
        System.arraycopy(ByteUtil.shortToByte(IftttManager.getInstance().getRuleInstId()), 0, content, 1, 2);
        System.arraycopy(ByteUtil.shortToByte((short)ruleInstId), 0, content, 9, 2);
        // The only difference from allRoomJoinGroupByIfttt is here: bytes 5–6 carry -1 instead of
        // 0.
        System.arraycopy(ByteUtil.shortToByte((short)-1), 0, content, 5, 2);
        FastPacketUtil.fastDataGroup(groupNo, (short) 551, content, 3000, null);
    }

    /**
     * The new group number, two bytes, is sent with opcode 771 to group oldPgGroupNo. Acks are
     * tracked for deviceList with a 2000 ms wait.
     */
    public void allGroupJoinGroup(List<BaseControlDevice> deviceList, int oldPgGroupNo, int oldGpGroupNo, int newGpGroupNo, IMsgCallBack backMsg) {
        LogUtils.d("BleLog", "开始组播绑定组 "+oldPgGroupNo+" "+newGpGroupNo);
        byte[] content = new byte[2];
        System.arraycopy(ByteUtil.shortToByte((short) newGpGroupNo), 0, content, 0, 2);
        FastPacketUtil.fastDataForTL(this, (short)oldPgGroupNo, deviceList, true, (short) 771, content, 2000, backMsg);
    }

    /**
     * @param newGpGroupNo 需要退出的组号
     */
    public void allGroupQuitGroup(List<BaseControlDevice> deviceList, int oldPgGroupNo, int newGpGroupNo,IMsgCallBack backMsg) {
        // Mirrors allGroupJoinGroup with opcode 773. The group being left is the two-byte payload.
        LogUtils.d("BleLog", "开始组播脱离组 "+newGpGroupNo);
        byte[] content = new byte[2];
        System.arraycopy(ByteUtil.shortToByte((short) newGpGroupNo), 0, content, 0, 2);
        FastPacketUtil.fastDataForTL(this, (short)oldPgGroupNo, deviceList, true, (short) 773, content, 2000, backMsg);
    }

    /**
     * Six-byte payload: target brightness and step one byte each, then millisecond and
     * timerInterval two bytes each. It goes to the group with opcode 789. The short cast keeps the
     * low 16 bits, so 70000 ms would be sent as 4464.
     */
    public void allGroupBrightStep(int groupNo, int targetDim, int step, int millisecond, int timerInterval) {
        LogUtils.d("BleLog", "开始组播步长调节亮度"+targetDim+" "+step+" "+millisecond+" "+timerInterval);

        byte[] content = new byte[6];
        System.arraycopy(ByteUtil.short8ToByte((short) targetDim), 0, content, 0, 1);
        System.arraycopy(ByteUtil.short8ToByte((short) step), 0, content, 1, 1);
        System.arraycopy(ByteUtil.shortToByte((short) millisecond), 0, content, 2, 2);
        System.arraycopy(ByteUtil.shortToByte((short) timerInterval), 0, content, 4, 2);
        FastPacketUtil.fastDataGroup(groupNo, (short) 789, content, 3000, null);
    }

    /**
     * The whole intToByte result for the scene number is sent with opcode 781.
     */
    public void allGroupCallScene(int groupNo, int scene) {
        LogUtils.d("BleLog", "开始组播调用场景 组："+groupNo+" 场景："+scene);
        FastPacketUtil.fastDataGroup(groupNo, (short) 781, ByteUtil.intToByte(scene), 3000,null);
    }

    /**
     * Same layout as allGroupBrightStep, with brightness and cct in the two single bytes, sent
     * with opcode 904.
     */
    public void allGroupCCTStep(int groupNo, int brightness, int cct, int millisecond, int timerInterval) {

        LogUtils.d("BleLog", "组播步长调节色温: "+(short) brightness+" "+(short) cct+" "+millisecond+ " "+timerInterval);
        byte[] content = new byte[6];
        System.arraycopy(ByteUtil.short8ToByte((short) brightness), 0, content, 0, 1);
        System.arraycopy(ByteUtil.short8ToByte((short) cct), 0, content, 1, 1);
        System.arraycopy(ByteUtil.shortToByte((short) millisecond), 0, content, 2, 2);
        System.arraycopy(ByteUtil.shortToByte((short) timerInterval), 0, content, 4, 2);
        FastPacketUtil.fastDataGroup(groupNo, (short) 904, content, 3000, null);
    }

    /**
     * Two-byte cctTarget sent to the group with opcode 795.
     */
    public void groupCCT(int groupNo,int cctTarget) {
        LogUtils.d("BleLog", "组播调节色温: "+cctTarget);
        byte[] content = new byte[2];
        System.arraycopy(ByteUtil.shortToByte((short) cctTarget), 0, content, 0, 2);
        FastPacketUtil.fastDataGroup(groupNo, (short) 795, content, 3000, null);
    }

    /**
     * Upgrades one device using the file otaPath/class-sku/bridge-sourceType.bin. The file is
     * loaded whole and given to OTAMaganer, then checkOTAType picks the transport. Both transports
     * end in checkSendFW. Failures report 912 when the target is 10 and 911 otherwise, or 921 if
     * the file is missing before the access-point upload. All results go to the adapter's top
     * callback. If neither transport bit is set, nothing is sent.
     */
    public void otaSingleDevice(short cls, short sku, short sourceType, IMsgCallBack callBack) {
        BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_OTA_SEND_FIREWARE);
        OTAMaganer.getInstance().setCurSku(cls, sku);
        //发送固件
        LogUtils.d("BleLogOta", "OTA升级,发送固件");
        LogUtils.d("BleLogOta", "文件路径：" + OTAMaganer.getInstance().getOtaPath() + "/" + SKUUtil.getStringClassSKu(cls, sku) + "/bridge-" + sourceType + ".bin");
        byte[] firewareContent = FileUtil.readByteFromFile(OTAMaganer.getInstance().getOtaPath() + "/" + SKUUtil.getStringClassSKu(cls, sku) + "/bridge-" + sourceType + ".bin");
        OTAMaganer.getInstance().setCurFireWare(firewareContent);

        fireWareLength = firewareContent.length;
        LogUtils.d("BleLogOta", "bin文件长度" + firewareContent.length);
        otaRetryTimes = 0;

        int otaType = OTAMaganer.getInstance().checkOTAType(cls, sku, sourceType);
        // Bit 1 wins over bit 4: an otaType of 5 upgrades over GATT.
        if((otaType & OTAMaganer.TYPE_OTA_GATT)==OTAMaganer.TYPE_OTA_GATT) {
            LogUtils.d("BleLogOta", "蓝牙升级");
            OPGATTAdapter.getInstance().gattOta(firewareContent,new IMsgCallBack(){
                @Override
                public void onSuccess(int type, String content, List<?> list) {
                    checkSendFW(content,list);

                }
                @Override
                public void onFail(int type, String content, List<?> list) {
                    LogUtils.d("BleLog","getTopCallBack() 回调 "+OPGATTAdapter.getInstance().getTopCallBack().hashCode());
                    OPGATTAdapter.getInstance().getTopCallBack().onFail(BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_MESH_OTA?912:911,content,list);
                }
            });
        }else if((otaType & OTAMaganer.TYPE_OTA_AP)==OTAMaganer.TYPE_OTA_AP){
            LogUtils.d("BleLogOta", "AP升级");

            // The device's access point is found by the name DeviceManager gives for this bridge.
            // The device is then joined and the firmware uploaded over HTTP.
            opWifiManager = new IxvizoWifiManager();
            String apName = DeviceManager.getInstance().getAPName(this);
            LogUtils.d("BleLogOta", "apname = " + apName);
            opWifiManager.getIxvizoAp(new IxvizoWifiManager.OpApCallback() {
                @Override
                public void success(final String ssid) {
                    LogUtils.d("BleLogOta", "AP扫描成功 ssid：" + ssid);
                    opWifiManager.connectOpAp(ssid, new IxvizoWifiManager.OpConnectCallback() {//连接ap
                        @Override
                        public void success() {
                            LogUtils.d("BleLogOta", "AP连接成功 ssid：" + ssid + "  ip地址：" + PhoneUtil.getPhoneIp());
                            try {
                                LogUtils.d("BleLogOta", "开始睡眠15秒");
                                // Blocks the connect callback's thread for 15 seconds after
                                // joining the access point, before the upload starts.
                                Thread.sleep(15000);
                                LogUtils.d("BleLogOta", "   睡眠15秒后，开始发送数据");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            File file = new File(OTAMaganer.getInstance().getOtaPath()+"/"+ SKUUtil.getStringClassSKu(cls,sku)+"/bridge-"+sourceType+".bin");
                            // The file is opened again by path for the upload. If it no longer
                            // exists, 921 is reported.
                            if(file.exists()) {
                                new InterFaceManager().uploadFWToDevice(file, new IHttpCallBack() {
                                    @Override
                                    public void onSuccess(JSONObject jsonObject, String msg) {
                                        LogUtils.d("BleLogOta", "AP固件发送成功");
                                        // On both upload outcomes the phone leaves the access
                                        // point and its saved configuration is removed.
                                        opWifiManager.disconnectWifi();
                                        opWifiManager.deleteWifiConfig(ssid);
                                        checkSendFW(null,null);
                                    }

                                    @Override
                                    public void onFail(int errocode, String errommsg) {
                                        LogUtils.d("BleLogOta", "AP固件发送失败");
                                        opWifiManager.disconnectWifi();
                                        opWifiManager.deleteWifiConfig(ssid);

                                        LogUtils.d("BleLogOta","getTopCallBack() 回调 "+OPGATTAdapter.getInstance().getTopCallBack().hashCode());
                                        OPGATTAdapter.getInstance().getTopCallBack().onFail(BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_MESH_OTA?912:911,null,null);
                                    }
                                });
                            }else {
                                LogUtils.d("blelog","文件不存在");
                                OPGATTAdapter.getInstance().getTopCallBack().onFail(921,null,null);
                            }
                        }

                        @Override
                        public void fail(int i, String s) {
                            LogUtils.d("BleLogOta", "AP连接失败 ssid：" + ssid);
                            opWifiManager.disconnectWifi();

                            OPGATTAdapter.getInstance().getTopCallBack().onFail(BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_MESH_OTA?912:911,s,null);
                        }

                        @Override
                        public void msg(int i, String s) {

                        }
                    });
                }

                @Override
                public void fail() {
                    LogUtils.d("BleLogOta", "AP扫描失败");
                    OPGATTAdapter.getInstance().getTopCallBack().onFail(BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_MESH_OTA?912:911,null,null);
                }

                @Override
                public void needGPS() {

                }

                @Override
                public void needPermission() {

                }
            }, apName);
        }
    }

    /**
     * 15秒后检查固件是否传输成功，否则OTA失败
     */
    private void checkSendFW(final String content, final List<?> list) {
        // Runs on its own thread, so neither the GATT nor the upload callback blocks. Only failure
        // is reported from here; when isOtaTransSuccess is true, nothing is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!OPGATTAdapter.getInstance().isOtaTransSuccess()){
                    OPGATTAdapter.getInstance().getTopCallBack().onFail(BusinessManager.getInstance().getCurrentTarget()==BusinessManager.TARGET_MESH_OTA?912:911,content,list);
                }
            }
        }).start();
    }

    /**
     * Set from the loaded firmware size in otaSingleDevice.
     */
    private int fireWareLength;


    /**
     * Sends any opcode to a group: byteToShort reads the opcode from actual at offset 0, and
     * content is sent unchanged.
     */
    public void commandDirectly(int groupNo, byte[] actual, byte[] content) {
        LogUtils.d("BleLog","开始直接发送指令 ");
        FastPacketUtil.fastDataGroup(groupNo, ByteUtil.byteToShort(actual,0), content, 3000,null);

    }

    /**
     * Sends opcode 777 with the intToByte scene ID to group gpNo through this bridge, tracking
     * acks from deviceList.
     */
    public void addUpdateScene(List<BaseControlDevice> deviceList, int gpNo, int sceneId, IMsgCallBack backMsg) {

        LogUtils.d("BleLog", "组播添加/更新场景"+sceneId);
        byte[] content = ByteUtil.intToByte(sceneId);
        FastPacketUtil.fastDataForTL(this, gpNo, deviceList, true, (short) 777, content, 3000, backMsg);
    }

    /**
     * Same packet as addUpdateScene, but sent through the connected device with nodegp cast to
     * short.
     */
    public void allGroupSaveScene(List<BaseControlDevice> deviceList, int nodegp, int sceneId, IMsgCallBack backMsg) {
        LogUtils.d("BleLog", "组播添加/更新场景"+sceneId);
        byte[] content = ByteUtil.intToByte(sceneId);
        FastPacketUtil.fastDataForTL(DeviceManager.getInstance().getConnectDevice(), (short)nodegp, deviceList, true, (short) 777, content, 3000, backMsg);
    }

    /**
     * Verifies a single-device upgrade. It finds the device matching DeviceManager's current
     * single-OTA MAC and adds it to the brief list. It queries the version with up to three
     * attempts, using the detail query below cloud version 4266 and the source-type query
     * otherwise. It reports 200 if OTAMaganer accepts the BLE-list entry and 901 otherwise. Unlike
     * meshOta, the list is not reloaded before the check.
     */
    public void checkSingleOtaResult(final IMsgCallBack backMsg) {
        List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
        checkVersionDevice = new BaseControlDevice();
        // The stored MAC is used with isEmpty, so it must not be null. An empty MAC reports 901 at
        // once.
        if (!DeviceManager.getInstance().getCurrentSingleOtaDeviceMac().isEmpty()) {
            for (int i = 0; i < bleList.size(); i++) {
                if (bleList.get(i).getMac().equalsIgnoreCase(DeviceManager.getInstance().getCurrentSingleOtaDeviceMac())) {
                    checkVersionDevice = bleList.get(i);
                    DeviceManager.getInstance().addOrUpdateBriefScanDevice(bleList.get(i), false);
                }
            }
            //更新设备版本
            LogUtils.d("BleLogOta", "开始获取设备的版本");
            // When no entry matches, the empty placeholder's class and SKU choose the query type.
            int sourcetypeVersion = OTAMaganer.getInstance().getSkuCloudVersion(checkVersionDevice.getProductClass(), checkVersionDevice.getProductSku(), 0);
            if (sourcetypeVersion < 4266) {

                checkVersionDevice.sendDetailQuest(new IMsgCallBack() {
                    public int checkFailTimes = 0;

                    @Override
                    public void onSuccess(int type, String content, List<?> msg) {
                        LogUtils.d("BleLogOta", "获取到设备的版本，开始检查版本号");
                        checkVersion();
                    }

                    @Override
                    public void onFail(int type, String content, List<?> msg) {
                        checkFailTimes++;
                        if (checkFailTimes < 3) {
                            checkVersionDevice.sendDetailQuest(this);
                        } else {
                            LogUtils.d("BleLogOta", "获取设备的版本失败，开始检查版本号");
                            checkVersion();
                        }
                    }

                    // Stops at the first MAC match. A match that fails the check and no match at
                    // all both end in 901.
                    private void checkVersion() {
                        List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                        for (int i = 0; i < bleList.size(); i++) {
                            if (bleList.get(i).getMac().equalsIgnoreCase(checkVersionDevice.getMac())) {
                                if (OTAMaganer.getInstance().isDeviceUpgradeSuccess(bleList.get(i), OTAMaganer.getInstance().getCurSourceType())) {//升级成功
                                    LogUtils.d("BleLogOta", "checkVersion 升级成功");
                                    backMsg.onSuccess(200, null, null);
                                    return;
                                }
                                break;
                            }
                        }
                        LogUtils.d("BleLogOta", "checkVersion 升级失败");
                        backMsg.onFail(901, null, null);
                    }
                });
            } else {
                checkVersionDevice.sendSourceTypeVersionQuery(65535,new IMsgCallBack() {
                    public int checkFailTimes = 0;
                    @Override
                    public void onSuccess(int type, String content, List<?> msg) {
                        LogUtils.d("BleLogOta", "获取到设备的版本，开始检查版本号");

                        checkVersion();
                    }

                    @Override
                    public void onFail(int type, String content, List<?> msg) {
                        checkFailTimes++;
                        if (checkFailTimes < 3) {
                            checkVersionDevice.sendSourceTypeVersionQuery(65535, this);
                        } else {
                            LogUtils.d("BleLogOta", "获取设备的版本失败，开始检查版本号");
                            checkVersion();
                        }
                    }

                    private void checkVersion() {
                        List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                        for (int i = 0; i < bleList.size(); i++) {
                            if (bleList.get(i).getMac().equalsIgnoreCase(checkVersionDevice.getMac())) {
                                if (OTAMaganer.getInstance().isDeviceUpgradeSuccess(bleList.get(i), OTAMaganer.getInstance().getCurSourceType())) {//升级成功
                                    LogUtils.d("BleLogOta", "checkVersion 升级成功");
                                    backMsg.onSuccess(200, null, null);
                                    return;
                                }
                                break;
                            }
                        }
                        LogUtils.d("BleLogOta", "checkVersion 升级失败");
                        backMsg.onFail(901, null, null);
                    }
                });
            }
        } else {
            backMsg.onFail(901, null, null);
        }
    }

    /**
     * Broadcasts opcode 1537 with no payload and no callback.
     */
    public void allDeviceNotify() {
        FastPacketUtil.FastData_Broadcast((short) 1537,null,3000,null);
    }

    /**
     * The opcode is written as a hexadecimal string and parsed in base 16 before the short cast.
     * It is broadcast to all devices without a callback.
     */
    public void stopMesh() {
        FastPacketUtil.FastData_Broadcast((short) Integer.parseInt("0610", 16),null,3000,null);
    }

    /**
     * Sent only to this bridge, so callers learn the outcome through backMsg. The wind-down paths
     * disconnect directly when it fails.
     */
    public void gattBreak(IMsgCallBack backMsg) {
        FastPacketUtil.FastData(this,(short) Integer.parseInt("0666", 16),null,3000,backMsg);
    }

    /**
     * Sends opcode 563 with the intToByte rule ID to the group through the connected device,
     * tracking acks from deviceList.
     */
    public void allGroupDeleteIFTTT(List<BaseControlDevice> deviceList, short groupNo, int iftttrule, IMsgCallBack backMsg) {
        LogUtils.d("BleLog", "组播删除IFTTT: "+iftttrule);
        byte[] content = ByteUtil.intToByte(iftttrule);
        FastPacketUtil.fastDataForTL(DeviceManager.getInstance().getConnectDevice(), groupNo, deviceList, true, (short) 563, content, 3000, backMsg);
    }

    /**
     * Five-byte payload: the first four bytes of intToByte(iftttrule), then 1 to enable or 0 to
     * disable. It is sent to the group with opcode 557.
     */
    public void allGroupEnableDisableIfttt(short groupNo,int iftttrule,boolean enable) {
        LogUtils.d("BleLog", "开始组播使能禁能IFTTT："+groupNo+" ruleInstID："+iftttrule+" enable："+enable);
        byte[] content = new byte[5];
        System.arraycopy(ByteUtil.intToByte(iftttrule), 0, content,0,4);
        System.arraycopy(ByteUtil.short8ToByte(enable?(short) 0x01:(short) 0x00), 0, content,4,1);
        FastPacketUtil.fastDataGroup(groupNo, (short) 557, content, 3000,null);
    }

    /**
     * Sends a two-byte sourceType with opcode 619 through the connected device.
     * sourceTypeVersionSearchQuick sends only a single byte with the same opcode.
     */
    public void groupQuerySourceTypeVersion(List<BaseControlDevice> deviceList, int lpNo, int sourceType, IMsgCallBack backMsg) {
        LogUtils.d("BleLog", "组播查询sourceType版本 固件类型" + sourceType);

        byte[] content = new byte[2];
        System.arraycopy(ByteUtil.shortToByte((short) sourceType), 0, content, 0, 2);

        FastPacketUtil.fastDataForTL(DeviceManager.getInstance().getConnectDevice(), (short) lpNo, deviceList, true, (short) 619, content, 3000, backMsg);
    }

    //设备识别
    public void sendIdentify(int identifyTime) {
        // identifyTime is sent as a single byte with opcode 880 through FastDataForOri to this
        // bridge only.
        LogUtils.d("BleLog", "设备识别");
        byte[] content = new byte[1];
        System.arraycopy(ByteUtil.short8ToByte((short) identifyTime), 0, content, 0, 1);

        FastPacketUtil.FastDataForOri(this, (short) 880, content, 3000,null);
    }

    /**
     * Opcode 525 with no payload, sent only to this bridge through FastDataForOri.
     */
    public void sendRebootOneDevice() {
        LogUtils.d("BleLog", "连接设备重启");
        FastPacketUtil.FastDataForOri(this, (short) 525, null, 3000, null);
    }

}
