/*
 * Bridges the EZ camera SDK (EZOpenSDK) to React Native: SDK setup and access token, probing
 * devices, SD card status and formatting, opening camera screens and hotspot (AP) Wi-Fi
 * provisioning. Most calls answer through a Promise, but provisioning progress is only emitted as
 * JSON strings on the EVENT_EZ_CAMERA_CONFIG device event through sendAPConfigResult and
 * sendEZEventToRn. When the SDK reports that a device has registered with the platform, the AP
 * config is stopped and startMonitorEZDevice runs a background thread that polls probeDeviceInfo
 * until the device is online or the probe limit is hit. That thread shares mCurrentThread,
 * mDeviceSerial and mProbeCount with the SDK callbacks and stopMonitorEZDevice. initEZSDK calls
 * initLib, which sets up the library the other methods reach through EZOpenSDK.getInstance().
 */
package com.ixvizo.smarthome.rn2native;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.ez.stream.LogUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixvizo.oprnbase.AndroidHelper;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.ezcamera.CateyeActivity;
import com.ixvizo.smarthome.ezcamera.EZPlayActivity;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.wificonfig.APWifiConfig;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OPRNEZ2NativeModule extends ReactContextBaseJavaModule {

    /**
     * Status code of the fail event the monitor thread emits after PROBE_COUNT_LIMIT probes that
     * did not find the device online.
     */
    private static final int STATUS_CODE_EZ_FAIL = 160041;

    private String mDeviceSerial = null;
    /**
     * Polling thread started by startMonitorEZDevice; a new start interrupts the previous one, and
     * stopMonitorEZDevice interrupts it and clears the field.
     */
    private Thread mCurrentThread = null;

    /** 设备热点模式监听线程 **/
    private int mProbeCount = 0;                    //设备热点模式监听次数
    private static final int THREAD_SLEEP_TIME = 5000;          //热点定时监听间隔
    private static final int PROBE_COUNT_LIMIT = 5;             //热点定时监听次数上限

    /** 第三方配网成功返回标记码 **/
    private static final String AP_CONFIG_SUCCESS = "success";
    private static final String AP_CONFIG_FAIL = "fail";

    private static final String KEY_PWD = "password";
    private static final int CODE_SEND_CONFIG = 54;
    /**
     * Sent as statusCode with the success event when the SDK's onSuccess callback fires, in either
     * provisioning branch.
     */
    private static final int CODE_DEVICE_CONNECT_WIFI = 55;
    private static final int CODE_DEVICE_CONNECTED_PLATFORM = 60;

    private static final String KEY_SSID = "ssid";
    private static final String KEY_SERIAL = "deviceSerial";
    private static final String KEY_VERIFY_CODE = "verifyCode";
    private static final String KEY_DEVICE_INFO = "deviceInfo";
    private static final String KEY_ROUTER_NAME = "routerName";
    private static final String KEY_ROUTER_PWD = "routerPassword";
    private static final String KEY_AUTO_CONNECT_DEVICE_HOTSPOT = "isAutoConnect";
    private static final String KEY_STATUS_CODE = "statusCode";
    /**
     * Device event that carries every provisioning result to JS; the payload is a JSON string, so
     * listeners must parse it.
     */
    private static final String EVENT_EZ_CAMERA_CONFIG = "com.ixvizo.ez.camera";

    /**摄像头类型 SensorType:1 普通摄像头,2 猫眼*/
    private static final String SENSORTYPE_CAMERA = "1";
    private static final String SENSORTYPE_CATEYE = "2";
    /**
     * startWebcam opens a screen only when ChildCategoryType equals this value.
     */
    private static final String CHILDCAtEGORYTYPE_SECURITY="64";

    private static final String TAG = "OPRNEZ2NativeModule";

    private final ReactApplicationContext mContext;

    public OPRNEZ2NativeModule(ReactApplicationContext context) {
        mContext = context;
    }

    @Override
    public String getName() {
        return "OPRNEZ2NativeModule";
    }

    /**初始化萤石sdk
     * @param appKey:萤石云appkey
     * @param accessToken:萤石云AccessToken*/
    @ReactMethod
    public void initEZSDK(String appKey,String accessToken,final Promise promise){
        // Setup and the promise both run on the current activity's UI thread. The token is set
        // even when initLib returns false, and that case rejects with an empty code.
        mContext.getCurrentActivity().runOnUiThread(()-> {
            EZOpenSDK.showSDKLog(AndroidHelper.isApkInDebug(mContext));
            EZOpenSDK.enableP2P(true);
            // initLib takes an Application, so the application context is cast to one.
            boolean isOk = EZOpenSDK.initLib((Application) mContext.getApplicationContext(), appKey);
            EZOpenSDK.getInstance().setAccessToken(accessToken);
            Log.d(getName(), "init ez:" + isOk);
            if (isOk) {
                promise.resolve("");
            } else {
                promise.reject("");
            }
        });
    }

    /**
     * 热点模式配置设备
     *
     * @param configStr
     */
    @ReactMethod
    public void startAPConfigWifiWithSsid(String configStr) {
        String ssid;
        String password;
        // The callbacks use this value, and startMonitorEZDevice copies it into the mDeviceSerial
        // field.
        String deviceSerial;
        String verifyCode;
        String routerName;
        String routerPassword;
        boolean isAutoConnect;
        try {
            // optString yields "" and optBoolean yields false for missing keys, so only malformed
            // JSON reaches the catch, which emits a fail event with statusCode -1.
            JSONObject jsonObject = new JSONObject(configStr);
            ssid=jsonObject.optString(KEY_SSID);
            password=jsonObject.optString(KEY_PWD);
            deviceSerial=jsonObject.optString(KEY_SERIAL);
            verifyCode=jsonObject.optString(KEY_VERIFY_CODE);
            routerName=jsonObject.optString(KEY_ROUTER_NAME);
            routerPassword=jsonObject.optString(KEY_ROUTER_PWD);
            isAutoConnect=jsonObject.optBoolean(KEY_AUTO_CONNECT_DEVICE_HOTSPOT);

        } catch (JSONException e) {
            e.printStackTrace();
            sendAPConfigResult(AP_CONFIG_FAIL, -1);
            return;
        }

        // An empty or missing routerName selects the SDK overload without router credentials.
        // Otherwise routerName, routerPassword and isAutoConnect are also passed, e.g.
        // {"routerName":"home"} takes the second branch.
        if(TextUtils.isEmpty(routerName)){
            LogUtils.d(TAG, "---热点配网1:" + deviceSerial);
            EZOpenSDK.getInstance().startAPConfigWifiWithSsid(ssid,password,deviceSerial,verifyCode,new APWifiConfig.APConfigCallback() {
                @Override
                public void onSuccess() {
                    LogUtils.d(TAG, "---热点配网成功1:" + deviceSerial);
                    sendAPConfigResult(AP_CONFIG_SUCCESS, CODE_DEVICE_CONNECT_WIFI);
                }

                @Override
                public void onInfo(int code, String msg) {
                    super.onInfo(code, msg);
                    LogUtils.d(TAG, "--热点配网info1：" + code+" msg:"+msg);
                    // The success event for this stage comes from the monitor thread, with this
                    // same code, only once a probe sees the device online. Setting mProbeCount to
                    // 0 first gives that thread its full five probes: after stopMonitorEZDevice it
                    // stays at 5, which passes the start guard, but the first failed probe then
                    // makes it 6, so the loop ends without the fail event.
                    if (code == EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED.code) {
                        mProbeCount = 0;
                        startMonitorEZDevice(deviceSerial);
                        EZOpenSDK.getInstance().stopAPConfigWifiWithSsid();
                    }
                }

                @Override
                public void OnError(int errorcode) {
                    // Errors are logged and reported to RN as a fail event with the SDK error code.
                    LogUtils.d(TAG, "---热点配网失败1：" + deviceSerial+" code:"+errorcode);
                    sendAPConfigResult(AP_CONFIG_FAIL, errorcode);
                }
            });
        }else{
            LogUtils.d(TAG, "---热点配网2:" + deviceSerial);
            EZOpenSDK.getInstance().startAPConfigWifiWithSsid(ssid,password,deviceSerial,verifyCode,routerName,routerPassword,isAutoConnect,new APWifiConfig.APConfigCallback() {
                @Override
                public void onSuccess() {
                    LogUtils.d(TAG, "---热点配网成功2:" + deviceSerial);
                    sendAPConfigResult(AP_CONFIG_SUCCESS, CODE_DEVICE_CONNECT_WIFI);
                }

                @Override
                public void onInfo(int code, String msg) {
                    super.onInfo(code, msg);
                    LogUtils.d(TAG, "--热点配网info2：" + code+" msg:"+msg);
                    // Same registration handling as the branch without router credentials.
                    if (code == EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED.code) {
                        mProbeCount = 0;
                        startMonitorEZDevice(deviceSerial);
                        EZOpenSDK.getInstance().stopAPConfigWifiWithSsid();
                    }
                }

                @Override
                public void OnError(int errorcode) {
                    LogUtils.d(TAG, "---热点配网失败2：" + deviceSerial+" code:"+errorcode);
                    sendAPConfigResult(AP_CONFIG_FAIL, errorcode);
                }
            });
        }
    }

    @ReactMethod
    public void stopAPConfigWifiWithSsid() {
        // Stops only the SDK's AP config; a monitor thread that is already running keeps polling.
        EZOpenSDK.getInstance().stopAPConfigWifiWithSsid();
    }

    @ReactMethod
    public void probeDeviceInfo(String serial,String verifyCode, final Promise promise){
        LogUtils.d(TAG, "probeDeviceInfo");
        // Blocking call, made on the thread that invoked this React method.
        EZProbeDeviceInfoResult result=EZOpenSDK.getInstance().probeDeviceInfo(serial,verifyCode);
        JSONObject resultJson = new JSONObject();
        // status stays -1 when the result has no exception, so a successful probe resolves as
        // {"deviceInfo":{...},"statusCode":-1}. The promise resolves in both the error and success
        // cases, and JS must read statusCode. It rejects only on a JSONException, with status as
        // the code.
        int status = -1;
        try {
            if(result.getBaseException()!=null){
                status=result.getBaseException().getErrorCode();
            }
            if(result.getEZProbeDeviceInfo()!=null){
                // fastjson's JSON.toJSON turns the SDK bean into a JSON structure built from its
                // getters.
                resultJson.put(KEY_DEVICE_INFO, JSON.toJSON(result.getEZProbeDeviceInfo()));
            }
            resultJson.put(KEY_STATUS_CODE, status);
            promise.resolve(resultJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            promise.reject(String.valueOf(status),resultJson.toString());
        }
    }

    /**
     * 设置Access Token
     */
    @ReactMethod
    public void setAccessToken(String token,final Promise promise) {
            LogUtils.d(TAG, "setAccessToken");
            EZOpenSDK.getInstance().setAccessToken(token);
            // The token call returns nothing, so the result is always {"result":"success"}.
            JSONObject object=new JSONObject();
            try {
                object.put("result","success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            promise.resolve(object.toString());
    }

    /**
     * push 调起页面
     * @param description
     */
    @ReactMethod
    public void startWebcam(String description) {
        try {
            JSONObject object=new JSONObject(description);
            String deviceSerial = object.optString("deviceSerial");

            String verifyCode = object.optString("verifyCode");
            String name = object.optString("name");
            String childCategoryType = object.optString("ChildCategoryType");
            String sensorType = object.optString("SonDeviceType");

            // Example: ChildCategoryType "64" with SonDeviceType "2" opens CateyeActivity, and
            // "64" with "1" opens EZPlayActivity. Any other pair opens nothing. The full
            // description string is handed to the activity as well.
            if(childCategoryType.equals(CHILDCAtEGORYTYPE_SECURITY)&&sensorType.equals(SENSORTYPE_CATEYE)){
                CateyeActivity.launch(mContext.getCurrentActivity(),deviceSerial,verifyCode,name,description);
            }else if(childCategoryType.equals(CHILDCAtEGORYTYPE_SECURITY)&&sensorType.equals(SENSORTYPE_CAMERA)){
                EZPlayActivity.launch(mContext.getCurrentActivity(),deviceSerial,verifyCode,name,description);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.d(TAG, "startWebCam e:" + e.getMessage());
        }
    }

    /**
     * 格式化sdcard
     * @param deviceSerial
     */
    @ReactMethod
    public void formatStorage(String deviceSerial,final Promise promise){
        try {
            LogUtils.d(TAG, "format sdcard");
            // Throws BaseException on SDK failure; the catch rejects with the SDK error code and
            // its description.
            List<EZStorageStatus> info = EZOpenSDK.getInstance().getStorageStatus(deviceSerial);
            if(info==null||info.size()<=0){
                // 999 is this module's own code for an empty or null status list; getStatusStr
                // maps it to the no_sdcard text.
                promise.reject("999",getStatusStr(999));
                return;
            }
            // Only the first storage entry's status is checked.
            int status = info.get(0).getStatus();
            Log.d(TAG,"9999:"+status);
            // Only status 0 or 2 proceeds to formatting, and the promise resolves with the SDK's
            // boolean. Any other status rejects with that number as the code, e.g. status 3
            // rejects "3" with the sdcard_status3 text.
            if(status==0||status==2){
                boolean result = EZOpenSDK.getInstance().formatStorage(deviceSerial, 0);
                promise.resolve(result);
            }else{
                promise.reject(""+status,getStatusStr(status));
            }
        } catch (BaseException e) {
            e.printStackTrace();
            promise.reject(""+e.getErrorInfo().errorCode,e.getErrorInfo().description);
        }
    }

    /**
     * Maps a storage status to a localized message. Statuses 1 and 3 and the local 999 have their
     * own strings; every other value falls to the disabled-card string.
     */
    String getStatusStr(int status) {
        if (status == 1) {
            return mContext.getResources().getString(R.string.sdcard_status1);
        } else if (status == 3) {
            return mContext.getResources().getString(R.string.sdcard_status3);
        } else if (status == 999) {
            return mContext.getResources().getString(R.string.no_sdcard);
        } else {
            return mContext.getResources().getString(R.string.remoteplayback_SDCard_disable_use);
        }
    }

    /**获取sdcard状态*/
    @ReactMethod
    public void getStorageStatus(String deviceSerial,final Promise promise){
        try {
            LogUtils.d(TAG, "getStorageStatus");
            List<EZStorageStatus> info = EZOpenSDK.getInstance().getStorageStatus(deviceSerial);
            // The bridge takes no Java list: the list goes to JS as a JSON string, like the other results here.
            promise.resolve(JSON.toJSONString(info));
        } catch (BaseException e) {
            e.printStackTrace();
            LogUtils.d(TAG, "getStorageStatus error:"+e.getMessage());
            // A failure resolves to false instead of rejecting, so JS receives either the JSON
            // list string or false.
            promise.resolve(false);
        }
    }

    private void sendEZEventToRn(String jsonStr) {
        // Emits through RCTDeviceEventEmitter, which needs the React context's JS module to be
        // available.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_EZ_CAMERA_CONFIG, jsonStr);
    }

    /** Sends the config event {"Result":result,"statusCode":statusCode}. */
    private void sendAPConfigResult(String result, int statusCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("Result", result);
            json.put(KEY_STATUS_CODE, statusCode);
            sendEZEventToRn(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启线程确认是否上线
     *
     * @param deviceSerial
     * */
    private void startMonitorEZDevice(String deviceSerial){
        LogUtil.d(TAG, "热点开线程查询");
        // Returns without starting a thread once the count is past the limit; the SDK callbacks
        // reset it to 0 before calling.
        if(mProbeCount > PROBE_COUNT_LIMIT){
            return;
        }

        // Interrupting the old thread keeps one poller running. The old thread exits at its sleep
        // or at the interrupted check after its probe, so it sends no further events.
        if (mCurrentThread != null) {
            mCurrentThread.interrupt();
        }
        mDeviceSerial = deviceSerial;
        mCurrentThread = new Thread(()-> {
            boolean isRegisterToPlatform;
            do {
                try {
                    // Sleeps before each probe, so the first probe comes 5 s after start and five
                    // failed probes take at least 25 s.
                    Thread.sleep(THREAD_SLEEP_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    LogUtils.d(TAG, "热点线程Interrupted " + e.getLocalizedMessage());
                    return;
                }

                LogUtil.d(TAG, "热点start to monitor device status cnt =" + mProbeCount);
                // Reads the shared field on each pass and passes a null verify code.
                EZProbeDeviceInfoResult result = EZOpenSDK.getInstance().probeDeviceInfo(mDeviceSerial, null);
                // The probe blocks, so this check stops an interrupted or replaced thread from
                // emitting events for a stale run.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // The device counts as online only when probe info is present and its status is 1.
                isRegisterToPlatform = result.getEZProbeDeviceInfo() != null && result.getEZProbeDeviceInfo().getStatus() == 1;
                LogUtil.d(TAG, "热点 设备-isOnline :" + isRegisterToPlatform);

                if (isRegisterToPlatform) {//设备已上线则跳出前往RN配网成功界面
                    LogUtil.d(TAG, "热点 -设备已上线");
                    sendAPConfigResult(AP_CONFIG_SUCCESS, EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED.code);
                    // Called from the polling thread itself: it interrupts this thread and sets
                    // mProbeCount to the limit, so the loop condition ends the run.
                    stopMonitorEZDevice();

                } else {
                    // Trace: failed probes raise the count 1, 2, 3, 4, 5. At 5 the fail event with
                    // STATUS_CODE_EZ_FAIL is sent once, then 5 < 5 ends the loop.
                    mProbeCount++;
                    if(mProbeCount==PROBE_COUNT_LIMIT){
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put(KEY_STATUS_CODE, STATUS_CODE_EZ_FAIL);
                            jsonObject.put("Result", AP_CONFIG_FAIL);
                            sendEZEventToRn(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } while (mProbeCount < PROBE_COUNT_LIMIT);

            LogUtil.d(TAG, "热点 finish to monitor device status");
        });

        mCurrentThread.start();
    }

    /**
     * 停止上线状态监听线程
     */
    private void stopMonitorEZDevice() {
        LogUtil.d(TAG, "热点 stop to monitor device status");

        // Clearing the field means a later start does not interrupt a thread that has already
        // finished.
        if (mCurrentThread != null) {
            mCurrentThread.interrupt();
            mCurrentThread = null;
        }

        mDeviceSerial = null;
        // Setting the count to the limit ends a running loop at its condition even if the
        // interrupt arrives after the thread's interrupted check.
        mProbeCount = PROBE_COUNT_LIMIT;
    }
}
