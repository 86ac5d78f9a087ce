package com.ixvizo.framework.push.base.utils;

import android.util.Log;

/**
 * The push framework's debug log.
 */
public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
