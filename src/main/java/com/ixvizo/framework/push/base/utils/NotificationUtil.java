/*
 * Reports whether the app may post notifications and opens the system screen where the user can
 * change that. Both opening methods build the same Intent in settingIntent and differ only in how
 * it is started.
 */
package com.ixvizo.framework.push.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the user lets the app post notifications, and the system page to change it.
 */
public class NotificationUtil {

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * A non-activity context has no task to start into, so FLAG_ACTIVITY_NEW_TASK is added;
     * without it startActivity from an Application context throws.
     */
    public static void gotoNotificationSetting(Context context) {
        Intent intent = settingIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * No NEW_TASK flag here, so the settings screen returns to this activity and onActivityResult
     * receives requestCode.
     */
    public static void gotoNotificationSettingForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(settingIntent(activity), requestCode);
    }

    /** The app's notification page from API 26, its details page before. */
    private static Intent settingIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // EXTRA_APP_PACKAGE names which app's notification page is opened.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            return intent;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details page is chosen by a package: URI in the data rather than by an extra.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }
}
