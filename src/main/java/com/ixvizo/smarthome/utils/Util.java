package com.ixvizo.smarthome.utils;

import android.app.Activity;

import com.ixvizo.oprnbase.activityManager.ActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Util {
    /** Brands whose date picker dialog already darkens the screen itself, so ours must not dim again. */
    private static final Set<String> OWN_DIM_BRANDS = new HashSet<>(Arrays.asList("HUAWEI", "HONOR"));

    public static boolean clearFlagDimBehind(String brand, String model) {
        return brand != null && OWN_DIM_BRANDS.contains(brand.toUpperCase(Locale.ROOT));
    }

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
