// Stand-in for the Ezviz stream library's log helper: logcat.
package com.ez.stream;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
