/*
 * Drives the app through AppRunner commands and checks, for each page opened, which React root
 * view sits in the top activity's content frame, and what JS module name and initial properties
 * that view carries. The runner prints to a null stream, so the test inspects views and activity
 * fields, not the printed log. Every step uses the same runner in order. Each open reads
 * runner.top() after its command, so it checks whichever activity that command left in front.
 */
package com.ixvizo.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.ixvizo.oprnbase.base.OPRNBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class ReactPagesTest {
    /**
     * One runner per test instance, shared by every open call. Its output is discarded through
     * OutputStream.nullOutputStream.
     */
    private final AppRunner runner = new AppRunner(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Runs "open <command>" and returns the first child of the top activity's content frame when
     * that child is a ReactRootView, else null. The test relies on the null for a page that shows
     * no React view.
     */
    private ReactRootView open(String command) {
        runner.run("open " + command);
        ViewGroup content = runner.top().findViewById(android.R.id.content);
        return content.getChildAt(0) instanceof ReactRootView ? (ReactRootView) content.getChildAt(0) : null;
    }

    @Test
    public void eachPageStartsItsRoute() throws Exception {
        runner.launch();
        assertEquals("LoginRouter", open("OPLoginActivity").getJSModuleName());
        assertTrue(open("OPChooseCountryActivity").getAppProperties().getBoolean("fromOneLogin"));

        // The device argument is JSON. The assertions show nested objects arriving as nested
        // Bundles, plus a "third" flag set to true that the JSON does not contain.
        Bundle device = open("WrapDeviceActivity device={\"deviceSerial\":\"E1\",\"power\":{\"on\":true}}").getAppProperties().getBundle("device");
        assertEquals("E1", device.getString("deviceSerial"));
        assertTrue(device.getBundle("power").getBoolean("on"));
        assertTrue(device.getBoolean("third"));

        ReactRootView invite = open("HandlerInviteMessageActivity InviteMessage={\"MessageId\":3}");
        assertEquals("NativeClickReceiveShareRouter", invite.getJSModuleName());
        assertEquals("{\"MessageId\":3}", invite.getAppProperties().getString("PushContent"));
        // Without the InviteMessage argument, the top activity shows no ReactRootView, so open
        // returns null.
        assertEquals(null, open("HandlerInviteMessageActivity"));

        // The params:= JSON is spread into the app properties: projectCode is read as a top-level
        // property, not from a nested bundle.
        ReactRootView page = open("OPRNHomeBaseActivity routerName=FamilyManageRouter params:={\"projectCode\":\"P1\"}");
        assertEquals("P1", page.getAppProperties().getString("projectCode"));
        // OPRN2NativeModule.gotoFamilyManageVC reads the route of the top page this way.
        Activity top = runner.top();
        // routerName is a private field declared on OPRNBaseActivity, so it is read by reflection
        // with setAccessible on the top activity.
        java.lang.reflect.Field field = OPRNBaseActivity.class.getDeclaredField("routerName");
        field.setAccessible(true);
        assertEquals("FamilyManageRouter", field.get(top));

        runner.run("open TestMessageActivity");
        // TestMessageActivity must not be a React page, so the top activity is not an
        // OPRNBaseActivity.
        assertFalse(runner.top() instanceof OPRNBaseActivity);
    }
}
