package com.ixvizo.smarthome;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.SDKInitializer;
import com.ixvizo.framework.push.PushManager;
import com.ixvizo.framework.push.base.CenterManager;
import com.ixvizo.oprnbase.base.OPRNBaseApplication;
import com.ixvizo.questionfeedback.QuestionApplication;
import com.ixvizo.sig.oppleblesiglib.OPSigProjectManager;
import com.ixvizo.smarthome.receiver.bean.BleReceiveMessage;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The app: the SDK start and the React Native host come from OPRNBaseApplication; this adds the
 * home screen in use and the SIG mesh listeners of the React modules.
 */
public class HomeLightingApplication extends OPRNBaseApplication {
    private static final String TAG = "HomeLightingApplication";

    /** The home screen shown now; a new one finishes it. */
    public static Activity opMainActivity;

    private static boolean crashMonitorOn;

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

    @Override
    public void onCreate() {
        super.onCreate();
        // The feedback module's log folders, where smarthome.utils.LogUtils writes.
        QuestionApplication.init(this);
    }

    /** Push (JS initSDK, after the user's consent): the hub, the channel, the JPush client and its notification channel. */
    public static void initPush(Context context) {
        Application app = (Application) context.getApplicationContext();
        boolean debug = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        CenterManager.getInstance().init(app, debug);
        PushManager.getInstance().init(app, debug);
        PushManager.getInstance().initJiPush(app, debug);
        PushManager.getInstance().createNotifycationChannel(app, "JPUSH");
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

    /**
     * Crash monitoring (JS initSDK, after consent): each uncaught exception is written to
     * files/crash/<time>.txt before the handler that was there before gets it. Installed once.
     */
    public static synchronized void initBugly(Context context) {
        if (crashMonitorOn) {
            return;
        }
        crashMonitorOn = true;
        File dir = new File(context.getFilesDir(), "crash");
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".txt"))) {
                out.write((thread.getName() + "\n" + Log.getStackTraceString(e)).getBytes(StandardCharsets.UTF_8));
            } catch (IOException io) {
                Log.e(TAG, "crash not written", io);
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    /**
     * Analytics (JS initSDK, after consent): starts the Sensors Data SDK that the app's click,
     * dialog and push tracking report to. No server URL is set, so events stay on the device.
     */
    public static void initUmeng(Context context) {
        SensorsDataAPI.startWithConfigOptions(context, new SAConfigOptions(null));
    }

    /**
     * Starts BLE for the SIG mesh (called from JS on the main thread): the nodes' reports go to the
     * ReceiveMeshMessageListener (as text and as a BleReceiveMessage), the proxy connection's
     * changes to the BlueToothStateListener.
     */
    public void initIxvizoBle() {
        Log.d(TAG, "initIxvizoBle, Bluetooth " + (BLEadapter != null && BLEadapter.isEnabled() ? "on" : "off"));
        OPSigProjectManager.getInstance().init(this, message -> {
            ReceiveMeshMessageListener listener = receiveMeshMessageListener;
            if (listener == null) return;
            listener.onNotify(message);
            JSONObject json = JSON.parseObject(message);
            listener.onReceive(new BleReceiveMessage(json.getIntValue("src"), json.getIntValue("dst"),
                    json.getIntValue("opcode"), json.getString("params")));
        }, state -> {
            if (blueToothStateListener != null) blueToothStateListener.onBluetoothStateChange(state);
        });
    }
}
