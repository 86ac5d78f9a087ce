package com.ixvizo.smarthome;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.ixvizo.oprnbase.base.OPRNBaseApplication;
import com.ixvizo.smarthome.receiver.bean.BleReceiveMessage;

/**
 * The app: the SDK start and the React Native host come from OPRNBaseApplication; this adds the
 * home screen in use and the SIG mesh listeners of the React modules.
 */
public class HomeLightingApplication extends OPRNBaseApplication {
    private static final String TAG = "HomeLightingApplication";

    /** The home screen shown now; a new one finishes it. */
    public static Activity opMainActivity;

    private ReceiveMeshMessageListener receiveMeshMessageListener;
    private BlueToothStateListener blueToothStateListener;

    public interface ReceiveMeshMessageListener {
        void onNotify(String data);

        void onReceive(BleReceiveMessage bleReceiveMessage);
    }

    /** action: "com.ixvizo.blue.tooth.connected" or "com.ixvizo.blue.tooth.disconnected". */
    public interface BlueToothStateListener {
        void onBluetoothStateChange(String action);
    }

    /** Starts the map and search SDK (from JS initSDK, after the user's consent). */
    public static void initBaidu(Context context) {
        SDKInitializer.initialize(context.getApplicationContext());
    }

    public static HomeLightingApplication getInstance() {
        return (HomeLightingApplication) OPRNBaseApplication.getInstance();
    }

    public void setReceiveMeshMessageListener(ReceiveMeshMessageListener receiveMeshMessageListener) {
        this.receiveMeshMessageListener = receiveMeshMessageListener;
    }

    public void setBlueToothStateListener(BlueToothStateListener blueToothStateListener) {
        this.blueToothStateListener = blueToothStateListener;
    }

    /** Starts BLE for the SIG mesh (called from JS on the main thread). */
    public void initIxvizoBle() {
        // The SIG mesh start joins here (OPSigProjectManager), feeding the two listeners above.
        Log.d(TAG, "initIxvizoBle, Bluetooth " + (BLEadapter != null && BLEadapter.isEnabled() ? "on" : "off"));
    }
}
