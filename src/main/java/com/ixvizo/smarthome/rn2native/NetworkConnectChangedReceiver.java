/*
 * Listens for Wi‑Fi broadcasts and sends React Native an "event.native.networkChange" event once
 * the Wi‑Fi network state reaches CONNECTED. The payload is an array of two maps. The first holds
 * the SSID and BSSID of the current access point, and the second holds the device IP address from
 * getSelfIP. sendEventToRn and getSelfIP both work through the ReactApplicationContext passed to
 * the constructor.
 */
package com.ixvizo.smarthome.rn2native;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.text.format.Formatter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    private final ReactApplicationContext mContext;

    public NetworkConnectChangedReceiver(ReactApplicationContext context) {
        mContext = context;
    }

    /**
     * Emits the named event with its array through the React Native device event emitter, where
     * JavaScript listeners subscribe by name.
     */
    public void sendEventToRn(String eventName, WritableArray params) {
        mContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passes every broadcast to the analytics auto-track helper before any handling here.
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        // 这个监听wifi的打开与关闭，与wifi的连接无关
        String action = intent.getAction();

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        }
        // 这个监听网络连接的设置，包括wifi和移动数据的打开和关闭。.
        // 显示一种网络连接状态  最广播到此
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            //获取联网状态的NetworkInfo对象
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            //获取当前的wifi连接信息
            WifiManager   wifiManager = (WifiManager) mContext.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo() ;
            if (null != parcelableExtra) {
                //获取联网装态，enum类型
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                // Only CONNECTED produces an event; connecting, suspended and other states are
                // ignored along with DISCONNECTED.
                if (state != NetworkInfo.State.DISCONNECTED) {
                    if (state == NetworkInfo.State.CONNECTED) {
                        WritableArray writableArray = Arguments.createArray();
                        WritableMap bssidMap = Arguments.createMap();
                        // When no connection info is available, the first map is still pushed but
                        // left empty, so the array always has two entries.
                        if (null != connectionInfo) {
                            // 设备当前连接的Accesspoint的SSID
                            String ssid = connectionInfo.getSSID();
                            // Android reports a known SSID wrapped in double quotes. For example,
                            // the string "\"Home \"" becomes Home, because the quotes are stripped
                            // and the remaining text is trimmed.
                            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                ssid = ssid.substring(1, ssid.length() - 1).trim();
                            }
                            bssidMap.putString("SSID", ssid);
                            bssidMap.putString("BSSID", connectionInfo.getBSSID());
                        }
                        WritableMap ipMap = Arguments.createMap();
                        ipMap.putString("ip", getSelfIP());
                        writableArray.pushMap(bssidMap);
                        writableArray.pushMap(ipMap);
                        sendEventToRn("event.native.networkChange", writableArray);
                    }
                }
            }

        }
    }

    public String getSelfIP() {
        try {
            WifiManager   wifiManager = (WifiManager) mContext.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // Formats the integer DHCP address as dotted IPv4 text. Any exception, such as a
            // missing Wi‑Fi service, yields an empty string instead.
            return Formatter.formatIpAddress(wifiManager.getDhcpInfo().ipAddress);
        } catch (Exception e) {
            return "";
        }
    }
}
