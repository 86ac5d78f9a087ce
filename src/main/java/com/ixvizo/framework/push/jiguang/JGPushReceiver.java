/*
 * Receives callbacks from the JPush SDK, turns each custom message or notification into a
 * PushNotificationMessage, and hands it to the PushListener that CenterManager holds at that
 * moment; if none is set, the event is dropped. It also reports the JPush registration ID to
 * CenterManager, from onRegister and, as a fallback, from onConnected when no brand register ID is
 * stored yet. Opened notifications are also reported to Sensors Analytics before being forwarded.
 */
package com.ixvizo.framework.push.jiguang;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.ixvizo.framework.push.PushNotificationMessage;
import com.ixvizo.framework.push.base.CenterManager;
import com.ixvizo.framework.push.base.utils.LogUtil;
import com.ixvizo.framework.push.listener.PushListener;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class JGPushReceiver extends JPushMessageReceiver {
    private final static String TAG = "JGPushReceiver";

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        // Custom messages carry only an ID, extras, body and title, so only these four fields are
        // filled and the rest keep their defaults.
        PushNotificationMessage notificationMessage=new PushNotificationMessage();
        notificationMessage.msgId=customMessage.messageId;
        notificationMessage.notificationExtras=customMessage.extra;
        notificationMessage.notificationContent=customMessage.message;
        notificationMessage.notificationTitle=customMessage.title;
        PushListener pushListener = CenterManager.getInstance().getPushListener();
        if (pushListener!=null){
            pushListener.onMessage(context,notificationMessage);
        }
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        // The analytics report needs both the context and the message, so it is sent only when
        // neither is null; the last argument is passed as null.
        if (context != null && message != null) {
            PushAutoTrackHelper.trackJPushAppOpenNotification(
                    message.notificationExtras,
                     message.notificationTitle,
                    message.notificationContent,
                    null
            );
        }
        // The SDK's own handling runs after the analytics report and before the app's listener is
        // told.
        super.onNotifyMessageOpened(context, message);
        LogUtil.d(TAG, "[onConnected] --onNotifyMessageOpened-------" + message);
        PushNotificationMessage myNotificationMessage=getMyNotificationMessage(message);
        PushListener pushListener = CenterManager.getInstance().getPushListener();
        if (pushListener!=null){
            pushListener.onNotifyMessageOpened(context,myNotificationMessage);
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        super.onNotifyMessageArrived(context, message);
        PushNotificationMessage myNotificationMessage=getMyNotificationMessage(message);

        PushListener pushListener = CenterManager.getInstance().getPushListener();
        LogUtil.d(TAG, "[onConnected] --onNotifyMessageArrived-------" + message);
        if (pushListener != null) {
            LogUtil.d(TAG, "[onConnected] --onNotifyMessageArrived--sendListener");
            pushListener.onNotifyMessageArrived(context,myNotificationMessage);
        }

    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        super.onConnected(context, isConnected);

        LogUtil.d(TAG, "[onConnected] " + isConnected + "-----" + JPushInterface.getRegistrationID(context));

        // The ID is filled only when none is stored, so reconnecting does not replace an ID that
        // is already present.
        if (TextUtils.isEmpty(CenterManager.pushBrandRegisterId)) {
            CenterManager.getInstance().initRegisterId(CenterManager.TYPE_JPUSH, JPushInterface.getRegistrationID(context));
        }
    }

    /**
     * 获取jpush消息注册返回的id
     */
    @Override
    public void onRegister(Context context, String registrationId) {
        super.onRegister(context, registrationId);
        LogUtil.d(TAG, "[onRegister--jpush--] " + registrationId);
        // Unlike onConnected, this passes the ID on without checking what is already stored.
        CenterManager.getInstance().initRegisterId(CenterManager.TYPE_JPUSH, registrationId);
    }

    /**
     * Copies the notification fields one by one into the module's own message type, so listeners
     * never receive the JPush class; the SDK's _webPagePath becomes webPagePath. The message must
     * not be null, since every field is read directly.
     */
    private PushNotificationMessage getMyNotificationMessage(NotificationMessage message) {
        PushNotificationMessage notification = new PushNotificationMessage();
        notification.msgId = message.msgId;
        notification.context = message.context;
        notification.notificationContent = message.notificationContent;
        notification.notificationTitle = message.notificationTitle;
        notification.notificationSmallIcon = message.notificationSmallIcon;
        notification.notificationLargeIcon = message.notificationLargeIcon;
        notification.notificationBuilderId = message.notificationBuilderId;
        notification.notificationBigText = message.notificationBigText;
        notification.notificationBigPicPath = message.notificationBigPicPath;
        notification.notificationInbox = message.notificationInbox;
        notification.notificationPriority = message.notificationPriority;
        notification.notificationCategory = message.notificationCategory;
        notification.notificationId = message.notificationId;
        notification.notificationType = message.notificationType;
        notification.notificationChannelId = message.notificationChannelId;
        notification.webPagePath = message._webPagePath;
        notification.notificationExtras = message.notificationExtras;
        return notification;
    }

}
