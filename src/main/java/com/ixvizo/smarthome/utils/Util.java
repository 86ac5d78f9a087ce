package com.ixvizo.smarthome.utils;

import android.app.Activity;

import com.ixvizo.oprnbase.activityManager.ActivityManager;

import java.util.ArrayList;
import java.util.List;

public class Util {

    /**
     * The activity in front: the newest living one that is not finishing, or null when there is none.
     */
    public static Activity getRunningActivity() {
        List<Activity> activities = new ArrayList<>(ActivityManager.getInstance().activities);
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }
}
