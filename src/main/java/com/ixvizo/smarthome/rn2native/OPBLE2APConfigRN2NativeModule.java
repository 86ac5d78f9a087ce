/*
 * Exposes Bluetooth connection and router-provisioning commands to JavaScript as promise-returning
 * methods. The connect methods first check whether the GATT adapter already holds the requested
 * device and resolve at once if it does. Otherwise they drop the current link and hand a pair
 * request or a scan-and-connect to the SDK singletons. Most device commands look up the connected
 * device from DeviceManager, wrap its MAC in a new BaseControlDevice, and pass the SDK callback's
 * message or code to the promise. The two provisioning posts also register a transaction callback,
 * and its later successes reach JavaScript as APNET_EVENT_NAME events rather than through the
 * promise.
 */
package com.ixvizo.smarthome.rn2native;

import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.OPScanAdapter;
import com.ixvizo.sdk.manger.TransManger;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.smarthome.rn2native.help.IdentifyUtils;

import java.util.List;

/**
 * Methods that take a Promise settle it from SDK callbacks, so the JavaScript call completes only
 * when the device answers or the connection attempt ends.
 */
public class OPBLE2APConfigRN2NativeModule extends ReactContextBaseJavaModule {
    /**
     * JavaScript listens on this event name for provisioning notifications; each emitted map
     * carries one "result" string taken from the transaction callback's message.
     */
    public static final String APNET_EVENT_NAME = "com.ixvizo.ble2ap.netconnect";
    private static final String TAG = "OPBLE2APConfigRN2NativeModule";

    public OPBLE2APConfigRN2NativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * 模块名,必须实现,前端靠它调用
     */
    @Override
    public String getName() {
        // This name must match the one used on the JavaScript side; if it changes, every
        // NativeModules lookup for this module fails.
        return "OPBLE2APConfigRN2NativeModule";
    }

