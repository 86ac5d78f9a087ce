/*
 * Finds and connects to a device's soft-AP Wi-Fi network. getIxvizoAp registers a
 * WifiDiscoveryReceiver for scan results and starts a scan plus a CheckAPThread timeout. The
 * receiver either reports a match, asks for GPS or permission, or rescans after each miss until
 * the thread's 20 s timeout. The iscallback and hasWifiList fields are shared between the receiver
 * callbacks and that thread, so only the first outcome normally reaches OpApCallback.
 * getWifiTryConnecting uses the same receiver type on supplicant and network-state broadcasts to
 * report the first SSID being joined. Connect, disconnect and config deletion go to
 * WifiConfigurationHelper.
 */
package com.ixvizo.sdk.manger.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.receiver.CompatReceviceHelp;
import com.ixvizo.sdk.util.LogUtils;

import java.util.List;

public class IxvizoWifiManager {
    /**
     * Null when the system Wi-Fi service is unavailable, and then the search methods return
     * without calling back.
     */
    private WifiManager mWifiManager;

    /**
     * Static, so getIxvizoAp's overwrite also changes the SSID that later getWifiTryConnecting
     * calls on any instance look for.
     */
    private static String AP_SSID = "Hi-OPAP";

    /**
     * Held so stopGetWifiTryConnecting can unregister it. It is cleared after unregistering so a
     * second stop call does nothing.
     */
    private WifiDiscoveryReceiver getTryWifiInfoReceiver;


    public void stopGetWifiTryConnecting() {
        if (getTryWifiInfoReceiver != null) {
            BLEApplication.getInstance().unregisterReceiver(getTryWifiInfoReceiver);
            getTryWifiInfoReceiver = null;
        }
    }


    private static final int TIME_SECOND_MAX_WAIT_WIFI_SCAN = 20;
    /**
     * Shared by the anonymous receivers and CheckAPThread and reset at the start of each search.
     * Each branch checks it, then sets it after unregistering, so only one result is delivered.
     */
    private boolean  iscallback = false;

    /**
     * Starts false and is only ever set to true in this class. CheckAPThread reads it to tell "no
     * scan callback at all" (maybe GPS is off) apart from an ordinary timeout.
     */
    private boolean hasWifiList = false;

    /**
     * Returns the results of the most recent scan without starting a new one.
     */
    public List<ScanResult> getWifiScanList() {
        if (mWifiManager != null) {
            return mWifiManager.getScanResults();
        } else {
            return null;
        }
    }

    public void getWifiTryConnecting(final OpApCallback callback) {
        // Drops the old reference without unregistering it, so call stopGetWifiTryConnecting first
        // if a previous receiver may still be registered.
        getTryWifiInfoReceiver = null;
        iscallback = false;
        if (mWifiManager == null) return;


        getTryWifiInfoReceiver = new WifiDiscoveryReceiver(mWifiManager, AP_SSID) {
            @Override
            public void onFail(WifiDiscoveryReceiver wifiDiscoveryReceiver) {

            }

            @Override
            public void onSuccess(WifiDiscoveryReceiver wifiDiscoveryReceiver, String ssid) {

            }

            @Override
            public void onWifiConnecting(String ssid) {
                hasWifiList = true;
                // iscallback makes only the first connecting broadcast reach the callback; the
                // receiver is unregistered and forgotten at the same moment.
                if (!iscallback) {
                    BLEApplication.getInstance().unregisterReceiver(this);
                    getTryWifiInfoReceiver = null;
                    iscallback = true;
                    callback.success(ssid);
                }
            }

            @Override
            public void needGPS(WifiDiscoveryReceiver wifiDiscoveryReceiver) {

            }

            @Override
            public void needLocationPermission(WifiDiscoveryReceiver wifiDiscoveryReceiver) {

            }
        };

        // Only state-change actions are registered, so this receiver's onSuccess, onFail and
        // needGPS paths never run. Only getTryInfo reaches onWifiConnecting.
        IntentFilter connectingFilter = new IntentFilter();
        connectingFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        connectingFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        CompatReceviceHelp.compatRegisterReceiver(BLEApplication.getInstance(), getTryWifiInfoReceiver, connectingFilter, false);

        mWifiManager.startScan();


    }


