package com.ixvizo.sig.oppleblesiglib.util;

import android.util.Log;

/**
 * The mesh library's log.
 */
public class MeshLogger {
    public static final String TAG = "SIG-Mesh";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
