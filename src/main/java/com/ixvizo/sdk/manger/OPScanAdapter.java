/*
 * Scans for BLE advertisements through both the legacy startLeScan callback and the
 * BluetoothLeScanner callback, parses a custom layout from each scan record, and turns accepted
 * records into BridgeDevice objects. In connect mode, records fill DeviceManager's scan list. A
 * check thread then stops scanning, drops panels and pairs with a listed device, reporting
 * numbered failure codes to the GATT adapter's top callback. In scan-only mode, records update a
 * MAC-keyed map that a main-looper task hands to a SigScanCallBack every two seconds. One shared
 * instance holds scanState, scanThread and the byte offsets every parse uses, and the confirm-MAC
 * setters only matter if called before a scan starts.
 */
package com.ixvizo.sdk.manger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.device.DeviceFactory;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.PhoneUtil;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.sdk.util.business.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields here are read and written by the calling thread, by both scan callbacks and by the check
 * thread started in checkScanListInTime. Of the instance fields only scanThread is volatile, and
 * no instance method takes a lock.
 */
public class OPScanAdapter {
    public static final int TIME_SCAN = 10 * 1000;
    public static final int TIME_SCAN_CONFIRM_MAC = 10 * 1000;
    /**
     * Default early-stop count: getStopNum falls back to it for small connected lists, and a
     * requested count below it is passed through unchanged.
     */
    public static final int NUM_MAX_NORMAL = 3;
    public static final int NUM_MAX_CONFIRM_MAC = 1;
    /**
     * scanState holds one of these two values; both scan callbacks ignore every record unless it
     * is STATE_SCAN_ING.
     */
    public static final int STATE_SCAN_ING = 1, STATE_SCAN_STOP = 0;
    /**
     * Node values are matched, ignoring case, against the hex string of the two-byte mesh node
     * field, and they decide where the capability and factory-test bytes are read.
     */
    public static final String NODE_MESH_IXVIZO = "A9E5";
    public static final String NODE_MESH_SIG = "A9E2";
    public static final String NODE_MESH_BLE_2_WIFI = "A9E1";
    public static final String NODE_MESH_BLE_2_ETH = "A9E0";
    /**
     * Company identifiers are matched against the hex string of the two-byte field at
     * posCompanyIdentifier; the _TEMP value is only accepted together with one of the NODE_MESH
     * values and rssi above -85.
     */
    public static final String CODE_COMPANY_IDENTIFIER_IXVIZO = "FEDC";
    public static final String CODE_COMPANY_IDENTIFIER_IXVIZO_NEW = "3905";
    public static final String CODE_COMPANY_IDENTIFIER_IXVIZO_TEMP = "0539";
    /**
     * Static and replaced on every start; stopBleScan stops whichever instances these two fields
     * hold at the moment it runs.
     */
    private static OPBLEScanAdapter ScanAdapter;
    private static OPBLEScanAdapter2 leScannerCallback;
    private static final String TAG = OPScanAdapter.class.getSimpleName();
    private static volatile OPScanAdapter mOpScanAdapter;
    /**
     * Index into the RSSI-sorted list for the first pairing attempt; retries instead pick
     * pairTimes modulo the list size.
     */
    private final int curConnectDevicePos = 0;
    public int testResultFail, testResultFailCount;
    private IMsgCallBack businessCallBack;
    /**
     * Number of distinct entries in the scan list at which a scan callback ends the connect scan
     * early instead of waiting out the delay.
     */
    private int scanEnoughDeviceNum = NUM_MAX_NORMAL;
    /**
     * When false, every advertisement that grows the scan list is reported through
     * businessCallBack.onSuccess with the whole list, and no check thread is started.
     */
    private boolean connect;
    /**
     * Byte offsets into the scan record being parsed, kept as fields and shared by both parse
     * methods; each parse derives the other offsets from posCompanyIdentifier before reading any
     * field.
     */
    private int posCompanyIdentifier, posPairStatus;
    private int posMeshType, posClass, posSku, posMeshNode, posBlueMac, posVersion, posShortId;
    private int posCapability;
    private int posFactoryTest;
    private int bleChildrenNetwork;
    /**
     * Mesh type byte from index 4 of the last parsed record. meshData is only rewritten when the
     * type is 3, and each decision on it first checks meshType == 3.
     */
    private int meshType;
    private int meshData;
    /**
     * Device chosen for pairing by the check thread; the pair failure handler replaces it on each
     * retry.
     */
    private BridgeDevice connectDevice;
    private int scanState = STATE_SCAN_STOP;   //默认是停止搜索
    /**
     * Identity token for the pending check thread. After sleeping, the thread evaluates the list
     * only if it still equals this field, so replacing or nulling it (stopBleScan nulls it)
     * cancels a waiting evaluation.
     */
    private volatile Thread scanThread;
    /**
     * Target of a forced connection. The scanned address has its colons removed before a
     * comparison that ignores case, so the MAC must be given without separators to match.
     */
    private String confirmConnectMac;
    /**
     * Used only to build the device put directly into the scan list when isConfirmMac is set.
     */
    private short confirmConnectCls;
    private short confirmConnectSku;
    private boolean isConfirmMac;
    /**
     * Failed pairing attempts in the current run; reset at start and on success.
     */
    private int pairTimes;
    /**
     * True once a check thread starts evaluating. It blocks new check threads and stays set until
     * beginScanAndConnect clears it or a later check thread finds it already set.
     */
    private boolean isCheckingScanList = false;
    /**
     * Set by either callback on any advertisement. When still false at evaluation, an empty result
     * is reported as 919 instead of 902.
     */
    private boolean canScanBroad;
    /**
     * Set when pairing with net type 0 removed devices whose window flag is off. It turns an empty
     * result into code 909 carrying those devices, and is cleared after that report.
     */
    private boolean isHasOverWindowDevice;
    /**
     * 仅扫描不连接时使用，扫描结果按MAC保存
     */
    private boolean mJustScan = false;
    /**
     * Scan-only results keyed by the colon-free MAC. startBleScan clears it, and existing entries
     * are updated in place, so objects already handed to a listener change under it.
     */
    public final Map<String, BridgeDevice> mJustScanDevices = new HashMap<>();
    /**
     * Listener for scan-only mode; it also receives the error codes of startBleScan.
     */
    private SigScanCallBack justScanCallBack;
    /**
     * Posts the periodic scan-only report on the main thread; stopBleScan removes everything
     * queued on it, which ends the report loop.
     */
    public Handler looperCallbackHandler = new Handler(Looper.getMainLooper());

    /**
     * Private so getInstance is the only way to obtain the adapter.
     */
    private OPScanAdapter() {
    }

    /**
     * Double-checked locking: the volatile field makes the unsynchronized first read see a fully
     * built instance, and the second check inside the lock stops two threads from both creating
     * one.
     */
    public static OPScanAdapter getInstance() {
        if (mOpScanAdapter == null) {
            synchronized (OPScanAdapter.class) {
                if (mOpScanAdapter == null) {
                    mOpScanAdapter = new OPScanAdapter();
                }
            }
        }
        return mOpScanAdapter;
    }

