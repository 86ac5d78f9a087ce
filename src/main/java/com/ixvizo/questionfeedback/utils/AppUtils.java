/*
 * Static helpers that read the running app's package name, version, debuggable flag, time zone,
 * locale and layout direction from Android system APIs. getAppType maps the name returned by
 * getPackageName to an app type constant. The language helpers all go through getCurrentLocale,
 * using either a passed Context or the static QuestionApplication.application, and they reduce
 * every language other than Chinese to "en".
 */
package com.ixvizo.questionfeedback.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.ixvizo.questionfeedback.QuestionApplication;
import com.ixvizo.questionfeedback.common.Constants;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    /**
     * 获取包名
     */
    public static String getPackageName(Context context) {
        // Looks up the package info for the context's own package name, so on success the result
        // equals that name; a NameNotFoundException yields null.
        try {
            // 获取packagemanager的实例
            android.content.pm.PackageManager packageManager = context.getPackageManager();
            android.content.pm.PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo.packageName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getTimeZone() {
        // Returns the device's default zone ID, for example "Asia/Shanghai".
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }


    public static String getTimeZoneOffset() {

        Date nowDate = new Date();
        // getTimezoneOffset gives the minutes to add to local time to reach UTC, so it is negative
        // east of UTC, and the sign is flipped below. For example, UTC+8 gives -480 and the result
        // "+480", and UTC itself gives "-0".
        int timezoneOffset = nowDate.getTimezoneOffset();

        String timeZoneOffset = "";

        if (timezoneOffset < 0) {
            timeZoneOffset = "+" + Math.abs(timezoneOffset);
        } else {
            timeZoneOffset = "-" + Math.abs(timezoneOffset);
        }

        return timeZoneOffset;
    }


    public static int getAppType(Context context) {
        String packageName = getPackageName(context);

        // Package names matching none of the four constants fall through to the value 1.
        if (packageName.equals(Constants.PACKAGE_NAME_LIGHT))
            return Constants.TYPE_light;
        else if (packageName.equals(Constants.PACKAGE_NAME_HOME))
            return Constants.TYPE_home;
        else if (packageName.equals(Constants.PACKAGE_NAME_SHANGZHAO))
            return Constants.TYPE_SHANG_ZHAO;
        else if (packageName.equals(Constants.PACKAGE_NAME_SMART_HOME))
            return Constants.TYPE_SMART_HOME;

        return 1;
    }


    public static String getAppVersion(Context appContext) {
        if (appContext == null)
            return "";
        try {
            PackageManager packageManager = appContext.getPackageManager();
            // Only versionName is returned; a failed lookup or a null context yields an empty
            // string.
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            int version = packageInfo.versionCode;
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isReleaseEnv(Context context) {
        // Without application info the app is treated as a release build; otherwise it counts as
        // release exactly when FLAG_DEBUGGABLE is clear.
        if (context.getApplicationInfo() == null)
            return true;
        boolean isDebug = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        return !isDebug;
    }

    public static Locale getCurrentLocale(Context context) {
        Locale current;
        // From Android N the configuration holds a locale list whose first entry is the primary
        // locale; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = context.getApplicationContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            current = context.getApplicationContext().getResources().getConfiguration().locale;
        }
        return current;
    }


    public static String getDefaultLanguage() {
        // Defaults to "zh" while the application object is not set; otherwise any language other
        // than "zh", such as "fr", is reported as "en".
        String language = "zh";
        if (QuestionApplication.application != null) {
            Locale locale = getCurrentLocale(QuestionApplication.application);
            language = locale.getLanguage();
        }
        return !"zh".equals(language) ? "en" : language;
    }

    public static boolean isZhLanguage() {
        // Returns false when the application object is not set, whereas getDefaultLanguage falls
        // back to "zh" in that case.
        if (QuestionApplication.application != null) {
            Locale locale = getCurrentLocale(QuestionApplication.application);
            return locale.getLanguage().equals("zh");
        }
        return false;
    }

    public static String getDefaultLanguage(Context context) {
        // Uses the same mapping as the no-argument overload but reads the given context, so there
        // is no "zh" fallback for a missing application.
        Locale locale = getCurrentLocale(context);
        String language = locale.getLanguage();
        return !"zh".equals(language) ? "en" : language;
    }

    public static boolean isRTL(Context context) {
        // True only when the configuration's layout direction is right-to-left, as it is for
        // Arabic or Hebrew locales.
        int layoutDirection = context.getResources().getConfiguration().getLayoutDirection();
        return layoutDirection == View.LAYOUT_DIRECTION_RTL;
    }

}
