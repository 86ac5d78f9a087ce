package com.ixvizo.sdk.manger.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.ixvizo.sdk.util.LogUtils;

import java.util.List;

/**
 * Joins, leaves and forgets Wi-Fi networks through saved configurations.
 */
public class WifiConfigurationHelper {
    private static WifiManager wifiManager;
    private final IxvizoWifiManager.OpConnectCallback callback;

    public WifiConfigurationHelper(WifiManager manager, IxvizoWifiManager.OpConnectCallback callback) {
        wifiManager = manager;
        this.callback = callback;
    }

    private static String quoted(String ssid) {
        return "\"" + ssid + "\"";
    }

    private static WifiConfiguration findConfig(String ssid) {
        List<WifiConfiguration> configs = wifiManager == null ? null : wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quoted(ssid).equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Joins ssid (type 0 or no password: open network, else WPA) and waits up to timeOut ms for the
     * link and an IP address; reports through the callback.
     */
    public void connectWifi(final String ssid, String pwd, final long timeOut, int type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(ssid);
        if (type == 0 || pwd == null || pwd.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = quoted(pwd);
        }
        int netId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long end = SystemClock.elapsedRealtime() + timeOut;
                boolean joined = false;
                while (SystemClock.elapsedRealtime() < end) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null && quoted(ssid).equals(info.getSSID())) {
                        if (!joined) {
                            joined = true;
                            message(IxvizoWifiManager.MSG_CONNECT_AP_SUCCESS, ssid);
                        }
                        if (info.getIpAddress() != 0) {
                            message(IxvizoWifiManager.MSG_GET_IP_SUCCESS, ssid);
                            if (callback != null) {
                                callback.success();
                            }
                            return;
                        }
                    }
                    SystemClock.sleep(500);
                }
                LogUtils.d("Wifi", "join " + ssid + " timed out");
                if (callback != null) {
                    callback.fail(joined ? IxvizoWifiManager.FAIL_IP_GET_WORNG : IxvizoWifiManager.FAIL_CONNECT_TIME_OUT, ssid);
                }
            }
        }).start();
    }

    private void message(int code, String msg) {
        if (callback != null) {
            callback.msg(code, msg);
        }
    }

    /** Joins a network that is already saved. */
    public void connectExistWifi(String ssid) {
        WifiConfiguration config = findConfig(ssid);
        if (config != null) {
            wifiManager.enableNetwork(config.networkId, true);
            wifiManager.reconnect();
        }
    }

    public boolean disconnectWifi() {
        return wifiManager != null && wifiManager.disconnect();
    }

    /** Forgets the saved network; false when there is none. */
    public static boolean deleteWifiConfig(String ssid) {
        WifiConfiguration config = findConfig(ssid);
        if (config == null) {
            return false;
        }
        boolean removed = wifiManager.removeNetwork(config.networkId);
        wifiManager.saveConfiguration();
        return removed;
    }
}
