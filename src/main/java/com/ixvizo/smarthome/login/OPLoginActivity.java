/*
 * Hosts the LoginRouter React Native screen with no parameters, and turns off touch-event handling
 * on Android 10 and later before the base onCreate runs.
 */
package com.ixvizo.smarthome.login;

import android.os.Build;
import android.os.Bundle;

import com.ixvizo.oprnbase.module.OPRNRouterViewParams;
import com.ixvizo.smarthome.base.activity.OPRNHomeBaseActivity;

/**
 * 登录
 */
public class OPLoginActivity extends OPRNHomeBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //安卓10及以上关闭触摸事件处理
            setDealTouchEvent(false);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public OPRNRouterViewParams getRNRouter() {
        return new OPRNRouterViewParams("LoginRouter",null);
    }
}
