/*
 * Turns the runner's phone commands into Robolectric shadow state that the app reads through its
 * ordinary system services. run splits the argument, sends it to location or join, then echoes the
 * command or prints the exception. setUp writes the ANDROID_ID secure setting and, when asked, the
 * SIM line number, so it must run before app code reads them.
 */
package com.ixvizo.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

/**
 * AppRunner's commands for the phone's side: "location LAT,LNG" (the phone's position: GPS and network
 * providers, last known fix and an update), "wifi join SSID BSSID IP GATEWAY" (the phone joins a Wi-Fi
 * network). setUp gives the phone its ANDROID_ID (setting android.id, else one made once) and the SIM
 * number of the setting sim.number (none when unset).
 */
public class PhoneCommands {
    /**
     * Made once per class load, so every setUp in one JVM gets the same id unless android.id is
     * set; %016x pads the 64-bit value to 16 hex digits.
     */
    private static final String MADE_ANDROID_ID = String.format("%016x", new SecureRandom().nextLong());

    public static void setUp(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("android.id", MADE_ANDROID_ID));
        if (System.getProperty("sim.number") != null) {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(System.getProperty("sim.number"));
        }
    }

    public static void run(Application app, String command, String arg, PrintStream out) {
        // Commas split too, so "location 31.2,121.5" gives words 31.2 and 121.5, and "join S B IP
        // GW" gives five words.
        String[] words = arg.trim().split("[\\s,]+");
        try {
            if (command.equals("location")) {
                location(app, Double.parseDouble(words[0]), Double.parseDouble(words[1]));
            } else if (words[0].equals("join") && words.length == 5) {
                join(app, words[1], words[2], words[3], words[4]);
            } else {
                out.println(command + ": unknown command " + arg);
                return;
            }
            out.println(command + ": " + arg);
        } catch (RuntimeException | UnknownHostException e) {
            out.println(command + ": " + e);
        }
    }

    private static void location(Application app, double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers get the same fix, so code that asks either one, or its last known
        // location, sees the same position.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
        }
    }

    private static void join(Application app, String ssid, String bssid, String ip, String gateway) throws UnknownHostException {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = address(ip);
        dhcp.gateway = address(gateway);
        // The netmask is always /24, whatever the IP and gateway are.
        dhcp.netmask = address("255.255.255.0");
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The connected Wi-Fi network is made the active one before the broadcast, so receivers
        // that query ConnectivityManager find it already joined.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** An IPv4 address as DhcpInfo keeps it (first byte lowest). */
    private static int address(String ip) throws UnknownHostException {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
