package com.ixvizo.sdk.util;

import android.app.Dialog;

/**
 * The progress dialog the app shows while a GATT command runs.
 */
public class DialogUtil {
    /** Set by the app when it shows its GATT progress dialog. */
    public static Dialog gattDialog;

    public static void dismissGattDialog() {
        Dialog dialog = gattDialog;
        gattDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
