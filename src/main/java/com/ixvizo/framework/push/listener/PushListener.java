package com.ixvizo.framework.push.listener;

import android.content.Context;

import com.ixvizo.framework.push.PushNotificationMessage;

/**
 * What a push channel hands each message to (CenterManager's default one re-broadcasts it).
 */
public interface PushListener {
    void onMessage(Context context, PushNotificationMessage pushNotificationMessage);

    void onNotifyMessageOpened(Context context, PushNotificationMessage pushNotificationMessage);

    void onNotifyMessageArrived(Context context, PushNotificationMessage pushNotificationMessage);
}
