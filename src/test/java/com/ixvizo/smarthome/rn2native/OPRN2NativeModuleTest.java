/*
 * Calls OPRN2NativeModule by method name with JSON argument arrays through JSStandIn, inside a
 * React instance that setUp builds fresh for each test, and compares the textual call results.
 * Every call idles the Robolectric main looper, so work the module posts there runs before a
 * result is read. The tests cover the device ID, font scaling, build type, the auth flag and the
 * base URL, colour sampling from a PNG, a restart whose System.exit is intercepted, and navigation
 * plus analytics initialisation. Process-wide state that a test changes (the security manager, the
 * default uncaught handler, the analytics SDK) is put back in finally blocks.
 */
package com.ixvizo.smarthome.rn2native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixvizo.smarthome.base.activity.OPRNHomeBaseActivity;
import com.ixvizo.smarthome.login.OPLoginActivity;
import com.ixvizo.smarthome.main.OPMainActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OPRN2NativeModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReactInstanceManager manager;
    private ReactContext context;

    @Before
    public void setUp() {
        // The package registers exactly one native module and no view managers, so the bridge can
        // reach only OPRN2NativeModule, under the name "OPRN2NativeModule".
        manager = new ReactInstanceManager(app, Collections.singletonList(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext c) {
                return Collections.singletonList(new OPRN2NativeModule(c));
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext c) {
                return Collections.emptyList();
            }
        }));
        manager.createReactContextInBackground();
        // js() hands this context to JSStandIn.call, so it is read only after
        // createReactContextInBackground has run.
        context = manager.getCurrentReactContext();
    }

    private JSStandIn.Call js(String method, String args) {
        JSStandIn.Call call = JSStandIn.call(context, "OPRN2NativeModule", method, args);
        // Draining the main looper runs any handler the module posted, so result() reflects the
        // finished call rather than the state at dispatch.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private String pixels(String path) throws InterruptedException {
        // Samples a 4x4 read at (1,1), which is inside the test image, and at (9,0), which lies
        // outside it; the expected answer gives the outside point all zero components.
        JSStandIn.Call call = js("getImagePixels", "[\"" + path + "\",4,4,[{\"x\":1,\"y\":1},{\"x\":9,\"y\":0}]]");
        // Polls for at most 100 rounds of 50 ms (about 5 s) while the promise is still "pending",
        // idling the looper each time; past that the pending text is returned and the caller's
        // assertion fails.
        for (int i = 0; i < 100 && call.result().equals("pending"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return call.result();
    }

    @Test
    public void deviceAndUiCallsThroughTheBridge() throws Exception {
        // Seeds ANDROID_ID so that getUniqueIdSync has a known value to return.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("returned \"a1b2c3\"", js("getUniqueIdSync", "[]").result());
        // 320 px at density 1 is 320 dp: 16 / (414 / 320) = 12.4, rounded up.
        assertEquals("returned 13", js("scaleFontSize", "[16]").result());
        assertEquals("returned 2", js("getBuildType", "[]").result());
        // setAuth and getAuth are checked as a round trip; the flag written by the first call is
        // what the second call returns.
        js("setAuth", "[true]");
        assertEquals("returned true", js("getAuth", "[]").result());
        // The base URL given to the module is what Constants.getDataUrl builds on: the trailing
        // slash is followed directly by "help/v2/cls_job/list".
        js("setBaseUrl", "[\"http://127.0.0.1:8700/\"]");
        assertEquals("http://127.0.0.1:8700/help/v2/cls_job/list",
                com.ixvizo.questionfeedback.common.Constants.getDataUrl(app));

        // The image calls below run with a resumed host activity attached to the instance.
        manager.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        File image = new File(app.getCacheDir(), "pixels.png");
        // Red everywhere except a blue pixel at (1,1), so the expected colour for (1,1) is
        // "0,0,255,255", read in the order red, green, blue, alpha.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(1, 1, Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            // PNG is lossless, so the quality argument of 100 has no effect and the pixel read
            // back at (1,1) stays pure blue.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("resolved [{\"x\":1,\"y\":1,\"color\":\"0,0,255,255\"},{\"x\":9,\"y\":0,\"color\":\"0,0,0,0\"}]",
                pixels(image.getPath()));
        // A missing file rejects the promise; only the prefix is checked, so the rejection message
        // itself is not pinned.
        assertTrue(pixels(new File(app.getCacheDir(), "missing.png").getPath()).startsWith("rejected"));
    }

    @Test
    @SuppressWarnings("removal")
    public void restartAppRelaunchesOverAClearedTask() {
        manager.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // Kept so the finally block can reinstall it; otherwise later tests in the same JVM would
        // run under the exit-blocking manager.
        SecurityManager before = System.getSecurityManager();
        // checkExit throws, so a System.exit inside restartApp surfaces here as a
        // SecurityException instead of ending the JVM; the empty checkPermission allows everything
        // else, including the later reset in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            js("restartApp", "[]");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The relaunch must target the package's own launch component and carry exactly
        // CLEAR_TASK|NEW_TASK; any extra flag fails the equality.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), relaunch.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags());
    }

    @Test
    public void navigationAndInitSdk() throws Exception {
        // The main activity exists before the call, so switchHomePageTabIndex has a pager to move;
        // index 3 is then read back from mViewPager2.
        OPMainActivity main = Robolectric.buildActivity(OPMainActivity.class).setup().get();
        js("switchHomePageTabIndex", "[3]");
        assertEquals(3, main.mViewPager2.getCurrentItem());

        // The first call returns true and starts OPRNHomeBaseActivity; once that activity is built
        // from the intent, a second call must return false.
        assertEquals("returned true", js("gotoFamilyManageVC", "[]").result());
        Intent family = shadowOf(app).getNextStartedActivity();
        assertEquals(OPRNHomeBaseActivity.class.getName(), family.getComponent().getClassName());
        Robolectric.buildActivity(OPRNHomeBaseActivity.class, family).setup();
        assertEquals("returned false", js("gotoFamilyManageVC", "[]").result());

        // Same pattern for the login screen: true while OPLoginActivity is absent, false after it
        // has been built from the started intent.
        assertEquals("returned true", js("gotoLoginVC", "[]").result());
        Intent login = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(OPLoginActivity.class, login).setup();
        assertEquals("returned false", js("gotoLoginVC", "[]").result());

        // No crash is simulated: the analytics SDK's crash handler would run too. The SDK is
        // switched off again so its threads do not reach into later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            js("initSDK", "[]");
            // initSDK must install a different default uncaught handler and leave a SensorsDataAPI
            // instance whose class name lacks "Empty".
            assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
            assertFalse(SensorsDataAPI.sharedInstance().getClass().getSimpleName().contains("Empty"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            SensorsDataAPI.disableSDK();
        }
    }
}
