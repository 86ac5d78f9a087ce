/*
 * Stand-in for the JPush SDK (push service): the receiver base the app extends and declares in its
 * manifest for cn.jpush.android.intent.RECEIVER_MESSAGE. It turns the client's broadcasts into the
 * callbacks; the base callbacks do nothing.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra("jpush_event");
        if (event == null) return;
        String value = intent.getStringExtra("jpush_value");
        Object message = intent.getSerializableExtra("jpush_message");
        if (message instanceof NotificationMessage) ((NotificationMessage) message).context = context;
        // Only these five events reach a callback in this stub, and any other event is dropped.
        // The SDK's receiver has more callbacks, such as onNotifyMessageDismiss and
        // onAliasOperatorResult, and this stub never calls them.
        switch (event) {
            case "register":
                onRegister(context, value);
                break;
            case "connected":
                onConnected(context, Boolean.parseBoolean(value));
                break;
            case "message":
                onMessage(context, (CustomMessage) message);
                break;
            case "arrived":
                onNotifyMessageArrived(context, (NotificationMessage) message);
                break;
            case "opened":
                onNotifyMessageOpened(context, (NotificationMessage) message);
                break;
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onRegister(Context context, String registrationId) {
    }
}
