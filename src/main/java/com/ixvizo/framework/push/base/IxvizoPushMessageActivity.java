/*
 * Activity opened from a notification tap that shows nothing itself. It takes the payload from the
 * intent's data URI string or, when that is empty, from the JMessageExtra extra. It parses the
 * payload as JSON into a PushNotificationMessage, hands it to CenterManager as an
 * onNotifyMessageOpened broadcast, and finishes. CenterManager.init must have run in this process
 * first, because sendBroadCast needs its context.
 */
package com.ixvizo.framework.push.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.ixvizo.framework.push.PushNotificationMessage;
import com.ixvizo.framework.push.base.utils.LogUtil;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * push通知启动activity
 */

public class IxvizoPushMessageActivity extends Activity {
    private static final String KEY_EXTRAS = "n_extras";
    private String TAG = "IxvizoPushMessageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A translucent status bar keeps the short-lived activity visually unobtrusive while it
        // finishes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        LogUtil.d("IxvizoPushMessageActivity----->","");
        handleOpenClick();
    }

    private void handleOpenClick() {
        Log.d(TAG, "用户点击打开了通知");
        String msg = null;
        //获取接收到的消息内容

        if (getIntent().getData() != null) {
            // The data URI takes precedence over the extras.
            msg = getIntent().getData().toString();
        }
        // The extra is read only when the data URI was absent or gave an empty string.
        if (TextUtils.isEmpty(msg) && getIntent().getExtras() != null) {
            msg = getIntent().getExtras().getString("JMessageExtra");
        }
        Log.w(TAG, "msg content is " + msg);
        // With no payload, nothing is broadcast and the activity simply finishes.
        if (!TextUtils.isEmpty(msg)) {
            try {
                //解析接收到的消息内容
              PushNotificationMessage message  = new PushNotificationMessage();
                // Missing keys give an empty string from optString or 0 from optInt, so a partial
                // payload still broadcasts. For example, {"n_title":"Hi","notification_id":7}
                // yields title "Hi", empty content and id 7. Malformed JSON goes to the catch
                // block, and nothing is broadcast.
                JSONObject jsonObject = new JSONObject(msg);
                message.notificationContent = jsonObject.optString("n_content");
                message.notificationTitle = jsonObject.optString("n_title");
                message.notificationExtras = jsonObject.optString("n_extras");
                message.notificationBigText = jsonObject.optString("n_big_text");
                message.notificationId = jsonObject.optInt("notification_id");
                CenterManager.getInstance().sendBroadCast(message,"onNotifyMessageOpened");

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs whether or not parsing succeeded.
                finish();
            }
        }

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only reports to the tracker; handleOpenClick is not rerun, so a payload delivered to an
        // existing instance is not broadcast.
        PushAutoTrackHelper.onNewIntent(this, intent);
    }
}
