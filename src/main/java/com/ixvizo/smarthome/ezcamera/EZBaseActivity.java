/*
 * Shared base for the camera screens. On creation it makes the status bar transparent with dark
 * icons, lets the layout draw beneath it and keeps the screen on. Subclasses get a helper that
 * opens the device detail screen with a JSON extra, and a date picker that reports the chosen day
 * through PickDateCallback. The class is abstract and lists many listener interfaces without
 * implementing their methods, so each concrete subclass must supply the click, surface, touch,
 * handler and playback-list callbacks.
 */
package com.ixvizo.smarthome.ezcamera;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.ezcamera.playback.querylist.QueryPlayBackListTaskCallback;
import com.ixvizo.smarthome.ezcamera.playback.querylist.SectionListAdapter;
import com.ixvizo.smarthome.ezcamera.playback.querylist.StandardArrayAdapter;
import com.ixvizo.smarthome.login.WrapDeviceActivity;
import com.ixvizo.smarthome.widget.dialog.IxvizoDatePickerDialog;

import java.util.Calendar;
import java.util.Date;

public abstract class EZBaseActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback, Handler.Callback, View.OnTouchListener, QueryPlayBackListTaskCallback, StandardArrayAdapter.ArrayAdapterChangeListener, SectionListAdapter.OnHikItemClickListener {
    protected String deviceStr;
    protected String mTitle;
    protected String mVerifyCode;
    protected boolean mEzNotifyShowed = false;
    protected boolean backPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar();
        // The keep-screen-on flag applies only while this window is visible, so it never has to be
        // cleared by hand.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void setStatusBar() {
        View decorView = getWindow().getDecorView();
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // A light status bar draws dark icons over the transparent bar. Layout-fullscreen lets
        // content extend under the bar, so subclass layouts must leave room for it themselves.
        int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
    }

    protected void startDetailActivity(String deviceJson) {
        Intent intent = new Intent(this, WrapDeviceActivity.class);
        // The device travels as a JSON string under the key "device", and the receiving screen
        // must read that same key.
        intent.putExtra("device", deviceJson);
        startActivity(intent);
    }

    protected void pickDate(Date useDate, PickDateCallback callback) {
        // A null date opens the picker on today.
        if (useDate == null) {
            useDate = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(useDate);
        DatePickerDialog dateDialog =
                new IxvizoDatePickerDialog(
                        this,
                        (view, year, month, dayOfMonth) -> {
                            // Only the year, month and day are overwritten on the current instant,
                            // so the result keeps the time of day at confirmation. For example,
                            // picking 5 March at 14:20 yields 5 March 14:20, not midnight.
                            // DatePicker months are zero-based like Calendar.MONTH, so no offset
                            // is needed.
                            Calendar calendarResult = Calendar.getInstance();
                            calendarResult.set(Calendar.YEAR, view.getYear());
                            calendarResult.set(Calendar.MONTH, view.getMonth());
                            calendarResult.set(Calendar.DAY_OF_MONTH, view.getDayOfMonth());
                            // A null callback is accepted, and the picked date is then simply
                            // discarded.
                            if (null != callback) {
                                callback.onResult(calendarResult.getTime());
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.setCancelable(true);
        dateDialog.setTitle(R.string.select_date);
        // The dialog can be dismissed with back or an outside tap without a date being chosen.
        dateDialog.setCanceledOnTouchOutside(true);
        dateDialog.show();
    }

    public interface PickDateCallback {
        void onResult(Date date);
    }

}
