package com.ixvizo.smarthome.rn2native;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.ixvizo.oprnbase.base.OPRNBaseApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.OPScanAdapter;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The app with the SDK modules on its React context, the stand-in mesh bridge and JS calls into them. */
@RunWith(RobolectricTestRunner.class)
public abstract class RnSdkTest {
    /** The project's network password. */
    static final String PASSWORD = "1a2b3c4d";

    ReactContext react;
    Activity host;
    MeshBridge bridge;

    /** SDK singletons outlive the app of a test in this process: each test starts and ends without link, scan or target. */
    @Before
    public void startClean() {
        reset();
        OPScanAdapter.getInstance().mJustScanDevices.clear();
        DeviceManager.getInstance().initScanList();
        SPUtils.put("newpwd", PASSWORD);
        JSStandIn.clear();
    }

    @After
    public void switchOff() {
        if (bridge != null) {
            bridge.off();
        }
        reset();
    }

    private static void reset() {
        OPScanAdapter.getInstance().stopBleScan();
        OPScanAdapter.getInstance().isConfirmMac(false);
        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
        OPGATTAdapter.getInstance().disConnect();
        BusinessManager.getInstance().setCurrentTarget(-1);
        BusinessManager.getInstance().setCurrentBusiness(-1);
    }

    /** The app's React context (its package registers every module) and a resumed host screen. */
    final void startHost() {
        ReactInstanceManager manager = OPRNBaseApplication.getInstance().getReactNativeHost().getReactInstanceManager();
        if (!manager.hasStartedCreatingInitialContext()) {
            manager.createReactContextInBackground();
        }
        react = manager.getCurrentReactContext();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.onHostResume(host);
    }

    JSStandIn.Call js(String module, String method, String args) {
        return JSStandIn.call(react, module, method, args);
    }

    /** Nodes already in the project's network, MACs A1B2C3D4E5nn. */
    static MeshNode light(int shortId) {
        return MeshNode.light(mac(shortId)).inNetwork(PASSWORD, shortId);
    }

    static String mac(int n) {
        return String.format("A1B2C3D4E5%02X", n);
    }

    /**
     * The OTA connect scans a fixed 15 s window; once the node's advert is in the scan list this ends the
     * window the way the SDK's scan callback does when it has seen enough devices (checkScanListInTime(.., 0)).
     */
    static void endScanWindow(String mac) throws Exception {
        Field window = OPScanAdapter.class.getDeclaredField("scanThread");
        window.setAccessible(true);
        until(() -> {
            try {
                Thread waiting = (Thread) window.get(OPScanAdapter.getInstance());
                return waiting != null && waiting.getState() == Thread.State.TIMED_WAITING
                        && DeviceManager.getInstance().getScanList().stream().anyMatch(d -> mac.equalsIgnoreCase(d.getMac()));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Method wake = OPScanAdapter.class.getDeclaredMethod("checkScanListInTime", IMsgCallBack.class, int.class);
        wake.setAccessible(true);
        wake.invoke(OPScanAdapter.getInstance(), null, 0);
    }

    /** Runs the app's looper and waits (up to 30 s) until done. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static BooleanSupplier settled(JSStandIn.Call call) {
        return () -> !call.result().equals("pending");
    }

    /** "rejected code message" of a rejected call, else its result. */
    static String outcome(JSStandIn.Call call) {
        PromiseImpl promise = call.getPromise();
        if (promise != null && promise.isSettled() && promise.isRejected()) {
            ReadableMap error = (ReadableMap) promise.getValue();
            return "rejected " + error.getString("code") + " " + error.getString("message");
        }
        return call.result();
    }
}
