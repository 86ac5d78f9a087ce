/*
 * Sends feedback-module debug lines to logcat under one shared tag for filtering.
 */
package com.ixvizo.questionfeedback.utils;

import android.util.Log;

public class QuestionLogPrint {

    private static final String TAG = "QuestionFeedback";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
