// Stand-in for the APM/crash monitoring SDK's device-id log: which advertising ids it may collect.
package com.apm.applog;

public class AppLog {
    static volatile boolean oaIdEnabled = true, gaIdEnabled = true;

    public static void setOAIdEnabled(boolean enabled) {
        oaIdEnabled = enabled;
    }

    public static void setGAIdEnabled(boolean enabled) {
        gaIdEnabled = enabled;
    }
}
