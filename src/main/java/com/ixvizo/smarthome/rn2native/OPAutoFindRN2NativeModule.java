/*
 * React Native module for finding nearby devices. It starts and stops Bluetooth scans through the
 * shared OPScanAdapter, looks up single scan results by MAC, and reports whether Wi‑Fi, Bluetooth
 * and location are on and which permissions are granted. Scan batches reach JavaScript through
 * sendAutoFindEventToRn instead of a return value. The status checks are synchronous bridge
 * methods that getPermissionStatus combines into one map per requested type. goSetting opens the
 * system or app settings screen that matches a status key.
 */
package com.ixvizo.smarthome.rn2native;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixvizo.framework.push.base.utils.LogUtil;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.manger.OPScanAdapter;
import com.ixvizo.smarthome.utils.SettingUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 自动发现设备：蓝牙扫描及权限、开关状态查询
 */
public class OPAutoFindRN2NativeModule extends ReactContextBaseJavaModule {
    private static final String TAG = OPAutoFindRN2NativeModule.class.getSimpleName();

    private final ReactApplicationContext mContext;


    public OPAutoFindRN2NativeModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @Override
    public String getName() {
        return "OPAutoFindRN2NativeModule";
    }

    /**
     * Runs synchronously on the JS thread and reads the adapter's mJustScanDevices map by MAC. An
     * unknown MAC returns an empty map rather than null.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getNewDeviceFromScanResult(String mac){
        BridgeDevice bridgeDevice = OPScanAdapter.getInstance().mJustScanDevices.get(mac);
        WritableMap writableMap = Arguments.createMap();
        if(bridgeDevice != null) {
            // cls and sku are cast to int and sent as decimal strings, while net, rssi and the
            // other numbers stay integers; for example, a sku of 12 becomes "12".
            writableMap.putString("cls", "" + (int) bridgeDevice.getCls());
            writableMap.putString("sku", "" + (int) bridgeDevice.getSku());
            writableMap.putString("mac", bridgeDevice.getMac());
            // isSig is sent as the string "1" or "0", not as a boolean.
            writableMap.putString("isSig", bridgeDevice.isSig() ? "1" : "0");
            writableMap.putInt("net", bridgeDevice.getNet());
            writableMap.putInt("nodeMesh", bridgeDevice.getNodeMesh());
            writableMap.putInt("rssi", bridgeDevice.getRssi());
            writableMap.putInt("version", bridgeDevice.getVersion());
            writableMap.putInt("supportFast", bridgeDevice.getSupportFast());
        }
        return writableMap;
    }

    @ReactMethod
    public void startBleScan(Promise promise) {
        // Any scan already running is stopped before the new one starts, so a repeated call begins
        // from a fresh scan.
        OPScanAdapter.getInstance().stopBleScan();
        // Only onError settles the promise. Scan results are delivered as "com.ixvizo.auto-find"
        // events instead.
        OPScanAdapter.getInstance().startBleScan(new OPScanAdapter.SigScanCallBack() {
            @Override
            public void onScan(Collection<BridgeDevice> devices) {
                // Converts each callback batch into an array of maps. The maps hold the same
                // fields as getNewDeviceFromScanResult plus GATT identify support, the short ID,
                // child network count and status, and the two test results.
                WritableArray scannedDevices = Arguments.createArray();
                for (BridgeDevice bridgeDevice : devices) {
                    Map<String, Object> objectMap = new HashMap<String, Object>();
                    objectMap.put("cls", "" + (int) bridgeDevice.getCls());
                    objectMap.put("sku", "" + (int) bridgeDevice.getSku());
                    objectMap.put("mac", bridgeDevice.getMac());
                    objectMap.put("isSig", bridgeDevice.isSig() ? "1" : "0");
                    objectMap.put("net", bridgeDevice.getNet());
                    objectMap.put("nodeMesh", bridgeDevice.getNodeMesh());
                    objectMap.put("rssi", bridgeDevice.getRssi());
                    objectMap.put("version", bridgeDevice.getVersion());
                    objectMap.put("supportFast", bridgeDevice.getSupportFast());
                    objectMap.put("supportGattIdentify", bridgeDevice.getSupportGattIdentify());
                    objectMap.put("shortId", bridgeDevice.getShortId());
                    objectMap.put("bleChildrenNetworkCount", bridgeDevice.getBleChildrenNetworkCount());
                    objectMap.put("bleChildrenNetworkStatus", bridgeDevice.getBleChildrenNetworkStatus());
                    objectMap.put("fctTestResult", bridgeDevice.fctTestResult);
                    objectMap.put("machineTestResult", bridgeDevice.machineTestResult);
                    scannedDevices.pushMap(Arguments.makeNativeMap(objectMap));
                }
                // An empty batch sends no event, so JavaScript hears only about callbacks that
                // found at least one device.
                if (scannedDevices.size() > 0) {
                    sendAutoFindEventToRn(scannedDevices);
                }
            }

            @Override
            public void onError(int errNum, String errMsg) {
                LogUtil.d(TAG, "扫描到蓝牙设备error:"+errNum);
                // The error number becomes the rejection code as a decimal string; for example, 3
                // gives "3".
                promise.reject(""+errNum);
            }
        });
    }

    @ReactMethod
    public void stopBleScan() {
        OPScanAdapter.getInstance().stopBleScan();
    }

    /**
     * Keys that name a status in getPermissionStatus results and the screen to open in goSetting;
     * TYPE_WIFI and TYPE_BLE name groups of these keys.
     */
    public static final String NEARBY_WIFI_DEVICES = "NEARBY_WIFI_DEVICES";
    public static final String BLUETOOTH_SCAN = "BLUETOOTH_SCAN";
    public static final String ACCESS_FINE_LOCATION = "ACCESS_FINE_LOCATION";
    public static final String GPS_ENABLE = "GPS_ENABLE";
    public static final String BLE_ENABLE = "BLE_ENABLE";
    public static final String WIFI_ENABLE = "WIFI_ENABLE";
    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_BLE = "ble";

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getPermissionStatus(ReadableArray types) {
        WritableMap result = new WritableNativeMap();
        // Null or empty input returns an empty map, and unknown type strings are skipped without
        // error.
        if (types == null || types.size() <= 0) return result;

        // Each requested type adds one submap under its own name, with 1 for enabled or granted
        // and 0 otherwise. For example, ["ble"] on Android 11 gives {ble: {BLE_ENABLE: 1 or 0,
        // BLUETOOTH_SCAN: 1, ACCESS_FINE_LOCATION: 1 or 0}}.
        for (int i=0; i<types.size(); i++) {
            String type = types.getString(i);
            switch (type) {
                case TYPE_WIFI:
                    WritableNativeMap wifiMap = new WritableNativeMap();

                    wifiMap.putInt(WIFI_ENABLE, isWiFiEnabled() ? 1 : 0);

                    //仅针对蚂皇机型在WiFi定位功能打开时会受影响，详细可见限制 GPS
                    wifiMap.putInt(GPS_ENABLE, isGPSEnabled() ? 1 : 0);
                    wifiMap.putInt(ACCESS_FINE_LOCATION, checkLocationPermission() ? 1 : 0);
                    // The nearby Wi‑Fi devices permission exists only from Android 13 (TIRAMISU),
                    // so older releases get no entry for it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        wifiMap.putInt(BLUETOOTH_SCAN, checkNearbyWifiDevicePermission() ? 1 : 0);
                    }
                    result.putMap(TYPE_WIFI, wifiMap);
                    break;
                case TYPE_BLE:
                    WritableNativeMap bleMap = new WritableNativeMap();

                    bleMap.putInt(BLE_ENABLE, isBleEnabled() ? 1 : 0);

                    // Before Android 12 (S) there is no runtime Bluetooth scan permission, so the
                    // scan entry is reported as granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        bleMap.putInt(BLUETOOTH_SCAN, checkBleFoundPermission() ? 1 : 0);
                    } else {
                        bleMap.putInt(BLUETOOTH_SCAN, 1);
                    }

                    bleMap.putInt(ACCESS_FINE_LOCATION, checkLocationPermission() ? 1 : 0);

                    result.putMap(TYPE_BLE, bleMap);
                    break;
                // A bare location request returns only the fine-location grant, stored under the
                // same key as its type.
                case ACCESS_FINE_LOCATION:
                    WritableNativeMap phoneLocationMap = new WritableNativeMap();
                    phoneLocationMap.putInt(ACCESS_FINE_LOCATION, checkLocationPermission() ? 1 : 0);
                    result.putMap(ACCESS_FINE_LOCATION, phoneLocationMap);
                    break;
            }
        }
        return result;
    }

    //type: ACCESS_FINE_LOCATION
    //      WIFI_ENABLE
    //      GPS_ENABLE
    //      BLE_ENABLE
    //      NEARBY_WIFI_DEVICES
    //      BLUETOOTH_SCAN
    //      转本APP权限设置
    @ReactMethod
    public void goSetting(String type) {
        // Unknown types, including "wifi" and "ble", match no case and open nothing.
        switch (type) {
            case WIFI_ENABLE:
                SettingUtil.openWifiSetting(mContext);
                break;
            case GPS_ENABLE:
                SettingUtil.openLocationSetting(mContext);
                break;
            case BLE_ENABLE:
                SettingUtil.openBleSetting(mContext);
                break;
            case ACCESS_FINE_LOCATION:
            case NEARBY_WIFI_DEVICES:
            case BLUETOOTH_SCAN:
                SettingUtil.openPermission(mContext);
                break;
        }
    }

    /**
     * Like the checks below, this one is also callable directly from JavaScript and answers
     * synchronously, blocking the JS thread for the duration of the call.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isGPSEnabled() {
        return SettingUtil.isGPSEnabled(mContext);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isBleEnabled() {
        return SettingUtil.isBleEnabled();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isWiFiEnabled() {
        return SettingUtil.isWiFiEnabled(mContext);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean checkLocationPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean checkNearbyWifiDevicePermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean checkBlePermission() {
        // Checks the legacy BLUETOOTH permission, which is granted at install time;
        // getPermissionStatus does not use this method.
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean checkBleFoundPermission() {
        // Treats every release before Android 12 (S) as granted, because BLUETOOTH_SCAN is a
        // runtime permission only from that release on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Promise variant of isWiFiEnabled, under its own name because the bridge takes each method
     * name once. A missing WifiManager or any exception rejects the promise.
     */
    @ReactMethod
    public void isWiFiEnabledAsync(final Promise promise) {
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                promise.resolve(wifiManager.isWifiEnabled());
            } else {
                promise.reject(new RuntimeException("获取wifiManager出错"));
            }
        } catch (Exception exception) {
            promise.reject(exception);
        }
    }

    @ReactMethod
    public void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity; without it, Android throws an exception.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void sendAutoFindEventToRn(WritableArray params) {
        // JavaScript subscribes to this event name on the device event emitter to receive each
        // batch of scanned devices.
        mContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("com.ixvizo.auto-find", params);
    }
}
