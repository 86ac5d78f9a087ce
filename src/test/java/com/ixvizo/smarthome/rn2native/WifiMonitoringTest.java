/*
 * Exercises the module's network calls through JS against Robolectric's Wi-Fi shadows. The test
 * first fakes a connected network with SSID, BSSID and DHCP addresses, then starts monitoring
 * twice and broadcasts state changes, expecting exactly one networkChange event. After stopping, a
 * further broadcast must add nothing. The remaining asserts cover the router, BSSID, Wi-Fi,
 * location and settings calls against the same fake network.
 */
package com.ixvizo.smarthome.rn2native;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.JSStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 6: OPRN2NativeModule's network calls and the Wi-Fi monitoring of NetworkConnectChangedReceiver. */
public class WifiMonitoringTest extends RnSdkTest {
    private static final String M = "OPRN2NativeModule";
    private static final String EVENT = "event.native.networkChange";

    /**
     * Packs four octets with the first in the lowest byte, the order DhcpInfo fields hold; ip(192,
     * 168, 0, 23) is 192 + (168 << 8) + (23 << 24) = 385919168, and a last octet of 128 or more
     * gives a negative int with the same bits.
     */
    private static int ip(int a, int b, int c, int d) {
        return a | b << 8 | c << 16 | d << 24;
    }

    /**
     * Builds a NetworkInfo of the given state, marked connected only for CONNECTED, and idles the
     * main looper so receivers have run before the caller asserts.
     */
    private static void network(Application app, NetworkInfo.DetailedState state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void monitorsWifiAndReadsTheRouter() {
        startHost();
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("a4:b1:c2:d3:e4:f5");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ip(192, 168, 0, 23);
        dhcp.gateway = ip(192, 168, 0, 1);
        dhcp.netmask = ip(255, 255, 255, 0);
        shadowOf(wifi).setDhcpInfo(dhcp);

        // Starting twice is deliberate: the assert below expects a single event, so a second start
        // must not add a second listener.
        js(M, "startWifiMonitoring", "[]");
        js(M, "startWifiMonitoring", "[]");
        // Only the CONNECTED broadcast is expected to emit; CONNECTING adds nothing to the event
        // list.
        network(app, NetworkInfo.DetailedState.CONNECTING);
        network(app, NetworkInfo.DetailedState.CONNECTED);
        // One event whose arguments are the SSID/BSSID map and then the IP map; the BSSID keeps
        // the lower case it was set with here.
        assertEquals("[[{\"SSID\":\"Home\",\"BSSID\":\"a4:b1:c2:d3:e4:f5\"},{\"ip\":\"192.168.0.23\"}]]", JSStandIn.toJson(JSStandIn.events(EVENT)));
        js(M, "stopWifiMonitoring", "[]");
        // After stopWifiMonitoring the same broadcast must leave the count at one.
        network(app, NetworkInfo.DetailedState.CONNECTED);
        assertEquals(1, JSStandIn.events(EVENT).size());

        assertEquals("resolved {\"broadcast\":\"255.255.255.0\",\"ip\":\"192.168.0.23\",\"routeIP\":\"192.168.0.1\"}",
                js(M, "getRouteIP", "[]").result());
        // getBSSID resolves the BSSID upper-cased, unlike the event payload above.
        assertEquals("resolved \"A4:B1:C2:D3:E4:F5\"", js(M, "getBSSID", "[]").result());
        assertEquals("resolved true", js(M, "isWiFiEnabled", "[]").result());
        // With location mode off, isLocationEnabled has to resolve false.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertEquals("resolved false", js(M, "isLocationEnabled", "[]").result());
        js(M, "openWifiSettings", "[]");
        // The settings call shows up as the next activity queued on the application shadow, with
        // the Wi-Fi settings action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
