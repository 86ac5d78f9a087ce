/*
 * Exposes a Bluetooth mesh SDK to React Native JavaScript. Promise-returning methods scan for mesh
 * nodes, connect to a node of a requested network, disconnect, report the connected MAC and send
 * vendor or group messages. Adapter, connection, scan and sequence-number changes reach JavaScript
 * as device events through sendRnEvent. Most method bodies are queued on one single-thread
 * executor, so they start in call order, but their outcomes arrive later through SDK callbacks
 * that settle the captured Promise. The connect methods install a callback in a static field of
 * OPSigService and switch the SDK project when the current connection does not match the requested
 * network. Successful connects and sends reply with the mesh controller's current ivIndex and
 * sequence number.
 */
package com.ixvizo.smarthome.rn2native;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sig.oppleblesiglib.OPSigProjectManager;
import com.ixvizo.sig.oppleblesiglib.OPSigService;
import com.ixvizo.sig.oppleblesiglib.OnScanDeviceCallback;
import com.ixvizo.sig.oppleblesiglib.IxvizoConnectCallback;
import com.ixvizo.sig.oppleblesiglib.SendMessageCallback;
import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.core.networking.AccessType;
import com.ixvizo.sig.oppleblesiglib.core.networking.NetworkingController;
import com.ixvizo.sig.oppleblesiglib.entity.Message;
import com.ixvizo.sig.oppleblesiglib.foundation.MeshService;
import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;
import com.ixvizo.sig.oppleblesiglib.opplebean.ProjectInfo;
import com.ixvizo.sig.oppleblesiglib.opplebean.ScanDevice;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;
import com.ixvizo.sig.oppleblesiglib.util.CommonUtil;
import com.ixvizo.sig.oppleblesiglib.util.DeviceUtil;
import com.ixvizo.smarthome.HomeLightingApplication;
import com.ixvizo.smarthome.receiver.CompatReceviceHelp;
import com.ixvizo.smarthome.receiver.bean.BleReceiveMessage;
import com.ixvizo.smarthome.rn2native.help.SigmeshFilter;
import com.ixvizo.smarthome.rn2native.help.SigmeshHelp;
import com.ixvizo.smarthome.rn2native.help.StartBleConnect;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OPSigmeshRN2NativeModule extends ReactContextBaseJavaModule{
    /**
     * Event names JavaScript must subscribe to through the device event emitter. sendRnEvent emits
     * under exactly these strings, so renaming one breaks its JS listeners.
     */
    public static final String ListenSigmeshScanResult = "listenSigmeshScanResult";

    public static final String ListenBLEConnectState = "listenBLEConnectState";

    /**
     * Emitted from the changeProject listener with string fields ivIndex, sequencesNo, netWorkKey
     * and localAddress.
     */
    public static final String ListenSequenceNumberChangeNotification = "listenSequenceNumberChangeNotification";

    public static final String ListenBLEUpdateStateNotification = "listenBLEUpdateStateNotification";

    /**
     * Used both to register and unregister the adapter-state receiver and to reach the JS event
     * emitter in sendRnEvent.
     */
    public ReactApplicationContext mContext;

    /**
     * One worker thread runs the queued tasks one at a time in submission order. After
     * onCatalystInstanceDestroy calls shutdown, further execute calls throw
     * RejectedExecutionException.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    public static final String TAG = "netlog-ble-";

    /**
     * Installs listeners on the application object and registers the adapter receiver. That
     * registration is undone in onCatalystInstanceDestroy, so both must be kept in step.
     */
    public OPSigmeshRN2NativeModule(ReactApplicationContext context) {
        mContext = context;
        HomeLightingApplication.getInstance().setReceiveMeshMessageListener(new HomeLightingApplication.ReceiveMeshMessageListener() {
            @Override
            public void onNotify(String data) {
                // Incoming mesh notifications are only logged, and onReceive is empty, so no mesh
                // message reaches JavaScript through this listener.
                LogUtils.d(TAG+"SigDeviceActionNativeModule:", data);
            }

            @Override
            public void onReceive(BleReceiveMessage bleReceiveMessage) {
            }
        });

        HomeLightingApplication.getInstance().setBlueToothStateListener(new HomeLightingApplication.BlueToothStateListener() {
            @Override
            public void onBluetoothStateChange(String isConnect) {
                LogUtils.d(TAG+"ble-蓝牙状态改变==11--",isConnect);
                // Only the two exact action strings produce an event; any other string passed to
                // the listener is ignored.
                if (isConnect.equals("com.ixvizo.blue.tooth.connected") || isConnect.equals("com.ixvizo.blue.tooth.disconnected")) {
                    try {
                        // If no device is connected, getCurrentConnectDevice can return null. The
                        // NullPointerException from getMeshMac lands in the catch, which sends the
                        // same event with an empty mac.
                        String mac = OPSigService.getInstance().getCurrentConnectDevice().getMeshMac();
                        WritableMap params = Arguments.createMap();
                        params.putString("mac", mac);
                        // "1" for the connected action, "0" for the disconnected one.
                        params.putString("state", isConnect.equals("com.ixvizo.blue.tooth.connected")?"1":"0");
                        sendRnEvent(ListenBLEConnectState, params);
                    }catch (Exception e){
                        e.printStackTrace();

                        String mac = "";
                        WritableMap params = Arguments.createMap();
                        params.putString("mac",mac);
                        params.putString("state", isConnect.equals("com.ixvizo.blue.tooth.connected")?"1":"0");
                        sendRnEvent(ListenBLEConnectState, params);
                    }
                }
            }
        });

        // Listens only for adapter on/off transitions, which broadcastReceiver turns into
        // ListenBLEUpdateStateNotification events.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        CompatReceviceHelp.compatRegisterReceiver(mContext, broadcastReceiver,filter, false);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The receiver is unregistered before the executor stops, so no adapter event is emitted
        // while the module is torn down. shutdown lets already queued tasks finish but accepts no
        // new ones.
        mContext.unregisterReceiver(broadcastReceiver);
        executorService.shutdown();
        super.onCatalystInstanceDestroy();
    }

    //监听蓝牙变化 1：开启  0：没开启
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            // Integer.MIN_VALUE is the fallback when the extra is absent. Such an intent reports
            // available "0" and state "-2147483648".
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            WritableMap params = Arguments.createMap();
            // Only BluetoothAdapter.STATE_ON reports "1". Every other state, including turning on or
            // off, reports "0".
            params.putString("available", state == BluetoothAdapter.STATE_ON ? "1" : "0");
            // The raw adapter constant as text. For example, STATE_ON (12) gives state "12" with
            // available "1".
            params.putString("state",""+state);
            sendRnEvent(ListenBLEUpdateStateNotification, params);
        }
    };

    /**
     * 发rn事件消息
     *
     * @param eventName
     * @param params
     */
    private void sendRnEvent(String eventName, Object params) {
        // params is logged with toString, so callers must pass a non-null object.
        LogUtils.d(TAG, "sendRnEvent:" + eventName + params.toString());
        // Delivers the event to JavaScript listeners registered under eventName.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @NonNull
    @Override
    public String getName() {
        // The name JavaScript uses to look this module up among the native modules.
        return "OPSigmeshRN2NativeModule";
    }

    /**
     * 开始扫描
     * @param readableArray
     * @param promise
     */
    @ReactMethod
    public void startSigmeshBLEScan(ReadableArray readableArray, Promise promise){

        // Starts a scan and resolves true once it is started. Found devices that match a filter
        // are reported only through ListenSigmeshScanResult events.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Rejects with code 7001 when the application's adapter is disabled, before any
                // parsing.
                if (!HomeLightingApplication.getInstance().BLEadapter.isEnabled()) {
                    //BLE蓝牙尚未开启
                    promise.reject("7001","");
                    return;
                }

                List<String> scanMacs = new ArrayList<>();
                final ArrayList<SigmeshFilter> sigmeshFilters = new ArrayList<>();
                try{
                    // A parse failure resolves false instead of rejecting, so JavaScript sees it
                    // as an unsuccessful start, not an error.
                    sigmeshFilters.addAll(SigmeshHelp.parseStartSigmeshBLEScanParams(readableArray));
                }catch (Exception e){
                    e.printStackTrace();
                    //参数异常
                    promise.resolve(false);
                    return;
                }

                // Flattens every filter's device list into one MAC array for scanDevice. A MAC
                // listed in two filters appears twice.
                for (int i = 0; i < sigmeshFilters.size(); i++) {
                    scanMacs.addAll(sigmeshFilters.get(i).devices);
                }
                String[] macs = scanMacs.toArray(new String[0]);

                // Three parallel lists share one index: a filter, the device it matched and that
                // filter's isNet flag at match time. They are new for each scan call and live
                // inside the scan callback.
                final List<SigmeshFilter> scanResult = new ArrayList<>();
                final List<BridgeDevice> foundDevices = new ArrayList<>();
                final List<Boolean> foundNets = new ArrayList<>();
                LogUtils.d(TAG+"startScan", macs.toString());
                OPSigService.getInstance().scanDevice(macs, new OnScanDeviceCallback() {
                    @Override
                    public void onFoundDevice(BridgeDevice bridgeDevice) {
                        LogUtils.d(TAG+"onFoundDevice --- ", bridgeDevice.toString());
                        // A found device is reported only if a filter matches both its mesh MAC
                        // and its network key. Unmatched devices are dropped silently.
                        SigmeshFilter sigmeshFilter = SigmeshHelp.findSigmeshFilter(sigmeshFilters, bridgeDevice.getMeshMac(), bridgeDevice.getNetKey());
                        if (sigmeshFilter != null) {
                            // The filter object itself is updated, so repeated matches overwrite
                            // bridgeDevice. The loop below reads devices from foundDevices, which
                            // keeps every match's own device.
                            sigmeshFilter.bridgeDevice = bridgeDevice;
                            scanResult.add(sigmeshFilter);
                            foundDevices.add(bridgeDevice);
                            foundNets.add(sigmeshFilter.isNet);
                            WritableMap params = Arguments.createMap();
                            // LinkedHashMap keeps network keys in the order they were first
                            // matched, and the event map is built in that order.
                            Map<String, WritableMap> byNetwork = new LinkedHashMap<>();
                            // The event carries every filter matched so far, not just the new one,
                            // so each found device re-sends the whole accumulated set. The same
                            // filter matched again is appended again, paired with the newly found
                            // device.
                            for (int i = 0; i < scanResult.size(); i++) {
                                SigmeshFilter filter = scanResult.get(i);
                                BridgeDevice device = foundDevices.get(i);
                                // Creates the per-network map the first time a network key is
                                // seen, then reuses it for later devices of that network.
                                WritableMap networkDevices = byNetwork.get(filter.netWorkKey);
                                if (networkDevices == null) {
                                    networkDevices = Arguments.createMap();
                                    byNetwork.put(filter.netWorkKey, networkDevices);
                                }
                                WritableMap deviceInfo = Arguments.createMap();
                                deviceInfo.putString("net",foundNets.get(i)?"1":"0");
                                deviceInfo.putString("address",""+device.getUnicastAddress());
                                deviceInfo.putString("version",""+device.getFirmVersion());
                                deviceInfo.putString("rssi",""+device.getRssi());
                                deviceInfo.putString("mac",""+device.getMac());
                                deviceInfo.putString("isLower",""+device.getIsLowPower());
                                // Sleep status comes from the matched filter applied to the
                                // device's class SKU, not from the device itself.
                                deviceInfo.putString("isSleep",filter.isSleep(device.getClassSku())?"1":"0");
                                // Entries are keyed by device MAC, so a MAC found twice keeps only
                                // its latest values. Example: A in network K1, then B in K2, then
                                // A again gives {K1:{A:latest}, K2:{B}}.
                                networkDevices.putMap(device.getMac(),deviceInfo);
                                // Devices are grouped under their network key, so each key holds
                                // every device found so far for that network.
                            }
                            for (Map.Entry<String, WritableMap> entry : byNetwork.entrySet()) {
                                params.putMap(entry.getKey(), entry.getValue());
                            }
                            sendRnEvent(ListenSigmeshScanResult, params);
                        }
                    }

                    @Override
                    public void onEndOfScan() {
                        // End, failure and timeout of the scan are only logged. JavaScript gets no
                        // event for them, and the promise was already resolved.
                        LogUtils.d(TAG+"onEndOfScan", "onEndOfScan");
                    }

                    @Override
                    public void onScanFail() {
                        LogUtils.d(TAG+"onScanFail", "onScanFail");
                    }

                    @Override
                    public void onScanTimeout() {
                        LogUtils.d(TAG+"onScanTimeout", "onScanTimeout");
                    }
                });

                // Runs right after scanDevice returns, so true means the scan was started, not
                // that anything was found.
                promise.resolve(true);
            }
        });
    };

    /**
     * 停止蓝牙扫描
     * @param promise
     */
    @ReactMethod
    public void stopSigmeshBleScan(Promise promise) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Resolves true after stopScan returns, whatever the scan state was.
                OPSigService.getInstance().stopScan();
                promise.resolve(true);
            }
        });
    }

    /**
     * 连接设备列表中的第一个设备（先断开当前连接）
     * @param readableMap
     * @param promise
     */
    @ReactMethod
    public void startNoNetBLEConnect(ReadableMap readableMap, Promise promise) {
        // Connects to the first listed device after switching the project to the requested
        // network. No earlier scan or signal strength is consulted.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (!HomeLightingApplication.getInstance().BLEadapter.isEnabled()) {
                    promise.reject("7001","");
                    return;
                }
                final StartBleConnect startBleConnect;
                try{
                    // A parse failure rejects with 902, the same code used below for an empty
                    // device list.
                    startBleConnect = SigmeshHelp.parserStartBLEConnectParams(readableMap);
                }catch (Exception e){
                    e.printStackTrace();
                    LogUtils.d(TAG, "未扫描到对应网络节点的设备,请重新扫描111111");
                    promise.reject("902","");
                    return;
                }
                LogUtils.d(TAG, "startNoNetBLEConnect:" + new Gson().toJson(startBleConnect));

                final String netWorkKey = startBleConnect.netWorkKey;
                // String concatenation turns localAddress into text for the reply map, whatever
                // its declared type.
                final String localAddress = ""+startBleConnect.localAddress;

                // A single static slot shared with startBLEConnect. Only one connect request can
                // be pending through it, since a later call replaces it before an earlier connect
                // finishes.
                OPSigService.onIxvizoConnectCallback = new IxvizoConnectCallback() {
                    @Override
                    public void onConnectSuccess() {
                        // Cleared before settling the promise, so later connection events from the
                        // SDK do not call this callback again.
                        OPSigService.onIxvizoConnectCallback = null;
                        try{
                            // The reply carries the controller's live ivIndex and sequence number.
                            // netWorkKey and localAddress are echoed from the request. Any
                            // exception while reading the controller rejects with 901.
                            NetworkingController networkingController = MeshService.getInstance().mController.mNetworkingController;
                            WritableMap changedNetWorkMap = Arguments.createMap();
                            changedNetWorkMap.putString("ivIndex", ""+networkingController.getTransmitIvIndex());
                            changedNetWorkMap.putString("sequencesNo", ""+networkingController.getSequenceNumber().get());
                            changedNetWorkMap.putString("netWorkKey",netWorkKey);
                            changedNetWorkMap.putString("localAddress",localAddress);
                            promise.resolve(changedNetWorkMap);
                        }catch (Exception e){
                            e.printStackTrace();

                            promise.reject("901","");
                            return;
                        }
                    }

                    @Override
                    public void onConnectFail(int errorCode) {
                        Log.d(TAG, "-onConnectFail---" + errorCode);
                        OPSigService.onIxvizoConnectCallback = null;
                        // The SDK's numeric error code becomes the rejection code, for example
                        // errorCode 3 gives code "3".
                        promise.reject(errorCode+"","");
                    }
                };

                BridgeDevice connectedDevice = OPSigService.getInstance().getCurrentConnectDevice();
                // A project switch and reconnect happen if there is no connected device, its MAC
                // is empty, no current network key is set, or that key differs from the request.
                // Otherwise control goes to the else branch.
                if (connectedDevice == null || TextUtils.isEmpty(connectedDevice.getMac()) || TextUtils.isEmpty(CommonUtil.getCurrentNetWorkKey()) || !CommonUtil.getCurrentNetWorkKey().equals(startBleConnect.netWorkKey)) {
                    ProjectInfo projectInfo = new ProjectInfo();
                    projectInfo.setAppKey(startBleConnect.appKey);
                    projectInfo.setNetWorkKey(startBleConnect.netWorkKey);
                    projectInfo.setIvIndex(startBleConnect.ivIndex);
                    projectInfo.setSno(startBleConnect.sequencesNo);
                    projectInfo.setLocalAddress(startBleConnect.localAddress);
                    // Network and app key indexes are both fixed at 0 for the project built from
                    // the request.
                    projectInfo.setNetWorkIndex(0);
                    projectInfo.setAppKeyIndex(0);

                    List<BridgeDevice> devices = new ArrayList<>();
                    for (int i = 0; i < startBleConnect.devices.size(); i++) {
                        StartBleConnect.Device d = startBleConnect.devices.get(i);
                        // Each requested MAC becomes a device entry whose device key is also the
                        // MAC and whose low-power flag is 0.
                        BridgeDevice device = new BridgeDevice();
                        device.setMac(d.mac);
                        device.setIsLowPower(0);
                        device.setDeviceKey(d.mac);
                        devices.add(device);
                    }
                    LogUtils.d(TAG, "changeProject:" + new Gson().toJson(devices));
                    // Project and device list go to the SDK as Gson JSON strings.
                    OPSigProjectManager.getInstance().changeProject(new Gson().toJson(projectInfo), new Gson().toJson(devices), new OPSigProjectManager.ChangeNetWorkListener() {
                        @Override
                        public void changeNetWork(boolean b, String payload) {
                            // The payload is parsed twice because MessageBody holds a JSON string,
                            // not an object. Its sno field is exposed to JavaScript as
                            // sequencesNo.
                            JSONObject json = JSONObject.parseObject(payload);
                            JSONObject body = JSONObject.parseObject(json.getString("MessageBody"));
                            WritableMap changedNetWorkMap = Arguments.createMap();
                            changedNetWorkMap.putString("ivIndex", body.getString("ivIndex"));
                            changedNetWorkMap.putString("sequencesNo", body.getString("sno"));
                            changedNetWorkMap.putString("netWorkKey",body.getString("netWorkKey"));
                            changedNetWorkMap.putString("localAddress",body.getString("localAddress"));
                            sendRnEvent(ListenSequenceNumberChangeNotification, changedNetWorkMap);
                        }

                        @Override
                        public void updateNetInfo(String s) {
                        }
                    });

                    final List<StartBleConnect.Device> list = startBleConnect.devices;
                    // Only the MAC is set on bleDev before its mesh MAC is read for the connect
                    // call.
                    BridgeDevice bleDev = new BridgeDevice();
                    // Always connects to the first listed device, with no scan lookup or RSSI
                    // choice. An empty device list rejects with 902 here, after changeProject has
                    // already run.
                    if (list.isEmpty()) {
                        promise.reject("902","");
                        return;
                    }
                    StartBleConnect.Device firstDevice = list.get(0);
                    bleDev.setMac(firstDevice.mac);
                    //断开当前连接的蓝牙。
                    OPSigService.getInstance().disConnect();

                    // The outcome arrives through the static callback installed above, not through
                    // this call's return.
                    OPSigService.getInstance().connectRemoteAddress("" + bleDev.getMeshMac());

                } else {
                    // Already connected to the requested network. The callback is invoked directly
                    // on this worker thread and resolves with current controller values, without
                    // changing the project or reconnecting.
                    OPSigService.onIxvizoConnectCallback.onConnectSuccess();
                }
            }
        });
    };

    /**
     * 连接蓝牙设备
     * @param readableMap
     * @param promise
     */
    @ReactMethod
    public void startBLEConnect(ReadableMap readableMap,final Promise promise) {
        // Like startNoNetBLEConnect, but the node is chosen from the SDK's earlier scan results
        // instead of taking the first listed device.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (!HomeLightingApplication.getInstance().BLEadapter.isEnabled()) {
                    //BLE蓝牙尚未开启
                    promise.reject("7001","");
                    return;
                }

                final StartBleConnect startBleConnect;
                try{
                    startBleConnect = SigmeshHelp.parserStartBLEConnectParams(readableMap);
                }catch (Exception e){
                    e.printStackTrace();
                    LogUtils.d(TAG, "未扫描到对应网络节点的设备,请重新扫描111111");
                    promise.reject("902","");
                    return;
                }
                LogUtils.d(TAG, "startBLEConnect:" + new Gson().toJson(startBleConnect));

                final String netWorkKey = startBleConnect.netWorkKey;
                final String localAddress = ""+startBleConnect.localAddress;
                OPSigService.onIxvizoConnectCallback = new IxvizoConnectCallback() {
                    @Override
                    public void onConnectSuccess() {
                        OPSigService.onIxvizoConnectCallback = null;
                        try{
                            NetworkingController networkingController = MeshService.getInstance().mController.mNetworkingController;
                            WritableMap changedNetWorkMap = Arguments.createMap();
                            changedNetWorkMap.putString("ivIndex", ""+networkingController.getTransmitIvIndex());
                            changedNetWorkMap.putString("sequencesNo", ""+networkingController.getSequenceNumber().get());
                            changedNetWorkMap.putString("netWorkKey",netWorkKey);
                            changedNetWorkMap.putString("localAddress",localAddress);
                            promise.resolve(changedNetWorkMap);
                        }catch (Exception e){
                            e.printStackTrace();

                            promise.reject("901","");
                            return;
                        }
                    }

                    @Override
                    public void onConnectFail(int errorCode) {
                        Log.d(TAG, "---" + errorCode);
                        OPSigService.onIxvizoConnectCallback = null;
                        promise.reject(errorCode+"","");
                    }
                };

                BridgeDevice connectedDevice = OPSigService.getInstance().getCurrentConnectDevice();
                if (connectedDevice == null || TextUtils.isEmpty(connectedDevice.getMac()) || TextUtils.isEmpty(CommonUtil.getCurrentNetWorkKey()) || !CommonUtil.getCurrentNetWorkKey().equals(startBleConnect.netWorkKey)) {
                    // Scan results kept by the SDK from an earlier scan. A requested MAC not found
                    // there for this network key is skipped, so without a prior scan no device can
                    // be chosen.
                    List<ScanDevice> scanedDevlist = OPSigService.getInstance().scanDevices;
                    //选择连接设备：跳过低功耗设备，优先非睡眠设备，同类中取信号最强的
                    ScanDevice bestDevice = null;
                    int bestRssi = -999;
                    //初始值大于任何睡眠标记，保证第一个可用设备会被选中
                    int isBestSleep = 50;
                    for (int i = 0; i < startBleConnect.devices.size(); i++) {
                        StartBleConnect.Device d = startBleConnect.devices.get(i);
                        ScanDevice scandevinfo = DeviceUtil.getScanDeviceByMac(startBleConnect.netWorkKey, scanedDevlist, d.mac);
                        if (scandevinfo != null) {
                            int issleep = 0;
                            if (startBleConnect.isSleep(scandevinfo.getClassSku())) {
                                issleep = 1;
                            }

                            // Devices with isLower other than 0 are skipped. A non-sleeping device
                            // beats a sleeping one, and among equals the higher RSSI wins, with
                            // ties keeping the earlier device. Example, in order: A sleeping at
                            // -40, B awake at -80, C awake at -60. A is taken, B replaces it by
                            // being awake, then C replaces B with -60 > -80.
                            if (scandevinfo.isLower == 0 && (issleep < isBestSleep || (issleep == isBestSleep && scandevinfo.getRssi() > bestRssi))) {
                                bestRssi = scandevinfo.getRssi();
                                bestDevice = scandevinfo;
                                isBestSleep = issleep;
                            }
                        }
                    }

                    // Built the same way as in startNoNetBLEConnect.
                    ProjectInfo projectInfo = new ProjectInfo();
                    projectInfo.setAppKey(startBleConnect.appKey);
                    projectInfo.setNetWorkKey(startBleConnect.netWorkKey);
                    projectInfo.setIvIndex(startBleConnect.ivIndex);
                    projectInfo.setSno(startBleConnect.sequencesNo);
                    projectInfo.setLocalAddress(startBleConnect.localAddress);
                    projectInfo.setNetWorkIndex(0);
                    projectInfo.setAppKeyIndex(0);

                    List<BridgeDevice> devices = new ArrayList<>();
                    for (int i = 0; i < startBleConnect.devices.size(); i++) {
                        StartBleConnect.Device d = startBleConnect.devices.get(i);
                        BridgeDevice device = new BridgeDevice();
                        device.setMac(d.mac);
                        device.setIsLowPower(0);
                        device.setDeviceKey(d.mac);
                        devices.add(device);
                    }
                    // The project is switched before checking bestDevice, so it changes even when
                    // the call then rejects with 902.
                    OPSigProjectManager.getInstance().changeProject(new Gson().toJson(projectInfo), new Gson().toJson(devices), new OPSigProjectManager.ChangeNetWorkListener() {
                        @Override
                        public void changeNetWork(boolean b, String payload) {
                            // Same double parse of MessageBody as in startNoNetBLEConnect,
                            // producing the same sequence-number event.
                            JSONObject json = JSONObject.parseObject(payload);
                            JSONObject body = JSONObject.parseObject(json.getString("MessageBody"));
                            WritableMap changedNetWorkMap = Arguments.createMap();
                            changedNetWorkMap.putString("ivIndex", body.getString("ivIndex"));
                            changedNetWorkMap.putString("sequencesNo", body.getString("sno"));
                            changedNetWorkMap.putString("netWorkKey",body.getString("netWorkKey"));
                            changedNetWorkMap.putString("localAddress",body.getString("localAddress"));
                            sendRnEvent(ListenSequenceNumberChangeNotification, changedNetWorkMap);
                        }

                        @Override
                        public void updateNetInfo(String s) {
                        }
                    });
                    if (bestDevice != null) {
                        // No disconnect precedes this connect, unlike startNoNetBLEConnect. The
                        // result arrives through the static callback.
                        OPSigService.getInstance().connectRemoteAddress("" + bestDevice.getMeshMac());
                    } else {
                        //没有需要连接的节点。
                        LogUtils.d(TAG, "未扫描到对应网络节点的设备,请重新扫描2222222222");
                        // When no device qualifies, the promise rejects here.
                        promise.reject("902","");
                    }

                } else {
                    // Same network already connected: resolves at once through the callback with
                    // the current controller values.
                    OPSigService.onIxvizoConnectCallback.onConnectSuccess();
                }
            }
        });
    }

    /**
     * 断开与设备的连接
     * @param promise
     */
    @ReactMethod
    public void startBLEDisconnect(ReadableMap readableMap,Promise promise) {
        // The map argument is not read. The promise resolves true once disConnect returns.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                OPSigService.getInstance().disConnect();
                promise.resolve(true);
            }
        });
    }

    /**
     * 已连接设备的mac
     * @param promise
     */
    @ReactMethod
    public void getConnectBLEDevice(Promise promise) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Resolves with a one-element array holding the connected MAC. Otherwise it
                // rejects with the string as the message.
                BridgeDevice connectedDevice = OPSigService.getInstance().getCurrentConnectDevice();
                if (connectedDevice != null && !TextUtils.isEmpty(connectedDevice.getMac())) {
                    WritableArray writableArray = Arguments.createArray();
                    writableArray.pushString(connectedDevice.getMac());
                    promise.resolve(writableArray);
                } else {
                    promise.reject("notfound bledevice");
                }
            }
        });
    }

    /*自定义透传消息，参数：opCode、shortID、msgBody（十六进制字符串）*/
    @ReactMethod
    public void sendVendorSingleControlData(ReadableMap readableMap, final Promise promise) {
        // Sends one vendor message. opCode becomes the opcode and shortID the destination address,
        // and msgBody is a hex string decoded into parameter bytes during conversion.
        Log.d(TAG+"sendVendorSingleControlData-----huge---", readableMap.toString());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (!HomeLightingApplication.getInstance().BLEadapter.isEnabled()) {
                    promise.reject("7001","");
                    return;
                }
                Message message = new Message();
                // Missing keys leave the Message defaults in place, and other message fields are
                // never set from JavaScript.
                if (readableMap.hasKey("opCode")){
                    message.setOpcode(readableMap.getInt("opCode"));
                }
                if (readableMap.hasKey("shortID")){
                    message.setDestinationAddress(readableMap.getInt("shortID"));
                }
                if (readableMap.hasKey("msgBody")){
                    String msgBody = readableMap.getString("msgBody");
                    message.setParams(msgBody);
                }

                // Converts the app-level message into the SDK message the send call accepts.
                MeshMessage meshMessage = MessageToMeshMessage(message);

                // Success resolves with the controller's current ivIndex, sequence number, network
                // key and local address. A false result or an exception while reading them rejects
                // with 901.
                OPSigProjectManager.getInstance().sendMessage(meshMessage, new SendMessageCallback() {
                    @Override
                    public void sendSuccess(boolean isSuccess) {
                        Log.d(TAG+"sendMeshMessage-----huge--isSuccess---", "" + isSuccess);
                        if (isSuccess){
                            try{
                                NetworkingController networkingController = MeshService.getInstance().mController.mNetworkingController;
                                WritableMap changedNetWorkMap = Arguments.createMap();
                                changedNetWorkMap.putString("ivIndex", ""+networkingController.getTransmitIvIndex());
                                changedNetWorkMap.putString("sequencesNo", ""+ networkingController.getSequenceNumber().get());
                                // Unlike the connect replies, netWorkKey and localAddress here
                                // come from the controller's own fields.
                                changedNetWorkMap.putString("netWorkKey",""+MeshService.getInstance().mController.mNetworkingController.networkKey);
                                changedNetWorkMap.putString("localAddress",""+MeshService.getInstance().mController.mNetworkingController.localAddress);
                                promise.resolve(changedNetWorkMap);
                            }catch (Exception e){
                                e.printStackTrace();

                                promise.reject("901","");
                            }

                        }else{
                            promise.reject("901","");
                        }
                    }
                });
            }
        });
    }

    /**
     * 各类组（控制）
     * @param readableMap
     * @param promise
     */
    @ReactMethod
    public void sendGroupControlData(ReadableMap readableMap, final Promise promise) {
        // Same flow as sendVendorSingleControlData, but msgType supplies the opcode and gpNo the
        // destination address.
        Log.d(TAG+"sendMeshMessage-----huge---", readableMap.toString());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (!HomeLightingApplication.getInstance().BLEadapter.isEnabled()) {
                    promise.reject("7001","");
                    return;
                }
                Message message = new Message();
                // The opcode comes from msgType here, unlike the opCode key used for vendor
                // messages.
                if (readableMap.hasKey("msgType")){
                    message.setOpcode(readableMap.getInt("msgType"));
                }
                if (readableMap.hasKey("msgBody")){
                    String msgBody = readableMap.getString("msgBody");
                    message.setParams(msgBody);
                }
                if (readableMap.hasKey("gpNo")){
                    // The group number is used directly as the destination address, with no
                    // conversion.
                    message.setDestinationAddress(readableMap.getInt("gpNo"));
                }

                MeshMessage meshMessage = MessageToMeshMessage(message);

                // Reply and failure codes match sendVendorSingleControlData.
                OPSigProjectManager.getInstance().sendMessage(meshMessage, new SendMessageCallback() {
                    @Override
                    public void sendSuccess(boolean isSuccess) {
                        Log.d(TAG+"sendMeshMessage-----huge--isSuccess---", "" + isSuccess);
                        if (isSuccess){
                            try{
                                NetworkingController networkingController = MeshService.getInstance().mController.mNetworkingController;
                                WritableMap changedNetWorkMap = Arguments.createMap();
                                changedNetWorkMap.putString("ivIndex", ""+networkingController.getTransmitIvIndex());
                                changedNetWorkMap.putString("sequencesNo", ""+ networkingController.getSequenceNumber().get());
                                changedNetWorkMap.putString("netWorkKey",""+MeshService.getInstance().mController.mNetworkingController.networkKey);
                                changedNetWorkMap.putString("localAddress",""+MeshService.getInstance().mController.mNetworkingController.localAddress);
                                promise.resolve(changedNetWorkMap);
                            }catch (Exception e){
                                e.printStackTrace();

                                promise.reject("901","");
                            }

                        }else{
                            promise.reject("901","");
                        }
                    }
                });
            }
        });
    }

    @ReactMethod
    public void sigMeshShareSDK(final Promise promise) {
        // Posted to the UI thread instead of executorService, so it is not ordered with tasks
        // already queued there.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("netlog-sigMeshShareSDK", "");
                HomeLightingApplication.getInstance().initIxvizoBle();
            }
        });
        // Resolves right away, before the posted initIxvizoBle call has run on the UI thread.
        // Resolving does not mean initialization is finished.
        promise.resolve(true);
    }

    /**
     * Copies every Message field onto a new MeshMessage. The hex parameter string becomes bytes,
     * and the access type string is mapped to the enum.
     */
    private MeshMessage MessageToMeshMessage(Message message){

        MeshMessage meshMessage = new MeshMessage();
        Log.e("sendMeshMessage1-----huge", ""+message.getOpcode());
        meshMessage.setOpcode(message.getOpcode());
        // msgBody is expected as a hex string, which ByteUtil.hexStrToByte turns into the raw
        // parameter bytes.
        meshMessage.setParams(ByteUtil.hexStrToByte(message.getParams()));
        Log.d("sendMeshMessage-----huge---111--", message.getAccessType());
        // Only the exact string "APPLICATION" selects the application access type. Any other
        // value, including different case, selects DEVICE, and a null access type would throw
        // here.
        if (message.getAccessType().equals("APPLICATION")){
            meshMessage.setAccessType(AccessType.APPLICATION);
        }else {
            meshMessage.setAccessType(AccessType.DEVICE);
        }
        // Fields without a matching key in the JavaScript map keep whatever defaults Message
        // holds.
        meshMessage.setAppKeyIndex(message.getAppKeyIndex());
        meshMessage.setSzmic(message.getSzmic());
        meshMessage.setSourceAddress(message.getSourceAddress());
        meshMessage.setDestinationAddress(message.getDestinationAddress());
        meshMessage.setCtl(message.getCtl());
        meshMessage.setTtl(message.getTtl());

        meshMessage.setRetryCnt(message.getRetryCnt());
        meshMessage.setRetryInterval(message.getRetryInterval());
        meshMessage.setResponseMax(message.getResponseMax());
        meshMessage.setResponseOpcode(message.getResponseOpcode());
        meshMessage.setTidPosition(message.getTidPosition());
        meshMessage.setSegmented(message.isSegmented());

        return meshMessage;
    }

}
