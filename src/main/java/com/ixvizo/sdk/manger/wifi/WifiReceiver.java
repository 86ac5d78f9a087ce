/*
 * Base receiver for a connection attempt to one SSID. It calls onSuccess when a network-state
 * broadcast reports CONNECTED and the current connection is the target. It calls onFail when a
 * supplicant broadcast reports an authentication error. Neither callback is de-duplicated here.
 */
package com.ixvizo.sdk.manger.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public abstract class WifiReceiver extends BroadcastReceiver {
    private WifiManager wifiManager;
    public boolean isCallback = false;
    private String AP_SSID;

    public WifiReceiver(WifiManager wifiManager, String AP_SSID) {
        this.wifiManager = wifiManager;
        this.AP_SSID = AP_SSID;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        String action = intent.getAction();
        if (action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Success is decided by the broadcast's state plus a fresh getConnectionInfo read, so
            // a CONNECTED broadcast for another network is ignored.
            if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED) && isTargetNetwork()) {
                Log.d("ZJ", "action: " + action + " state=" + networkInfo.getState());
                onSuccess(this);
            }
        }
        if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            // 123 is only the default for a missing extra. It differs from ERROR_AUTHENTICATING,
            // so a missing extra is not treated as failure.
            int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);
            if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
                Log.d("ZJ", "密码错误");
                onFail(this);
            }

        }


    }

    private boolean isTargetNetwork() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // getSSID wraps UTF-8 names in double quotes, so both the bare name and the quoted form
        // are accepted. With AP_SSID Hi-OPAP, both Hi-OPAP and "Hi-OPAP" match.
        return ssid != null && (ssid.equals(AP_SSID) || ssid.equals("\"" + AP_SSID + "\""));
    }

    public abstract void onSuccess(WifiReceiver wifiReceiver);

    public abstract void onFail(WifiReceiver wifiReceiver);

}