    /**
     * 搜索扫描设备并连接
     *
     * @param connect
     * @param businessCallBack
     * @param delayTime        广播的返回超时时间
     */
    public void beginScanAndConnect(boolean connect, IMsgCallBack businessCallBack, int delayTime, int stopNum) {
        // If isBtOpendAndOpenDialog returns false, any scan and GATT link are stopped and 903 goes
        // to the top callback when one is set; businessCallBack is neither stored nor called in
        // that case.
        if (!PhoneUtil.isBtOpendAndOpenDialog()) {
            LogUtils.d("Jasscan", "蓝牙没有打开903");
            stopBleScan();
            OPGATTAdapter.getInstance().disConnect();
            if (OPGATTAdapter.getInstance().getTopCallBack() != null) {
                LogUtils.d("jas", "gatt连接错误903=====1");
                OPGATTAdapter.getInstance().getTopCallBack().onFail(903, null, null);
            }
            return;
        }
        // Both values are read later by the scan callbacks and by the pairing callback, so they
        // are stored before any scan can deliver a record.
        this.businessCallBack = businessCallBack;
        this.connect = connect;
        //设置搜索到几台设备后停止
        scanEnoughDeviceNum = getStopNum(stopNum);
        // The GATT adapter is given the same callback as this scan run.
        OPGATTAdapter.getInstance().setBusinessCallBack(businessCallBack);
        LogUtils.d("Jasscan", "开始搜索设备");
        // Per-run state is reset here. With canScanBroad false, a run that gets no advertisement
        // before evaluation fails with 919.
        pairTimes = 0;
        isCheckingScanList = false;
        canScanBroad = false;
        // When the current target is pairing, the business switches to broadcast scanning and a
        // BUSINESS_CHANGE intent is sent through BroadCastManager.
        if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_PAIR) {
            BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_SCAN_BROADCAST);
            Intent intent = new Intent("BUSINESS_CHANGE");
            BroadCastManager.getInstance().sendBroadCast(intent);
        }
        LogUtils.d("Jasscan", "蓝牙扫描scanState:" + scanState);
        //已经在扫描了，不必再次启动
        if (scanState == STATE_SCAN_ING) {
            // A second call while a scan runs does not restart it. The running scan is stopped and
            // 902 is reported, so the caller has to start again; businessCallBack, connect and the
            // stop count were already overwritten above.
            stopBleScan();
            if (OPGATTAdapter.getInstance().getTopCallBack() != null) {
                LogUtils.d("jas", "gatt连接错误902=====1");
                OPGATTAdapter.getInstance().getTopCallBack().onFail(902, null, null);
            }
            return;
        }
        // New callback objects are bound to this run's businessCallBack; that reference is what
        // they pass on when they trigger the early check.
        leScannerCallback = new OPBLEScanAdapter2(businessCallBack);
        ScanAdapter = new OPBLEScanAdapter(businessCallBack);
        //清除缓存的设备和默认排除网络ID
        DeviceManager.getInstance().initScanList();
        DeviceManager.getInstance().initBriefList();
        DeviceManager.getInstance().initUnGiveNetWorkIDs();
        OPGATTAdapter.getInstance().setAllowCallBack(true);
        try {
            //step1 搜索广播数据
            if (BLEApplication.BLEadapter != null) {
                // stopBleScan clears scanState, scanThread, mJustScan and the handler queue, so it
                // has to run before scanState is set to STATE_SCAN_ING. In the other order, the
                // callbacks would ignore every record.
                stopBleScan();
                scanState = STATE_SCAN_ING;
                try {
                    // Waits 500 ms on the calling thread between stopping and starting the
                    // scanners. If interrupted, SystemClock.sleep still waits 500 ms because it
                    // ignores interrupts.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    SystemClock.sleep(500);
                }
                // Both scanner APIs are started and feed the same parse path, so one device can be
                // parsed twice per broadcast. addDeviceToScanList only reports onSuccess when the
                // list size actually changed.
                BLEApplication.BLEadapter.getBluetoothLeScanner().startScan(leScannerCallback);
                BLEApplication.BLEadapter.startLeScan(ScanAdapter);
                // Without a forced MAC, a check thread is started only in connect mode. With
                // connect false the scan runs until stopBleScan, and results go out through
                // onSuccess as they arrive.
                if (!isConfirmMac) {
                    if (connect) {
                        checkScanListInTime(businessCallBack, delayTime);
                    }
                } else {
                    //强制MAC添加到扫描列表
                    BridgeDevice bridgeDevice = new BridgeDevice();
                    // The forced device goes into the list from the confirm fields alone, with no
                    // RSSI. The check runs after 1 ms, so pairing begins almost at once without
                    // waiting for its advertisement.
                    bridgeDevice.setMac(confirmConnectMac);
                    bridgeDevice.setCls(confirmConnectCls);
                    bridgeDevice.setSku(confirmConnectSku);
                    DeviceManager.getInstance().addScanDeviceToList(bridgeDevice);
                    checkScanListInTime(businessCallBack, 1);
                }
            } else {
                // With no adapter, error 906 goes to businessCallBack directly and scanState is
                // left as it was.
                businessCallBack.onFail(906, null, null);
            }
        } catch (Exception ex) {
            //失败
            stopBleScan();
            // Any exception from starting the scanners stops scanning, drops the GATT link and
            // reports 903 to the top callback.
            OPGATTAdapter.getInstance().disConnect();
            if (OPGATTAdapter.getInstance().getTopCallBack() != null) {
                LogUtils.d("jas", "gatt连接错误903=====2");
                OPGATTAdapter.getInstance().getTopCallBack().onFail(903, null, null);
            }
        }
    }

    /**
     * 决定搜索几台设备停止
     *
     * @param stopNum
     * @return
     */
    private int getStopNum(int stopNum) {
        // In the OTA target stopNum is returned unchanged. Otherwise the rules apply in order: a
        // request below NUM_MAX_NORMAL is used as is, and the pairing target gives 10. Failing
        // both, the count of connected BLE devices decides: up to 10 gives 3, 11 to 30 gives 6,
        // more gives 10. Example: stopNum 5, target neither OTA nor pairing, 12 connected devices
        // gives 6.
        if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SMATRHOME_OTA) {
            return stopNum;
        } else if (stopNum < NUM_MAX_NORMAL) {
            return stopNum;
        } else if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_PAIR) {
            return 10;
        } else {
            //已连接设备不超过10台，返回3
            int connectListSize = DeviceManager.getInstance().getBleList(false).size();
            if (connectListSize <= 10) {
                return NUM_MAX_NORMAL;
            } else if (connectListSize <= 30) {
                return 6;
            }
        }
        return 10;
    }

    /**
     * 超时多久后检查搜索到的设备列表并连接
     *
     * @param businessCallBack
     * @param delayTime
     */
    private void checkScanListInTime(IMsgCallBack businessCallBack, int delayTime) {
        //清空未完成线程，开始新线程，避免阻塞
        if (scanThread != null) {
            // Interrupting the previous check thread cuts its sleep short. When delayTime is 0,
            // scanThread is not replaced, so that thread still matches scanThread on waking and
            // evaluates the list at once.
            scanThread.interrupt();
        }
        // Delay 0 is how the scan callbacks ask for an early evaluation: the interrupt above is
        // its whole effect and no new thread is made. If no thread was waiting, nothing happens.
        if (delayTime == 0) {
            return;
        }
        //搜索线程开启，不再继续开始新线程，等待结果返回
        if (isCheckingScanList) {
            // Once a run's evaluation has started the flag stays set, so later calls in the same
            // run return here until beginScanAndConnect resets it.
            LogUtils.d("Jasscan", "在检查扫描列表中");
            return;
        }
        // The thread sleeps for delayTime ms, then stops the scan, filters the list and pairs. All
        // outcomes are delivered from this background thread, not the main thread.
        Thread checkThread = new Thread(new Runnable() {
            // Stays true for an empty list, so an empty list takes the all-panels branch and ends
            // in the no-device report.
            private boolean allPanel;

            @Override
            public void run() {
                LogUtils.d("Jasscan", hashCode() + " checkScanListInTime run: ===================================================delayTime:" + delayTime);
                try {
                    // An interrupt only ends the sleep early. The exception is swallowed, and
                    // evaluation continues if this thread is still current.
                    Thread.sleep(delayTime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // Leaves without doing anything if a newer check replaced scanThread or
                // stopBleScan cleared it during the sleep.
                if (Thread.currentThread() != scanThread) {
                    LogUtils.d("Jasscan", hashCode() + " 扫描已停止，线程退出");
                    return;
                }
                // Scanning stops before the list is read, and scanState becomes STATE_SCAN_STOP,
                // so callbacks ignore records that arrive while the list is filtered and sorted.
                stopBleScan();
                if (!isCheckingScanList) {
                    LogUtils.d("Jasscan", hashCode() + " !isCheckingScanList");
                    isCheckingScanList = true;
                    //循环遍历设备，判断是否全是面板
                    List<BridgeDevice> connectDevices = DeviceManager.getInstance().getScanList();
                    allPanel = true;
                    // A single non-panel device clears allPanel, and only then are panels removed.
                    // A list of nothing but panels is kept whole, so one of them can be paired.
                    for (int i = 0; i < connectDevices.size(); i++) {
                        if (!SKUUtil.isPanel(connectDevices.get(i).getCls(), connectDevices.get(i).getSku())) {
                            allPanel = false;
                            break;
                        }
                    }
                    List<BridgeDevice> overWindowDevices = new ArrayList<>();
                    //非全部面板，则移除面板
                    if (!allPanel) {
                        LogUtils.d("Jasscan", hashCode() + " 不全是面板，开始剔除面板");
                        // After each removal i is stepped back, so the element that shifted into
                        // index i is also checked. Example: [panel, lamp] removes the panel at
                        // i=0, steps back to -1, and the loop then checks the lamp at i=0.
                        for (int i = 0; i < connectDevices.size(); i++) {
                            if (SKUUtil.isPanel(connectDevices.get(i).getCls(), connectDevices.get(i).getSku())) {
                                connectDevices.remove(i);
                                i--;
                            } else if (BusinessManager.getInstance().getNetType() == 0 && BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_PAIR) {
                                if (!connectDevices.get(i).isWindow()) {
                                    overWindowDevices.add(connectDevices.get(i));
                                    connectDevices.remove(i);
                                    i--;
                                    isHasOverWindowDevice = true;
                                }
                            }
                        }
                    } else {
                        LogUtils.d("Jasscan", hashCode() + " 全是面板或没有设备");
                    }
                    if (connectDevices != null && connectDevices.size() != 0) {
                        LogUtils.d("Jasscan", hashCode() + " 有新设备，停止搜索，选择信号最好的设备连接");
                        //停止搜索，选择信号最好的设备连接
                        final List<BridgeDevice> finalScanDevices = ListUtil.sortListByRssi(connectDevices);
                        // For the OTA and BLE-config targets, only an entry whose MAC matches
                        // confirmConnectMac, ignoring case, may be paired. If several match, the
                        // last in sorted order wins; if none does, the run fails like an empty
                        // list.
                        if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SMATRHOME_OTA || BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SMATRHOME_BLE_CONFIG) {
                            LogUtils.d("Jasscan", hashCode() + " 智家选择固定连接,需要连接到设备：" + confirmConnectMac);
                            connectDevice = null;
                            for (BridgeDevice bridgeDevice : finalScanDevices) {
                                if (bridgeDevice != null && bridgeDevice.getMac().equalsIgnoreCase(OPScanAdapter.this.confirmConnectMac)) {
                                    LogUtils.d("Jasscan", hashCode() + " 智家选择固定连接mac:" + OPScanAdapter.this.confirmConnectMac + " issig:" + bridgeDevice.isSig());
                                    connectDevice = bridgeDevice;
                                }
                            }
                            if (connectDevice == null) {
                                LogUtils.d("Jasscan", hashCode() + " 没有新设备，停止搜索");
                                isConfirmMac = false;
                                // Failure code choice: 909 with the removed devices when the
                                // window filter moved any out, else 902 if advertisements were
                                // seen, else 919. The GATT retry count is reset to 0 in each case.
                                if (!isHasOverWindowDevice) {
                                    OPGATTAdapter.getInstance().setRetryGattTimes(0);
                                    if (canScanBroad) {
                                        LogUtils.d("Jasscan", hashCode() + " 没有可连接设备");
                                        if (OPGATTAdapter.getInstance().getTopCallBack() != null) {
                                            LogUtils.d("jas", "gatt连接错误902=====2");
                                            OPGATTAdapter.getInstance().getTopCallBack().onFail(902, null, null);
                                        }
                                    } else {
                                        LogUtils.d("Jasscan", hashCode() + " 无法扫描广播");
                                        if (OPGATTAdapter.getInstance().getTopCallBack() != null) {
                                            LogUtils.d("jas", "gatt连接错误919=====1");
                                            OPGATTAdapter.getInstance().getTopCallBack().onFail(919, null, null);
                                        }
                                    }
                                } else {
                                    LogUtils.d("Jasscan", hashCode() + " 有过窗口设备");
                                    isHasOverWindowDevice = false;
                                    OPGATTAdapter.getInstance().setRetryGattTimes(0);
                                    if (OPGATTAdapter.getInstance().getTopCallBack() != null) {
                                        OPGATTAdapter.getInstance().getTopCallBack().onFail(909, null, overWindowDevices);
                                    }
                                }
                                // Target and business go back to NONE after the failure report, on
                                // both failure paths.
                                BusinessManager.getInstance().setCurrentTarget(BusinessManager.TARGET_NONE);
                                BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_NONE);
                                return;
                            }
                        } else {
                            // Outside those targets, the device at curConnectDevicePos is taken
                            // without a MAC check.
                            connectDevice = finalScanDevices.get(curConnectDevicePos);
                        }
                        if (connectDevice == null) return;
                        // The old GATT link is closed with the state type set to manual break
                        // first; each retry below repeats the same two steps in the same order.
                        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                        OPGATTAdapter.getInstance().disConnect();
                        LogUtils.d("Jasscan", hashCode() + " 当前连接设备mac:" + connectDevice.getMac()
                                + " " + connectDevice.hashCode() + " class:" + connectDevice.getCls() + " sku:" + connectDevice.getSku() + " issig:" + connectDevice.isSig());
                        // The forced-MAC flag is consumed here, so a later scan is not limited to
                        // that MAC unless isConfirmMac is called again.
                        isConfirmMac = false;
                        // The same anonymous callback is passed to each retry through pair(this),
                        // so pairTimes counts failures across all devices tried in this run.
                        connectDevice.pair(new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String message, List<?> data) {
                                //连接成功
                                pairTimes = 0;
                                // Success reports 200 with no data, and the chosen device stays in
                                // connectDevice.
                                businessCallBack.onSuccess(200, null, null);
                            }

                            @Override
                            public void onFail(int code, String message, List<?> data) {
                                //连接失败再次连接(不能无限次，不然到哪天是个头)
                                pairTimes++;
                                LogUtils.d("Jasscan", hashCode() + " 登录失败次数：" + pairTimes);
                                // At most three attempts in total: the first two failures retry
                                // and the third reports 907. A retry picks pairTimes modulo the
                                // list size, so with three devices the order is index 0, 1, 2, and
                                // with two it is 0, 1, 0.
                                if (pairTimes < 3) {
                                    OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                                    OPGATTAdapter.getInstance().disConnect();
                                    if (finalScanDevices.size() > 1) {
                                        connectDevice = finalScanDevices.get(pairTimes % finalScanDevices.size());
                                        StringBuilder builder = new StringBuilder(hashCode() + "");
                                        if (connectDevice != null) {
                                            builder.append(" 配对失败，新连接设备mac:");
                                            builder.append(connectDevice.getMac());
                                            connectDevice.pair(this);
                                        } else {
                                            builder.append(" 配对失败，设备为 null");
                                        }
                                        LogUtils.d("Jasscan", builder.toString());

                                    } else {
                                        // With a single candidate, the first failure already ends
                                        // the run with 907; the same device is not retried.
                                        businessCallBack.onFail(907, message, data);
                                        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                                        LogUtils.d("Jasscan", "13");
                                        OPGATTAdapter.getInstance().disConnect();
                                    }
                                } else {
                                    // On the third failure, 907 carries the last message and data,
                                    // then the GATT link is closed.
                                    businessCallBack.onFail(907, message, data);
                                    OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                                    LogUtils.d("Jasscan", "14");
                                    OPGATTAdapter.getInstance().disConnect();
                                }
                            }

                        });
                    } else {
                        // The list is empty after filtering; the code is chosen as for a missing
                        // forced MAC.
                        LogUtils.d("Jasscan", hashCode() + " 没有新设备，停止搜索");
                        //没有新设备加入
                        isConfirmMac = false;
                        if (!isHasOverWindowDevice) {
                            //如果没有可连接的设备，返回失败
                            OPGATTAdapter.getInstance().setRetryGattTimes(0);
                            if (canScanBroad) {
                                LogUtils.d("Jasscan", hashCode() + " 没有可连接设备");
                                if (OPGATTAdapter.getInstance().getTopCallBack() != null) {
                                    LogUtils.d("jas", "gatt连接错误902=====2");
                                    OPGATTAdapter.getInstance().getTopCallBack().onFail(902, null, null);
                                }
                            } else {
                                LogUtils.d("Jasscan", hashCode() + " 无法扫描广播");
                                if (OPGATTAdapter.getInstance().getTopCallBack() != null) {
                                    LogUtils.d("jas", "gatt连接错误919=====1");
                                    OPGATTAdapter.getInstance().getTopCallBack().onFail(919, null, null);
                                }
                            }
                        } else {
                            LogUtils.d("Jasscan", hashCode() + " 有过窗口设备");
                            isHasOverWindowDevice = false;
                            OPGATTAdapter.getInstance().setRetryGattTimes(0);
                            if (OPGATTAdapter.getInstance().getTopCallBack() != null) {
                                OPGATTAdapter.getInstance().getTopCallBack().onFail(909, null, overWindowDevices);
                            }
                        }
                        //回调后重置currentTarget
                        BusinessManager.getInstance().setCurrentTarget(BusinessManager.TARGET_NONE);
                        BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_NONE);
                    }
                } else {
                    // Reached when the flag was already set, by an earlier evaluation or by
                    // setIsCheckingScanList. This thread does no evaluation and clears the flag so
                    // a later check can run.
                    isCheckingScanList = false;
                    LogUtils.d("Jasscan", hashCode() + " run中断");
                }
            }
        });
        // scanThread is set before start so that the identity check after sleeping sees this
        // thread.
        scanThread = checkThread;
        checkThread.start();
    }

    /**
     * 停止搜索
     */
    public void stopBleScan() {
        // Resets scan-only mode, the state and the pending check thread, and empties the handler
        // queue, then stops both scanners.
        LogUtils.d(TAG, "停止扫描");
        mJustScan = false;
        scanState = STATE_SCAN_STOP;
        scanThread = null;
        looperCallbackHandler.removeCallbacksAndMessages(null);
        // getBluetoothLeScanner returns null when Bluetooth is off, and the adapter field may be
        // null. The resulting exception is caught and logged, and the state is already reset
        // above.
        try {
            BLEApplication.BLEadapter.getBluetoothLeScanner().stopScan(leScannerCallback);
            BLEApplication.BLEadapter.stopLeScan(ScanAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.d(TAG, "停止扫描出错:" + ex.getLocalizedMessage());
        }
    }


    /**
     * Callbacks process records only while this is STATE_SCAN_ING, and the periodic scan-only
     * report reposts itself only in that state.
     */
    public void setScanState(int scanState) {
        LogUtils.d("Jas", "现在的扫描状态: " + scanState);
        this.scanState = scanState;
    }

    private void checkScanBroadInProject() {
        // Reads the scan list and writes the same list back through setScanList; called after
        // every parsed record in connect mode.
        List<BridgeDevice> scannedList = DeviceManager.getInstance().getScanList();
        DeviceManager.getInstance().setScanList(scannedList);
    }

    /**
     * 广播解析时保存扫描到的设备
     *
     * @param bluetoothDevice
     * @param rssi
     */
    private void addDeviceToScanList(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecordBytes) {
        //解析广播
        if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SMATRHOME_OTA) {
            // The OTA target has its own parse, which skips the byte-2 type check and the company
            // identifier test and keeps any record with rssi above -85. Other targets use the
            // filtered branch further below.
            if (scanRecordBytes != null && scanRecordBytes.length > 0) {
                LogUtils.d("Jas", "OTA新设备广播 mac: " + bluetoothDevice.getAddress().replace(":", "") + " rssi:" + rssi
                        + " ->" + ByteUtil.byteToHexStringNoBlank(scanRecordBytes));
                //解析自定义广播
                int length = ByteUtil.byteToInt(scanRecordBytes[3]);
                posMeshType = 4;
                int mesh_type = ByteUtil.byteToInt(scanRecordBytes[4]);
                this.meshType = mesh_type;
                int versionLength = 1;
                int addOffset = 5;
                // Offsets for mesh type 9 with length byte L = 2: company id at 8, mesh node 10,
                // MAC 12 to 17, pair status 18, class 23, sku 25, one-byte shortId 27, version 28.
                if (mesh_type == 9) {
                    this.posCompanyIdentifier = length + 6;
                } else {
                    // For mesh type 3 with meshData 10264 or 10008, the company id follows a third
                    // part whose length is read at L + 4. Example with L = 2 and third length 3:
                    // company id 12, node 14, MAC 16, pair 22, class 23, sku 25, two-byte shortId
                    // 27, version 29.
                    if (mesh_type == 3) {
                        this.meshData = ByteUtil.byte2ToInt(scanRecordBytes, posMeshType + 1);
                        if (meshData == 10264 || meshData == 10008) {
                            versionLength = 2;
                            int thirdLength = ByteUtil.byteToInt(scanRecordBytes[length + 4]);
                            LogUtils.d("Jassig", "thirdPartLength:" + thirdLength);
                            this.posCompanyIdentifier = length + 3 + thirdLength + 4;
                            addOffset = 1;
                        }
                    }
                }
                this.posMeshNode = posCompanyIdentifier + 2;
                this.posBlueMac = posCompanyIdentifier + 4;
                this.posPairStatus = posCompanyIdentifier + 10;
                this.posClass = posPairStatus + addOffset;
                this.posSku = posClass + 2;
                this.posShortId = posClass + 4;
                this.posVersion = posShortId + versionLength;
                // These are defaults. The mesh-node check further down sets posCapability and
                // posFactoryTest again and derives bleChildrenNetwork from posFactoryTest.
                posCapability = posVersion + 2;
                posFactoryTest = posVersion + 3;
                bleChildrenNetwork = posVersion + 4;
                short mesh_node, cls, sku;
                int shortId, version;
                byte pairStatus = 0;
                try {
                    byte supportFast = 0;
                    try {
                        // supportFast is bit 0 of byte 14 of the mesh service data. A null or
                        // empty result leaves it 0. Data shorter than 16 bytes makes the copy
                        // throw, and the inner catch absorbs that, again leaving 0.
                        byte[] mesh_service_data = MeshUtils.getMeshServiceData(scanRecordBytes, true);
                        Log.d("covertDevice--serviceData----:", bluetoothDevice.getAddress() + "-----" + ByteUtil.byteToHexTowStringNoBlank(mesh_service_data));
                        if (mesh_service_data != null && mesh_service_data.length != 0) {
                            byte[] serviceData = new byte[16];
                            System.arraycopy(mesh_service_data, 0, serviceData, 0, Math.min(16, 16));
                            Log.d("`covertDevice---serviceData---1---`:", ByteUtil.byteToHexTowStringNoBlank(serviceData));
                            supportFast = (byte) (serviceData[14] & 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ByteUtil.byteToShort(scanRecordBytes, this.posCompanyIdentifier);
                    mesh_node = ByteUtil.byteToShort(scanRecordBytes, posMeshNode);
                    cls = ByteUtil.byteToShort(scanRecordBytes, this.posClass);
                    sku = ByteUtil.byteToShort(scanRecordBytes, this.posSku);
                    // The two-byte layout stores shortId in two bytes; otherwise a single byte is
                    // read.
                    if (versionLength == 2) {
                        shortId = ByteUtil.byte2ToInt(scanRecordBytes, posShortId);
                    } else {
                        shortId = ByteUtil.byteToInt(scanRecordBytes[posShortId]);
                    }
                    // version is read from two bytes at posVersion. A record too short for this
                    // throws, and the outer catch drops the advertisement.
                    version = ByteUtil.byte2ToInt(scanRecordBytes, posVersion);
                    int supportGattIdentify = 0;
                    // BLE_2_WIFI and BLE_2_ETH nodes have a capability byte at version + 2 whose
                    // bit 0 sets supportGattIdentify, with the factory test at version + 3. SIG
                    // and all other nodes read the factory test at version + 2 and leave
                    // supportGattIdentify 0.
                    if (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_BLE_2_WIFI)
                            || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_BLE_2_ETH)) {
                        posCapability = posVersion + 2;
                        posFactoryTest = posVersion + 3;
                        if (scanRecordBytes.length > posCapability) {
                            byte capability = scanRecordBytes[posCapability];
                            supportGattIdentify = (ByteUtil.byteToInt(capability) & 0x01) == 0x01 ? 1 : 0;
                        }
                    } else if (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_SIG)) {
                        posCapability = posVersion + 2;
                        posFactoryTest = posVersion + 2;
                    } else {
                        posCapability = posVersion + 2;
                        posFactoryTest = posVersion + 2;
                    }
                    bleChildrenNetwork = posFactoryTest + 1;
                    int fctTestResult = -1;
                    int machineTestResult = -1;
                    int posFactoryTestResult = 0;
                    // A missing byte leaves both results at -1. Otherwise bits 0-1 give
                    // fctTestResult and bits 2-3 give machineTestResult; for example 0x06 gives 2
                    // and 1.
                    if (scanRecordBytes.length > posFactoryTest) {
                        //-1 没有测试 0 测试失败 1 测试成功
                        posFactoryTestResult = ByteUtil.byteToInt(scanRecordBytes[posFactoryTest]);
                        fctTestResult = posFactoryTestResult & 0x03;
                        machineTestResult = (posFactoryTestResult & (0x03 << 2)) >> 2;
                    }
                    int bleChildrenNetworkStatus = 0;
                    int bleChildrenNetworkCount = 0;
                    // The low six bits are the children count (0 to 63) and bit 7 is the status;
                    // for example 0x85 gives count 5, status 1. A missing byte leaves both 0.
                    if (scanRecordBytes.length > bleChildrenNetwork) {
                        int byteToInt = ByteUtil.byteToInt(scanRecordBytes[bleChildrenNetwork]);
                        bleChildrenNetworkCount = byteToInt & 0x3F;
                        bleChildrenNetworkStatus = (byteToInt & (0x01 << 7)) >> 7;
                    }
                    //只收集rssi大于-85
                    if (rssi > -85) {
                        // Pair status is the byte at posPairStatus for mesh type 9, fixed at 1 for
                        // type 3 with meshData 10264, and 0 otherwise, including 10008.
                        if (meshType == 9) {
                            pairStatus = scanRecordBytes[posPairStatus];
                        } else if (meshType == 3 && meshData == 10264) {
                            pairStatus = 1;
                        }
                        // The copy throws when the record is shorter than posBlueMac + 6, which
                        // drops the advertisement through the outer catch.
                        byte[] blueMacByte = new byte[6];
                        System.arraycopy(scanRecordBytes, posBlueMac, blueMacByte, 0, 6);
                        // isSig is true only for mesh type 3 with meshData 10008 or 10264.
                        boolean isSig = false;
                        if (meshType == 3) {
                            if (meshData == 10008 || meshData == 10264) {
                                isSig = true;
                            }
                        }
                        try {
                            LogUtils.d(TAG, "class:" + cls + " sku:" + sku + " isPair: " + pairStatus +
                                    "mac :" + bluetoothDevice.getAddress().replace(":", "") + " " + rssi
                                    + " shortId:" + shortId + " meshType:" + meshType + " meshData:" + meshData + " issig:" + isSig
                                    + " supportGattIdentify:" + supportGattIdentify + " posFactoryTestResult: " + posFactoryTestResult + " bleChildrenNetworkCount:" + bleChildrenNetworkCount + " bleChildrenNetworkStatus:" + bleChildrenNetworkStatus
                                    + " version:" + version + " bleRecordData: " + ByteUtil.byteToHexStringNoBlank(scanRecordBytes));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //如果强制连接mac并且搜索到的mac正好是该MAC 才会添加进列表
                        LogUtils.d("Jas", "是否强制mac: " + isConfirmMac);
                        // With a forced MAC, only the matching advertisement is added, and nothing
                        // is reported through onSuccess; every other record is dropped.
                        if (isConfirmMac) {
                            LogUtils.d("Jas", "强制连接MAC：" + confirmConnectMac);
                            if (bluetoothDevice.getAddress().replace(":", "").equalsIgnoreCase(confirmConnectMac)) {
                                BridgeDevice bridgeDevice = new BridgeDevice();
                                bridgeDevice.setMac(bluetoothDevice.getAddress().replace(":", ""));
                                bridgeDevice.setRssi(rssi);
                                bridgeDevice.setCls(cls);
                                bridgeDevice.setSku(sku);
                                bridgeDevice.setSupportFast(supportFast);
                                bridgeDevice.setSupportGattIdentify(supportGattIdentify);
                                bridgeDevice.setVersion(version);
                                bridgeDevice.setShortId((short) shortId);
                                bridgeDevice.setBroadName(bluetoothDevice.getName());
                                bridgeDevice.setSig(isSig);
                                bridgeDevice.setNet(pairStatus);
                                bridgeDevice.fctTestResult = fctTestResult;
                                bridgeDevice.machineTestResult = machineTestResult;
                                bridgeDevice.setPosFactoryTestResult(posFactoryTestResult);
                                bridgeDevice.setBleChildrenNetworkCount(bleChildrenNetworkCount);
                                bridgeDevice.setBleChildrenNetworkStatus(bleChildrenNetworkStatus);
                                DeviceManager.getInstance().addScanDeviceToList(bridgeDevice);
                            }
                            return;
                        }
                        BridgeDevice bridgeDevice = new BridgeDevice();
                        bridgeDevice.setMac(bluetoothDevice.getAddress().replace(":", ""));
                        bridgeDevice.setRssi(rssi);
                        bridgeDevice.setCls(cls);
                        bridgeDevice.setVersion(version);
                        bridgeDevice.setSku(sku);
                        bridgeDevice.setSupportFast(supportFast);
                        bridgeDevice.setShortId((short) shortId);
                        bridgeDevice.setBroadName(bluetoothDevice.getName());
                        bridgeDevice.setSupportGattIdentify(supportGattIdentify);
                        bridgeDevice.setSig(isSig);
                        bridgeDevice.setNet(pairStatus);
                        bridgeDevice.fctTestResult = fctTestResult;
                        bridgeDevice.machineTestResult = machineTestResult;
                        bridgeDevice.setPosFactoryTestResult(posFactoryTestResult);
                        bridgeDevice.setBleChildrenNetworkCount(bleChildrenNetworkCount);
                        bridgeDevice.setBleChildrenNetworkStatus(bleChildrenNetworkStatus);
                        // Comparing sizes before and after the add shows whether this
                        // advertisement created a new entry. Only then, and only when not
                        // connecting, is the whole list reported.
                        int beforeSize = DeviceManager.getInstance().getScanList().size();
                        DeviceManager.getInstance().addScanDeviceToList(bridgeDevice);
                        int afterSize = DeviceManager.getInstance().getScanList().size();
                        //如果是扫描到多个设备 则给全部回调
                        if (!connect && beforeSize != afterSize) {
                            businessCallBack.onSuccess(200, null, DeviceManager.getInstance().getScanList());
                        }
                    }
                    // Normal exit. The catch below only logs parse errors, so a malformed record
                    // is skipped without a report.
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtils.d(TAG, "解析广播包出错:" + ex.getLocalizedMessage());
                }
            }
        } else {
            if (scanRecordBytes != null && scanRecordBytes.length > 0) {
                LogUtils.d("Jas", "新设备广播 mac: " + bluetoothDevice.getAddress().replace(":", "") + " ->" + ByteUtil.byteToHexStringNoBlank(scanRecordBytes));
                // Outside OTA, only records whose byte 2 is 5 or 6 are parsed; all others are
                // ignored.
                int adType = ByteUtil.byteToInt(scanRecordBytes[2]);
                //解析自定义广播
                if (adType == 6 || adType == 5) {
                    int length = ByteUtil.byteToInt(scanRecordBytes[3]);
                    posMeshType = 4;
                    int mesh_type = ByteUtil.byteToInt(scanRecordBytes[4]);
                    this.meshType = mesh_type;
                    int addOffSet = 5;
                    int versionLength = 1;
                    if (mesh_type == 9) {
                        this.posCompanyIdentifier = length + 6;
                    } else {
                        if (mesh_type == 3) {
                            this.meshData = ByteUtil.byte2ToInt(scanRecordBytes, posMeshType + 1);
                            if (meshData == 10264 || meshData == 10008) {
                                versionLength = 2;
                                int thirdLength = ByteUtil.byteToInt(scanRecordBytes[length + 4]);
                                LogUtils.d("Jassig", "thirdPartLength:" + thirdLength);
                                this.posCompanyIdentifier = length + 3 + thirdLength + 4;
                                addOffSet = 1;
                            }
                        }
                    }
                    this.posMeshNode = posCompanyIdentifier + 2;
                    this.posBlueMac = posCompanyIdentifier + 4;
                    this.posPairStatus = posCompanyIdentifier + 10;
                    this.posClass = posPairStatus + addOffSet;
                    this.posSku = posClass + 2;
                    this.posShortId = posClass + 4;
                    this.posVersion = posShortId + versionLength;
                    posCapability = posVersion + 2;
                    // The defaults sit one byte later than in the OTA branch, but the mesh-node
                    // check below overwrites both, so the final offsets match.
                    posFactoryTest = posVersion + 4;
                    bleChildrenNetwork = posVersion + 5;
                    short company_identifier;
                    short mesh_node;
                    short cls;
                    short sku;
                    int shortId;
                    int version;
                    int supportGattIdentify;
                    byte pairStatus = 0;
                    try {
                        byte supportFast = 0;
                        try {
                            byte[] mesh_service_data = MeshUtils.getMeshServiceData(scanRecordBytes, true);
                            Log.d("covertDevice--serviceData----:", bluetoothDevice.getAddress() + "-----" + ByteUtil.byteToHexTowStringNoBlank(mesh_service_data));
                            if (mesh_service_data != null && mesh_service_data.length != 0) {
                                byte[] serviceData = new byte[16];
                                System.arraycopy(mesh_service_data, 0, serviceData, 0, Math.min(16, 16));
                                Log.d("`covertDevice---serviceData---1---`:", ByteUtil.byteToHexTowStringNoBlank(serviceData));
                                supportFast = (byte) (serviceData[14] & 1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Unlike the OTA branch, the company identifier is kept here and decides
                        // acceptance below.
                        company_identifier = ByteUtil.byteToShort(scanRecordBytes, this.posCompanyIdentifier);
                        mesh_node = ByteUtil.byteToShort(scanRecordBytes, posMeshNode);
                        cls = ByteUtil.byteToShort(scanRecordBytes, this.posClass);
                        sku = ByteUtil.byteToShort(scanRecordBytes, this.posSku);
                        if (versionLength == 2) {
                            shortId = ByteUtil.byte2ToInt(scanRecordBytes, posShortId);
                        } else {
                            shortId = ByteUtil.byteToInt(scanRecordBytes[posShortId]);
                        }
                        version = ByteUtil.byte2ToInt(scanRecordBytes, posVersion);
                        if (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_BLE_2_WIFI)
                                || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_BLE_2_ETH)) {
                            supportGattIdentify = 0;
                            posCapability = posVersion + 2;
                            posFactoryTest = posVersion + 3;
                            if (scanRecordBytes.length > posCapability) {
                                byte capability = scanRecordBytes[posCapability];
                                // supportGattIdentify is bit 0 of the capability byte, or 0 when
                                // the record ends before it.
                                supportGattIdentify = (ByteUtil.byteToInt(capability) & 0x01);
                            }
                        } else if (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_SIG)) {
                            supportGattIdentify = 0;
                            posCapability = posVersion + 2;
                            posFactoryTest = posVersion + 2;
                        } else {
                            supportGattIdentify = 0;
                            posCapability = posVersion + 2;
                            posFactoryTest = posVersion + 2;
                        }
                        bleChildrenNetwork = posFactoryTest + 1;
                        int fctTestResult = -1;
                        int machineTestResult = -1;
                        int posFactoryTestResult = 0;
                        if (scanRecordBytes.length > posFactoryTest) {
                            //-1 没有测试 0 测试失败 1 测试成功
                            posFactoryTestResult = ByteUtil.byteToInt(scanRecordBytes[posFactoryTest]);
                            fctTestResult = posFactoryTestResult & 0x03;
                            machineTestResult = (posFactoryTestResult & (0x03 << 2)) >> 2;
                        }
                        int bleChildrenNetworkStatus = 0;
                        int bleChildrenNetworkCount = 0;
                        if (scanRecordBytes.length > bleChildrenNetwork) {
                            int byteToInt = ByteUtil.byteToInt(scanRecordBytes[bleChildrenNetwork]);
                            bleChildrenNetworkCount = byteToInt & 0x3F;
                            bleChildrenNetworkStatus = (byteToInt & (0x01 << 7)) >> 7;
                        }
                        // Records continue only in the OTA target or when SKUUtil.isDeviceOfCL
                        // accepts the device DeviceFactory gives for sku and cls.
                        // CODE_COMPANY_IDENTIFIER_IXVIZO and _NEW then pass at any rssi. _TEMP
                        // also needs one of the four NODE_MESH values and rssi above -85, so _TEMP
                        // with NODE_MESH_IXVIZO at -90 is dropped.
                        if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SMATRHOME_OTA || SKUUtil.isDeviceOfCL(DeviceFactory.getInstance().getDevice(sku, cls))) {
                            //只关心欧普自定义的公司标识；临时公司标识还需匹配mesh_node且rssi大于-85
                            if (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(company_identifier)).equalsIgnoreCase(CODE_COMPANY_IDENTIFIER_IXVIZO)
                                    || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(company_identifier)).equalsIgnoreCase(CODE_COMPANY_IDENTIFIER_IXVIZO_NEW)
                                    || (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(company_identifier)).equalsIgnoreCase(CODE_COMPANY_IDENTIFIER_IXVIZO_TEMP)
                                    && (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_IXVIZO) || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_SIG) || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_BLE_2_WIFI) || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_BLE_2_ETH))
                                    && rssi > -85)) {
                                //演示模式下过滤传感器
                                if (BLEApplication.mode == 1 && SKUUtil.isSensor(cls, sku)) {
                                    return;
                                }
                                // Same pair status rule as the OTA branch: the byte at
                                // posPairStatus for type 9, 1 for type 3 with meshData 10264, else
                                // 0.
                                if (meshType == 9) {
                                    pairStatus = scanRecordBytes[posPairStatus];
                                } else if (meshType == 3 && meshData == 10264) {
                                    pairStatus = 1;
                                }
                                byte[] blueMacByte = new byte[6];
                                System.arraycopy(scanRecordBytes, posBlueMac, blueMacByte, 0, 6);
                                boolean isSig = false;
                                if (meshType == 3) {
                                    if (meshData == 10008 || meshData == 10264) {
                                        isSig = true;
                                    }
                                }
                                try {
                                    LogUtils.d(TAG, "class:" + cls + " sku:" + sku + " isPair: " + pairStatus +
                                            "mac :" + bluetoothDevice.getAddress().replace(":", "") + " " + rssi
                                            + " shortId:" + shortId + " meshType:" + meshType + " meshData:" + meshData + " issig:" + isSig
                                            + " supportGattIdentify:" + supportGattIdentify + " posFactoryTestResult: " + posFactoryTestResult + " bleChildrenNetworkCount:" + bleChildrenNetworkCount + " bleChildrenNetworkStatus:" + bleChildrenNetworkStatus + " verison:" + version + " bleRecordData: " + ByteUtil.byteToHexStringNoBlank(scanRecordBytes));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Net type 0 keeps records with pair status 0 or 2 and marks
                                // status 0 as window; this path ignores the forced MAC and never
                                // calls onSuccess. Net type 1 keeps only status 1, applies the
                                // forced MAC and reports growth when not connecting. Any other net
                                // type adds nothing.
                                if (BusinessManager.getInstance().getNetType() == 0) {
                                    if (pairStatus == 0 || pairStatus == 2) {
                                        BridgeDevice bridgeDevice = new BridgeDevice();
                                        bridgeDevice.setMac(bluetoothDevice.getAddress().replace(":", ""));
                                        bridgeDevice.setRssi(rssi);
                                        bridgeDevice.setCls(cls);
                                        bridgeDevice.setSku(sku);
                                        bridgeDevice.setSupportFast(supportFast);
                                        bridgeDevice.setSupportGattIdentify(supportGattIdentify);
                                        bridgeDevice.setVersion(version);
                                        bridgeDevice.setShortId((short) shortId);
                                        bridgeDevice.setBroadName(bluetoothDevice.getName());
                                        bridgeDevice.setWindow((pairStatus == 0));
                                        bridgeDevice.setSig(isSig);
                                        bridgeDevice.setNet(pairStatus);
                                        bridgeDevice.fctTestResult = fctTestResult;
                                        bridgeDevice.machineTestResult = machineTestResult;
                                        bridgeDevice.setPosFactoryTestResult(posFactoryTestResult);
                                        bridgeDevice.setBleChildrenNetworkStatus(bleChildrenNetworkStatus);
                                        bridgeDevice.setBleChildrenNetworkCount(bleChildrenNetworkCount);
                                        DeviceManager.getInstance().addScanDeviceToList(bridgeDevice);
                                    }
                                } else {
                                    //如果强制连接mac并且搜索到的mac正好是该MAC 才会添加进列表
                                    if (BusinessManager.getInstance().getNetType() == 1 && pairStatus == 1) {
                                        // With a forced MAC in net type 1, the record is added
                                        // only when its colon-free address equals
                                        // confirmConnectMac, ignoring case.
                                        LogUtils.d("Jas", "是否强制mac: " + isConfirmMac);
                                        if (isConfirmMac) {
                                            LogUtils.d("Jas", "强制连接MAC：" + confirmConnectMac);
                                            if (bluetoothDevice.getAddress().replace(":", "").equalsIgnoreCase(confirmConnectMac)) {
                                                BridgeDevice bridgeDevice = new BridgeDevice();
                                                bridgeDevice.setMac(bluetoothDevice.getAddress().replace(":", ""));
                                                bridgeDevice.setRssi(rssi);
                                                bridgeDevice.setCls(cls);
                                                bridgeDevice.setSupportGattIdentify(supportGattIdentify);
                                                bridgeDevice.setSku(sku);
                                                bridgeDevice.setSupportFast(supportFast);
                                                bridgeDevice.setVersion(version);
                                                bridgeDevice.setShortId((short) shortId);
                                                bridgeDevice.setBroadName(bluetoothDevice.getName());
                                                bridgeDevice.setSig(isSig);
                                                bridgeDevice.setNet(pairStatus);
                                                bridgeDevice.fctTestResult = fctTestResult;
                                                bridgeDevice.machineTestResult = machineTestResult;
                                                bridgeDevice.setPosFactoryTestResult(posFactoryTestResult);
                                                bridgeDevice.setBleChildrenNetworkStatus(bleChildrenNetworkStatus);
                                                bridgeDevice.setBleChildrenNetworkCount(bleChildrenNetworkCount);
                                                DeviceManager.getInstance().addScanDeviceToList(bridgeDevice);
                                            }
                                        } else {
                                            BridgeDevice bridgeDevice = new BridgeDevice();
                                            bridgeDevice.setMac(bluetoothDevice.getAddress().replace(":", ""));
                                            bridgeDevice.setRssi(rssi);
                                            bridgeDevice.setCls(cls);
                                            bridgeDevice.setSku(sku);
                                            bridgeDevice.setNet(pairStatus);
                                            bridgeDevice.setSupportFast(supportFast);
                                            bridgeDevice.setVersion(version);
                                            bridgeDevice.setSupportGattIdentify(supportGattIdentify);
                                            bridgeDevice.setShortId((short) shortId);
                                            bridgeDevice.setBroadName(bluetoothDevice.getName());
                                            bridgeDevice.setSig(isSig);
                                            bridgeDevice.fctTestResult = fctTestResult;
                                            bridgeDevice.machineTestResult = machineTestResult;
                                            bridgeDevice.setPosFactoryTestResult(posFactoryTestResult);
                                            bridgeDevice.setBleChildrenNetworkStatus(bleChildrenNetworkStatus);
                                            bridgeDevice.setBleChildrenNetworkCount(bleChildrenNetworkCount);
                                            int beforeSize = DeviceManager.getInstance().getScanList().size();
                                            DeviceManager.getInstance().addScanDeviceToList(bridgeDevice);
                                            int afterSize = DeviceManager.getInstance().getScanList().size();
                                            //如果是扫描到多个设备 则给全部回调
                                            if (!connect && beforeSize != afterSize) {
                                                businessCallBack.onSuccess(200, null, DeviceManager.getInstance().getScanList());
                                            }
                                        }
                                    }
                                }
                                // Because of both returns, the catch below runs only on
                                // exceptions, which are logged and drop the record.
                                return;
                            }
                        }
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtils.d(TAG, "解析广播包出错:" + ex.getLocalizedMessage());
                    }
                }
            }
        }
    }

    public void startLooperCallbackTask() {
        // Every 2000 ms on the main thread, the listener gets mJustScanDevices.values(), a live
        // view of the map rather than a copy. The task reposts itself only while scanState is
        // STATE_SCAN_ING, and stopBleScan removes any pending post.
        looperCallbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (justScanCallBack != null) {
                    justScanCallBack.onScan(mJustScanDevices.values());
                }
                if (scanState == STATE_SCAN_ING) {
                    startLooperCallbackTask();
                }
            }
        }, 2_000);
    }

    /**
     * 仅扫描设备，定时回调扫描结果
     */
    public void startBleScan(SigScanCallBack justScanCallBack) {
        // The map is cleared and the listener stored before the Bluetooth check, so even a failed
        // start empties earlier results. Errors go to onError, never to businessCallBack: 906 for
        // Bluetooth off or no adapter, 902 when already scanning, 903 when starting throws.
        mJustScanDevices.clear();
        this.justScanCallBack = justScanCallBack;
        if (!PhoneUtil.isBtOpendAndOpenDialog()) {
            LogUtils.d(TAG, "蓝牙没有打开");
            stopBleScan();
            OPGATTAdapter.getInstance().disConnect();
            if (this.justScanCallBack != null) {
                LogUtils.d(TAG, "蓝牙没有打开 回调错误");
                this.justScanCallBack.onError(906, null);
            }
            return;
        }
        LogUtils.d(TAG, "蓝牙扫描scanState:" + scanState);
        //已经在扫描了，不必再次启动
        if (scanState == STATE_SCAN_ING) {
            // As in beginScanAndConnect, a running scan is stopped and 902 is reported instead of
            // a restart.
            stopBleScan();
            if (this.justScanCallBack != null) {
                LogUtils.d(TAG, "扫描错误，回调");
                this.justScanCallBack.onError(902, null);
            }
            return;
        }
        // These callbacks get whatever businessCallBack the last connect run stored, possibly
        // null. In scan-only mode they go to dealScanResult and never use it.
        leScannerCallback = new OPBLEScanAdapter2(businessCallBack);
        ScanAdapter = new OPBLEScanAdapter(businessCallBack);
        //清除缓存的设备
        DeviceManager.getInstance().initScanList();
        OPGATTAdapter.getInstance().setAllowCallBack(true);
        try {
            //step1 搜索广播数据
            if (BLEApplication.BLEadapter != null) {
                // Order matters: stopBleScan clears mJustScan and the handler queue, so the state,
                // the flag and the report task are set after it.
                stopBleScan();
                scanState = STATE_SCAN_ING;
                mJustScan = true;
                // The first report fires 2000 ms from here, while the 500 ms wait below is
                // running.
                startLooperCallbackTask();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    SystemClock.sleep(500);
                }
                // Both APIs feed dealScanResult, which merges repeated records per MAC.
                BLEApplication.BLEadapter.getBluetoothLeScanner().startScan

                        (leScannerCallback);
                BLEApplication.BLEadapter.startLeScan(ScanAdapter);

            } else {
                mJustScan = false;
                if (this.justScanCallBack != null) {
                    this.justScanCallBack.onError(906, null);
                }
            }
        } catch (Exception ex) {
            //失败
            stopBleScan();
            OPGATTAdapter.getInstance().disConnect();
            if (this.justScanCallBack != null) {
                LogUtils.d("jas", "gatt连接错误903=====2");
                this.justScanCallBack.onError(903, null);
            }
        }
    }

    /**
     * @param bluetoothDevice
     * @param rssi
     * @param scanRecordBytes
     * @return void
     * @method 处理扫描结果
     */
    private void dealScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecordBytes) {
        // Parses like the non-OTA branch of addDeviceToScanList but without the SKU and net-type
        // filters. Any record that passes the company identifier test is stored in
        // mJustScanDevices, with no rssi limit for the two fixed identifiers.
        if (scanRecordBytes != null && scanRecordBytes.length > 0) {
            int adType = ByteUtil.byteToInt(scanRecordBytes[2]);
            //解析自定义广播
            if (adType == 6 || adType == 5) {
                int length = ByteUtil.byteToInt(scanRecordBytes[3]);
                posMeshType = 4;
                int mesh_type = ByteUtil.byteToInt(scanRecordBytes[posMeshType]);
                this.meshType = mesh_type;
                int addOffSet = 5;
                int versionLength = 1;
                if (mesh_type == 9) {
                    this.posCompanyIdentifier = length + 6;
                } else {
                    if (mesh_type == 3) {
                        this.meshData = ByteUtil.byte2ToInt(scanRecordBytes, posMeshType + 1);
                        if (meshData == 10008 || meshData == 10264) {
                            addOffSet = 1;
                            versionLength = 2;
                            this.posCompanyIdentifier = length + 3 + ByteUtil.byteToInt(scanRecordBytes[length + 4]) + 4;
                        }
                    }
                }
                this.posMeshNode = posCompanyIdentifier + 2;
                this.posBlueMac = posCompanyIdentifier + 4;
                this.posPairStatus = posCompanyIdentifier + 10;
                this.posClass = posPairStatus + addOffSet;
                this.posSku = posClass + 2;
                this.posShortId = posClass + 4;
                this.posVersion = posShortId + versionLength;
                posCapability = posVersion + 2;
                // Defaults, overwritten by the mesh-node check below.
                posFactoryTest = posVersion + 3;
                bleChildrenNetwork = posVersion + 4;
                short company_identifier;
                short mesh_node;
                int mesh_node_int;
                short cls;
                short sku;
                int shortId;
                int version;
                int supportGattIdentify;
                byte pairStatus = 0;
                try {
                    byte supportFast = 0;
                    try {
                        byte[] mesh_service_data = MeshUtils.getMeshServiceData(scanRecordBytes, true);
                        Log.d("covertDevice--serviceData----:", bluetoothDevice.getAddress() + "-----" + ByteUtil.byteToHexTowStringNoBlank(mesh_service_data));
                        if (mesh_service_data != null && mesh_service_data.length != 0) {
                            byte[] serviceData = new byte[16];
                            System.arraycopy(mesh_service_data, 0, serviceData, 0, Math.min(16, 16));
                            Log.d("`covertDevice---serviceData---1---`:", ByteUtil.byteToHexTowStringNoBlank(serviceData));
                            supportFast = (byte) (serviceData[14] & 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    company_identifier = ByteUtil.byteToShort(scanRecordBytes, this.posCompanyIdentifier);
                    mesh_node = ByteUtil.byteToShort(scanRecordBytes, posMeshNode);
                    // The mesh node is also kept as an int and stored on the device through
                    // setNodeMesh.
                    mesh_node_int = ByteUtil.byte2ToInt(scanRecordBytes, posMeshNode);
                    cls = ByteUtil.byteToShort(scanRecordBytes, this.posClass);
                    sku = ByteUtil.byteToShort(scanRecordBytes, this.posSku);
                    if (versionLength == 2) {
                        shortId = ByteUtil.byte2ToInt(scanRecordBytes, posShortId);
                    } else {
                        shortId = ByteUtil.byteToInt(scanRecordBytes[posShortId]);
                    }
                    version = ByteUtil.byte2ToInt(scanRecordBytes, posVersion);
                    if (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_BLE_2_WIFI)
                            || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_BLE_2_ETH)) {
                        supportGattIdentify = 0;
                        posCapability = posVersion + 2;
                        posFactoryTest = posVersion + 3;
                        if (scanRecordBytes.length > posCapability) {
                            byte capability = scanRecordBytes[posCapability];
                            supportGattIdentify = ByteUtil.byteToInt(capability) & 0x01;
                        }
                    } else if (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_SIG)) {
                        supportGattIdentify = 0;
                        posCapability = posVersion + 2;
                        posFactoryTest = posVersion + 2;
                    } else {
                        supportGattIdentify = 0;
                        posCapability = posVersion + 2;
                        posFactoryTest = posVersion + 2;
                    }
                    bleChildrenNetwork = posFactoryTest + 1;
                    int fctTestResult = -1;
                    int machineTestResult = -1;
                    int posFactoryTestResult = 0;
                    if (scanRecordBytes.length > posFactoryTest) {
                        //-1 没有测试 0 测试失败 1 测试成功
                        posFactoryTestResult = ByteUtil.byteToInt(scanRecordBytes[posFactoryTest]);
                        fctTestResult = posFactoryTestResult & 0x03;
                        machineTestResult = (posFactoryTestResult & (0x03 << 2)) >> 2;
                    }

                    int bleChildrenNetworkStatus = 0;
                    int bleChildrenNetworkCount = 0;
                    if (scanRecordBytes.length > bleChildrenNetwork) {
                        int byteToInt = ByteUtil.byteToInt(scanRecordBytes[bleChildrenNetwork]);
                        bleChildrenNetworkCount = byteToInt & 0x3F;
                        bleChildrenNetworkStatus = (byteToInt & (0x01 << 7)) >> 7;
                    }

                    //只关心欧普自定义的公司标识；临时公司标识还需匹配mesh_node且rssi大于-85
                    if (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(company_identifier)).equalsIgnoreCase(CODE_COMPANY_IDENTIFIER_IXVIZO)
                            || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(company_identifier)).equalsIgnoreCase(CODE_COMPANY_IDENTIFIER_IXVIZO_NEW)
                            || (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(company_identifier)).equalsIgnoreCase(CODE_COMPANY_IDENTIFIER_IXVIZO_TEMP)
                            && (ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_IXVIZO)
                            || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_SIG)
                            || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_BLE_2_WIFI)
                            || ByteUtil.byteToHexStringNoBlank(ByteUtil.shortToByte(mesh_node)).equalsIgnoreCase(NODE_MESH_BLE_2_ETH))
                            && rssi > -85)) {
                        // Here the pair status byte is read for type 9 and for type 3 with 10008
                        // or 10264. addDeviceToScanList instead fixes it at 1 for 10264 and 0 for
                        // 10008.
                        if (meshType == 9) {
                            pairStatus = scanRecordBytes[posPairStatus];
                        } else {
                            if (meshType == 3) {
                                if (meshData == 10008) {
                                    pairStatus = scanRecordBytes[posPairStatus];
                                } else if (meshData == 10264) {
                                    pairStatus = scanRecordBytes[posPairStatus];
                                }
                            }
                        }
                        // These MAC bytes only appear in the log line; the map key and device MAC
                        // come from the Bluetooth address.
                        byte[] blueMacByte = new byte[6];
                        System.arraycopy(scanRecordBytes, posBlueMac, blueMacByte, 0, 6);
                        boolean isSig = false;
                        if (meshType == 3) {
                            if (meshData == 10008 || meshData == 10264) {
                                isSig = true;
                            }
                        }
                        try {
                            LogUtils.d(TAG, "class:" + cls + " sku:" + sku + " isPair: " + pairStatus +
                                    "mac :" + ByteUtil.byteToHexStringNoBlank(blueMacByte) + " " + rssi
                                    + " shortId:" + shortId + " meshType:" + meshType + " meshData:" + meshData + " issig:" + isSig
                                    + " supportGattIdentify:" + supportGattIdentify + " posFactoryTestResult: " + posFactoryTestResult + " bleChildrenNetworkCount:" + bleChildrenNetworkCount + " bleChildrenNetworkStatus:" + bleChildrenNetworkStatus + " version:" + version + " nodeMeshInt:" + mesh_node_int + " bleRecordData: " + ByteUtil.byteToHexStringNoBlank(scanRecordBytes));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        BridgeDevice bridgeDevice;
                        // The key is the address without colons, the same form used in the
                        // forced-MAC checks.
                        String mac = bluetoothDevice.getAddress().replace(":", "");
                        // A new MAC gets a fresh stored device. For a known MAC the stored object
                        // is updated field by field, so the latest advertisement's values, rssi
                        // included, replace the earlier ones.
                        if (mJustScanDevices.get(mac) == null) {
                            bridgeDevice = new BridgeDevice();
                            bridgeDevice.setMac(mac);
                            bridgeDevice.setRssi(rssi);
                            bridgeDevice.setCls(cls);
                            bridgeDevice.setSku(sku);
                            bridgeDevice.setVersion(version);
                            bridgeDevice.setSupportFast(supportFast);
                            bridgeDevice.setShortId((short) shortId);
                            bridgeDevice.setBroadName(bluetoothDevice.getName());
                            bridgeDevice.setWindow((pairStatus == 0));
                            bridgeDevice.setSupportGattIdentify(supportGattIdentify);
                            bridgeDevice.setSig(isSig);
                            bridgeDevice.setNet(pairStatus);
                            bridgeDevice.setNodeMesh(mesh_node_int);
                            bridgeDevice.fctTestResult = fctTestResult;
                            bridgeDevice.machineTestResult = machineTestResult;
                            bridgeDevice.setPosFactoryTestResult(posFactoryTestResult);
                            bridgeDevice.setBleChildrenNetworkCount(bleChildrenNetworkCount);
                            bridgeDevice.setBleChildrenNetworkStatus(bleChildrenNetworkStatus);
                            mJustScanDevices.put(bridgeDevice.getMac(), bridgeDevice);
                        } else {
                            bridgeDevice = mJustScanDevices.get(mac);
                            bridgeDevice.setMac(mac);
                            bridgeDevice.setRssi(rssi);
                            bridgeDevice.setCls(cls);
                            bridgeDevice.setSku(sku);
                            bridgeDevice.setVersion(version);
                            bridgeDevice.setSupportFast(supportFast);
                            bridgeDevice.setShortId((short) shortId);
                            bridgeDevice.setBroadName(bluetoothDevice.getName());
                            bridgeDevice.setSupportGattIdentify(supportGattIdentify);
                            bridgeDevice.setWindow((pairStatus == 0));
                            bridgeDevice.setSig(isSig);
                            bridgeDevice.setNet(pairStatus);
                            bridgeDevice.setNodeMesh(mesh_node_int);
                            bridgeDevice.fctTestResult = fctTestResult;
                            bridgeDevice.machineTestResult = machineTestResult;
                            bridgeDevice.setPosFactoryTestResult(posFactoryTestResult);
                            bridgeDevice.setBleChildrenNetworkCount(bleChildrenNetworkCount);
                            bridgeDevice.setBleChildrenNetworkStatus(bleChildrenNetworkStatus);
                        }
                    }
                    return;
                } catch (Exception ex) {
                    // Parse errors are logged and the record is skipped, and any entry already in
                    // the map keeps its older values.
                    LogUtils.d(TAG, "处理扫描结果出错:" + ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Return the values set by the setters below; nothing else in the class changes them.
     */
    public short getConfirmConnectCls() {
        return confirmConnectCls;
    }

    public short getConfirmConnectSku() {
        return confirmConnectSku;
    }

    /**
     * @return int
     * @method 扫描状态
     */
    public int getScanState() {
        return scanState;
    }

    /**
     * app有强制连接某个MAC的需求
     *
     * @param confirmMac
     */
    public void isConfirmMac(boolean confirmMac) {
        // Must be set, with the confirm MAC, class and sku, before beginScanAndConnect. In connect
        // mode the check thread clears it when it picks a device or fails, so each forced
        // connection needs a new call.
        isConfirmMac = confirmMac;
    }

    public void setConfirmConnectCls(short confirmConnectCls) {
        this.confirmConnectCls = confirmConnectCls;
    }

    public void setConfirmConnectMac(String confirmConnectMac) {
        this.confirmConnectMac = confirmConnectMac;
    }

    public void setConfirmConnectSku(short confirmConnectSku) {
        this.confirmConnectSku = confirmConnectSku;
    }

    /**
     * Legacy callback for startLeScan; as an inner class it reads and writes the outer adapter's
     * fields directly.
     */
    class OPBLEScanAdapter implements BluetoothAdapter.LeScanCallback {
        IMsgCallBack myCall;

        public OPBLEScanAdapter(IMsgCallBack msgCall) {
            myCall = msgCall;
        }

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecordBytes) {
            // Records that the radio delivered an advertisement even when the state check below
            // rejects the record.
            canScanBroad = true;
            // Records arriving after stopBleScan has set STATE_SCAN_STOP are ignored.
            if (scanState == STATE_SCAN_ING) {
                if (mJustScan) {
                    dealScanResult(bluetoothDevice, rssi, scanRecordBytes);
                } else {
                    //记录设备，for循环判定设备是否添加过
                    addDeviceToScanList(bluetoothDevice, rssi, scanRecordBytes);
                    checkScanBroadInProject();
                    // Fires when the list size exactly equals scanEnoughDeviceNum; the delay-0
                    // call then wakes the waiting check thread to evaluate at once.
                    if (connect && DeviceManager.getInstance().getScanList().size() == scanEnoughDeviceNum) {
                        LogUtils.d("Jasscan", "OPBLEScanAdapter 找到" + scanEnoughDeviceNum + "个设备广播");
                        checkScanListInTime(myCall, 0);
                    }
                }
            }
        }
    }

    /**
     * Callback for BluetoothLeScanner. It handles records the same way as OPBLEScanAdapter, taking
     * the device, rssi and raw bytes from the ScanResult.
     */
    class OPBLEScanAdapter2 extends ScanCallback {
        IMsgCallBack myCall;

        public OPBLEScanAdapter2(IMsgCallBack msgCall) {
            myCall = msgCall;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            canScanBroad = true;
            if (scanState == STATE_SCAN_ING) {
                if (mJustScan) {
                    dealScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                } else {
                    //记录设备，for循环判定设备是否添加过
                    addDeviceToScanList(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    checkScanBroadInProject();
                    if (connect && DeviceManager.getInstance().getScanList().size() == scanEnoughDeviceNum) {
                        LogUtils.d("Jasscan", "OPBLEScanAdapter2 找到" + scanEnoughDeviceNum + "个设备广播");
                        checkScanListInTime(myCall, 0);
                    }
                }
            }
        }
    }

    /**
     * Marks an evaluation as running: new check threads are not started, and a waiting one, on
     * waking, clears the flag instead of evaluating.
     */
    public void setIsCheckingScanList() {
        isCheckingScanList = true;
    }

    /**
     * Listener for startBleScan. onScan gets the live map values on the main thread every 2000 ms,
     * and onError gets the start failure codes.
     */
    public interface SigScanCallBack {
        void onScan(Collection<BridgeDevice> devices);

        void onError(int code, String msg);
    }


}
