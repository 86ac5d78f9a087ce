/*
 * Extends the platform DatePickerDialog only to change window dimming. Every constructor passes
 * straight to the base class, and onCreate decides per device whether the area behind the dialog
 * is dimmed.
 */
package com.ixvizo.smarthome.widget.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.smarthome.utils.Util;

public class IxvizoDatePickerDialog extends DatePickerDialog {
    private static final String TAG = "IxvizoDatePickerDialog";

    public IxvizoDatePickerDialog(Context context) {
        super(context);
    }

    public IxvizoDatePickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public IxvizoDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }

    public IxvizoDatePickerDialog(Context context, int themeResId, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, themeResId, listener, year, monthOfYear, dayOfMonth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs the device brand and model, then clears FLAG_DIM_BEHIND when
        // Util.clearFlagDimBehind returns true for that pair. The flag is cleared before the base
        // onCreate builds the picker.
        LogUtils.d(TAG, "手机品牌:" + Build.BRAND + "型号:" + Build.MODEL);
        if (Util.clearFlagDimBehind(Build.BRAND, Build.MODEL)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        super.onCreate(savedInstanceState);
    }
}
