/*
 * Reads whether GPS, Bluetooth and Wi-Fi are switched on, and opens the matching system settings
 * screen or this app's details page. The three checks return false when the system service or
 * adapter is missing, so devices without that hardware read as "off" instead of throwing. Each
 * open method only builds the Intent and passes it to open, which adds the task flag and starts
 * it.
 */
package com.ixvizo.smarthome.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Switch states (GPS, Bluetooth, Wi-Fi) and the system settings screens for them. The screens are
 * started from any Context, so each gets NEW_TASK.
 */
public class SettingUtil {

    public static void openWifiSetting(Context context) {
        open(context, new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void openLocationSetting(Context context) {
        open(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void openBleSetting(Context context) {
        open(context, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /** This app's page in the system settings (its permissions). */
    public static void openPermission(Context context) {
        // ACTION_APPLICATION_DETAILS_SETTINGS needs a "package:<name>" Uri, which Uri.fromParts
        // builds from this app's package name.
        open(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A device without location services gives a null manager, which is treated as GPS being
        // off.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isBleEnabled() {
        // getDefaultAdapter returns null on devices without Bluetooth, which counts as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isWiFiEnabled(Context context) {
        // The application context is used so that the Wi-Fi manager is not tied to the lifetime of
        // the calling activity.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    private static void open(Context context, Intent intent) {
        // Starting an activity from a non-activity Context without FLAG_ACTIVITY_NEW_TASK throws
        // at runtime, so the flag is added to every intent that passes through here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
