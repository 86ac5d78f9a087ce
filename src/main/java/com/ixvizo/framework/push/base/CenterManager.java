/*
 * Keeps process-wide push state in one eager singleton: the context from init, register ids, a
 * push type and token persisted through DataManager, an optional Activity for dialogs, and the
 * callback listener. init must run before sendBroadCast, because the broadcast reads the stored
 * context for its package name. init also registers a receiver whose filter uses the same action
 * and package category that sendBroadCast sets. The two register id fields are static, so writes
 * through the instance are shared by the whole process.
 */
package com.ixvizo.framework.push.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ixvizo.framework.push.IxvizoBasePushReceiver;
import com.ixvizo.framework.push.PushNotificationMessage;
import com.ixvizo.framework.push.base.utils.DataManager;
import com.ixvizo.framework.push.base.utils.LogUtil;
import com.ixvizo.framework.push.listener.PushListener;
import com.ixvizo.framework.push.receiver.CompatReceviceHelp;

/**
 * Process-wide hub that turns vendor callbacks into an in-package broadcast, which
 * IxvizoBasePushReceiver dispatches by actionType.
 */
public class CenterManager {

    public static final String EXTRA_PARAMS = "notificationExtras";
    public static final String EXTRA_XIAOMI_PARAMS = "key_message";
    public static final String RECEIVER_ACTION = "com.ixvizo.push.intent.RECEIVE_MESSAGE";
    /**
     * Integer channel codes, in the same int space as the type that initRegisterId persists and
     * getPushType reads back.
     */
    public static final int TYPE_JPUSH = 0;
    public static final int TYPE_HUAWEI = 1;
    public static final int TYPE_XIAOMI = 2;
    public static final int TYPE_OPPO = 3;
    public static final int TYPE_VIVO = 4;
    public static final int TYPE_MEIZU = 5;
    public static final int TYPE_HUASUO = 6;
    public static final int TYPE_FCM = 7;
    public final static String KEY_REGISTER_ID = "KEY_REGISTER_ID";
    public static final String USER_ID = "USER_ID";
    /**
     * PUSH_TOKEN and PUSH_TYPE are the DataManager keys for the persisted token and type.
     */
    public static final String PUSH_TOKEN = "ixvizo_push_token";
    public static final String PUSH_TYPE = "ixvizo_push_type";
    /**
     * Held strongly until setActivity replaces it; showLog uses it to show dialogs.
     */
    private Activity activity;
    private Context context;
    private int badgeNumber;
    /**
     * Static, although the instance methods write these through this.
     */
    public static String jPushRegisterId, pushBrandRegisterId;

