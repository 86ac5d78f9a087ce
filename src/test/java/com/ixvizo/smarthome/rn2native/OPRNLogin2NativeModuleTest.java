/*
 * Tests OPRNLogin2NativeModule inside a React instance that holds only that module, with the
 * JSStandIn event log cleared before each test. A phone number is set on the shadow
 * TelephonyManager and initATAuth receives a key plus the CONFIG page texts;
 * gotoATAuthLoginWithCountry then starts LoginAuthActivity, which the tests build from the started
 * intent and drive by locating its checkbox, button and text views in the view tree. Outcomes
 * reach JS as events under Constants.EVENT_ONE_KEY_LOGIN, matched by their "type" and "resultCode"
 * fields. A third test covers a dialog, the intent that starts verification-code login, and
 * popTop.
 */
package com.ixvizo.smarthome.rn2native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixvizo.smarthome.login.OPLoginActivity;
import com.mobile.auth.gatewayauth.LoginAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OPRNLogin2NativeModuleTest {
    /**
     * agreeTips is the text expected in the toast when the box is left unticked, and otherLogin is
     * the exact text used to find the alternative-login view; both tests depend on these two
     * values.
     */
    private static final String CONFIG = "{\"privacyTitle\":\"Privacy\",\"privacyPolicyUrl\":\"https://p.example\","
            + "\"userTitle\":\"Terms\",\"userProtocolUrl\":\"https://t.example\",\"title\":\"Sign in\",\"oneKeyLogin\":\"Go\","
            + "\"privacyPreTitle\":\"I agree \",\"agreeTips\":\"Tick the box\",\"otherLogin\":\"Other>way\"}";
    private ReactContext context;

    @Before
    public void setUp() {
        ReactInstanceManager manager = new ReactInstanceManager(RuntimeEnvironment.getApplication(),
                Collections.singletonList(new ReactPackage() {
                    @Override
                    public List<NativeModule> createNativeModules(ReactApplicationContext c) {
                        return Collections.singletonList(new OPRNLogin2NativeModule(c));
                    }

                    @Override
                    public List<ViewManager> createViewManagers(ReactApplicationContext c) {
                        return Collections.emptyList();
                    }
                }));
        manager.createReactContextInBackground();
        context = manager.getCurrentReactContext();
        // JSStandIn keeps its event log across tests, so it is cleared here; otherwise events from
        // an earlier test would inflate the counts below.
        JSStandIn.clear();
    }

    private JSStandIn.Call js(String method, String args) {
        JSStandIn.Call call = JSStandIn.call(context, "OPRNLogin2NativeModule", method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private void simNumber(String number) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Passing null removes the number, which the second test uses to reach the failure event
        // instead of the page.
        shadowOf(tm).setLine1Number(number);
    }

    /**
     * Builds the page from the next intent the app started, then drains the looper so work posted
     * during setup is done before the view tree is searched.
     */
    private LoginAuthActivity openPage() {
        js("gotoATAuthLoginWithCountry", "[{\"CountryName\":\"China\"}]");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LoginAuthActivity page = Robolectric.buildActivity(LoginAuthActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * Depth-first with the parent before its children, so get(0) is the first match in tree order;
     * a non-group view ends the loop at once because the instanceof test is part of the loop
     * condition.
     */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views(((ViewGroup) v).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void oneKeyLoginThroughTheBridge() {
        simNumber("13812345678");
        // Only the word before the first space is compared, so whatever value follows "resolved"
        // is not pinned.
        assertEquals("resolved", js("initATAuth", "[\"KEY1\"," + CONFIG + "]").result().split(" ")[0]);
        LoginAuthActivity page = openPage();
        View root = page.findViewById(android.R.id.content);
        // The first checkbox is ticked before the first button is pressed; the next test presses
        // the same button unticked and gets the toast instead of a login event.
        views(root, CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
        views(root, Button.class, new ArrayList<>()).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Object> events = JSStandIn.events(Constants.EVENT_ONE_KEY_LOGIN);
        assertEquals(1, events.size());
        String event = JSStandIn.toJson(events.get(0));
        // Exactly one event: type "6" with a data string of at least 20 word characters, '=' or
        // '-'.
        assertTrue(event, event.matches("\\{\"data\":\"[\\w=-]{20,}\",\"type\":\"6\"\\}"));
        js("dismissATAuthLoginVC", "[]");
        assertTrue(page.isFinishing());
    }

    @Test
    public void untickedLoginSwitchAndMissingSimReachJs() throws Exception {
        simNumber("13812345678");
        js("initATAuth", "[\"KEY1\"," + CONFIG + "]");
        LoginAuthActivity page = openPage();
        View root = page.findViewById(android.R.id.content);
        // Pressed without the tick: the toast carries the agreeTips text, and the expected list
        // below shows the press emitted no login event.
        views(root, Button.class, new ArrayList<>()).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tick the box", ShadowToast.getTextOfLatestToast());
        for (TextView t : views(root, TextView.class, new ArrayList<>())) {
            // Clicks every TextView whose text equals otherLogin; the single resulting event is
            // type "4" with resultCode "70008".
            if ("Other>way".contentEquals(t.getText())) {
                t.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"data\":{\"resultCode\":\"70008\"},\"type\":\"4\"}]",
                JSStandIn.toJson(JSStandIn.events(Constants.EVENT_ONE_KEY_LOGIN)));

        simNumber(null);
        Thread.sleep(510);
        // Cleared after the 510 ms real-time wait, so the comparison below sees only events from
        // the next open.
        JSStandIn.clear();
        // With no phone number, opening the page emits type "8" with resultCode "600902"; the test
        // expects this event rather than checking for a page.
        js("gotoATAuthLoginWithCountry", "[{\"CountryName\":\"China\"}]");
        assertEquals("[{\"data\":{\"resultCode\":\"600902\"},\"type\":\"8\"}]",
                JSStandIn.toJson(JSStandIn.events(Constants.EVENT_ONE_KEY_LOGIN)));
    }

    @Test
    public void dialogVerificationCodeLoginAndPopTop() {
        // A set-up foreground activity is needed for popTop, which must leave this activity
        // finishing.
        Activity front = Robolectric.buildActivity(Activity.class).setup().get();
        js("showDialog", "[{\"title\":\"Note\",\"msg\":\"Hello\",\"ok\":\"OK\"}]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        // Pressing the positive button must dismiss the dialog once the looper has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        js("gotoVerificationCodelogin", "[]");
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OPLoginActivity.class.getName(), login.getComponent().getClassName());
        // The intent must carry exactly NEW_TASK|CLEAR_TASK, with no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());

        js("popTop", "[]");
        assertTrue(front.isFinishing());
    }
}
