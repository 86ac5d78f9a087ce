/*
 * Both methods use the same permission set, chosen by SDK level, so a check and the request that
 * follows it ask about the same permissions. The grant arrives in the activity's
 * onRequestPermissionsResult under the given request code.
 */
package com.ixvizo.questionfeedback.view.imagepicker.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Read/write access to the user's pictures: READ_MEDIA_IMAGES from Android 13, external storage before.
 */
public class PermissionUtil {

    private static String[] readAndWritePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static boolean checkReadAndWritePermission(Activity activity) {
        for (String permission : readAndWritePermissions()) {
            // One missing permission is enough to return false; true needs every permission in the
            // set granted.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestReadAndWritePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, readAndWritePermissions(), requestCode);
    }
}
