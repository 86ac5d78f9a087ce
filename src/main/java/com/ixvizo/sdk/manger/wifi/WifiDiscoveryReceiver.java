/*
 * Base broadcast receiver that turns Wi-Fi broadcasts into abstract callbacks. A
 * SCAN_RESULTS_AVAILABLE broadcast checks the latest scan for the target SSID and calls onSuccess,
 * needGPS, or onFail after a 3 s delay. Supplicant and network-state broadcasts read the current
 * connection and call onWifiConnecting while a join is in progress. IxvizoWifiManager subclasses
 * it anonymously and registers it for one group of actions or the other.
 */
package com.ixvizo.sdk.manger.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.PhoneUtil;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.util.List;

public abstract class WifiDiscoveryReceiver extends BroadcastReceiver {
    private WifiManager wifiManager;
    /**
     * Creation time, used by getTryInfo to ignore a COMPLETED state seen right after registration.
     */
    private final long startTime;

    private int scanTimes;
    private String AP_SSID;


    public WifiDiscoveryReceiver(WifiManager wifiManager, String AP_SSID) {
        this.wifiManager = wifiManager;
        this.AP_SSID = AP_SSID;
        startTime = System.currentTimeMillis();
    }

    public abstract void onWifiConnecting(String ssid);

    public abstract void onSuccess(WifiDiscoveryReceiver discoveryReceiver, String ssid);

    public abstract void needGPS(WifiDiscoveryReceiver discoveryReceiver);

    public abstract void needLocationPermission(WifiDiscoveryReceiver discoveryReceiver);


    public abstract void onFail(WifiDiscoveryReceiver discoveryReceiver);


    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            try {
                scanTimes++;
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults != null) {
                    // An empty list with GPS off is taken to mean location must be enabled. An
                    // empty list with GPS on, or a null list, falls through to the delayed onFail.
                    if (scanResults.size() == 0 && !getGPS()) {//没有搜到wifi,并且需要开启GPS定位
                        needGPS(this);
                        return;
                    }
                    for (ScanResult scan_result_ssid : scanResults) {
                        LogUtils.d("Jasap", "scan ssid:" + scan_result_ssid.SSID);
                        if (!TextUtils.isEmpty(scan_result_ssid.SSID)) {

                            // A matching network whose SSID equals the currently connected one is
                            // skipped, so the callback fires only for an AP not already joined.
                            String connectSSID = PhoneUtil.getSsid();
                            new IxvizoWifiManager();
                            if (IxvizoWifiManager.isSoftAPSSIDCorrect(scan_result_ssid.SSID, AP_SSID)) {
                                if (!TextUtils.equals(connectSSID, scan_result_ssid.SSID)) {
                                    LogUtils.d("Jas", "找到欧普设备");
                                    onSuccess(this, scan_result_ssid.SSID);
                                    return;
                                }
                            }


                        }

                    }

                }

                // No match: onFail is delivered 3 s later on a new thread, not on the receiver
                // thread. In getIxvizoAp that delay paces the rescans.
                final WifiDiscoveryReceiver callBack = this;
                Thread thread = new Thread(new Runnable() {
                    public void run() {

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        onFail(callBack);
                    }
                });
                thread.start();


            } catch (Exception e) {
                // Unlike a plain miss, an exception reports onFail at once on the receiver thread.
                onFail(this);
                LogUtils.d("Jas", "e e.printStackTrace()" + e.getMessage());
            }

        }
        if (intent.getAction().equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            LogUtils.d("Jas", "NETWORK_STATE_CHANGED_ACTION");
            // NETWORK_STATE_CHANGED_ACTION is sticky, so registering delivers the last state
            // immediately. The 500 ms COMPLETED guard in getTryInfo exists for that.
            getTryInfo();
        }
        if (intent.getAction().equalsIgnoreCase(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            LogUtils.d("Jas", "SUPPLICANT_STATE_CHANGED_ACTION");
            getTryInfo();
        }


    }

    /**
     * Fires onWifiConnecting for every broadcast seen in the association-through-completed states,
     * so one join can report many times. Callers must de-duplicate, as IxvizoWifiManager does with
     * iscallback.
     */
    private void getTryInfo() {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            SupplicantState state = connectionInfo.getSupplicantState();

            if (state == SupplicantState.ASSOCIATING ||
                    state == SupplicantState.ASSOCIATED ||
                    state == SupplicantState.AUTHENTICATING ||
                    state == SupplicantState.FOUR_WAY_HANDSHAKE ||
                    state == SupplicantState.GROUP_HANDSHAKE ||
                    state == SupplicantState.COMPLETED) {
                // 创建后0.5秒内收到的Complete状态不处理
                if (state == SupplicantState.COMPLETED && System.currentTimeMillis() - startTime < 500) {
                    LogUtils.d("Jas", "获取Complete<500ms");
                    return;
                }
                LogUtils.d("Jas", "state = " + state);
                LogUtils.d("Jas", "ssid == " + connectionInfo.getSSID());
                String ssid = connectionInfo.getSSID();
                // Android returns "<unknown ssid>" when no network is known, and this check
                // filters it out. Named SSIDs may come back wrapped in double quotes.
                if (ssid != null && !ssid.contains("unknow")) {
                    onWifiConnecting(ssid);
                }
            }
        }
    }


    /**
     * 判断GPS是否开启
     *
     * @return true表示开启
     */
    private boolean getGPS() {
        LocationManager locationManager = (LocationManager) BLEApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


}
