/*
 * Receives the in-package broadcast that CenterManager.sendBroadCast emits and routes it by its
 * actionType extra to one of three hook methods. The hooks are empty here, so a subclass supplies
 * behavior by overriding the ones it needs. The actionType strings in the switch must match those
 * the sender puts in the intent.
 */
package com.ixvizo.framework.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * 推送消息基类接收器
 * <p>根据 actionType 把消息分发到 onMessage / onNotifyMessageArrived / onNotifyMessageOpened
 */
public class IxvizoBasePushReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // The tracking hook runs first, before any extra is read, so it sees every broadcast,
        // including those that are then dropped or rejected.
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        // This may be null when the extra is absent; it is passed to the hooks unchanged.
        PushNotificationMessage pushNotificationMessage =  intent.getParcelableExtra("pushNotificationMessage");
        String action=intent.getStringExtra("actionType");
        // A missing actionType ends handling quietly, without calling any hook.
        if (action == null) return;
        switch (action){
            case "onMessage":
                onMessage(context,pushNotificationMessage);
                break;
            case "onNotifyMessageArrived": //收到通知
                onNotifyMessageArrived(context,pushNotificationMessage);
                break;
            case "onNotifyMessageOpened": //点击通知
                onNotifyMessageOpened(context,pushNotificationMessage);
                break;
                // Any other actionType throws out of onReceive instead of being ignored.
                default:
                    throw new IllegalStateException("Unexpected action value: " + action);
        }
    }
    public void onMessage(Context context, final PushNotificationMessage message) {

    }
    public void onNotifyMessageArrived(Context context, final PushNotificationMessage message) {

    }

    public void onNotifyMessageOpened(Context context, final PushNotificationMessage message) {

    }
}
