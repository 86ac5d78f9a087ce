package com.ixvizo.sdk.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvizo.sdk.application.BLEApplication;

/**
 * Facts about the phone: Wi-Fi, Bluetooth, app version.
 */
public class PhoneUtil {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** The digits of a text, in order. */
    public static String getNumbers(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private static WifiInfo wifiInfo() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /** SSID of the joined Wi-Fi, without quotes. */
    public static String getSsid() {
        WifiInfo info = wifiInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        return info.getSSID().replace("\"", "");
    }

    /** The phone's IPv4 address on Wi-Fi. */
    public static String getPhoneIp() {
        WifiInfo info = wifiInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /** True when Bluetooth is on; else asks the user to turn it on. */
    public static boolean isBtOpendAndOpenDialog() {
        BluetoothAdapter adapter = BLEApplication.BLEadapter;
        if (adapter != null && adapter.isEnabled()) {
            return true;
        }
        if (adapter != null && context != null) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return false;
    }

    public static boolean isReleaseEnv() {
        return ReleaseDebugUtils.isRelease();
    }

    /** The app's version name. */
    public static String getMainVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
