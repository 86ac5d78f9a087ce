package com.ixvizo.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixvizo.framework.push.base.IxvizoPushMessageActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.PrintStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushLocalServer;

/**
 * AppRunner's "push" commands: "push init" (what JS initSDK does for push), "push notification {json}" and
 * "push message {json}" (keys title, content, extras: the JPush stand-in server sends to this device),
 * "push tap" (the user taps the newest notification), "push vendor {json}" (a vendor channel's click with
 * JPush's payload keys n_title, n_content, n_extras, notification_id). Each prints the notifications posted since.
 */
public class PushCommands {
    private static final Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void run(Application app, String arg, PrintStream out) {
        String[] words = arg.trim().split("\\s+", 2);
        try {
            JSONObject json = new JSONObject(words.length > 1 ? words[1] : "{}");
            String id = JPushInterface.getRegistrationID(app);
            String extras = json.has("extras") ? json.get("extras").toString() : null;
            switch (words[0]) {
                case "init":
                    HomeLightingApplication.initPush(app);
                    break;
                case "notification":
                    out.println("push: " + JPushLocalServer.sendNotification(app, id, json.optString("title"), json.optString("content"), extras));
                    break;
                case "message":
                    out.println("push: " + JPushLocalServer.sendMessage(app, id, json.optString("title"), json.optString("content"), extras));
                    break;
                case "tap":
                    tap(app, out);
                    break;
                case "vendor":
                    // A phone maker's push channel opens the click page with the JPush payload.
                    Intent click = new Intent(app, IxvizoPushMessageActivity.class).putExtra("JMessageExtra", json.toString());
                    out.println("screen: IxvizoPushMessageActivity, finishing: "
                            + Robolectric.buildActivity(IxvizoPushMessageActivity.class, click).setup().get().isFinishing());
                    break;
                default:
                    out.println("push: unknown command " + words[0]);
            }
        } catch (JSONException | PendingIntent.CanceledException e) {
            out.println("push: " + e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(manager(app)).getAllNotifications()) {
            if (printed.add(n)) {
                out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private static void tap(Application app, PrintStream out) throws PendingIntent.CanceledException {
        Notification newest = null;
        for (Notification n : shadowOf(manager(app)).getAllNotifications()) {
            if (newest == null || n.when >= newest.when) newest = n;
        }
        if (newest == null) {
            out.println("push: no notification to tap");
        } else {
            newest.contentIntent.send();
        }
    }

    private static NotificationManager manager(Application app) {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
