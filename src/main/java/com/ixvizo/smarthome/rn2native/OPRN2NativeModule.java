/*
 * Main JS-to-native bridge module for network queries, system settings, navigation, a stored auth
 * flag and app-level actions. Methods marked isBlockingSynchronousMethod return their value
 * straight to JS. The others report through a Promise that each path resolves or rejects exactly
 * once. startWifiMonitoring, stopWifiMonitoring and onCatalystInstanceDestroy share the
 * networkConnectChangedReceiver field, so at most one receiver is registered at a time. setAuth
 * and getAuth share the "auth" preference key.
 */
package com.ixvizo.smarthome.rn2native;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixvizo.oprnbase.activityManager.ActivityManager;
import com.ixvizo.oprnbase.base.OPRNBaseActivity;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.smarthome.HomeLightingApplication;
import com.ixvizo.smarthome.base.activity.OPRNHomeBaseActivity;
import com.ixvizo.smarthome.login.OPLoginActivity;
import com.ixvizo.smarthome.main.OPMainActivity;
import com.ixvizo.smarthome.receiver.CompatReceviceHelp;
import com.ixvizo.smarthome.utils.Util;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OPRN2NativeModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext mContext;
    private final static String TAG = OPRN2NativeModule.class.getSimpleName();
    /**
     * Event name for arrays emitted to JS through RCTDeviceEventEmitter; JS listeners must
     * subscribe with exactly this string.
     */
    public final static String EVENT_AUTO_FIND = "com.ixvizo.auto-find";

    private ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Non-null only while a receiver is registered; stopWifiMonitoring uses null to tell whether
     * there is anything to unregister.
     */
    private NetworkConnectChangedReceiver networkConnectChangedReceiver;

    public OPRN2NativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return "OPRN2NativeModule";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getUniqueIdSync() {
        ReactApplicationContext reactContext = getReactApplicationContext();
        // Returns ANDROID_ID synchronously on the JS thread, so JS gets the string without
        // awaiting.
        return Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @ReactMethod
    public void getRouteIP(Promise promise) {
        // 获取WifiManager实例
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // 获取DhcpInfo，其中包含网关地址
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // DhcpInfo stores addresses as ints; Formatter.formatIpAddress turns each into dotted
            // form. The values go to JS under the keys "broadcast", "ip" and "routeIP". Any
            // exception, such as a null WifiManager, ends in reject.
            String netmask = Formatter.formatIpAddress(dhcpInfo.netmask);
            String ip = Formatter.formatIpAddress(dhcpInfo.ipAddress);
            String routeIP = Formatter.formatIpAddress(dhcpInfo.gateway);
            WritableMap writableMap = new WritableNativeMap();
            writableMap.putString("broadcast", netmask);
            writableMap.putString("ip", ip);
            writableMap.putString("routeIP", routeIP);
            promise.resolve(writableMap);
        }catch (Exception e){
            promise.reject(e);
        }
    }

    /**
     * 是否开启Location服务
     *
     * @param promise Promise
     */
    @ReactMethod
    public void isLocationEnabled(Promise promise) {
        boolean enabled = false;
        try {
            int locationMode = Settings.Secure.getInt(mContext.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            // Every mode except LOCATION_MODE_OFF counts as enabled, including sensors-only and
            // battery-saving modes.
            enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            promise.reject(e);
            return;
        }
        promise.resolve(enabled);
    }

    /**
     * 获取无线网络是否开启状态
     *
     * @param promise Promise
     */
    @ReactMethod
    public void isWiFiEnabled(Promise promise) {
        boolean enabled = false;
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                enabled = wifiManager.isWifiEnabled();
            } else {
                // A null WifiManager is reported as a rejection rather than false, so JS can tell
                // "unknown" apart from "off".
                promise.reject(new RuntimeException("获取wifiManager出错"));
                return;
            }
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve(enabled);
    }

    /**
     * 打开Wifi设置界面
     */
    @ReactMethod
    public void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK is required because the start comes from the application context, not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 切换首页tab
     */
    @ReactMethod
    public void switchHomePageTabIndex(int position) {
        // ViewPager2 must be changed on the UI thread, so the lookup and switch are posted there.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every tracked OPMainActivity with a pager is switched. Passing false to
                    // setCurrentItem jumps without the scroll animation. Errors are only printed,
                    // so JS gets no feedback either way.
                    ActivityManager.getInstance().activities.forEach((activity)->{
                        if(activity instanceof OPMainActivity) {
                            OPMainActivity mainActivity = (OPMainActivity) activity;
                            if(mainActivity.mViewPager2 !=null) {
                                Log.d("netlog-666",""+position);
                                mainActivity.mViewPager2.setCurrentItem(position,false);
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 监听网络变化
     */
    @ReactMethod
    public void startWifiMonitoring() {
        // Unregistering first means repeated calls replace the receiver instead of registering
        // duplicates.
        stopWifiMonitoring();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkConnectChangedReceiver = new NetworkConnectChangedReceiver(mContext);
        CompatReceviceHelp
                .compatRegisterReceiver(mContext, networkConnectChangedReceiver, intentFilter, false);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Releases the receiver when the bridge is torn down, so it does not outlive the React
        // context.
        stopWifiMonitoring();
        super.onCatalystInstanceDestroy();
    }

    @ReactMethod
    public void stopWifiMonitoring() {
        if (networkConnectChangedReceiver != null) {
            mContext.unregisterReceiver(networkConnectChangedReceiver);
            networkConnectChangedReceiver = null;
        }
    }

    /**
     * 获取网关mac地址
     *
     * @param promise Promise
     */
    @ReactMethod
    public void getBSSID(Promise promise) {
        // There are three rejections with an empty message: no WifiManager, no connection info, or
        // an empty BSSID.
        WifiManager wifiMgr = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr == null) {
            promise.reject("");
            return;
        }

        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        if (wifiInfo == null) {
            promise.reject("");
            return;
        }

        String bssid = wifiInfo.getBSSID();
        if (TextUtils.isEmpty(bssid)) {
            promise.reject("");
            return;
        }

        // Upper-casing normalises the MAC for JS, so "aa:bb:cc:dd:ee:ff" becomes
        // "AA:BB:CC:DD:EE:FF".
        bssid = bssid.toUpperCase();
        promise.resolve(bssid);
    }

    private void sendAutoFindEventToRn(WritableArray params) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_AUTO_FIND, params);
    }

    /**
     * 字体比例适配
     *
     * @param fontSize Integer
     * @return Integer
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public Integer scaleFontSize(Integer fontSize) {
        // Scales a font size designed for a 414 dp wide layout to the screen's width in dp. For
        // example, 1080 px at density 2.75 is about 392.7 dp, giving a scale of about 1.054, so 16
        // becomes ceil(15.18) = 16. At 720 px and density 2.0 the width is 360 dp, the scale is
        // 1.15, and 16 becomes ceil(13.91) = 14.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int densityDPI = dm.densityDpi;
        float density = dm.density;
        int widthPixels = dm.widthPixels;
        float uiWidth = 414;

        // 根据屏幕宽度计算字体的缩放比例
        float fontScale = uiWidth / (widthPixels / density);
        return (int) Math.ceil(fontSize / fontScale);
    }

    /**
     * 获取APP 构建类型
     * */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public Integer getBuildType() {
        // Returns the same constant on every call, whatever the build.
        return 2;
    }

    /**
     * 获取网络图片指定坐标点的像素颜色
     * @param imageUrl 图片地址，可为网络链接或者本地地址
     * @param pointArray x y 点集合
     * @param promise  result
     */
    @ReactMethod
    public void getImagePixels(String imageUrl, final int sourceWidth , final int sourceHeight, ReadableArray pointArray, final Promise promise) {
        // Step 1: Load the image as a bitmap with Glide
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject(new Throwable("no current activity"));
            return;
        }
        // The override together with fitCenter scales the image to fit inside sourceWidth by
        // sourceHeight while keeping its aspect ratio. The x and y points are therefore read in
        // that scaled bitmap's pixel space, not the original image's.
        Glide.with(currentActivity).asBitmap().fitCenter().override(sourceWidth, sourceHeight).load(imageUrl)
                .into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                if (resource != null) {
                    Bitmap bitmap =  resource;
                    Log.d("netlog-bitmap",bitmap.getWidth()+"_"+bitmap.getHeight());

                    // Step 2: Get pixel colors for each point
                    int pointCount = pointArray.size();
                    WritableArray colorArray = Arguments.createArray();

                    // Each point yields one entry in input order, with the colour written as
                    // "r,g,b,a", so opaque red is "255,0,0,255". A point outside the bitmap makes
                    // getPixel throw, and that entry gets "0,0,0,0" instead of failing the whole
                    // call.
                    for (int i = 0; i < pointCount; i++) {
                        ReadableMap point = pointArray.getMap(i);
                        int x = point.getInt("x");
                        int y = point.getInt("y");

                        // Get pixel color at coordinates (x, y)
                        try {
                            int pixel = bitmap.getPixel(x, y);
                            int alpha = Color.alpha(pixel);
                            int red = Color.red(pixel);
                            int green = Color.green(pixel);
                            int blue = Color.blue(pixel);
                            WritableMap pointMap = Arguments.createMap();
                            pointMap.putInt("x", x);
                            pointMap.putInt("y", y);
                            pointMap.putString("color", red + "," + green + "," + blue + "," + alpha);
                            colorArray.pushMap(pointMap);
                        }catch (Exception e) {

                            e.printStackTrace();
                            WritableMap pointMap = Arguments.createMap();
                            pointMap.putInt("x", x);
                            pointMap.putInt("y", y);
                            pointMap.putString("color", 0 + "," + 0 + "," + 0 + "," + 0);
                            colorArray.pushMap(pointMap);
                        }
                    }

                    promise.resolve(colorArray);
                } else {
                    promise.reject(new Throwable("bitmap is null"));
                }

            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // Load failure rejects and includes the URL in the message.
                promise.reject(new Throwable("image load failed: " + imageUrl));
            }
        });

    }

    @ReactMethod
    public void setBaseUrl(String baseUrl){
        // The feedback pages' HTTP calls take this base, as their "baseUrl" launch param would set it.
        if (!TextUtils.isEmpty(baseUrl)) {
            com.ixvizo.questionfeedback.common.Constants.BASEURL_QA = baseUrl;
            com.ixvizo.questionfeedback.common.Constants.BASEURL_PRODUCT = baseUrl;
        }
    }

    @ReactMethod
    public void setAuth(boolean isAuth) {
        LogUtils.d(TAG , "set auth:"+isAuth);
        // Writes to the same "auth" key that getAuth reads.
        SPUtils.put("auth" , isAuth);
    }

    @ReactMethod
    public void restartApp() {
        // Runs on the UI thread. It starts the launcher activity with CLEAR_TASK|NEW_TASK when a
        // current activity exists, then kills this process. The kill and exit happen even when
        // there is no current activity, which ends the app without a relaunch.
        UiThreadUtil.runOnUiThread(()->{
            Activity activity = getCurrentActivity();
            if(activity!=null) {
                // 创建一个Intent，指向你的应用程序的启动页面
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                // 在当前的activity上启动新的Activity
                activity.startActivity(intent);
            }

            // 结束当前app的进程
            android.os.Process.killProcess(android.os.Process.myPid());

            // 退出当前app
            System.exit(0);
        });
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean getAuth() {
        // If setAuth has never run, the value defaults to false.
        boolean isAuth = (boolean) SPUtils.get("auth" , false);
        LogUtils.d(TAG , "get auth:"+isAuth);
        return isAuth;
    }

    @ReactMethod
    public void initSDK() {
        // Each SDK initialiser gets the application context rather than an activity, so none of
        // them holds a screen.
        HomeLightingApplication.initPush(mContext.getApplicationContext());
        HomeLightingApplication.initBugly(mContext.getApplicationContext());
        HomeLightingApplication.initBaidu(mContext.getApplicationContext());
        HomeLightingApplication.initUmeng(mContext.getApplicationContext());
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean gotoLoginVC() {
        // Returns false without navigating when the login screen is already on top, which avoids
        // stacking a second one. Otherwise CLEAR_TASK wipes the back stack before login opens.
        Activity topActivity = Util.getRunningActivity();
        if (topActivity instanceof OPLoginActivity) {
            return false;
        }
        Intent intent = new Intent(mContext, OPLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean gotoFamilyManageVC() {
        // Returns false with no running activity. Otherwise it returns whether it launched the
        // family-manage screen.
        Activity topActivity = Util.getRunningActivity();
        if (topActivity == null) {
            return false;
        }
        boolean shouldIntent = true;
        if (topActivity instanceof OPRNBaseActivity) {
            try {

                // routerName is read by reflection from OPRNBaseActivity. If it already equals
                // "FamilyManageRouter", nothing is launched. If reflection fails, shouldIntent
                // stays true and the screen opens anyway.
                Field field = OPRNBaseActivity.class.getDeclaredField("routerName");
                field.setAccessible(true);
                String routerName = (String) field.get(topActivity);
                if (TextUtils.isEmpty(routerName)) {
                    LogUtils.d(TAG, "routerName null");
                } else {
                    LogUtils.d(TAG, "routerName:" + routerName);
                }
                shouldIntent = !TextUtils.equals(routerName, "FamilyManageRouter");
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        if (shouldIntent) {
            Intent intent = new Intent(mContext, OPRNHomeBaseActivity.class);
            // OPRNHomeBaseActivity receives the router name as an extra, and CLEAR_TASK makes it
            // the only activity in the new task.
            intent.putExtra("routerName", "FamilyManageRouter");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        return shouldIntent;
    }
}
