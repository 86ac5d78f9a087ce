/*
 * Stand-in for the JPush push server (not part of the SDK; the server cannot be had here). It sends
 * to a registration id: when that id is the one this device's client keeps (JPushInterface.init
 * with consent), the message is handed to the app's JPushMessageReceiver as the client does.
 * Each message gets the next message and notification id.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class JPushLocalServer {

    /** A custom message (onMessage); null when the id reaches no device here. */
    public static CustomMessage sendMessage(Context context, String registrationId, String title, String message, String extras) {
        if (!reaches(context, registrationId)) return null;
        CustomMessage m = new CustomMessage();
        m.messageId = String.valueOf(nextId(context));
        m.title = title;
        m.message = message;
        m.extra = extras;
        JPushInterface.deliver(context, "message", null, m);
        return m;
    }

    /** A notification (onNotifyMessageArrived); null when the id reaches no device here. */
    public static NotificationMessage sendNotification(Context context, String registrationId, String title, String content, String extras) {
        if (!reaches(context, registrationId)) return null;
        NotificationMessage m = new NotificationMessage();
        int id = nextId(context);
        m.msgId = String.valueOf(id);
        m.notificationId = id;
        m.notificationTitle = title;
        m.notificationContent = content;
        m.notificationExtras = extras;
        JPushInterface.deliver(context, "arrived", null, m);
        return m;
    }

    /** The user taps the notification the service posted (onNotifyMessageOpened). */
    public static void openNotification(Context context, NotificationMessage message) {
        JPushInterface.deliver(context, "opened", null, message);
    }

    private static boolean reaches(Context context, String registrationId) {
        SharedPreferences sp = JPushInterface.store(context);
        boolean ok = sp.getBoolean("auth", false) && sp.getBoolean("started", false)
                && registrationId != null && registrationId.equals(sp.getString("registration_id", ""));
        if (!ok) Log.w("JPushStandIn", "no device registered as " + registrationId);
        return ok;
    }

    private static int nextId(Context context) {
        SharedPreferences sp = JPushInterface.store(context);
        int id = sp.getInt("last_id", 0) + 1;
        sp.edit().putInt("last_id", id).apply();
        return id;
    }
}
