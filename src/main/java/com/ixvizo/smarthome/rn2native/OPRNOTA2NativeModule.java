/*
 * Bridges React Native to native OTA firmware upgrades and device identification. Each
 * @ReactMethod copies its parameters from the JS map into shared instance fields. It then drives
 * SDK managers to download firmware, connect over BLE, send start or transfer commands, or tear
 * the link down. The BLE prepare calls settle the promise kept in mPromise and doBleOTATask
 * settles mOtaTaskPromise; both slots are cleared once settled, so a later callback cannot settle
 * them again. A receiver registered by the prepare methods turns SDK progress broadcasts into JS
 * events through postOTAEvent, which stamps each event with the last stored cls, sku, MAC and
 * sourceType.
 */
package com.ixvizo.smarthome.rn2native;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.InterFaceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.OPScanAdapter;
import com.ixvizo.sdk.manger.OTAMaganer;
import com.ixvizo.sdk.manger.PublicManager;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.PermissitionUtils;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.smarthome.receiver.CompatReceviceHelp;
import com.ixvizo.smarthome.rn2native.help.IdentifyUtils;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered with React Native under the name getName returns, which is TAG. One instance holds
 * all OTA state, so overlapping calls from JS share and overwrite the same fields.
 */
public class OPRNOTA2NativeModule extends ReactContextBaseJavaModule {

    private static final String TAG = "OPRNOTA2NativeModule";
    /**
     * Monitor for mPromise in resolve, reject and setPromiseNull; setPromise writes the slot
     * without taking it.
     */
    private static final String LOCK = "lock";
    /**
     * Works with receiver so that registerBroadcast registers at most once, until
     * unregisterBroadcast clears both.
     */
    private boolean registerTag = false;
    /**
     * Separate monitor for mOtaTaskPromise, so settling a transfer promise never waits on a
     * prepare callback holding LOCK.
     */
    private static final String LOCK_OTA_TASK = "lock_ota_task";
    private ReactApplicationContext mContext;
    private MyBroadCastReceiver receiver;

    /**
     * Last device parameters sent from JS. Every prepare and task call overwrites them.
     * postOTAEvent and the download and connect callbacks read whatever values are current when
     * they run, not the values of the call that started them.
     */
    int cls;
    int sku;
    String deviceMac;
    int upgradeType;
    int sourceType;
    int deviceVersion;
    String filePath;
    String meshKey;
    /**
     * Download callback of the latest prepare call. Connect retries call onSuccess through this
     * field to reconnect with the file already downloaded.
     */
    IHttpCallBack iHttpCallBack = null;

    /**
     * Pending promise of bleOTAPrepare or ble2DALIOTAPrepare, settled at most once through resolve
     * or reject.
     */
    private Promise mPromise;
    /**
     * Pending promise of doBleOTATask, settled at most once through resolveOtaTask or
     * rejectOtaTask.
     */
    private Promise mOtaTaskPromise;


