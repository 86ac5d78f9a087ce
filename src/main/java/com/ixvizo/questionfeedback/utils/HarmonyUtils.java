package com.ixvizo.questionfeedback.utils;

import java.lang.reflect.Method;

/**
 * HarmonyOS detection: the OS brand from com.huawei.system.BuildEx and the version from the
 * system property hw_sc.build.platform.version; both are absent on other systems.
 */
public class HarmonyUtils {

    public static boolean isHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object brand = buildEx.getMethod("getOsBrand").invoke(buildEx);
            return "harmony".equalsIgnoreCase(String.valueOf(brand));
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getHarmonyVersion() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return String.valueOf(get.invoke(properties, "hw_sc.build.platform.version"));
        } catch (Throwable e) {
            return "";
        }
    }
}
