/*
 * Small static helpers: random alphanumeric strings and whether the installed build is debuggable.
 */
package com.ixvizo.oprnbase;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Random;

public class AndroidHelper {
    /**
     * 62 characters; nextInt(62) gives 0 to 61, so each position picks any letter or digit with
     * equal chance.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    /** Letters and digits, len characters. */
    public static String getRandomString(int len) {
        // len 0 gives an empty string; a negative len makes the StringBuilder constructor throw.
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Reads the debuggable flag of the installed app at run time, not a build-time constant.
     */
    public static boolean isApkInDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
