/*
 * Stand-in for the JPush SDK client (a push service that cannot be had here). init registers this
 * device: it keeps a registration id (made once, kept in the app's preferences) and tells the
 * app's JPushMessageReceiver (declared in the manifest for RECEIVER_MESSAGE) onRegister and
 * onConnected, as the service client does. JPushLocalServer sends messages to that id.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.security.SecureRandom;

public class JPushInterface {
    public static final String ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    private static final String TAG = "JPushStandIn";
    private static boolean debug;

    public static void setDebugMode(boolean isDebug) {
        debug = isDebug;
    }

    public static void init(Context context) {
        SharedPreferences sp = store(context);
        if (!sp.getBoolean("auth", false)) {
            Log.w(TAG, "init without consent (JCollectionAuth.setAuth): not registered");
            return;
        }
        String id = sp.getString("registration_id", "");
        boolean fresh = id.isEmpty();
        if (fresh) {
            byte[] bytes = new byte[10];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            id = sb.toString();
        }
        sp.edit().putString("registration_id", id).putBoolean("started", true).apply();
        if (debug) Log.d(TAG, "registered " + id);
        if (fresh) deliver(context, "register", id, null);
        deliver(context, "connected", "true", null);
    }

    /** The kept registration id, "" before the first init with consent. */
    public static String getRegistrationID(Context context) {
        return store(context).getString("registration_id", "");
    }

    public static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
    }

    /** Broadcasts one event to the app's JPushMessageReceiver. */
    static void deliver(Context context, String event, String value, Serializable message) {
        Intent intent = new Intent(ACTION_RECEIVER_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra("jpush_event", event);
        intent.putExtra("jpush_value", value);
        intent.putExtra("jpush_message", message);
        if (debug) Log.d(TAG, "deliver " + event + " " + value);
        context.sendBroadcast(intent);
    }
}