    public OPRNOTA2NativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    /**
     * Downloads the device firmware, connects to the device over BLE and sends the start-OTA
     * command. The promise resolves once the command is sent, without waiting for a reply from the
     * device. Location permission is checked first, and a refusal rejects with code -1.
     */
    @ReactMethod
    public void bleOTAPrepare(ReadableMap params, Promise promise) {
        // Stored before any async step so every later callback can settle it; an earlier unsettled
        // promise is replaced without being settled.
        setPromise(promise);
        LogUtils.d("jasfgqota", "蓝牙ota准备");
        registerBroadcast();
        // React Native passes JS numbers as Double, hence the Double casts before intValue. A
        // missing numeric key gives null, and the unboxing throws before any work starts.
        Map<String, Object> map = ((ReadableNativeMap) params).toHashMap();
        cls = ((Double) map.get("cls")).intValue();
        sku = ((Double) map.get("sku")).intValue();
        deviceMac = (String) map.get("deviceMac");
        upgradeType = ((Double) map.get("upgradeType")).intValue();
        sourceType = ((Double) map.get("sourceType")).intValue();
        deviceVersion = ((Double) map.get("deviceVersion")).intValue();
        filePath = (String) map.get("filePath");
        meshKey = (String) map.get("meshKey");
        // The permission check and its callbacks run on the UI thread, so getCurrentActivity must
        // be non-null when this is called.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PermissitionUtils.checkPermissition(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, getCurrentActivity(), new PermissitionUtils.Callback() {
                    @Override
                    public void success() {
                        // The short casts keep only the low 16 bits, so a cls of 65537 would be
                        // passed as 1; the values are expected to fit a short.
                        String skuStr = SKUUtil.getStringClassSKu((short) cls, (short) sku);
                        // Step 1 is posted before the download starts and step 0 once it succeeds,
                        // both with current 0.
                        postOTAEvent(1, 0);
                        iHttpCallBack = new IHttpCallBack() {
                            // Connect-attempt counter for this callback instance. A failed attempt
                            // at index 1, 2 or 3 increments it and reruns onSuccess; a failure at
                            // index 4 rejects. At most four connects are therefore tried per
                            // prepare call.
                            int currentIndex = 1;

                            @Override
                            public void onSuccess(JSONObject obj, String path) {
                                postOTAEvent(0, 0);
                                LogUtils.d("Jasota", "下载成功地址：" + path + ",准备连接设备第x次重试:" + currentIndex);
                                // The file is downloaded only once; each retry reruns just this
                                // connect step with the same obj and path.
                                OtaUtils.bleConnect(meshKey, deviceMac, (short) sourceType, new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int code, String msg, List<?> data) {
                                        // A connect success that still finds no device for the MAC
                                        // counts as a failed attempt. It is retried like onFail,
                                        // but the final rejection uses code 903.
                                        BaseControlDevice device = OtaUtils.getDeviceByMac(deviceMac);
                                        if (device != null) {
                                            LogUtils.d("jasfgqota", "连接成功，发送ota升级消息sourceType：" + sourceType + "  短地址：" + device.getShortID());
                                            // Resolves right after the command is sent; transfer
                                            // progress arrives later through the broadcast
                                            // receiver.
                                            device.sendStartOTACommand(sourceType);
                                            OPRNOTA2NativeModule.this.resolve("连接成功，发送ota升级消息1");
                                        } else {
                                            if (currentIndex > 3) {
                                                OPRNOTA2NativeModule.this.reject(String.valueOf(903), "连接失败");
                                                return;
                                            }
                                            currentIndex += 1;
                                            if (iHttpCallBack != null) {
                                                // Called through the field, so the retry runs
                                                // whichever callback the latest prepare call stored.
                                                iHttpCallBack.onSuccess(obj, path);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFail(int code, String msg, List<?> data) {
                                        LogUtils.d("jasfgqota", "连接失败code：" + code + ",msg：" + "没有搜索到设备" + ":" + msg + ",currentIndex:" + currentIndex);
                                        if (currentIndex > 3) {
                                            OPRNOTA2NativeModule.this.reject(String.valueOf(code), msg);
                                            return;
                                        }
                                        currentIndex += 1;
                                        if (iHttpCallBack != null) {
                                            iHttpCallBack.onSuccess(obj, path);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                LogUtils.d("Jasota", "下载失败code" + code + " msg:" + msg);
                                // Download failures reject at once and are never retried.
                                OPRNOTA2NativeModule.this.reject(String.valueOf(code), msg);
                            }
                        };
                        InterFaceManager interFaceManager = new InterFaceManager();
                        // The download is keyed by filePath, the class/SKU string and the source
                        // type, and its result arrives on iHttpCallBack.
                        interFaceManager.downloadOtaFirm(filePath, skuStr, (short) sourceType, iHttpCallBack);
                    }

                    @Override
                    public void fail() {
                        OPRNOTA2NativeModule.this.reject(String.valueOf(-1), "没有权限");
                    }
                });
            }
        });

    }

