package com.ixvizo.questionfeedback.view.imagepicker.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {

    /**
     * Copies the content behind uri (e.g. from the system photo picker) into the app's own
     * pictures folder and returns the copy's file Uri; uri itself if it cannot be read.
     */
    public static Uri getAppSpecificStorageUri(Uri uri, Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        File copy = new File(dir, System.currentTimeMillis() + "_" + displayName(uri, context));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException | RuntimeException e) {
            return uri;
        }
        return Uri.fromFile(copy);
    }

    private static String displayName(Uri uri, Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new File(cursor.getString(0)).getName();
            }
        } catch (RuntimeException ignored) {
            // no provider for this uri: fall back to its last segment
        }
        return new File(String.valueOf(uri.getLastPathSegment())).getName();
    }
}
