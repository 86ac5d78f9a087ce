/*
 * Converts parameters arriving from React Native into the scan and connect holder objects, and
 * matches scanned MACs against the parsed filters. parseStartSigmeshBLEScanParams builds one
 * SigmeshFilter per array entry and stores each device MAC through formatMacAddress. As a result,
 * findSigmeshFilter and fransformResult must be given a MAC in the same colon form to match.
 * parserStartBLEConnectParams fills a StartBleConnect, keeping the holder's defaults for any
 * absent key and leaving its MACs as given.
 */
package com.ixvizo.smarthome.rn2native.help;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sig.oppleblesiglib.util.DeviceUtil;

import java.util.ArrayList;

public class SigmeshHelp {

    /**
     * Splits a hex string into two-character groups joined by colons, e.g. A1B2C3D4E5F6 becomes
     * A1:B2:C3:D4:E5:F6; with an odd length the last character is dropped, since the loop runs
     * length/2 times.
     */
    public static String formatMacAddress(String address) {
        StringBuffer sf = new StringBuffer();
        for (int i = 0; i < address.length() / 2; i++) {
            sf.append(address.substring(i * 2, (i * 2) + 2)).append(":");
        }
        String withTrailingColon = sf.toString();
        // Every group was followed by a colon, so the final character is cut off here.
        String mac = withTrailingColon.substring(0, withTrailingColon.length() - 1);
        Log.d("netlog-formatMacAddress", address + "----" + mac);
        return mac;
    }


    /**
     * 解析用于蓝牙扫描的连接参数
     *
     * @param readableArray
     */
    public static ArrayList<SigmeshFilter> parseStartSigmeshBLEScanParams(ReadableArray readableArray) {
        ArrayList<SigmeshFilter> allSigmeshFilter = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableMap readableMap = readableArray.getMap(i);
            SigmeshFilter sigmeshFilter = new SigmeshFilter();
            // Absent keys leave the constructor defaults: an empty key and empty lists.
            if (readableMap.hasKey("netWorkKey")) {
                sigmeshFilter.netWorkKey = readableMap.getString("netWorkKey");
            }
            if (readableMap.hasKey("devices")) {
                for (int j = 0; j < readableMap.getArray("devices").size(); j++) {
                    String mac = readableMap.getArray("devices").getString(j);
                    sigmeshFilter.devices.add(formatMacAddress(mac));
                }
            }
            if (readableMap.hasKey("sleepClassSku")) {
                for (int j = 0; j < readableMap.getArray("sleepClassSku").size(); j++) {
                    String sku = readableMap.getArray("sleepClassSku").getString(j);
                    sigmeshFilter.sleepClassSku.add(sku);
                }
            }
            // Each entry yields exactly one filter, even one with no keys, so the result has
            // readableArray.size() elements in the same order.
            allSigmeshFilter.add(sigmeshFilter);
        }
        return allSigmeshFilter;

    }

    /**
     * Returns the first filter whose devices contain mac, or null; its isNet says whether the
     * device's network ID is the filter's.
     */
    public static SigmeshFilter findSigmeshFilter(ArrayList<SigmeshFilter> allSigmeshFilter, String mac, String deviceNetKey) {
        for (int i = 0; i < allSigmeshFilter.size(); i++) {
            SigmeshFilter filter = allSigmeshFilter.get(i);
            boolean isNet = false;
            // networkId is derived per filter and compared before the device list is searched, so
            // isNet reflects the filter whose list holds the MAC.
            String networkId = DeviceUtil.getNetworkId(filter.netWorkKey);

            // The first two characters of deviceNetKey are skipped before comparing. A
            // one-character value throws StringIndexOutOfBoundsException.
            if (!TextUtils.isEmpty(deviceNetKey) && !TextUtils.isEmpty(networkId) && networkId.equals(deviceNetKey.substring(2, deviceNetKey.length()))) {
                isNet = true;
            }

            LogUtils.d("netlog-findSigmeshFilter", "networkKey:" + filter.netWorkKey + ",networkId:" + networkId + ",netKey:" + deviceNetKey + ",isNet:" + isNet);
            for (int j = 0; j < filter.devices.size(); j++) {
                if (filter.devices.get(j).equals(mac)) {
                    // The matched filter is changed in place and returned rather than copied, so
                    // its isNet stays set in the caller's list until a later lookup overwrites it.
                    filter.isNet = isNet;
                    return filter;
                }
            }
        }
        return null;
    }


    /**
     * Returns a new filter carrying only the network key of the first filter that contains mac,
     * with empty device and sleep SKU lists and isNet false, or null if no filter matches.
     */
    public static SigmeshFilter fransformResult(ArrayList<SigmeshFilter> allSigmeshFilter, String mac) {
        for (int i = 0; i < allSigmeshFilter.size(); i++) {
            SigmeshFilter filter = allSigmeshFilter.get(i);
            if (filter.devices.contains(mac)) {
                SigmeshFilter ret = new SigmeshFilter();
                ret.netWorkKey = filter.netWorkKey;
                return ret;
            }
        }
        return null;
    }


    public static StartBleConnect parserStartBLEConnectParams(ReadableMap readableMap) {
        StartBleConnect startBleConnect = new StartBleConnect();
        if (readableMap.hasKey("devices")) {
            ReadableArray readableArray = readableMap.getArray("devices");
            ArrayList<StartBleConnect.Device> devices = new ArrayList<>();
            for (int i = 0; i < readableArray.size(); i++) {
                ReadableMap deviceMap = readableArray.getMap(i);
                StartBleConnect.Device device = new StartBleConnect.Device();
                // A device map without mac is still added, with mac left as an empty string.
                if (deviceMap.hasKey("mac")) {
                    device.mac = (deviceMap.getString("mac"));
                }
                devices.add(device);
            }
            // The devices list is replaced only when the key is present; otherwise the empty
            // default list remains.
            startBleConnect.devices = (devices);
        }

        if (readableMap.hasKey("sleepClassSku")) {
            ReadableArray readableArray = readableMap.getArray("sleepClassSku");
            for (int i = 0; i < readableArray.size(); i++) {
                String sku = readableArray.getString(i);
                startBleConnect.sleepClassSku.add(sku);
            }
        }

        if (readableMap.hasKey("netWorkKey")) {
            startBleConnect.netWorkKey = (readableMap.getString("netWorkKey"));
        }
        if (readableMap.hasKey("appKey")) {
            startBleConnect.appKey = (readableMap.getString("appKey"));
        }
        if (readableMap.hasKey("ivIndex")) {
            startBleConnect.ivIndex = (readableMap.getInt("ivIndex"));
        }
        if (readableMap.hasKey("sequencesNo")) {
            startBleConnect.sequencesNo = (readableMap.getInt("sequencesNo"));
        }
        if (readableMap.hasKey("localAddress")) {
            startBleConnect.localAddress = (readableMap.getInt("localAddress"));
        }
        return startBleConnect;
    }
}