    /**
     * macStr is compared with the live GATT address after its colons are stripped, with case kept,
     * so a GATT address AA:BB:CC:DD:EE:FF matches "AABBCCDDEEFF" but not "aabbccddeeff". If no
     * scanned device has this MAC, the promise is rejected with code "903".
     */
    @ReactMethod
    public void fastConnectDeviceWithMac(String macStr, String hexPwdStr, final Promise promise) {
        LogUtils.d(TAG, "fastConnectDeviceWithMac：" + macStr);
        // Only a device already held in IdentifyUtils' scan results can be paired here, so a scan
        // must have found this MAC before this call.
        BridgeDevice bridgeDevice = IdentifyUtils.getScanDeviceByMac(macStr);
        if (bridgeDevice == null) {
            promise.reject(String.valueOf(903), "connect fail bridgeDevice is null");
            return;
        }
        //先检查设备是否连接
        BluetoothGatt bluetoothGatt = OPGATTAdapter.getInstance().mBluetoothGatt;
        // A live GATT link to the same device resolves the promise at once, with no reconnect.
        if (bluetoothGatt != null) {
            String mac = bluetoothGatt.getDevice().getAddress();
            LogUtils.d(TAG, "fastConnectDeviceWithMac2：" + mac);
            if (mac.replace(":", "").equals(macStr)) {
                promise.resolve("success");
                return;
            }
        }

        // Registered before the disconnect, so a business-level failure reported during
        // reconnection rejects this promise; onSuccess is empty because the pair callback below
        // resolves it.
        OPGATTAdapter.getInstance().setBusinessCallBack(new IMsgCallBack() {
            @Override
            public void onSuccess(int type, String msg, List<?> list) {

            }

            @Override
            public void onFail(int type, String msg, List<?> list) {
                promise.reject(String.valueOf(type), "connect fail");
            }
        });
        // The connect state is set and the link dropped first, and hexPwdStr is then stored in
        // BusinessManager, all before the delayed pair request runs.
        OPGATTAdapter.getInstance().setConnectState(2);
        OPGATTAdapter.getInstance().disConnect();
        BusinessManager.getInstance().setPsd(hexPwdStr);

        // The pair request runs on the UI thread 1000 ms later, which separates it from the
        // disconnect above.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bridgeDevice.pair(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> list) {
                        promise.resolve("success");
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> list) {
                        LogUtils.d(TAG, "onFail：" + code);
                        promise.reject(String.valueOf(code), "pair connect fail");
                    }
                });
            }
        }, 1000);
    }

    /**
     * Unlike the fast path, the MAC is compared case-insensitively here:
     * OPGATTAdapter.connectDevice's address has its colons stripped and both sides are
     * upper-cased, so "aabbccddeeff" matches AA:BB:CC:DD:EE:FF. Connect state 1 is treated as
     * connected.
     */
    @ReactMethod
    public void connectDeviceWithMac(String macStr, String pwdStr, final Promise promise) {
        LogUtils.d(TAG, " 连接->mac:" + macStr);

        //已连接同一设备则直接返回连接成功
        if (OPGATTAdapter.getInstance().getConnectState() == 1
                && OPGATTAdapter.connectDevice != null
                && TextUtils.equals(OPGATTAdapter.connectDevice.getAddress().replace(":", "").toUpperCase(),
                macStr.toUpperCase())) {
            LogUtils.d(TAG, macStr + " 已连接，直接返回");
            promise.resolve("连接成功");
            return;
        }
        // connectDevice may answer synchronously, before this method returns, or later from the
        // scan-and-connect callback; its onFail passes the code as a string.
        connectDevice(macStr, pwdStr, new IMsgCallBack() {
            @Override
            public void onSuccess(int type, String msg, List<?> list) {
                promise.resolve("连接成功");
            }

            @Override
            public void onFail(int type, String msg, List<?> list) {
                LogUtils.d(TAG, " 连接失败,重连一次");
                promise.reject(String.valueOf(type), "连接失败");
            }
        });
    }

    /**
     * Fire-and-forget: the GATT connect-state type is set before disconnecting, in the same order
     * connectDevice uses, and nothing is reported back to JavaScript.
     */
    @ReactMethod
    public void disconnect() {
        OPGATTAdapter.getInstance().setGattConnectStateType(2);
        OPGATTAdapter.getInstance().disConnect();
    }

    /**
     * 获取设备日志
     */
    @ReactMethod
    public void getDeviceLog(int GroupID, final Promise promise) {
        // The connected device is looked up fresh on each call, so a call made while nothing is
        // connected rejects with code "-1"; GroupID is forwarded unchanged.
        LogUtils.d(TAG, "start " + "getDeviceLog" + ":" + GroupID);
        BridgeDevice connectDevice = DeviceManager.getInstance().getConnectDevice();
        if (connectDevice == null) {
            LogUtils.d(TAG, "" + "getDeviceLog" + " " + "无连接");
            promise.reject("-1", "无连接");
        } else {
            // The command goes through a new BaseControlDevice that carries only the connected
            // device's MAC; the other MAC-based commands below follow the same pattern.
            BaseControlDevice device = new BaseControlDevice();
            device.setMac(connectDevice.getMac());
            device.getDeviceLog(GroupID, new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + "getDeviceLog" + " success:" + msg);
                    promise.resolve(msg);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + "getDeviceLog" + " fail:" + type);
                    promise.reject(type + "", msg);
                }
            });
        }
    }

    /**
     * 请求蓝牙搜索子设备
     */
    @ReactMethod
    public void requestBleSearchChildrenDevices(final Promise promise) {
        // Takes no arguments; the promise resolves with the SDK's message string or rejects with
        // its numeric code turned into a string, e.g. code 5 becomes "5".
        LogUtils.d(TAG, "start " + "requestBleSearchChildrenDevices" + ":");
        BridgeDevice connectDevice = DeviceManager.getInstance().getConnectDevice();
        if (connectDevice == null) {
            LogUtils.d(TAG, "" + "requestBleSearchChildrenDevices" + " " + "无连接");
            promise.reject("-1", "无连接");
        } else {
            BaseControlDevice device = new BaseControlDevice();
            device.setMac(connectDevice.getMac());
            device.requestBleSearchChildrenDevices(new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + "requestBleSearchChildrenDevices" + " success:" + msg);
                    promise.resolve(msg);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + "requestBleSearchChildrenDevices" + " fail:" + type);
                    promise.reject(type + "", msg);
                }
            });
        }
    }

    @ReactMethod
    public void getBleSearchChildrenDevices(int GroupID, final Promise promise) {
        // GroupID is forwarded as is, and the promise resolves with the message string the SDK
        // returns for it.
        LogUtils.d(TAG, "start " + "getBleSearchChildrenDevices" + ":" + GroupID);
        BridgeDevice connectDevice = DeviceManager.getInstance().getConnectDevice();
        if (connectDevice == null) {
            LogUtils.d(TAG, "" + "getDeviceLog" + " " + "无连接");
            promise.reject("-1", "无连接");
        } else {
            BaseControlDevice device = new BaseControlDevice();
            device.setMac(connectDevice.getMac());
            device.getBleSearchChildrenDevices(GroupID, new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + "getBleSearchChildrenDevices" + " success:" + msg);
                    promise.resolve(msg);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + "getBleSearchChildrenDevices" + " fail:" + type);
                    promise.reject(type + "", msg);
                }
            });
        }
    }

    /**
     * 下发路由器配网数据，配网结果通过 APNET_EVENT_NAME 事件通知前端
     */
    @ReactMethod
    public void postAPConfigData(String access_mode, final Promise promise) {
        // access_mode is forwarded unchanged; the promise reports only whether the command itself
        // succeeded, and the later notifications arrive as events.
        LogUtils.d(TAG, "start " + "postAPConfigData" + ":" + access_mode);
        BridgeDevice connectDevice = DeviceManager.getInstance().getConnectDevice();
        if (connectDevice == null) {
            LogUtils.d(TAG, "" + "postAPConfigData" + " " + "无连接");
            promise.reject("-1", "无连接");
        } else {

            // The handler is registered before the command is sent, so a notification that comes
            // back as soon as the command goes out already has a handler; onFail is empty, so
            // JavaScript hears only successful notifications, each as {result: msg}.
            TransManger.AddItem(TransManger.BLE2APNotifyErrorTransNumber, new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    // A new map is built per notification because a WritableMap is consumed once
                    // it is emitted.
                    WritableMap eventWritableMap = Arguments.createMap();
                    eventWritableMap.putString("result", msg);
                    getReactApplicationContext()
                            .getJSModule(ReactContext.RCTDeviceEventEmitter.class)
                            .emit(APNET_EVENT_NAME, eventWritableMap);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {

                }
            }, connectDevice, null);

            BaseControlDevice device = new BaseControlDevice();
            device.setMac(connectDevice.getMac());
            device.postAPConfigData(access_mode, new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + "postAPConfigData" + " success:" + msg);
                    promise.resolve(msg);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + "postAPConfigData" + " fail:" + type);
                    promise.reject(type + "", msg);
                }
            });
        }
    }

    /**
     * 查询路由器配网信息
     */
    @ReactMethod
    public void getAPData(final int dell, final Promise promise) {
        // dell is forwarded to the device as is; the promise resolves with the SDK's message
        // string or rejects with the code as a string.
        LogUtils.d(TAG, "start " + "getAPData");
        BridgeDevice connectDevice = DeviceManager.getInstance().getConnectDevice();
        if (connectDevice == null) {
            LogUtils.d(TAG, "" + "getAPData" + " " + "无连接");
            promise.reject("-1", "无连接");
        } else {
            BaseControlDevice device = new BaseControlDevice();
            device.setMac(connectDevice.getMac());
            device.getAPData(dell, new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + " getAPData success:" + msg);
                    promise.resolve(msg);

                }

                @Override
                public void onFail(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + " getAPData fail:" + type);
                    promise.reject(type + "", msg);
                }
            });
        }
    }

    /**
     * 下发路由器配网状态变化，配网结果通过 APNET_EVENT_NAME 事件通知前端
     */
    @ReactMethod
    public void postChangeAPConfigData(String status, final Promise promise) {
        LogUtils.d(TAG, "start " + "postChangeAPConfigData" + ":" + status);
        BridgeDevice connectDevice = DeviceManager.getInstance().getConnectDevice();
        if (connectDevice == null) {
            LogUtils.d(TAG, "" + "postChangeAPConfigData" + " " + "无连接");
            promise.reject("-1", "无连接");
        } else {
            // Registers the same notification handler and event shape as postAPConfigData; only
            // the command sent below differs, carrying status.
            TransManger.AddItem(TransManger.BLE2APNotifyErrorTransNumber, new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    WritableMap eventWritableMap = Arguments.createMap();
                    eventWritableMap.putString("result", msg);
                    getReactApplicationContext()
                            .getJSModule(ReactContext.RCTDeviceEventEmitter.class)
                            .emit(APNET_EVENT_NAME, eventWritableMap);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {

                }
            }, connectDevice, null);

            BaseControlDevice device = new BaseControlDevice();
            device.setMac(connectDevice.getMac());
            device.postChangeAPConfigData(status, new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + "postChangeAPConfigData" + " success:" + msg);
                    promise.resolve(msg);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + "postChangeAPConfigData" + " fail:" + type);
                    promise.reject(type + "", msg);
                }
            });
        }
    }

    @ReactMethod
    public void rebootDevice(String status, final Promise promise) {
        // status is only written to the log and is not passed to the device; the connected-device
        // check alone decides whether the command is sent.
        LogUtils.d(TAG, "start " + "rebootDevice" + ":" + status);
        BridgeDevice connectDevice = DeviceManager.getInstance().getConnectDevice();
        if (connectDevice == null) {
            LogUtils.d(TAG, "" + "rebootDevice" + " " + "无连接");
            promise.reject("-1", "无连接");
        } else {
            BaseControlDevice device = new BaseControlDevice();
            device.sendRebootCallback(new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + " rebootDevice success:" + msg);
                    promise.resolve(msg);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + " rebootDevice fail:" + type);
                    promise.reject(type + "", msg);
                }
            });
        }
    }

    @ReactMethod
    public void sendIdentifyDevice(String status, final Promise promise) {
        // As with rebootDevice, status appears only in the log line.
        LogUtils.d(TAG, "start " + "sendIdentifyDevice" + ":" + status);
        BridgeDevice connectDevice = DeviceManager.getInstance().getConnectDevice();
        if (connectDevice == null) {
            LogUtils.d(TAG, "" + "sendIdentifyDevice" + " " + "无连接");
            promise.reject("-1", "无连接");
        } else {
            BaseControlDevice device = new BaseControlDevice();
            device.sendIdentifyDevice(new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + " sendIdentifyDevice success:" + msg);
                    promise.resolve(msg);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + " sendIdentifyDevice fail:" + type);
                    promise.reject(type + "", msg);
                }
            });
        }
    }

    @ReactMethod
    public void sendResetDevice(String status, final Promise promise) {
        // As with rebootDevice, status appears only in the log line.
        LogUtils.d(TAG, "start " + "sendResetDevice:" + status);
        BridgeDevice connectDevice = DeviceManager.getInstance().getConnectDevice();
        if (connectDevice == null) {
            LogUtils.d(TAG, "" + "sendResetDevice" + " " + "无连接");
            promise.reject("-1", "无连接");
        } else {
            BaseControlDevice device = new BaseControlDevice();
            device.sendResetDevice(new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + " sendResetDevice success:" + msg);
                    promise.resolve(msg);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {
                    LogUtils.d(TAG, "" + " sendResetDevice fail:" + type);
                    promise.reject(type + "", msg);
                }
            });
        }
    }

    /**
     * Ends in one of these outcomes, checked in this order: already connected to macStr (success),
     * scan state 1, connect state 0, a scan-and-connect for any other state except 1, and finally
     * a lookup in OtaUtils. Each failure uses code -1 and its own message, so the log shows which
     * branch ended the attempt.
     */
    private void connectDevice(String macStr, String pwdStr, final IMsgCallBack callBack) {
        // Here the MAC is compared exactly with DeviceManager's device, without stripping colons
        // or changing case, unlike connectDeviceWithMac.
        boolean isConnect = false;
        // 是否已连接
        if (OPGATTAdapter.getInstance().getConnectState() == 1
                && DeviceManager.getInstance().getConnectDevice() != null
                && TextUtils.equals(DeviceManager.getInstance().getConnectDevice().getMac(), macStr)) {
            isConnect = true;
        }

        if (isConnect) {
            callBack.onSuccess(200, "蓝牙连接成功", null);
            return;
        }


        // BusinessManager and OPScanAdapter are set up with the target, network type, password and
        // the MAC to confirm before the link is dropped and any scan starts; 15 and 0 are passed
        // as is.
        BusinessManager.getInstance().setCurrentTarget(15);
        BusinessManager.getInstance().setNetType(0);
        BusinessManager.getInstance().setPsd(pwdStr);
        OPScanAdapter.getInstance().setConfirmConnectMac(macStr);
        OPScanAdapter.getInstance().isConfirmMac(true);

        // The caller's callback is also registered as the adapter's top callback for the current
        // target, in addition to the direct calls below.
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);


        // The link is dropped before the state checks below, so they read the adapter state after
        // the disconnect.
        OPGATTAdapter.getInstance().setGattConnectStateType(2);
        OPGATTAdapter.getInstance().disConnect();
        // Scan state 1 ends the attempt with message 5, and no new scan starts.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            callBack.onFail(-1, "连接失败5", null);
            return;
        }

        if (OPGATTAdapter.getInstance().getConnectState() == 0) {
            callBack.onFail(-1, "连接失败4", null);
            return;
        }

        // For any state other than 0 and 1, a scan-and-connect runs with arguments 6000 and 300;
        // its result is mapped to fixed code 200 or -1, and the scan's own type and message are
        // dropped.
        if (OPGATTAdapter.getInstance().getConnectState() != 1) {
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int type, String msg, List<?> list) {
                    callBack.onSuccess(200, "蓝牙连接成功1", null);
                }

                @Override
                public void onFail(int type, String msg, List<?> list) {
                    callBack.onFail(-1, "连接失败2", null);
                }
            }, 6 * 1000, 6 * 50);
            return;
        }

        // Reached only when the adapter still reports state 1 after the disconnect; the device
        // must then be known to OtaUtils, otherwise the attempt fails with message 3.
        BaseControlDevice scanByMac = OtaUtils.getDeviceByMac(macStr);
        if (scanByMac == null) {
            callBack.onFail(-1, "连接失败3", null);
            return;
        }

        LogUtils.d(TAG, "11短地址：" + (int) scanByMac.getShortID());
        callBack.onSuccess(200, "蓝牙连接成功2", null);
    }
}
