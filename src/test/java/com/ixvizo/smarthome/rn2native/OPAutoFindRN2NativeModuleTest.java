/*
 * Drives OPAutoFindRN2NativeModule from JS on top of RnSdkTest's host, bridge and helpers. A BLE
 * scan over a MeshBridge holding a new MeshNode light and the node from light(5) reports each
 * device by MAC in auto-find events. The module then describes any scanned device on request by
 * MAC. The same test sets Wi-Fi, GPS and permission states through Robolectric's shadows. It
 * checks how getPermissionStatus groups them and which settings screens goSetting and
 * openWifiSettings start.
 */
package com.ixvizo.smarthome.rn2native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.facebook.react.bridge.JSStandIn;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OPAutoFindRN2NativeModuleTest extends RnSdkTest {
    private static final String M = "OPAutoFindRN2NativeModule";

    private String js(String method, String args) {
        // Unwraps the result text at once, for methods that answer right away; the scan call is
        // kept as a Call instead so its state can be read later.
        return js(M, method, args).result();
    }

    private static boolean reported(String mac) {
        // Each event is turned into JSON and matched on the exact quoted mac field.
        return JSStandIn.events("com.ixvizo.auto-find").stream().anyMatch(e -> JSStandIn.toJson(e).contains("\"mac\":\"" + mac + "\""));
    }

    @Test
    public void scansNewDevicesChecksSwitchesAndOpensSettings() throws Exception {
        startHost();
        MeshNode fresh = MeshNode.light("C0FFEE000001");
        bridge = MeshBridge.on(fresh, light(5));
        JSStandIn.Call scan = js(M, "startBleScan", "[]");
        // Waits until both devices have been reported before the scan is stopped.
        until(() -> reported(fresh.mac) && reported(mac(5)));
        js("stopBleScan", "[]");
        // startBleScan's promise has not settled even after stopBleScan; scan results come through
        // events.
        assertEquals("pending", scan.result());
        String found = js("getNewDeviceFromScanResult", "[\"" + fresh.mac + "\"]");
        // The new light is described with net 0 and the light(5) device with net 1, while an
        // unknown MAC resolves to an empty object rather than being rejected.
        assertTrue(found, found.startsWith("returned {") && found.contains("\"cls\":\"22\"") && found.contains("\"sku\":\"1288\"")
                && found.contains("\"isSig\":\"0\"") && found.contains("\"net\":0"));
        assertTrue(js("getNewDeviceFromScanResult", "[\"" + mac(5) + "\"]").contains("\"net\":1"));
        assertEquals("returned {}", js("getNewDeviceFromScanResult", "[\"000000000000\"]"));

        // switches and permissions: Wi-Fi off, GPS on, Bluetooth on, location granted, scan not
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES);
        assertEquals("returned false", js("isWiFiEnabled", "[]"));
        // The expected JSON follows the states set just above, 1 where a switch is on or a
        // permission granted and 0 otherwise, with one group per requested key listing the states
        // that group depends on.
        assertEquals("returned {\"wifi\":{\"WIFI_ENABLE\":0,\"GPS_ENABLE\":1,\"ACCESS_FINE_LOCATION\":1,\"BLUETOOTH_SCAN\":0},"
                        + "\"ble\":{\"BLE_ENABLE\":1,\"BLUETOOTH_SCAN\":0,\"ACCESS_FINE_LOCATION\":1},\"ACCESS_FINE_LOCATION\":{\"ACCESS_FINE_LOCATION\":1}}",
                js("getPermissionStatus", "[[\"wifi\",\"ble\",\"ACCESS_FINE_LOCATION\"]]"));

        js("goSetting", "[\"GPS_ENABLE\"]");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // For BLUETOOTH_SCAN goSetting opens a screen addressed by the app's package uri, unlike
        // GPS_ENABLE, which opens the location source settings.
        js("goSetting", "[\"BLUETOOTH_SCAN\"]");
        assertEquals("package:" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        js("openWifiSettings", "[]");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
