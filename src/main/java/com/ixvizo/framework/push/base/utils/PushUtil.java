package com.ixvizo.framework.push.base.utils;

import android.app.Activity;
import android.content.Context;

import com.ixvizo.oprnbase.activityManager.ActivityManager;

import java.util.List;

/**
 * The app's open screens, as the push receivers ask about them (no Context at the call): read from
 * the activity list the app keeps from its start (oprnbase ActivityManager, oldest first).
 */
public class PushUtil {

    /** An activity of the app is open (created and not yet destroyed). */
    public static boolean appActivityIsOpen() {
        return !ActivityManager.getInstance().activities.isEmpty();
    }

    /** The newest activity is still alive, so its task can be brought back. */
    public static boolean isAppAlive() {
        Activity top = topActivity();
        return top != null && !top.isFinishing() && !top.isDestroyed();
    }

    /** Brings the task of the newest activity to the front. */
    public static void moveToFront() {
        Activity top = topActivity();
        if (top == null) return;
        android.app.ActivityManager manager = (android.app.ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE);
        manager.moveTaskToFront(top.getTaskId(), 0);
    }

    private static Activity topActivity() {
        List<Activity> activities = ActivityManager.getInstance().activities;
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
