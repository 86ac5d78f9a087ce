package com.ixvizo.framework.push.base.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, as the push receivers ask about them (no Context at the call):
 * {@link #init} registers the tracking once at the app's start.
 */
public class PushUtil {
    private static final List<Activity> activities = new ArrayList<>();
    private static Application application;

    public static void init(Application app) {
        if (application == app) return;
        application = app;
        activities.clear();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.remove(activity);
                activities.add(activity);
            }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) {
                activities.remove(activity);
                activities.add(activity);
            }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /** An activity of the app is open (created and not yet destroyed). */
    public static boolean appActivityIsOpen() {
        return !activities.isEmpty();
    }

    /** The last used activity is still alive, so its task can be brought back. */
    public static boolean isAppAlive() {
        Activity top = topActivity();
        return top != null && !top.isFinishing() && !top.isDestroyed();
    }

    /** Brings the task of the last used activity to the front. */
    public static void moveToFront() {
        Activity top = topActivity();
        if (top == null) return;
        ActivityManager manager = (ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE);
        manager.moveTaskToFront(top.getTaskId(), 0);
    }

    private static Activity topActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
