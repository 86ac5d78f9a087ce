/*
 * A React Native bridge module that gives JS the push registration details and
 * notification-permission checks, and stores the login token, uCloudId and project code through
 * SPUtils. The context passed to the constructor goes into a static field that is shared by
 * getReactContext, the notification helpers and sendPushEventToRn. The static
 * handNotificationListener is null until JS calls registerNotificationManager. After that, each of
 * its callbacks wraps the message and emits it on the single IXVIZO_PUSH_EVENT channel through
 * that stored context.
 */
package com.ixvizo.smarthome.rn2native;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixvizo.framework.push.PushManager;
import com.ixvizo.framework.push.PushNotificationMessage;
import com.ixvizo.framework.push.base.utils.LogUtil;
import com.ixvizo.framework.push.base.utils.NotificationUtil;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.util.HashMap;

public class OPRNPushNativeModule extends ReactContextBaseJavaModule {

    /**
     * Callback contract with one method per push stage. Each receives the PushNotificationMessage
     * unchanged, and the only implementation here forwards it to JS.
     */
    public interface HandNotificationListener {
        void onMessage(PushNotificationMessage cPushMessage);
        void onMessageClicked(PushNotificationMessage cPushMessage);
        void onMessageArrived(PushNotificationMessage cPushMessage);
    }
    /**
     * Public and static so it can be reached without a module instance. It is null until
     * registerNotificationManager has run.
     */
    public static HandNotificationListener handNotificationListener;

    private static final String TAG = OPRNPushNativeModule.class.getSimpleName();

    /**
     * Static, so the context of the most recently constructed module is the one every method and
     * getReactContext use.
     */
    private static ReactApplicationContext mContext;

    private static final String IXVIZO_PUSH_ON_MESSAGE = "com.ixvizo.smarthome.push.message";

    private static final String IXVIZO_PUSH_ON_MESSAGE_CLICKED = "com.ixvizo.smarthome.push.clicked";

    private static final String IXVIZO_PUSH_ON_MESSAGE_ARRIVED = "com.ixvizo.smarthome.push.arrived";

    /**
     * The one event name JS subscribes to. The three message constants above travel inside the
     * payload as MessageType rather than as separate events.
     */
    private static final String IXVIZO_PUSH_EVENT = "com.ixvizo.smarthome.push.event";
    public static final String IXVIZO_MSG_READED_KEY = "com.ixvizo.smarthome.push.messageRead";
    public static final String IXVIZO_MSG_OPEN_KEY = "com.ixvizo.smarthome.push.notificationOpen";

    //存放登录token
    public static final String IXVIZO_LOGIN_TOKEN = "smartHome_login_token";
    //存放用户uCloudId
    public static final String IXVIZO_LOGIN_UCLOUDID = "smartHome_user_uCloudId";

    public static final String KEY_IXVIZO_PROJECT_CODE = "smartHome_project_code";
    /**
     * Keys looked up in the map given to saveLoginInfo. They differ from the preference keys the
     * values are stored under.
     */
    final String KEY_TOKEN = "AccessToken";
    final String KEY_U_CLOUD_ID = "UCloudId";

    public OPRNPushNativeModule(ReactApplicationContext context) {
        mContext = context;
    }

    @Override
    public String getName() {
        // The class simple name doubles as the module name that JS uses to reach these methods.
        return TAG;
    }

    /**
     * 获取推送 RegistrationID 及推送渠道信息
     */
    @ReactMethod
    public void getPushToken(Promise promise) {
        // Reads both values from the PushManager singleton. The brand is an int and is sent to JS
        // as PushPlugin.
        int pushBrand = PushManager.getInstance().getPushBrand();
        String registrationID = PushManager.getInstance().getPushToken();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("RegistrationId", registrationID);
            jsonObject.put("PushPlugin",pushBrand);
            // Platform is always 0 and IsIosProducttion always true, with the key spelled as
            // written. The promise resolves with a JSON string rather than a map, so JS must parse
            // it.
            jsonObject.put("Platform",0);
            jsonObject.put("IsIosProducttion",true);

            promise.resolve(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            promise.reject(e.getMessage());
        }
    }

    @ReactMethod
    public void registerNotificationManager(){
        // Each call replaces the previous listener. The three callbacks differ only in the
        // MessageType they put into IXVIZO_PUSH_EVENT.
        handNotificationListener = new HandNotificationListener() {
            @Override
            public void onMessage(PushNotificationMessage cPushMessage) {
                LogUtil.d("registerNotificationManager","com.ixvizo.smarthome.push.message");
                 sendPushEventToRn(IXVIZO_PUSH_ON_MESSAGE,cPushMessage);
            }

            @Override
            public void onMessageClicked(PushNotificationMessage cPushMessage) {
                LogUtil.d("registerNotificationManager","com.ixvizo.smarthome.push.clicked");
                sendPushEventToRn(IXVIZO_PUSH_ON_MESSAGE_CLICKED,cPushMessage);
            }

            @Override
            public void onMessageArrived(PushNotificationMessage cPushMessage) {
                LogUtil.d("registerNotificationManager","com.ixvizo.smarthome.push.arrived");
                 sendPushEventToRn(IXVIZO_PUSH_ON_MESSAGE_ARRIVED,cPushMessage);
            }
        };
    }

