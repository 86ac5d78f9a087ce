/*
 * Prefixes each message with a fixed tag and hands it to FileUtils.LogsToFile; init only stores
 * the context, which print does not read.
 */
package com.ixvizo.smarthome.utils;

import android.content.Context;

import com.ixvizo.questionfeedback.utils.FileUtils;

public class LogUtils {

    private static  Context mContext;
    private static String TAG = "oppledev    ";

    public static void init(Context context) {
        mContext = context;
    }

    public static void print(String text) {
        FileUtils.LogsToFile(TAG + text);
    }
}
