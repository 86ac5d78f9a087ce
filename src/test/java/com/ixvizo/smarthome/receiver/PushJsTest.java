/*
 * Calls OPRNPushNativeModule the way JavaScript would, through JSStandIn, and reads each call's
 * promise value. setUp resets push state with PushTestSupport and builds a ReactApplicationContext
 * whose CatalystInstance holds just this module, so the module name used in js resolves to it. One
 * test follows push initialization to the notification channel, registration token, enabled state
 * and settings screen. The other checks that login values saved from JS land in SPUtils and that
 * the clear calls remove them.
 */
package com.ixvizo.smarthome.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixvizo.framework.push.PushTestSupport;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.smarthome.HomeLightingApplication;
import com.ixvizo.smarthome.rn2native.OPRNPushNativeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import cn.jpush.android.api.JPushInterface;

/** The push module's JS calls, through the React Native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushJsTest {
    private Application app;
    private ReactApplicationContext react;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resetting before each test keeps registrations and stored values from an earlier test
        // out of this one.
        PushTestSupport.reset(app);
        react = new ReactApplicationContext(app);
        react.initializeWithInstance(new CatalystInstance(Collections.singletonList(new OPRNPushNativeModule(react))));
    }

    private Object js(String method, String args) {
        // The promise value is read at once after the call, with no waiting or looper idling.
        return JSStandIn.call(react, "OPRNPushNativeModule", method, args).getPromise().getValue();
    }

    @Test
    public void initPushRegistersAndJsGetsTokenAndSettings() {
        HomeLightingApplication.initPush(app);
        // Idle so anything initPush posted to the main looper has run before the channel is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("JPUSH").getImportance());
        // getPushToken answers with a JSON string; its RegistrationId must equal the ID JPush
        // reports for this application.
        JSONObject token = JSONObject.parseObject((String) js("getPushToken", "[]"));
        assertEquals(JPushInterface.getRegistrationID(app), token.getString("RegistrationId"));
        assertEquals(0, token.getIntValue("PushPlugin"));
        assertEquals(true, js("getDevicePushIsOpen", "[]"));
        // gotoNotificationSetting has no answer worth checking, so its effect is read as the next
        // activity the application started.
        JSStandIn.call(react, "OPRNPushNativeModule", "gotoNotificationSetting", "[]");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    }

    @Test
    public void loginValuesAreKeptAndCleared() {
        // The later setIxvizoLoginToken value is what the token key holds afterwards, tok2, while
        // the user id comes from the object given to saveLoginInfo.
        assertEquals("OK", js("saveLoginInfo", "[{\"AccessToken\":\"tok\",\"UCloudId\":\"u1\"}]"));
        assertEquals("OK", js("saveProjectCode", "[\"P1\"]"));
        assertEquals("OK", js("setIxvizoLoginToken", "[\"tok2\"]"));
        assertEquals("tok2", SPUtils.get("smartHome_login_token", ""));
        assertEquals("u1", SPUtils.get("smartHome_user_uCloudId", ""));
        assertEquals("P1", SPUtils.get("smartHome_project_code", ""));
        assertEquals("OK", js("clearIxvizoLoginToken", "[]"));
        assertFalse(SPUtils.contains("smartHome_login_token"));
        // The answers of clearProjectCode and clearLoginInfo are not checked; only the stored keys
        // are, and clearLoginInfo must also remove the user id.
        js("clearProjectCode", "[]");
        JSStandIn.call(react, "OPRNPushNativeModule", "clearLoginInfo", "[]");
        assertFalse(SPUtils.contains("smartHome_project_code"));
        assertFalse(SPUtils.contains("smartHome_login_token"));
        assertFalse(SPUtils.contains("smartHome_user_uCloudId"));
    }
}