    @ReactMethod
    public void getDevicePushIsOpen(Promise promise){
        // Resolves with a plain boolean taken from NotificationUtil for the stored context.
        boolean notificationEnabled = NotificationUtil.isNotificationEnabled(mContext);
        try {
            promise.resolve(notificationEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
            promise.reject(e.getMessage());
        }
    }

    @ReactMethod
    public void gotoNotificationSetting(){
        NotificationUtil.gotoNotificationSetting(mContext);
    }
    /**
     * 透传设备登录Token
     *
     * @param token
     * @param promise
     */
    @ReactMethod
    public void setIxvizoLoginToken(String token, Promise promise) {
        try {
            Log.d(TAG,"setIxvizoLoginToken");
            // Writes to the same preference key as saveLoginInfo, so whichever of the two runs
            // last decides the stored token.
            SPUtils.put(IXVIZO_LOGIN_TOKEN, token);
            promise.resolve("OK");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 清除设备登录Token
     *
     * @param promise
     */
    @ReactMethod
    public void clearIxvizoLoginToken(Promise promise) {
        // Removes only the token. The uCloudId and project code stay stored.
        SPUtils.remove(IXVIZO_LOGIN_TOKEN);
        promise.resolve("OK");
    }

    /**
     * 透传设备login login projectCode
     *
     * @param projectCode
     * @param promise
     */
    @ReactMethod
    public void saveProjectCode(String projectCode, Promise promise) {
        //保存projectCode
        if (!TextUtils.isEmpty(projectCode)) {
            // An empty or null code leaves any previously saved code in place, yet the promise
            // still resolves "OK".
            LogUtils.d(TAG, projectCode);
            SPUtils.put(KEY_IXVIZO_PROJECT_CODE, projectCode);
        } else {
            LogUtils.d(TAG, "projectCode null");
        }
        promise.resolve("OK");
    }

    /**
     * 清除projectCode
     *
     * @param promise
     */
    @ReactMethod
    public void clearProjectCode(Promise promise) {

        SPUtils.remove(KEY_IXVIZO_PROJECT_CODE);

        promise.resolve("OK");
    }

    /**
     * 保存用户登陆信息
     *
     * @param userInfoMap
     * @param promise
     */
    @ReactMethod
    public void saveLoginInfo(ReadableMap userInfoMap, Promise promise) {
        Log.d(TAG, "saveLoginInfo");
        // Keys missing from the map leave their stored values as they were. For example,
        // {AccessToken:"t"} updates the token and keeps the old uCloudId.
        HashMap<String, Object> userInfo = userInfoMap.toHashMap();

        if(userInfo.containsKey(KEY_TOKEN)){
            String token = (String)userInfo.get(KEY_TOKEN);
            Log.d(TAG, "saveLoginInfo:" + KEY_TOKEN);
            SPUtils.put(IXVIZO_LOGIN_TOKEN, token);
        }

        if(userInfo.containsKey(KEY_U_CLOUD_ID)){
            String uCloudId = (String)userInfo.get(KEY_U_CLOUD_ID);
            Log.d(TAG, "saveLoginInfo:" + uCloudId);
            SPUtils.put(IXVIZO_LOGIN_UCLOUDID, uCloudId);
        }
        promise.resolve("OK");

    }

    /**
     * 清除tokenInfo
     */
    @ReactMethod
    public void clearLoginInfo() {
        // Removes both login values but not the project code. The method takes no promise, so JS
        // gets no completion signal.
        SPUtils.remove(IXVIZO_LOGIN_TOKEN);
        SPUtils.remove(IXVIZO_LOGIN_UCLOUDID);
        Log.d(TAG,"clearLoginInfo");
    }

    //发送推送消息给RN
    private void sendPushEventToRn(String messageType,PushNotificationMessage cPushMessage) {
        // MessageBody is itself a JSON string of the message, so JS parses twice, e.g.
        // {"MessageType":"com.ixvizo.smarthome.push.clicked","MessageBody":"{...}"}.
        JSONObject object=new JSONObject();
        // messageType is one of the three push constants chosen by the listener callback that
        // fired.
        object.put("MessageType",messageType);
        object.put("MessageBody",JSON.toJSONString(cPushMessage));
        // Emits through the static context, so the event reaches the JS runtime of the most
        // recently constructed module.
        getReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(IXVIZO_PUSH_EVENT, object.toString());
    }

    //获取context上下文
    public static ReactApplicationContext getReactContext(){
        return mContext;
    }

}
