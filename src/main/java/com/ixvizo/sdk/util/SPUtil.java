package com.ixvizo.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named preferences file of the SDK (kept by BLEApplication).
 */
public class SPUtil {
    private final SharedPreferences sp;

    public SPUtil(Context context, String fileName) {
        sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