    /**
     * Same flow as bleOTAPrepare, but for a child device reached through a BLE-to-DALI parent.
     * Firmware is downloaded for the child's class, SKU and source type, the connection goes to
     * the parent at deviceMac, and the parent is told to forward the upgrade to childMac. Unlike
     * bleOTAPrepare, the promise resolves only when the parent acknowledges the command.
     */
    @ReactMethod
    public void ble2DALIOTAPrepare(ReadableMap params, Promise promise) {
        LogUtils.d("jasfgqota", "导轨子设备ota准备");
        setPromise(promise);
        registerBroadcast();
        Map<String, Object> map = ((ReadableNativeMap) params).toHashMap();
        cls = ((Double) map.get("cls")).intValue();
        sku = ((Double) map.get("sku")).intValue();
        deviceMac = (String) map.get("deviceMac");
        upgradeType = ((Double) map.get("upgradeType")).intValue();
        sourceType = ((Double) map.get("sourceType")).intValue();
        deviceVersion = ((Double) map.get("deviceVersion")).intValue();
        filePath = (String) map.get("filePath");
        meshKey = (String) map.get("meshKey");
        // Child values are read only here and captured by the callbacks below, never stored in
        // fields. Progress events therefore still carry the parent's cls, sku and MAC.
        String childMac = (String) map.get("childMac");
        int childOTAType = ((Double) map.get("childOTAType")).intValue();
        int childCls = ((Double) map.get("childCls")).intValue();
        int childSku = ((Double) map.get("childSku")).intValue();
        int childSourceType = ((Double) map.get("childSourceType")).intValue();

        getCurrentActivity().runOnUiThread(() -> PermissitionUtils.checkPermissition(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, getCurrentActivity(), new PermissitionUtils.Callback() {
            @Override
            public void success() {
                String skuStr = SKUUtil.getStringClassSKu((short) childCls, (short) childSku);
                postOTAEvent(1, 0);
                iHttpCallBack = new IHttpCallBack() {
                    int currentIndex = 1;

                    @Override
                    public void onSuccess(JSONObject obj, String path) {
                        postOTAEvent(0, 0);
                        // The firmware size comes from the length entry of the download result.
                        // optLong gives 0 when the entry is absent, and the value is cast to int
                        // for the command.
                        long fileLength = obj.optLong("length");
                        LogUtils.d("Jasota", "下载成功地址：" + path + " fileLength:" + fileLength + ",准备连接设备第x次重试:" + currentIndex);
                        LogUtils.d("Jasota", "蓝牙连接设备:" + deviceMac);
                        // This overload takes no source type, unlike the one bleOTAPrepare uses.
                        OtaUtils.bleConnect(meshKey, deviceMac, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> data) {
                                BaseControlDevice device = OtaUtils.getDeviceByMac(deviceMac);
                                if (device != null) {
                                    LogUtils.d("jasfgqota", "连接成功，发送ota升级消息childOTAType:" + childOTAType
                                            + " childCls:" + childCls
                                            + " childSku:" + childSku
                                            + " childSourceType:" + childSourceType
                                            + " childMac:" + childMac + "  短地址：" + device.getShortID() + " mac:" + device.getMac());
                                    // The command's own callback decides the outcome. A failure
                                    // reply rejects with the device's code and is not retried.
                                    device.sendStartBLE2DALIOTACommandToShortId(childOTAType,childCls,childSku,(int)fileLength,childSourceType,childMac, new IMsgCallBack() {
                                        @Override
                                        public void onSuccess(int code, String msg, List<?> data) {
                                            LogUtils.d("jasfgqota", "设备回复成功:" + childOTAType);
                                            OPRNOTA2NativeModule.this.resolve("连接成功，发送ota升级消息1");
                                        }

                                        @Override
                                        public void onFail(int code, String msg, List<?> data) {
                                            LogUtils.d("jasfgqota", "设备回复失败:" + childOTAType);
                                            OPRNOTA2NativeModule.this.reject(String.valueOf(code), msg);
                                        }
                                    });
                                } else {
                                    // Same four-attempt retry as bleOTAPrepare: increment and
                                    // reconnect while the index is 1 to 3, reject with 903 at 4.
                                    if (currentIndex > 3) {
                                        OPRNOTA2NativeModule.this.reject(String.valueOf(903), "连接失败");
                                        return;
                                    }
                                    currentIndex += 1;
                                    if (iHttpCallBack != null) {
                                        iHttpCallBack.onSuccess(obj, path);
                                    }
                                }
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> data) {
                                LogUtils.d("jasfgqota", "连接失败code：" + code + "msg：" + "没有搜索到设备" + ":" + msg + ",currentIndex:" + currentIndex);
                                if (currentIndex > 3) {
                                    OPRNOTA2NativeModule.this.reject(String.valueOf(code), msg);
                                    return;
                                }
                                currentIndex += 1;
                                if (iHttpCallBack != null) {
                                    iHttpCallBack.onSuccess(obj, path);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtils.d("Jasota", "下载失败code" + code + " msg:" + msg);
                        OPRNOTA2NativeModule.this.reject(String.valueOf(code), msg);
                    }
                };
                InterFaceManager interFaceManager = new InterFaceManager();
                // The download uses the child's source type, not the parent's sourceType.
                interFaceManager.downloadOtaFirm(filePath, skuStr, (short) childSourceType, iHttpCallBack);
            }

            @Override
            public void fail() {
                OPRNOTA2NativeModule.this.reject(String.valueOf(-1), "没有权限");
            }
        }));

    }

    /**
     * Starts the BLE firmware transfer after a prepare call has connected and sent the start
     * command. Its promise goes in mOtaTaskPromise, apart from the prepare promise, so both can be
     * pending at once and stopBleOTATask can reject both.
     */
    @ReactMethod
    public void doBleOTATask(ReadableMap params, Promise promise) {
        LogUtils.d("doBleOTATask", " doBleOTATask start");
        setOtaTaskPromise(promise);
        Map<String, Object> map = ((ReadableNativeMap) params).toHashMap();
        cls = ((Double) map.get("cls")).intValue();
        sku = ((Double) map.get("sku")).intValue();
        deviceMac = (String) map.get("deviceMac");
        upgradeType = ((Double) map.get("upgradeType")).intValue();
        sourceType = ((Double) map.get("sourceType")).intValue();
        deviceVersion = ((Double) map.get("deviceVersion")).intValue();
        filePath = (String) map.get("filePath");
        meshKey = (String) map.get("meshKey");
        // Only class, SKU and source type are passed. deviceMac is kept for progress events;
        // filePath and meshKey are stored but not used by this call.
        OtaUtils.sendBleData((short) cls, (short) sku, (short) sourceType, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> data) {
                LogUtils.d("jasfgqota", "发送数据成功：" + msg);
                OPRNOTA2NativeModule.this.resolveOtaTask(msg);
            }

            @Override
            public void onFail(int code, String msg, List<?> data) {
                LogUtils.d("jasfgqota", "蓝牙发送数据失败：" + code + " " + msg);
                OPRNOTA2NativeModule.this.rejectOtaTask(String.valueOf(code), msg);
            }
        });

    }

