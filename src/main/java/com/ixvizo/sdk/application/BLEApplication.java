/*
 * Starts the app's Bluetooth-mesh support when the process begins, either from onCreate or from
 * the static initService when another Application class drives it. Both paths run the same steps
 * in the same order. They start a background looper thread, open the preference store and
 * Bluetooth adapter, and initialize the utility and manager singletons. Area data then loads and
 * is followed by the BLE device list. Finally they write fixed timing and retry defaults and pick
 * a language code. The shared state lives in static fields, such as the handler, adapter,
 * preferences, thread pool, mode and language. Other code reads these fields, and
 * isAppOnForeground relies on mApplication having been set first.
 */
package com.ixvizo.sdk.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.multidex.MultiDexApplication;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.BroadCastManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.ShareManager;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.PhoneUtil;
import com.ixvizo.sdk.util.ReleaseDebugUtils;
import com.ixvizo.sdk.util.SPUtil;
import com.ixvizo.sdk.util.SPUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLEApplication extends MultiDexApplication {

    /**
     * Assigned on the looper thread after it starts, so it can still be null right after
     * InitService returns.
     */
    public static Handler TransHandler;
    private static LooperThread looperThread;
    private static SPUtil SPU;
    public static BluetoothAdapter BLEadapter;
    public static Activity curActivity;
    private static Application mApplication;
    /**
     * A fixed pool of 10 threads shared through getOPThreadPool; tasks beyond 10 wait in its
     * queue.
     */
    private static ExecutorService OPThreadPool = Executors.newFixedThreadPool(10);
    public static final int MODE_NORMAL = 0;
    public static final int MODE_INOVATION = 1;
    public static int mode;

    public static final String LANGUAGE_CN = "1";
    public static final String LANGUAGE_EN = "0";

    public static final String LANGUAGE_CN_II = "zh-cn";
    public static final String LANGUAGE_EN_II = "en-us";
    /**
     * Set to LANGUAGE_CN when the default locale's language is "zh" and to LANGUAGE_EN otherwise.
     */
    public static String language;


    /**
     * Returns null until onCreate or initService has stored an Application.
     */
    public static synchronized Application getInstance() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before initialization so that code run from InitService can already reach
        // getInstance.
        mApplication = this;
        InitService();
    }

    void InitService() {
        looperThread = new LooperThread();
        looperThread.start();

        SPU = new SPUtil(this, "IXVIZO_BLEMESH_SP");
        BluetoothManager btManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth, so BLEadapter can be null.
        BLEadapter = btManager.getAdapter();
        SPUtils.init(this);
        DataBaseUtil.init(this);
        BroadCastManager.init(this);
        ReleaseDebugUtils.init(this);
        LogUtils.init(this);
        PhoneUtil.init(this);
        // The device list is loaded only after area data succeeds, and checkData then receives
        // that list. Failures at either step are ignored, leaving both unloaded with no retry.
        AreaManager.getInstance().init(new IMsgCallBack() {
            @Override
            public void onSuccess(int errcode, String errmsg, List<?> list) {
                DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int errcode, String errmsg, List<?> list) {
                        List<BaseControlDevice> bleDevices = DeviceManager.getInstance().getBleList(true);
                        AreaManager.getInstance().checkData(bleDevices);
                    }

                    @Override
                    public void onFail(int errcode, String errmsg, List<?> list) {

                    }
                });
            }

            @Override
            public void onFail(int errcode, String errmsg, List<?> list) {

            }
        });

        ShareManager.getInstance().init();
        OPGATTAdapter.getInstance().init(this);
        OPGATTAdapter.getInstance().beginCheckRssi();
        // These keys are written on every start, so any value saved under them in an earlier run
        // is replaced by these defaults.
        SPUtils.put("rssi_down", -80);
        SPUtils.put("brief_search_cost_time", 5000);
        SPUtils.put("normal_timeout_time", 3000);
        SPUtils.put("tl_back_less_10", 5000);
        SPUtils.put("tl_back_10_to_50", 40000);
        SPUtils.put("tl_back_50_to_100", 65000);
        SPUtils.put("tl_back_more_100", 80000);
        SPUtils.put("notify_cost_time", 50);
        SPUtils.put("single_retry_num_retry", 20);
        mode = MODE_NORMAL;
        String lanuage = Locale.getDefault().getLanguage();
        LogUtils.d("Jas", "language:" + lanuage);
        // The comparison ignores case, so only the bare language code "zh" selects Chinese,
        // whatever the region.
        if (lanuage.equalsIgnoreCase("zh")) {
            language = LANGUAGE_CN;
        } else {
            language = LANGUAGE_EN;
        }


    }

    /**
     * Repeats InitService step for step with the given Application in place of this one. A process
     * that uses both paths would start a second looper thread and run the inits twice.
     */
    public static void initService(Application application) {
        mApplication = application;
        looperThread = new LooperThread();
        looperThread.start();

        SPU = new SPUtil(application, "IXVIZO_BLEMESH_SP");
        BluetoothManager btManager =
                (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        BLEadapter = btManager.getAdapter();
        SPUtils.init(application);
        DataBaseUtil.init(application);
        BroadCastManager.init(application);
        ReleaseDebugUtils.init(application);
        LogUtils.init(application);
        PhoneUtil.init(application);
        AreaManager.getInstance().init(new IMsgCallBack() {
            @Override
            public void onSuccess(int errcode, String errmsg, List<?> list) {
                DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int errcode, String errmsg, List<?> list) {
                        List<BaseControlDevice> bleDevices = DeviceManager.getInstance().getBleList(true);
                        AreaManager.getInstance().checkData(bleDevices);
                    }

                    @Override
                    public void onFail(int errcode, String errmsg, List<?> list) {

                    }
                });
            }

            @Override
            public void onFail(int errcode, String errmsg, List<?> list) {

            }
        });

        ShareManager.getInstance().init();
        OPGATTAdapter.getInstance().init(application);
        OPGATTAdapter.getInstance().beginCheckRssi();
        SPUtils.put("rssi_down", -80);
        SPUtils.put("brief_search_cost_time", 5000);
        SPUtils.put("normal_timeout_time", 3000);
        SPUtils.put("tl_back_less_10", 5000);
        SPUtils.put("tl_back_10_to_50", 40000);
        SPUtils.put("tl_back_50_to_100", 65000);
        SPUtils.put("tl_back_more_100", 80000);
        SPUtils.put("notify_cost_time", 50);
        SPUtils.put("single_retry_num_retry", 20);
        mode = MODE_NORMAL;
        String lanuage = Locale.getDefault().getLanguage();
        LogUtils.d("Jas", "language:" + lanuage);
        if (lanuage.equalsIgnoreCase("zh")) {
            language = LANGUAGE_CN;
        } else {
            language = LANGUAGE_EN;
        }


    }



    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Killing the process discards every static field here. Nothing is cleaned up first, so
        // it is done only while no screen of the app is in the foreground.
        if (!isAppOnForeground()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }


    }

    /**
     * Requires getInstance to be non-null. It returns true only when a running process named
     * exactly as the package is at foreground importance, and false otherwise.
     */
    public static boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getInstance().getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that case is treated as not in the
        // foreground.
        if (appProcesses == null)
            return false;


        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    /**
     * The same pool instance is returned each time; it is created when the class loads and never
     * shut down here.
     */
    public static ExecutorService getOPThreadPool() {
        return OPThreadPool;
    }

    public static SPUtil getSPU() {
        return SPU;
    }

    public static void setSPU(SPUtil SPU) {
        BLEApplication.SPU = SPU;
    }

    /**
     * Runs a message loop on its own thread so that TransHandler can post work off the main
     * thread.
     */
    static class LooperThread extends Thread {
        @Override
        public void run() {
            // 建立消息循环的步骤
            Looper.prepare();  // 1、初始化Looper
            // The no-argument Handler constructor binds to the calling thread's Looper, which is
            // why Looper.prepare must run first. handleMessage ignores every message, so only
            // posted Runnables do work.
            TransHandler = new Handler() //2、绑定handler到LooperThread实例的Looper对象
            {
                @Override
                public void handleMessage(Message msg) {


                }
            };
            // Looper.loop blocks for the life of the thread and keeps it processing messages.
            Looper.loop();// 3、启动消息循环
        }
    }

}
