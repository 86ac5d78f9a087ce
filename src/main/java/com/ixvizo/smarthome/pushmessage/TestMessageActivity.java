/*
 * Shows a fixed test layout and passes each intent delivered to the running activity to the
 * Sensors Data push tracking helper.
 */
package com.ixvizo.smarthome.pushmessage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixvizo.smarthome.R;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class TestMessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_test);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this,intent);
    }
}
