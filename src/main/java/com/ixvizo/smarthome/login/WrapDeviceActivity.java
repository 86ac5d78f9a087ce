/*
 * Turns a device description, passed as a JSON string in the device extra, into a nested Bundle
 * for the NativeSingleDevicesRouter screen. The outer bundle always carries back as true plus a
 * device bundle. The device bundle holds each JSON key as a string, except power, whose object
 * becomes a bundle of booleans. It also gets third as true once every key is copied.
 */
package com.ixvizo.smarthome.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvizo.oprnbase.module.OPRNRouterViewParams;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.smarthome.base.activity.OPRNHomeBaseActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外接设备加壳跳转
 */
public class WrapDeviceActivity extends OPRNHomeBaseActivity {
    public static final String KEY_DEVICE = "device";
    public static final String KEY_DEVICE_TYPE = "third";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_V_DEVICE_ID = "vDeviceId";
    public static final String KEY_UNION_ID = "unionID";
    public static final String KEY_NAME = "name";
    public static final String KEY_CHILD_ID = "childId";
    public static final String KEY_VALIDATE_CODE = "ValidateCode";
    public static final String KEY_BACK = "back";
    public static final String KEY_POWER = "power";
    public static final String KEY_DEVICE_SERIAL = "deviceSerial";
    private String TAG = WrapDeviceActivity.class.getSimpleName();

    @Override
    public OPRNRouterViewParams getRNRouter() {
        Bundle backBundle=new Bundle();
        backBundle.putBoolean(KEY_BACK,true);
        Bundle bundle = new Bundle();
        Intent intent = getIntent();
        if (intent != null) {
            try {
                String deviceStr = intent.getStringExtra(KEY_DEVICE);
                if (!TextUtils.isEmpty(deviceStr)) {
                    JSONObject devJson = new JSONObject(deviceStr);
                    Iterator<String> keys = devJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (KEY_POWER.equals(key)) {
                            Bundle powerBundle=new Bundle();
                            // getJSONObject throws if power is not an object, and getBoolean
                            // throws for any value that is neither a boolean nor the string true
                            // or false. In either case the catch below ends the loop, so later
                            // keys are left out and third is not set.
                            JSONObject value = devJson.getJSONObject(key);
                            Iterator<String> powerKeys = value.keys();
                            while (powerKeys.hasNext()) {
                                String powerKey = powerKeys.next();
                                powerBundle.putBoolean(powerKey, value.getBoolean(powerKey));
                            }
                            bundle.putBundle(key, powerBundle);
                        }else {
                            // getString coerces numbers, booleans and nested objects to their
                            // string form; for example, 12 becomes the string 12.
                            bundle.putString(key, devJson.getString(key));
                        }
                    }
                    bundle.putBoolean(KEY_DEVICE_TYPE,true);
                } else {
                    LogUtils.d(TAG, "OPRNRouterViewParams "+"error: "+"deviceStr null");
                }
            } catch (Error | JSONException e) {
                e.printStackTrace();
                LogUtils.d(TAG, "OPRNRouterViewParams "+"error:"+e.getMessage());
            }
        }
        backBundle.putBundle(KEY_DEVICE,bundle);
        return new OPRNRouterViewParams("NativeSingleDevicesRouter", backBundle);
    }
}
