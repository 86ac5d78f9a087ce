/*
 * Native splash that decides whether to ask for notification permission before opening
 * OPLaunchActivity. On a run after the first, if the ask was never answered, applyPushPermission
 * shows a bottom dialog when notifications are off. Otherwise, and on the first run, it goes
 * straight to the launch screen. Coming back to this activity through onRestart also forwards to
 * the launch screen.
 */
package com.ixvizo.smarthome.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvizo.framework.push.base.utils.NotificationUtil;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.widget.dialog.BottomDialog;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/**
 * 启动页.
 */
public class SplashActivity extends AppCompatActivity {
  private Dialog mDialog = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_launch);

    findViewById(R.id.tv_com).setVisibility(View.INVISIBLE);
    findViewById(R.id.tv_copyright).setVisibility(View.INVISIBLE);

    boolean hasApplyNotification = (boolean) SPUtils.get("has_apply_notification", false);
    boolean isFirstRun = (boolean) SPUtils.get("first_run", true);
    // The first run never asks, because first_run defaults to true and is set to false only after
    // this check.
    if (!hasApplyNotification && !isFirstRun) {
      applyPushPermission();
    } else {
      startActivity(new Intent(this, OPLaunchActivity.class));
      finish();
    }
    SPUtils.put("first_run", false);
  }

  private void applyPushPermission() {
    Intent intent = new Intent(this, OPLaunchActivity.class);
    if (!NotificationUtil.isNotificationEnabled(this)) {
      setContentView(R.layout.activity_launch);
      mDialog = new BottomDialog(this, R.layout.layout_push_permission).setOnclickListener(
          R.id.cancel_button, view -> {
            // Only declining records the ask as answered. Confirming leaves the flag unset, so a
            // later run may ask again if notifications are still off.
            SPUtils.put("has_apply_notification", true);
            mDialog.dismiss();
            startActivity(intent);
            finish();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
          }).setOnclickListener(R.id.confirm_button, view -> {
        mDialog.dismiss();
        // The settings screen is opened for a result with request code 999, but no result handler
        // is defined in this class.
        NotificationUtil.gotoNotificationSettingForResult(this, 999);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
      }).builder();
      mDialog.setCanceledOnTouchOutside(false);
      mDialog.show();
    } else {
      startActivity(intent);
      finish();
    }
  }

  /**
   * Leaving for the settings screen stops this activity, so coming back lands here and moves on to
   * the launch screen.
   */
  @Override protected void onRestart() {
    super.onRestart();
    startActivity(new Intent(this, OPLaunchActivity.class));
    finish();
  }
}
