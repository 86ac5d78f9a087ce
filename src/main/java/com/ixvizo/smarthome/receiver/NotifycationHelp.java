/*
 * Builds and posts a local notification for a push message, swapping in localised title and
 * content when the message's JSON extras carry a PushKey. The first showNotifycation resolves the
 * text and passes it to the second. The second wraps a broadcast to SmartHomeReceiver, carrying
 * the original message, in a PendingIntent and posts the notification under the message's
 * notificationId. Each PendingIntent creation and the notify call are also passed to
 * PushAutoTrackHelper for analytics.
 */
package com.ixvizo.smarthome.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixvizo.framework.push.PushNotificationMessage;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.receiver.bean.NotifycationMessageExtra;
import com.ixvizo.smarthome.utils.LogUtils;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * 用于展示本地Notifycation
 */
public class NotifycationHelp {

    public static void showNotifycation(Context context, PushNotificationMessage pushMessage) {
        String title = pushMessage.notificationTitle;
        String content = pushMessage.notificationContent;
        String notificationExtras = pushMessage.notificationExtras;
        LogUtils.print("showNotifycation notificationExtras:" + notificationExtras);
        // With empty extras, the title and content are used exactly as pushed.
        if (!TextUtils.isEmpty(notificationExtras)) {
            // 根据PushKey拼接资源文件对应的“title”“content”
            try {
                Gson gson = new Gson();
                // Example: PushKey "door" looks up the string resources door_title and
                // door_content in this package.
                NotifycationMessageExtra pushExtra = gson.fromJson(notificationExtras, NotifycationMessageExtra.class);
                if (!TextUtils.isEmpty(pushExtra.PushKey)) {
                    // getIdentifier returns 0 for a missing resource, and getString(0) then
                    // throws. If the title is missing, nothing is replaced; if only the content is
                    // missing, the title is localised but the content stays as pushed. Either way
                    // the PushValues formatting is skipped.
                    int titleId = context.getResources().getIdentifier(pushExtra.PushKey + "_title", "string", context.getPackageName());
                    title = context.getResources().getString(titleId);
                    int contentId = context.getResources().getIdentifier(pushExtra.PushKey + "_content", "string", context.getPackageName());
                    content = context.getResources().getString(contentId);

                }
                // Also runs when PushKey is empty, formatting the pushed content. Example: content
                // "Device %s is offline" with PushValues ["Lamp"] becomes "Device Lamp is
                // offline".
                if (null != pushExtra.PushValues && pushExtra.PushValues.length > 0) {
                    content = String.format(content, (Object[]) pushExtra.PushValues);
                }
            } catch (Exception e) {
                // Any JSON, lookup or format error is only logged; the notification still shows
                // with whatever text had been resolved so far.
                e.printStackTrace();
                LogUtils.print("showNotifycation error:" + e.getMessage());
            }
        }
        showNotifycation(context, title, content, pushMessage);
    }

    public static void showNotifycation(Context context, String title, String content, PushNotificationMessage pushMessage) {
        LogUtils.print("showNotifycation title:" + title + ",content:" + content);
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping sends this broadcast back to SmartHomeReceiver, which routes actionType
        // onNotifyMessageOpened to its open handler with the full message attached.
        Intent openIntent = new Intent(context,
                SmartHomeReceiver.class);
        openIntent.putExtra("actionType", "onNotifyMessageOpened");
        openIntent.putExtra("pushNotificationMessage", pushMessage);
        // Lets the receiving side unpack the PushNotificationMessage class from the extras.
        openIntent.setExtrasClassLoader(PushNotificationMessage.class.getClassLoader());
        PendingIntent openPendingIntent;
        // The request code is the notification id: each notification's tap carries its own message.
        //如果是Android 12之上，需要传递FLAG_MUTABLE和FLAG_IMMUTABLE一个
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // ONE_SHOT makes the tap usable once, and UPDATE_CURRENT lets a later message with the
            // same id replace the extras. The hook calls before and after creation let analytics
            // record the intent.
            PushAutoTrackHelper.hookIntentGetBroadcast(context, pushMessage.notificationId, openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            openPendingIntent = PendingIntent.getBroadcast(context, pushMessage.notificationId, openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(openPendingIntent, context, pushMessage.notificationId, openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            PushAutoTrackHelper.hookIntentGetBroadcast(context, pushMessage.notificationId, openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            openPendingIntent = PendingIntent.getBroadcast(context, pushMessage.notificationId, openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(openPendingIntent, context, pushMessage.notificationId, openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a channel is required; a channel with id "JPUSH" must already
            // exist for the system to show this.
            String channelId = "JPUSH";
            notification = new Notification.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(openPendingIntent)
                    .setSmallIcon(R.mipmap.icon_launch)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .build();
        } else {
            notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(openPendingIntent)
                    .setSmallIcon(R.mipmap.icon_launch)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .build();
        }
        // Same value as the PendingIntent request code, so a later message with the same
        // notificationId replaces both the visible notification and its tap target.
        int id =pushMessage.notificationId;
        manager.notify(id, notification);
        // Called after notify, so analytics records only a notification that has been posted.
        PushAutoTrackHelper.onNotify(manager, id, notification);
    }
}