    /**
     * Aborts a BLE OTA: pending prepare and task promises are rejected with "stopped", the OTA
     * thread flag is cleared, the connected bridge is told to break its GATT link, scanning stops
     * and the adapter disconnects. The params argument is never read, and the promise resolves
     * without waiting for any of these steps to finish.
     */
    @ReactMethod
    public void stopBleOTATask(ReadableMap params, Promise promise) {
        // Promises are settled first, so callbacks fired by the teardown below find empty slots
        // and only log.
        setPromiseNull();
        setOtaTaskPromiseNull();
        OPGATTAdapter.getInstance().setOtaThreadCanRun(false);
        LogUtils.d("jas ota", "置OTA线程标志位为false");
        BridgeDevice bridgeDevice = DeviceManager.getInstance().getConnectDevice();
        if (bridgeDevice != null) {
            // Both results are ignored; the scan stop and disconnect below run either way.
            bridgeDevice.gattBreak(new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {

                }

                @Override
                public void onFail(int code, String msg, List<?> data) {

                }
            });
        }
        OPScanAdapter.getInstance().stopBleScan();
        //更改扫描适配器状态
        OPScanAdapter.getInstance().setIsCheckingScanList();
        new PublicManager().SEND_STOP_SCAN();
        new PublicManager().SEND_STOP_GATT();
        // From here the sequence matches stopAPOTATask: set state type 2, then disconnect.
        OPGATTAdapter.getInstance().setGattConnectStateType(2);
        OPGATTAdapter.getInstance().disConnect();
        promise.resolve("成功");
    }

    /**
     * Rejects any pending prepare promise with "stopped" and empties the slot under LOCK, so a
     * late resolve or reject becomes a logged no-op.
     */
    private void setPromiseNull() {
        LogUtils.d("setPromiseNull", "try setPromiseNull");
        synchronized (LOCK) {
            LogUtils.d("setPromiseNull", "real setPromiseNull");
            if (mPromise != null) {
                mPromise.reject("stopped");
            }
            mPromise = null;
        }
    }

    /**
     * A null promise is ignored and the old one kept. No lock is taken here, unlike the other code
     * that touches mPromise.
     */
    private void setPromise(Promise promise) {
        LogUtils.d("setPromise", "setPromise");
        if (promise != null) {
            this.mPromise = promise;
        } else {
            LogUtils.d("setPromise", "setPromise but null");
        }

    }

    /**
     * Settles and clears mPromise under LOCK. When several callbacks race to finish one prepare
     * call, only the first has any effect and the rest only log.
     */
    private void resolve(Object obj) {
        synchronized (LOCK) {
            LogUtils.d("resolve", "mPromise 进入回调成功代码块");
            if (mPromise != null) {
                mPromise.resolve(obj);
                mPromise = null;
                LogUtils.d("resolve", "回调给RN成功");
            } else {
                LogUtils.d("resolve", "mPromise null");
            }
        }

    }

    /**
     * Reject counterpart of resolve, with the same at-most-once rule; code becomes the JS error
     * code and message the error text.
     */
    private void reject(String code, String message) {
        synchronized (LOCK) {
            LogUtils.d("resolve", "mPromise 进入回调失败代码块");
            if (mPromise != null) {
                mPromise.reject(code, message);
                mPromise = null;
                LogUtils.d("reject", "回调给RN失败");
            } else {
                LogUtils.d("reject", "回调给RN失败" + " mPromise null");
            }
        }

    }

    /**
     * Task counterpart of setPromiseNull, using LOCK_OTA_TASK.
     */
    private void setOtaTaskPromiseNull() {
        LogUtils.d("setOtaTaskPromiseNull", "try setOtaTaskPromiseNull");
        synchronized (LOCK_OTA_TASK) {
            LogUtils.d("setOtaTaskPromiseNull", "real setOtaTaskPromiseNull");
            if (mOtaTaskPromise != null) {
                mOtaTaskPromise.reject("stopped");
            }
            mOtaTaskPromise = null;
        }
    }


    /**
     * Task counterpart of setPromise; null is ignored and the previous promise kept.
     */
    private void setOtaTaskPromise(Promise promise) {
        LogUtils.d("setOtaTaskPromise", "setOtaTaskPromise");
        if (promise != null) {
            this.mOtaTaskPromise = promise;
        } else {
            LogUtils.d("setOtaTaskPromise", "setOtaTaskPromise but null");
        }

    }

    /**
     * Settles and clears mOtaTaskPromise once; repeated calls only log.
     */
    private void resolveOtaTask(Object obj) {
        synchronized (LOCK_OTA_TASK) {
            LogUtils.d("resolveOtaTask", "mPromise 进入回调成功代码块");
            if (mOtaTaskPromise != null) {
                mOtaTaskPromise.resolve(obj);
                mOtaTaskPromise = null;
                LogUtils.d("resolveOtaTask", "回调给RN成功");
            } else {
                LogUtils.d("resolveOtaTask", "mPromise null");
            }
        }

    }

    /**
     * At-most-once reject for the task promise, under LOCK_OTA_TASK.
     */
    private void rejectOtaTask(String code, String message) {
        synchronized (LOCK_OTA_TASK) {
            LogUtils.d("rejectOtaTask", "mPromise 进入回调失败代码块");
            if (mOtaTaskPromise != null) {
                mOtaTaskPromise.reject(code, message);
                mOtaTaskPromise = null;
                LogUtils.d("rejectOtaTask", "回调给RN失败");
            } else {
                LogUtils.d("rejectOtaTask", "回调给RN失败 mPromise null");
            }
        }

    }

    /**
     * Makes a device show its identify signal: it connects through IdentifyUtils, sends identify,
     * then clears the current target and drops the connection. A success callback that finds no
     * device for the MAC rejects with 903.
     */
    @ReactMethod
    public void sendIdentifyDevice(final String mac, final Promise promise) {
        LogUtils.d(TAG, "Sig识别：" + mac);
        IdentifyUtils.bleConnect(mac, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> data) {
                BaseControlDevice device = IdentifyUtils.getDeviceByMac(mac);
                if (device != null) {
                    try {
                        device.sendIdentify(1);
                        // Waits half a second on the callback thread after identify, before the
                        // disconnect below. An interrupt only prints the trace, and the flow goes
                        // on to disconnect and resolve.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    BusinessManager businessManager = BusinessManager.getInstance();
                    // The target reset to -1 and connect state 2 are set before disConnect, in the
                    // same order the stop methods use.
                    businessManager.setCurrentTarget(-1);
                    OPGATTAdapter.getInstance().setConnectState(2);
                    OPGATTAdapter.getInstance().disConnect();
                    promise.resolve("success");
                } else {
                    promise.reject(String.valueOf(903), "connect fail");
                }
            }

            @Override
            public void onFail(int code, String msg, List<?> data) {
                promise.reject(String.valueOf(code), msg);
            }
        });
    }

    /**
     * Identify path for a device already in the scan list. If the open GATT link already goes to
     * that device, identify is sent over it at once. Otherwise the current link is dropped, and
     * one second later, on the UI thread, the scanned device is paired and identified.
     */
    @ReactMethod
    public void fastIdentifyDevice(final String mac, final Promise promise) {
        LogUtils.d(TAG, "Sig识别：" + mac);
        // Without a scan entry there is nothing to pair with, so the call rejects with 903
        // straight away.
        final BridgeDevice scanDevice = IdentifyUtils.getScanDeviceByMac(mac);
        if (scanDevice == null) {
            promise.reject(String.valueOf(903), "connect fail bridgeDevice is null");
            return;
        }
        // The returned instance is discarded; the GATT handle is read from the static field.
        OPGATTAdapter.getInstance();
        BluetoothGatt bluetoothGatt = OPGATTAdapter.mBluetoothGatt;
        if (bluetoothGatt != null) {
            String connectMac = bluetoothGatt.getDevice().getAddress();
            LogUtils.d(TAG, "Sig识别2：" + connectMac);
            // Colons are stripped from the connected address before a case-sensitive compare, so
            // mac must be passed without colons and in matching case; "AA:BB:CC:DD:EE:FF" matches
            // only "AABBCCDDEEFF".
            if (connectMac.replace(":", "").equals(mac)) {
                // The command target is built from scan data (class, SKU, short ID, MAC) rather
                // than looked up.
                BaseControlDevice device = new BaseControlDevice();
                device.setProductClass(scanDevice.getCls());
                device.setProductSku(scanDevice.getSku());
                device.setShortID(scanDevice.getShortId());
                device.setMac(scanDevice.getMac());
                device.sendIdentify(1);
                promise.resolve("success");
                return;
            }
        }
        // Only onFail settles the promise here, rejecting any connect failure reported while this
        // callback is set; success is left to the pair callback.
        OPGATTAdapter.getInstance().setBusinessCallBack(new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> data) {

            }

            @Override
            public void onFail(int code, String msg, List<?> data) {
                promise.reject(String.valueOf(code), "connect fail");
            }
        });
        OPGATTAdapter.getInstance().setConnectState(2);
        OPGATTAdapter.getInstance().disConnect();
        // Pairing is deferred 1000 ms after the disconnect request and runs on the UI thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanDevice.pair(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        BaseControlDevice device = new BaseControlDevice();
                        device.setProductClass(scanDevice.getCls());
                        device.setProductSku(scanDevice.getSku());
                        device.setShortID(scanDevice.getShortId());
                        device.setMac(scanDevice.getMac());
                        device.sendIdentify(1);
                        promise.resolve("success");
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        LogUtils.d(TAG, "onFail：" + code);
                        promise.reject(String.valueOf(code), "pair connect fail");
                    }
                });
            }
        }, 1000);
    }


    /**
     * AP variant of bleOTAPrepare, with no permission check and no stored promise. The callbacks
     * settle this call's own promise directly, so stopBleOTATask cannot reject it. Step 0 is
     * posted before the download, instead of step 1 then step 0.
     */
    @ReactMethod
    public void apOTAPrepare(ReadableMap params, Promise promise) {
        LogUtils.d("jasfgqota", "AP ota准备");
        registerBroadcast();
        Map<String, Object> map = ((ReadableNativeMap) params).toHashMap();
        cls = ((Double) map.get("cls")).intValue();
        sku = ((Double) map.get("sku")).intValue();
        deviceMac = (String) map.get("deviceMac");
        upgradeType = ((Double) map.get("upgradeType")).intValue();
        sourceType = ((Double) map.get("sourceType")).intValue();
        deviceVersion = ((Double) map.get("deviceVersion")).intValue();
        filePath = (String) map.get("filePath");
        meshKey = (String) map.get("meshKey");
        postOTAEvent(0, 0);

        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same four-attempt connect retry as bleOTAPrepare, rejecting with 903 when no
                // device is found after a connect success.
                String skuStr = SKUUtil.getStringClassSKu((short) cls, (short) sku);
                iHttpCallBack = new IHttpCallBack() {
                    int currentIndex = 1;

                    @Override
                    public void onSuccess(JSONObject obj, String path) {
                        LogUtils.d("Jasota", "下载成功地址：" + path + ",准备连接设备第x次重试:" + currentIndex);
                        OtaUtils.bleConnect(meshKey, deviceMac, (short) sourceType, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> data) {
                                BaseControlDevice device = OtaUtils.getDeviceByMac(deviceMac);
                                if (device != null) {
                                    LogUtils.d("jasfgqota", "连接成功，发送ota升级消息sourceType：" + sourceType + "  短地址：" + device.getShortID());
                                    device.sendStartOTACommand(sourceType);
                                    // No at-most-once guard applies here; each path settles the
                                    // captured promise directly.
                                    promise.resolve("连接成功，发送ota升级消息1");
                                } else {
                                    if (currentIndex > 3) {
                                        promise.reject(String.valueOf(903), "连接失败");
                                        return;
                                    }
                                    currentIndex += 1;
                                    if (iHttpCallBack != null) {
                                        iHttpCallBack.onSuccess(obj, path);
                                    }
                                }
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> data) {
                                LogUtils.d("jasfgqota", "连接失败code：" + code + "msg：" + msg + ",currentIndex:" + currentIndex);
                                WritableMap errorMap = new WritableNativeMap();
                                errorMap.putInt("code", code);
                                errorMap.putString("msg", msg);
                                if (currentIndex > 3) {
                                    // The one-argument reject passes the map's string form as the
                                    // message, so JS receives code and msg only as text.
                                    promise.reject(String.valueOf(errorMap));
                                    return;
                                }
                                currentIndex += 1;
                                if (iHttpCallBack != null) {
                                    iHttpCallBack.onSuccess(obj, path);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtils.d("Jasota", "下载失败code" + code + " msg:" + msg);
                        WritableMap errorMap = new WritableNativeMap();
                        errorMap.putInt("code", code);
                        errorMap.putString("msg", msg);
                        // Download failures are rejected at once, in the same string form.
                        promise.reject(String.valueOf(errorMap));
                    }
                };
                InterFaceManager interFaceManager = new InterFaceManager();
                interFaceManager.downloadOtaFirm(filePath, skuStr, (short) sourceType, iHttpCallBack);
            }
        });

    }

    /**
     * Sends the firmware over the AP path, keyed by meshKey and deviceMac plus class, SKU and
     * source type, and settles its own promise directly.
     */
    @ReactMethod
    public void doAPOTATask(ReadableMap params, Promise promise) {
        Map<String, Object> map = ((ReadableNativeMap) params).toHashMap();
        cls = ((Double) map.get("cls")).intValue();
        sku = ((Double) map.get("sku")).intValue();
        deviceMac = (String) map.get("deviceMac");
        upgradeType = ((Double) map.get("upgradeType")).intValue();
        sourceType = ((Double) map.get("sourceType")).intValue();
        deviceVersion = ((Double) map.get("deviceVersion")).intValue();
        filePath = (String) map.get("filePath");
        meshKey = (String) map.get("meshKey");
        OtaUtils.sendAPData(meshKey, deviceMac, (short) cls, (short) sku, (short) sourceType, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> data) {
                LogUtils.d("jas", "AP发送成功回调");
                promise.resolve(msg);
            }

            @Override
            public void onFail(int code, String msg, List<?> data) {
                WritableMap errorMap = new WritableNativeMap();
                errorMap.putInt("code", code);
                errorMap.putString("msg", msg);
                promise.reject(String.valueOf(errorMap));
            }
        });
    }

    /**
     * AP counterpart of the stopBleOTATask teardown; pending promises and the OTA thread flag are
     * left untouched.
     */
    @ReactMethod
    public void stopAPOTATask(ReadableMap params, Promise promise) {
        BridgeDevice bridgeDevice = DeviceManager.getInstance().getConnectDevice();
        if (bridgeDevice != null) {
            bridgeDevice.gattBreak(new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {

                }

                @Override
                public void onFail(int code, String msg, List<?> data) {

                }
            });
        }
        OPScanAdapter.getInstance().stopBleScan();
        OPScanAdapter.getInstance().setIsCheckingScanList();
        new PublicManager().SEND_STOP_SCAN();
        new PublicManager().SEND_STOP_GATT();
        OPGATTAdapter.getInstance().setGattConnectStateType(2);
        OPGATTAdapter.getInstance().disConnect();

        // Waits 320 ms on the calling thread after disConnect before resolving, so JS hears back
        // only after that pause.
        try {
            Thread.sleep(320);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        promise.resolve("成功");
    }


    /**
     * Registers one receiver for the three progress actions; calls made while it is registered do
     * nothing. Only the prepare methods call this, so progress events flow only after a prepare.
     */
    public void registerBroadcast() {
        if (receiver == null && !registerTag) {
            receiver = new MyBroadCastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ota");
            filter.addAction("DOWNLOAD");
            filter.addAction("OTA_TRANS_FIREWARE");
            CompatReceviceHelp.compatRegisterReceiver(mContext, receiver, filter, false);
            registerTag = true;
        }
    }

    /**
     * Reverses registerBroadcast; a call with nothing registered does nothing.
     */
    public void unregisterBroadcast() {
        if (receiver != null && registerTag) {
            mContext.unregisterReceiver(receiver);
            receiver = null;
            registerTag = false;
        }
    }

    /**
     * Unregisters before the bridge is torn down, so the receiver does not outlive the React
     * context.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        unregisterBroadcast();
        super.onCatalystInstanceDestroy();
    }

    /**
     * Inner class, so onReceive can reach postOTAEvent and the module's current device fields.
     * Actions match case-insensitively: DOWNLOAD is only logged, OTA_TRANS_FIREWARE posts step 11,
     * and ota posts step 3.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            // A missing progress extra reads as 0, which is then posted as current.
            int progress = intent.getIntExtra("progress", 0);
            // A new OTAMaganer is created for each broadcast, only to read the firmware name for
            // logging.
            OTAMaganer otaMaganer = new OTAMaganer();
            String firmwareName = otaMaganer.getCurFireName();
            if (intent.getAction().equalsIgnoreCase("DOWNLOAD")) {
                LogUtils.d("jas  download", "设备" + firmwareName + "下载进度：" + progress);
            }
            if (intent.getAction().equalsIgnoreCase("OTA_TRANS_FIREWARE")) {
                LogUtils.d("jas  download", "设备" + firmwareName + "传输进度：" + progress);
                postOTAEvent(11, progress);
            }

            if (intent.getAction().equalsIgnoreCase("ota")) {
                LogUtils.d("jas  download", "设备" + firmwareName + "ota进度：" + progress);
                postOTAEvent(3, progress);
            }
        }
    }

    /**
     * Emits one progress event to JS under Constants.EVENT_OTAPROGRESS. The steps used are 1
     * before download, 0 after download, 11 for transfer progress and 3 for OTA progress. For
     * example, a transfer broadcast with progress 42 becomes step 11, current 42, total 100.
     */
    public void postOTAEvent(int step, int current) {
        LogUtils.d("postOTAEvent", "step:" + step + " progress:" + current);
        WritableMap params = Arguments.createMap();
        params.putInt("cls", cls);
        params.putInt("sku", sku);
        params.putString("deviceMac", deviceMac);
        params.putInt("step", step);
        // Total is always 100, so current is read as a percentage.
        params.putInt("total", 100);
        params.putInt("current", current);
        params.putInt("sourceType", sourceType);
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(Constants.EVENT_OTAPROGRESS, params);

    }


    @Override
    public String getName() {
        return TAG;
    }
}
