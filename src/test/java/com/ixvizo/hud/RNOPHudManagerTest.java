/*
 * Robolectric tests of the RNOPHudManager native module, driven through the React bridge. setUp
 * builds a React instance whose only package supplies the module, resumes it on a plain activity,
 * and keeps that activity's content frame. js calls a module method with JSON array arguments and
 * idles the main looper, so the assertions that follow see the views the module added or removed.
 * The tests cover the loading, toast and error HUDs, the confirm and find-device modals and how
 * their promises resolve, moving the HUD to a newly resumed screen, and the coloured title range.
 */
package com.ixvizo.hud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNOPHudManagerTest {
    private ActivityController<Activity> controller;
    private ReactContext context;
    private ViewGroup content;
    private ReactInstanceManager manager;

    @Before
    public void setUp() {
        // The package provides only the module under test and no view managers.
        manager = new ReactInstanceManager(RuntimeEnvironment.getApplication(),
                Collections.singletonList(new ReactPackage() {
                    @Override
                    public List<NativeModule> createNativeModules(ReactApplicationContext c) {
                        return Collections.singletonList(new RNOPHudManager(c));
                    }

                    @Override
                    public List<ViewManager> createViewManagers(ReactApplicationContext c) {
                        return Collections.emptyList();
                    }
                }));
        manager.createReactContextInBackground();
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // The module puts its views into the resumed host activity, so the host must be resumed
        // before any js call.
        manager.onHostResume(activity);
        context = manager.getCurrentReactContext();
        // The activity has no layout of its own, so every child of the content frame is a view the
        // module added, and child counts measure only the HUD.
        content = activity.findViewById(android.R.id.content);
    }

    /** Ends the screen so a loading animation left running stops with it. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private JSStandIn.Call js(String method, String args) {
        // The returned call's result() reports the promise as "pending", "resolved true" or
        // "resolved false".
        JSStandIn.Call call = JSStandIn.call(context, "RNOPHudManager", method, args);
        // The module's view work is posted to the main thread, so idling here lets it finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private void click(int id) {
        // Click handlers may post follow-up work, so the looper is idled after the click as well.
        content.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadingAndModalsThroughTheBridge() {
        js("showLoading", "[\"Saving\"]");
        // Exactly one overlay view is added for the loading HUD.
        assertEquals(1, content.getChildCount());
        assertEquals("Saving", ((TextView) content.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, content.findViewById(R.id.iv_loading).getVisibility());
        js("hideLoading", "[]");
        // hideLoading removes the overlay completely rather than hiding it.
        assertEquals(0, content.getChildCount());

        JSStandIn.Call modal = js("showNativeModal",
                "[{\"title\":\"Delete?\",\"cancelTitle\":\"No\",\"confirmTitle\":\"Yes\",\"iconUrl\":\"\"}]");
        assertEquals("Yes", ((TextView) content.findViewById(R.id.bt_confirm)).getText().toString());
        click(R.id.bt_confirm);
        // Confirm resolves the promise with true and removes the modal in the same step.
        assertEquals("resolved true", modal.result());
        assertEquals(0, content.getChildCount());

        // count 1 selects the single-device layout.
        JSStandIn.Call find = js("showNativeFindDeviceModal",
                "[{\"count\":1,\"title\":\"Found a device\",\"iconDesc\":\"Lamp\",\"confirmTitle\":\"Add\"}]");
        assertEquals("Lamp", ((TextView) content.findViewById(R.id.iv_name)).getText().toString());
        click(R.id.bt_confirm);
        assertEquals("resolved true", find.result());
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void loadingLeftOnAScreenShowsOnTheNextScreen() {
        js("showLoading", "[\"Saving\"]");
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        manager.onHostResume(next.get());
        // After the second screen is resumed, showing the loading HUD again moves it there and
        // removes it from the first screen, as the next two assertions check.
        js("showLoading", "[\"Saving\"]");
        assertEquals(0, content.getChildCount());
        assertEquals(1, ((ViewGroup) next.get().findViewById(android.R.id.content)).getChildCount());
        // tearDown ends only the first screen, so the second one is destroyed here.
        next.pause().stop().destroy();
    }

    @Test
    public void toastAndErrorHideThemselvesButLoadingStays() {
        js("showToast", "[\"Saved\"]");
        // A toast reuses the same HUD layout with the spinner hidden.
        assertEquals(View.GONE, content.findViewById(R.id.iv_loading).getVisibility());
        // By 1600 ms the toast has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(0, content.getChildCount());

        js("showError", "[\"Failed\"]");
        assertEquals("Failed", ((TextView) content.findViewById(R.id.tv_title)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(0, content.getChildCount());

        js("showLoading", "[\"Wait\"]");
        // Loading has no timeout: after 5000 ms it is still shown, spinner included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, content.getChildCount());
        assertEquals(View.VISIBLE, content.findViewById(R.id.iv_loading).getVisibility());
    }

    @Test
    public void modalsResolveFalseOnCancelOrOutsideTapAndIgnoreContentTaps() {
        JSStandIn.Call modal = js("showNativeModal",
                "[{\"title\":\"t\",\"cancelTitle\":\"No\",\"confirmTitle\":\"Yes\",\"iconUrl\":\"\"}]");
        // Taps inside the modal's content are absorbed, so the promise stays pending.
        click(R.id.ll_content);
        assertEquals("pending", modal.result());
        click(R.id.bt_cancel);
        assertEquals("resolved false", modal.result());

        // The find-device modal is dismissed by a tap on the backdrop two levels above the
        // content, which resolves false and removes the modal.
        JSStandIn.Call find = js("showNativeFindDeviceModal", "[{\"title\":\"t\",\"confirmTitle\":\"Add\"}]");
        ((View) content.findViewById(R.id.ll_content).getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resolved false", find.result());
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void findDeviceModalForSeveralDevicesHighlightsTheRange() {
        // count above 1 switches to the layout for several devices. startRange 6 to endRange 7
        // covers one character of the title.
        js("showNativeFindDeviceModal", "[{\"count\":3,\"title\":\"Found 3 lamps\",\"startRange\":6,\"endRange\":7,"
                + "\"rangeColor\":\"#FF8800\",\"iconDesc\":\"Lamps\",\"confirmTitle\":\"Add\"}]");
        assertEquals(View.VISIBLE, content.findViewById(R.id.multiple_view).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.single_view).getVisibility());
        assertEquals("Lamps", ((TextView) content.findViewById(R.id.iv_name2)).getText().toString());
        CharSequence title = ((TextView) content.findViewById(R.id.tv_modal_title)).getText();
        ForegroundColorSpan[] spans = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // "#FF8800" is parsed as an opaque colour, so the span's colour carries an FF alpha byte.
        assertEquals(0xFFFF8800, spans[0].getForegroundColor());
        assertEquals(6, ((Spanned) title).getSpanStart(spans[0]));
        assertEquals(7, ((Spanned) title).getSpanEnd(spans[0]));
    }
}
