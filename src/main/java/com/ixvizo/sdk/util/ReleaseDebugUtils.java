package com.ixvizo.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Whether the app runs as a release build (not debuggable).
 */
public class ReleaseDebugUtils {
    private static boolean release = true;

    public static void init(Context context) {
        release = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    static boolean isRelease() {
        return release;
    }
}
