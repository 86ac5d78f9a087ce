/*
 * Follows the splash screen's choice of next screen through AppRunner, whose printed screen log is
 * captured in a byte buffer and searched by the assertions. A first run moves straight on to
 * OPLaunchActivity. Once notifications are switched off, each relaunch stops on the splash screen,
 * and confirm only opens the system notification settings. Cancel stores has_apply_notification as
 * true, after which relaunching no longer stops there.
 */
package com.ixvizo.smarthome.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.smarthome.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Each test gets its own buffer and runner, because JUnit creates a new instance of the class
     * for every test method.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final AppRunner runner = new AppRunner(new PrintStream(out));

    @Test
    public void firstRunGoesOnToLaunch() {
        runner.launch();
        assertTrue(out.toString().startsWith("screen: SplashActivity\nscreen: OPLaunchActivity\n"));
        assertTrue(runner.top() instanceof OPLaunchActivity);
    }

    @Test
    public void laterRunWithNotificationsOffAsksUntilCancelled() {
        runner.launch();
        runner.run("notifications off");
        runner.run("relaunch");
        assertTrue(runner.top() instanceof SplashActivity);
        runner.run("click confirm_button");
        assertTrue(out.toString().contains("screen: (outside the app) android.settings.APP_NOTIFICATION_SETTINGS"));
        runner.run("back");
        assertTrue(runner.top() instanceof OPLaunchActivity);

        runner.run("relaunch");
        assertTrue(runner.top() instanceof SplashActivity);
        runner.run("click cancel_button");
        assertEquals(true, SPUtils.get("has_apply_notification", false));
        assertTrue(runner.top() instanceof OPLaunchActivity);
        runner.run("relaunch");
        assertTrue(runner.top() instanceof OPLaunchActivity);
    }
}