    private CheckAPThread checkAPThread;


    /**
     * 发现Opple硬件软件AP的SSID
     */
    public void getIxvizoAp(final OpApCallback callback, String ssid) {
        // Resets iscallback but not hasWifiList or retry, so both keep values from earlier
        // searches on the same instance.
        iscallback = false;
        if (mWifiManager == null) return;
        // Written to the static field before scanning, so getWifiTryConnecting later uses the most
        // recently searched SSID.
        AP_SSID = ssid;

        WifiDiscoveryReceiver receiver = new WifiDiscoveryReceiver(mWifiManager, ssid) {

            @Override
            public void needGPS(WifiDiscoveryReceiver discoveryReceiver) {
                hasWifiList = true;
                if (!iscallback) {
                    BLEApplication.getInstance().unregisterReceiver(discoveryReceiver);
                    iscallback = true;
                    callback.needGPS();
                    if (checkAPThread != null) {
                        checkAPThread.interrupt();
                    }

                }
            }

            @Override
            public void onWifiConnecting(String ssid) {

            }

            @Override
            public void needLocationPermission(WifiDiscoveryReceiver discoveryReceiver) {
                hasWifiList = true;
                if (!iscallback) {
                    BLEApplication.getInstance().unregisterReceiver(discoveryReceiver);
                    iscallback = true;
                    callback.needPermission();
                    if (checkAPThread != null) {
                        checkAPThread.interrupt();
                    }
                }
            }


            @Override
            public void onFail(WifiDiscoveryReceiver discoveryReceiver) {

                hasWifiList = true;
                if (!iscallback) {
                    // Instance field that is never reset, so the logged count keeps increasing
                    // across searches.
                    retry++;
                    LogUtils.d("Jas", "重试" + retry + "次");
                    // Each miss starts a new scan, and its SCAN_RESULTS broadcast comes back to
                    // onReceive. This loops about every 3 s until a match or until CheckAPThread
                    // sets iscallback.
                    mWifiManager.startScan();
                }
            }


            @Override
            public void onSuccess(WifiDiscoveryReceiver discoveryReceiver, String ssid) {
                hasWifiList = true;
                if (!iscallback) {
                    BLEApplication.getInstance().unregisterReceiver(discoveryReceiver);
                    iscallback = true;
                    callback.success(ssid);
                    if (checkAPThread != null) {
                        checkAPThread.interrupt();
                    }
                }
            }
        };
        // Created before the receiver is registered, so any callback that fires early can already
        // interrupt it.
        checkAPThread = new CheckAPThread(receiver, callback);


        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        CompatReceviceHelp.compatRegisterReceiver(BLEApplication.getInstance(), receiver, localIntentFilter, false);


        mWifiManager.startScan();
        checkAPThread.start();
        LogUtils.d("Jas", "开始找设备");

    }

    private int retry;


    /**
     * Timeout guard for getIxvizoAp. It sleeps for TIME_SECOND_MAX_WAIT_WIFI_SCAN seconds (20 *
     * 1000 = 20000 ms) unless it is interrupted.
     */
    class CheckAPThread extends Thread {
        /**
         * The same receiver getIxvizoAp registered, so the timeout can unregister it.
         */
        private WifiDiscoveryReceiver receiver;
        private OpApCallback callback;

        public CheckAPThread(WifiDiscoveryReceiver receiver, OpApCallback callback) {
            this.receiver = receiver;
            this.callback = callback;
        }

