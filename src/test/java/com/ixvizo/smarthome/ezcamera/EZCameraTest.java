/*
 * Exercises OPRNEZ2NativeModule through a ReactApplicationContext that holds only that module. JS
 * calls are made, and promise results read, through JSStandIn, and cameras are powered on by
 * serial and verify code through Camera. Most tests sign in with initEZSDK first. They then check
 * resolved promise strings, or wait for events named EVENT, or open the EZPlayActivity or
 * CateyeActivity that startWebcam launches from the host and press its buttons and dialogs. The
 * main looper is idled by hand after UI actions, and polled in a loop where the result shows up
 * later.
 */
package com.ixvizo.smarthome.ezcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.login.WrapDeviceActivity;
import com.ixvizo.smarthome.rn2native.OPRNEZ2NativeModule;
import com.videogo.standin.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EZCameraTest {
    /**
     * Event name that Wi-Fi config progress is emitted under; eventsAfter counts only events with
     * this name.
     */
    private static final String EVENT = "com.ixvizo.ez.camera";
    private ReactApplicationContext react;
    private Activity host;

    /**
     * The host activity is resumed in the React context, so module calls that start activities
     * have one to start from, and shadowOf(host) records their intents. JSStandIn is cleared last,
     * so each test starts with no recorded events.
     */
    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        react = new ReactApplicationContext(app);
        react.initializeWithInstance(new CatalystInstance(Collections.singletonList(new OPRNEZ2NativeModule(react))));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        react.onHostResume(host);
        JSStandIn.clear();
    }

    /**
     * The returned Call's result() gives the promise state as text, such as "resolved ..." or
     * "rejected ...".
     */
    private JSStandIn.Call js(String method, String args) {
        return JSStandIn.call(react, "OPRNEZ2NativeModule", method, args);
    }

    private void signIn() {
        js("initEZSDK", "[\"app-key\",\"token-1\"]");
    }

    /**
     * Polls every 50 ms until at least count EVENT events are recorded or timeoutMs passes, then
     * returns them whether or not the count was reached. With a timeout of 0 the loop never sleeps
     * and returns what is already there.
     */
    private static List<Object> eventsAfter(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (JSStandIn.events(EVENT).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return JSStandIn.events(EVENT);
    }

    @Test
    public void initKeepsTheKeyAndToken() {
        // An empty app key is rejected; only the first 8 characters are compared, so the message
        // text may vary. An empty token still resolves, with "".
        assertEquals("rejected", js("initEZSDK", "[\"\",\"token-1\"]").result().substring(0, 8));
        assertEquals("resolved \"\"", js("initEZSDK", "[\"app-key\",\"\"]").result());
        // The probe answers 10002 after init with the empty token and 120002 once setAccessToken
        // supplies "token-2". So probeDeviceInfo uses the token kept from the last init or set
        // call.
        assertEquals("resolved \"{\\\"statusCode\\\":10002}\"", js("probeDeviceInfo", "[\"NOPE01\",\"X\"]").result());
        assertEquals("resolved \"{\\\"result\\\":\\\"success\\\"}\"", js("setAccessToken", "[\"token-2\"]").result());
        assertEquals("resolved \"{\\\"statusCode\\\":120002}\"", js("probeDeviceInfo", "[\"NOPE01\",\"X\"]").result());
    }

    @Test
    public void hotspotSetupReportsConfiguredThenOnline() throws InterruptedException {
        signIn();
        Camera camera = Camera.powerOn("AP0001", "ABCDEF", Camera.TYPE_CAMERA, false);
        // Non-JSON input fails at once, so the fail event is already recorded and eventsAfter(1,
        // 0) need not wait.
        js("startAPConfigWifiWithSsid", "[\"not json\"]");
        assertEquals("{\"Result\":\"fail\",\"statusCode\":-1}", eventsAfter(1, 0).get(0));

        js("startAPConfigWifiWithSsid", "[\"{\\\"ssid\\\":\\\"home\\\",\\\"password\\\":\\\"pw\\\",\\\"deviceSerial\\\":\\\"AP0001\\\",\\\"verifyCode\\\":\\\"ABCDEF\\\"}\"]");
        // Up to 9 s is allowed for three events. The first is not checked; the second and third
        // must carry statusCode 55 and then 60, and the camera must have taken the SSID.
        List<Object> events = eventsAfter(3, 9000);
        assertEquals("{\"Result\":\"success\",\"statusCode\":55}", events.get(1));
        assertEquals("{\"Result\":\"success\",\"statusCode\":60}", events.get(2));
        assertEquals("home", camera.wifiSsid);
        js("stopAPConfigWifiWithSsid", "[]");
    }

    @Test
    public void probeGivesTheDeviceStatus() {
        signIn();
        Camera.powerOn("PR0001", "ABCDEF", Camera.TYPE_CAMERA, true);
        Camera.powerOn("PR0002", "ABCDEF", Camera.TYPE_CAMERA, false);
        // The camera powered on with true reports status 1 and statusCode -1; the one powered on
        // with false reports 2 and 120023. deviceInfo is itself a JSON string inside the JSON,
        // hence the triple escaping.
        assertEquals("resolved \"{\\\"deviceInfo\\\":\\\"{\\\\\\\"status\\\\\\\":1}\\\",\\\"statusCode\\\":-1}\"",
                js("probeDeviceInfo", "[\"PR0001\",\"ABCDEF\"]").result());
        assertEquals("resolved \"{\\\"deviceInfo\\\":\\\"{\\\\\\\"status\\\\\\\":2}\\\",\\\"statusCode\\\":120023}\"",
                js("probeDeviceInfo", "[\"PR0002\",\"ABCDEF\"]").result());
    }

    /**
     * Sends a single touch at (1, 1) whose down time and event time are both the current uptime.
     * The pan-tilt buttons are driven by down/up pairs, not clicks.
     */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    /**
     * Idles the main looper up to 100 times, 20 ms apart (about 2 s), until done holds. It returns
     * silently on timeout, so the following assertion reports the failure.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * SonDeviceType picks the screen: "2" must open CateyeActivity and any other value
     * EZPlayActivity. The intent the module started from host is then built into that activity and
     * idled once.
     */
    private EZPlayActivity webcam(String serial, String sonType) {
        js("startWebcam", "[\"{\\\"deviceSerial\\\":\\\"" + serial + "\\\",\\\"verifyCode\\\":\\\"ABCDEF\\\",\\\"name\\\":\\\"Door\\\","
                + "\\\"ChildCategoryType\\\":\\\"64\\\",\\\"SonDeviceType\\\":\\\"" + sonType + "\\\"}\"]");
        Intent opened = shadowOf(host).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends EZPlayActivity> screen = sonType.equals("2") ? CateyeActivity.class : EZPlayActivity.class;
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        EZPlayActivity page = Robolectric.buildActivity(screen, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static String status(Activity page) {
        return ((TextView) page.findViewById(R.id.ez_status)).getText().toString();
    }

    @Test
    public void webcamOpensTheScreensWithLiveViewPanTiltAndDevicePage() throws InterruptedException {
        signIn();
        Camera camera = Camera.powerOn("WC0001", "ABCDEF", Camera.TYPE_CAMERA, true);
        EZPlayActivity page = webcam("WC0001", "1");
        assertEquals("Door", ((TextView) page.findViewById(R.id.ez_title)).getText().toString());
        assertEquals(page.getString(R.string.live_video), status(page));

        View up = page.findViewById(R.id.ez_ptz_up);
        // TILT_LIMIT + 1 presses: the last one goes past the limit, so tilt stays at TILT_LIMIT
        // and a failure toast with code 160002 appears. idleUntil waits for that toast.
        for (int i = 0; i < Camera.TILT_LIMIT + 1; i++) {
            touch(up, MotionEvent.ACTION_DOWN);
            touch(up, MotionEvent.ACTION_UP);
        }
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Camera.TILT_LIMIT, camera.tilt);
        assertEquals(page.getString(R.string.ptz_operation_failed) + " (160002)", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.ez_more).performClick();
        // The more button opens WrapDeviceActivity with the device passed as a JSON "device" extra
        // that contains the serial.
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(WrapDeviceActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("device").contains("\"deviceSerial\":\"WC0001\""));

        Camera.powerOn("CE0001", "ABCDEF", Camera.TYPE_CATEYE, true);
        // A cat eye (SonDeviceType "2") hides the pan-tilt panel.
        assertEquals(View.GONE, webcam("CE0001", "2").findViewById(R.id.ez_ptz_panel).getVisibility());
    }

    @Test
    public void webcamDefinitionTalkAndPlaybackOfADay() throws InterruptedException {
        signIn();
        Camera camera = Camera.powerOn("WC0002", "ABCDEF", Camera.TYPE_CAMERA, true).insertSdCard(0);
        EZPlayActivity page = webcam("WC0002", "1");

        page.findViewById(R.id.ez_definition).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // DialogFragment.show commits a fragment transaction that runs on the main looper, so the
        // dialog is looked up by tag only after idling.
        DialogFragment definition = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("definition");
        definition.getView().findViewById(R.id.id_tv_definition_low).performClick();
        // Choosing low definition must set videoLevel 0 on the camera, which is polled because it
        // is not done by the time the click returns.
        idleUntil(() -> camera.videoLevel == 0);
        assertEquals(0, camera.videoLevel);

        page.findViewById(R.id.ez_talk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment speak = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("speak");
        speak.getView().findViewById(R.id.id_tv_control).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.talking);
        assertEquals(page.getString(R.string.calling), status(page));
        // Closing the speak dialog in landscape must end the talk on the camera.
        speak.getView().findViewById(R.id.id_iv_close_landscape).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!camera.talking);

        page.findViewById(R.id.ez_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment tip = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("capture");
        assertEquals(page.getString(R.string.already_saved_to_volume),
                ((TextView) tip.getView().findViewById(R.id.id_tv_tip)).getText().toString());

        page.findViewById(R.id.ez_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming the picker on the date it opened with loads that day's records; the list is
        // polled until it is filled and must hold two.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ListView list = page.findViewById(R.id.ez_record_list);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        // populateItems lays out the list so getChildAt returns item views. Clicking the record in
        // the second item switches the status to playback.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.ez_record_one).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.play_back), status(page));
    }

    @Test
    public void sdCardStatusAndFormat() {
        signIn();
        Camera.powerOn("SD0001", "ABCDEF", Camera.TYPE_CAMERA, true).insertSdCard(0);
        Camera.powerOn("SD0002", "ABCDEF", Camera.TYPE_CAMERA, true);
        // A card inserted at index 0 is listed as "SD card 1" with status 0.
        assertEquals("resolved \"[{\\\"index\\\":0,\\\"name\\\":\\\"SD card 1\\\",\\\"status\\\":0}]\"",
                js("getStorageStatus", "[\"SD0001\"]").result());
        // The first format resolves true. An immediate second format returns code 3 with the
        // sdcard_status3 text, and a camera with no card returns code 999 with no_sdcard. An
        // unknown serial makes getStorageStatus resolve false.
        assertEquals("resolved true", js("formatStorage", "[\"SD0001\"]").result());
        assertTrue(js("formatStorage", "[\"SD0001\"]").result().contains(
                "\"code\":\"3\",\"message\":\"" + host.getString(R.string.sdcard_status3) + "\""));
        assertTrue(js("formatStorage", "[\"SD0002\"]").result().contains(
                "\"code\":\"999\",\"message\":\"" + host.getString(R.string.no_sdcard) + "\""));
        assertEquals("resolved false", js("getStorageStatus", "[\"NOPE02\"]").result());
    }
}