    /**
     * Kept in memory only and set by setPushType; getPushType reads the separately persisted int
     * instead.
     */
    private String pushType;
    private boolean isInDebugMode;
    /**
     * The default listener re-broadcasts every callback. Its action strings must match the cases
     * in IxvizoBasePushReceiver.onReceive. The logging calls toString, so a null message throws
     * here.
     */
    private PushListener pushListener = new PushListener() {
        @Override
        public void onMessage(Context context, PushNotificationMessage pushNotificationMessage) {
            LogUtil.d("CenterManager ---- onMessage-->",pushNotificationMessage.toString());
            sendBroadCast(pushNotificationMessage,"onMessage");
        }

        @Override
        public void onNotifyMessageOpened(Context context, PushNotificationMessage pushNotificationMessage) {
            LogUtil.d("CenterManager ---- onNotifyMessageOpened-->",pushNotificationMessage.toString());
            sendBroadCast(pushNotificationMessage,"onNotifyMessageOpened");
        }

        @Override
        public void onNotifyMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
            LogUtil.d("CenterManager ---- onNotifyMessageArrived-->",pushNotificationMessage.toString());
            sendBroadCast(pushNotificationMessage,"onNotifyMessageArrived");
        }
    };




    public static int delay = 0;

    /**
     * setPackage keeps the intent inside this app, and the package-name category matches the
     * filter from init. This throws NullPointerException if init has not stored a context yet.
     */
    public void sendBroadCast(PushNotificationMessage message,String actionType){
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(CenterManager.RECEIVER_ACTION);
        intent.addCategory(context.getPackageName());
        intent.putExtra("actionType",actionType);
        intent.putExtra("pushNotificationMessage",message);
        context.sendBroadcast(intent);
    }


    /**
     * Private, so getInstance is the only way to obtain the shared instance.
     */
    private CenterManager() {

    }

    /**
     * 统一初始化SDK
     *
     * @param context
     * @param isDebug
     */
    public void init(final Context context, boolean isDebug) {
        this.context = context;
        this.isInDebugMode = isDebug;

        IntentFilter filter = new IntentFilter();
        filter.addAction(RECEIVER_ACTION);
        filter.addCategory(context.getPackageName());
        // Each call registers a fresh receiver, so calling init again adds another receiver rather
        // than replacing the first.
        CompatReceviceHelp.compatRegisterReceiver(context, new IxvizoBasePushReceiver(), filter, false);
    }

    /**
     * 注册不是极光通道需要设置 的解码ID
     *
     * @param registerId 推送注册ID
     */
    public void initBrandRegisterId(String registerId, String name) {
        // Writes the static field, so every user of CenterManager sees the new id.
        this.pushBrandRegisterId = registerId;
        setPushType(name);
    }
    /**
     * The type is saved as the push type, and the token as both the token and the brand register
     * id. The keys equal PUSH_TYPE and PUSH_TOKEN, which the getters read.
     */
    public void initRegisterId(int type, String token) {
        // The token also overwrites the brand register id set by initBrandRegisterId.
        this.pushBrandRegisterId = token;
        DataManager.getInstance().putInt("ixvizo_push_type",type);
        DataManager.getInstance().putString("ixvizo_push_token",token);
    }

    /**
     * 获取推送类型
     *
     * @return 获取设置的推送类型
     */
    public  int getPushType() {
        return DataManager.getInstance().getInt(PUSH_TYPE);
    }

    /**
     * 获取推送token
     *
     * @return 获取保存的推送token
     */
    public  String getPushToken() {
        return DataManager.getInstance().getString(PUSH_TOKEN);
    }

    /**
     * 设置推送类型
     *
     * @param type 需要设置推送类型
     */
    public void setPushType(String type) {
        this.pushType = type;
    }


    /**
     * 打印日志(只针对debug或者是部分特殊消息弹框提示)
     *
     * @param data 展示消息内容
     */
    public void showLog(final String data) {
        // Errors are caught so logging never breaks the caller. The dialog is built inside
        // runOnUiThread, so background threads can call this, and the log line is written even
        // when no activity is set.
        try {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(data);
                        builder.setPositiveButton("确定", null);
                        builder.show();
                    }
                });
            }
            Log.d("push=====", data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The singleton holds a Context and an Activity in a static instance, which this lint
     * suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private static CenterManager instance = new CenterManager();

    public static CenterManager getInstance() {
        return instance;
    }


    public Context getContext() {
        return this.context;
    }


    /**
     * 获取 推送回调监听器
     *
     * @return PushListener
     */
    public PushListener getPushListener() {
        // Returns the default re-broadcasting listener unless setPushListener replaced it.
        return pushListener;

    }


    /**
     * 保存极光推送注册ID
     *
     * @param jPushRegisterId
     */
    public void initJPushRegisterId(String jPushRegisterId) {
        this.jPushRegisterId = jPushRegisterId;
    }

    /**
     * 把当前Activity对象传入设备SDK 主要用于刷新UI thread复用
     *
     * @param activity
     */
    public void setActivity(Activity activity) {
        // Passing null stops showLog from showing dialogs and drops the reference.
        this.activity = activity;
    }

    /**
     * A replacement listener removes the default re-broadcasting, so IxvizoBasePushReceiver gets
     * nothing unless the new listener sends the broadcasts itself.
     */
    public void setPushListener(PushListener pushListener) {
        this.pushListener = pushListener;
    }
}