        /**
         * An interrupt from a success, GPS or permission path ends the sleep early. hasWifiList
         * and iscallback are both true by then, so neither branch runs.
         */
        public void run() {
            try {
                sleep(TIME_SECOND_MAX_WAIT_WIFI_SCAN * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogUtils.d("Jas", "hasWifiList " + hasWifiList);
            // Runs when no scan callback arrived within 20 s and GPS is off. This branch does not
            // check iscallback.
            if (!hasWifiList && !getGPS()) {
                LogUtils.d("Jas", "!getGPS()");
                BLEApplication.getInstance().unregisterReceiver(receiver);
                callback.needGPS();
                iscallback = true;
                return;
            }

            if (!iscallback) {
                LogUtils.d("Jas", "搜索超时");
                BLEApplication.getInstance().unregisterReceiver(receiver);
                iscallback = true;
                callback.fail();
            }
        }

    }


    public void connectOpAp(String ssid, OpConnectCallback opConnectCallback) {
        WifiConfigurationHelper wifiConfigurationHelper = new WifiConfigurationHelper(mWifiManager, opConnectCallback);
        // Joins the AP with an empty password and a 15000 ms limit.
        wifiConfigurationHelper.connectWifi(ssid, "", 15000L, 0);
    }

    public void connectExistWifiBySSID(String ssid) {
        WifiConfigurationHelper wifiConfigurationHelper = new WifiConfigurationHelper(mWifiManager, null);
        wifiConfigurationHelper.connectExistWifi(ssid);
    }

    /**
     * 主动断开所连接的WiFi
     *
     * @return returns true if disconnecting wifi is success, false otherwise.
     */
    public boolean disconnectWifi() {
        WifiConfigurationHelper wifiConfigurationHelper = new WifiConfigurationHelper(mWifiManager, null);
        return wifiConfigurationHelper.disconnectWifi();
    }

    /**
     * 删除指定wifi配置
     *
     * @param ssid delete ssid
     * @return returns true if ssid could be found and deleted, false otherwise.
     */
    public boolean deleteWifiConfig(String ssid) {
        new WifiConfigurationHelper(mWifiManager, null);
        return WifiConfigurationHelper.deleteWifiConfig(ssid);
    }

    public interface OpApCallback {
        void success(String wifiName);

        void fail();

        void needGPS();

        void needPermission();
    }


    public interface OpConnectCallback {
        void success();

        void fail(int code, String msg);

        void msg(int code, String msg);
    }


    //失败原因
    public static final int FAIL_CONNECT_TIME_OUT = 901;
    public static final int FAIL_IP_GET_WORNG = 902;
    public static final int FAIL_CONNECT_OTHER_SSID = 903;
    public static final int FAIL_AP_PWD_WRONG = 904;


    public static final int MSG_CONNECT_AP_SUCCESS = 801;
    public static final int MSG_GET_IP_SUCCESS = 802;
    public static final int MSG_CONNECT_WRONG_AP = 803;
    public static final int MSG_RECHECK_SSID = 804;
    public static final int MSG_REMOVE_CONFIG_FAIL = 805;


    /**
     * Uses the application context, so the WifiManager is not tied to an Activity's lifetime.
     */
    public IxvizoWifiManager() {
        mWifiManager = (WifiManager) BLEApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * 判断GPS是否开启
     *
     * @return true表示开启
     */
    private boolean getGPS() {
        // Checks only the GPS provider, so network-based location being on still counts as GPS off
        // here.
        LocationManager locationManager = (LocationManager) BLEApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Exact match ignoring case, with no trimming or quote stripping: "Hi-OPAP" matches "hi-opap"
     * but not "Hi-OPAP-2". A null scanSSID throws.
     */
    public static boolean isSoftAPSSIDCorrect(String scanSSID, String APSSID) {
        LogUtils.d("Jasap", "scanSSID:" + scanSSID + " APSSID:" + APSSID);
        return scanSSID.equalsIgnoreCase(APSSID);
    }


    private void testWifiConnect(String ssid, String password, int maxTimeOut, OpConnectCallback opConnectCallback) {
    }


}
