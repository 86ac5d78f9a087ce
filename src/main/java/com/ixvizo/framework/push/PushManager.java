/*
 * Singleton facade over the JPush SDK and a PushHelper. initJiPush grants collection consent, sets
 * debug mode and starts the SDK, in that order. createNotifycationChannel builds a high-importance
 * channel on Android 8.0 and later. Token and brand queries go to the PushHelper built in init, so
 * init must succeed before getPushToken or getPushBrand is called. Until then pushHelper is null
 * and those calls throw NullPointerException.
 */
package com.ixvizo.framework.push;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

/**
 * 推送管理类
 */
public class PushManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PushManager instance = new PushManager();

    /**
     * Assigned only in init, and stays null if that constructor throws.
     */
    private PushHelper pushHelper;

    /**
     * 初始化jpush
     *
     * @param isDebug 是否开启debug
     */
    public void initJiPush(Context context, boolean isDebug) {
        // Consent is granted before init, so the SDK starts with collection allowed.
        JCollectionAuth.setAuth(context, true);
        JPushInterface.setDebugMode(isDebug);
        JPushInterface.init(context);
    }

    /**
     * @desc Android 8.0以上需要注册通道
     */
    public void createNotifycationChannel(Context context, String channelId) {
        // NotificationChannel exists only from API 26, so on older devices this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Build.VERSION_CODES.O 为8.0
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // channelId serves as both the channel id and its user-visible name.
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.enableLights(true);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * 在用户通过应用内相关 app 隐私政策与用户协议后，用户可以授权极光的 SDK 工作。
     *
     * @param enable 是否同意
     */
    public void setAuth(Context context,boolean enable) {
        // Passing false revokes the consent that initJiPush granted.
        JCollectionAuth.setAuth(context, enable);
    }

    /**
     * Only setLocalBadgeNumber writes this value.
     */
    private int badgeNumber;

    /**
     * 获取推送token
     * @return
     */
    public String getPushToken() {
        return pushHelper.getPushToken();
    }
    /**
     * 获取推送品牌
     * @return
     */
    public int getPushBrand(){
        return pushHelper.getPushBrand();
    }

    public void clearBadgeNumber() {

    }

    public void setLocalBadgeNumber(Context context, int badgeNumber) {
        this.badgeNumber = badgeNumber;
    }


    /**
     * 初始化
     *
     * @param application 上下文
     * @param isDebug     是否在开发模式
     */
    public void init(final Application application, final boolean isDebug) {
        // Throwable is caught, including errors, so init never throws; on failure the stack trace
        // is printed and pushHelper keeps its previous value.
        try {
            pushHelper = new PushHelper(application, isDebug);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static PushManager getInstance() {
        return instance;
    }


}
