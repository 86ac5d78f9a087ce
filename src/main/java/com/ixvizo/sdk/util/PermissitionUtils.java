package com.ixvizo.sdk.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission check: success when all are granted, else asks for them and reports fail.
 */
public class PermissitionUtils {

    public interface Callback {
        void success();

        void fail();
    }

    public static void checkPermissition(String[] permissions, Activity activity, Callback callback) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, 0);
                callback.fail();
                return;
            }
        }
        callback.success();
    }
}
