package com.ixvizo.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log: debug lines go to logcat while the app is debuggable (or before init).
 */
public class LogUtils {
    private static boolean enabled = true;

    public static void init(Context context) {
        enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || "true".equals(System.getProperty("ixvizo.log"));
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
