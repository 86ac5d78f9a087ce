/*
 * React module that, when constructed, registers a receiver for the app-state broadcast action. It
 * forwards each broadcast's "state" extra to JavaScript as an "event.native.AppCycle" device event
 * whose map carries it under "eventName". The receiver is unregistered when the React instance is
 * destroyed.
 */
package com.ixvizo.oprnbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixvizo.oprnbase.receiver.CompatReceviceHelp;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * 类描述：原生RN通信类
 */

public class OPRNContainerLifeCycle extends ReactContextBaseJavaModule {
    public static final String TAG = "TAG";
    private ReactApplicationContext mContext;
    private BroadcastReceiver mAppStateReceiver;

    public OPRNContainerLifeCycle(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
        // Registering in the constructor means broadcasts are forwarded as soon as React creates
        // the module.
        registerAppState();
    }

    @Override
    public String getName() {
        return "OPRNContainerLifeCycle";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The null check and the nulling below make a repeated destroy skip unregistering, which
        // would otherwise fail for a receiver that is no longer registered.
        if (mAppStateReceiver != null) {
            mContext.unregisterReceiver(mAppStateReceiver);
            mAppStateReceiver = null;
        }
        super.onCatalystInstanceDestroy();
    }


    /**
     * 接收到原生的广播
     */
    private void registerAppState() {
        //注册一个广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvizo.app.state");
        mAppStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Hands the broadcast to the analytics tracking helper before it is handled.
                PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
                // A broadcast without this extra yields null, which is passed on as the eventName.
                String state = intent.getStringExtra("state");
                Log.d(TAG, "====>AppState:" + state);
                WritableMap map = new WritableNativeMap();
                map.putString("eventName",state);
                //发送事件
                if (mContext.hasActiveReactInstance()) {
                    Log.d(TAG, "====>AppState: rn install");
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("event.native.AppCycle", map);
                }

            }
        };
        // Registration goes through the project's compatibility helper, using the same filter for
        // the single app-state action.
        CompatReceviceHelp.compatRegisterReceiver(mContext, mAppStateReceiver, intentFilter, false);

    }

}
