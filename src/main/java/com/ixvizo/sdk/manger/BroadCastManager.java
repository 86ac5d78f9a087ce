/*
 * Sends broadcasts limited to this app through one static Context that init must store before the
 * first send, and names the action strings used for those intents. The singleton instance holds no
 * state of its own.
 */
package com.ixvizo.sdk.manger;

import android.content.Context;
import android.content.Intent;

public class BroadCastManager {

    /**
     * Action names are plain strings; a receiver must register the same string to get the intent.
     */
    public static final String ACTION_NOTIFY = "NOTIFY";
    public static final String ACTION_BUSINESS_CHANGE = "BUSINESS_CHANGE";
    public static final String ACTION_RSSI = "RSSI";
    public static final String ACTION_DOWNLOAD = "DOWNLOAD";
    public static final String ACTION_PROGRESS_DETAIL = "progress_detail";
    public static final String ACTION_LOG_GET = "LOG_GET";
    public static final String ACTION_OTA = "ota";
    public static final String ACTION_OTA_TRANS_FIREWARE = "OTA_TRANS_FIREWARE";
    public static final String KEY_PROGRESS_DETAIL = "key_progress_detail";
    public static final String ACTION_GATT_DISCONNECT = "GATT_DISCONNECT";
    public static final String ACTION_GATT_CONNECT = "GATT_CONNECT";
    public static final String ACTION_GATT_RETRY = "GATT_RETRY";

    /**
     * Static, so the Context passed to init stays referenced for the life of the class and is
     * shared by every send.
     */
    private static Context mContext;
    private static volatile BroadCastManager broadCastManager;
    private BroadCastManager() {
    }

    public static BroadCastManager getInstance() {
        if (broadCastManager == null) {
            synchronized (BroadCastManager.class) {
                if (broadCastManager == null) {
                    broadCastManager = new BroadCastManager();
                }
            }
        }
        return broadCastManager;
    }

    /**
     * 发送广播
     */
    public void sendBroadCast(Intent intent) {
        // Sends a broadcast limited to this app's package through the stored context; init must be
        // called first, or mContext is null and this throws NullPointerException.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
    /**
     * A later call replaces the stored context for all following sends.
     */
    public static void init(Context mContext){
        BroadCastManager.mContext = mContext;
    }
}
