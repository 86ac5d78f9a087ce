/*
 * Holds one process-wide list of the app's open activities, created eagerly and shared through
 * getInstance.
 */
package com.ixvizo.oprnbase.activityManager;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's living activities, oldest first (kept by OPRNBaseApplication).
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();

    /**
     * Copy-on-write lets readers index or iterate while another thread adds or removes activities.
     */
    public final List<Activity> activities = new CopyOnWriteArrayList<>();

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return instance;
    }
}
