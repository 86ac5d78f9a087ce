/*
 * Checks the crash reporting set up by OPAPMRN2NativeModule. A ReactInstanceManager with one
 * package holding just that module gives a live ReactContext. JS then calls init with an app id, a
 * token and a channel, and afterwards sets the user and project IDs. A crash is simulated by
 * calling the default uncaught exception handler directly. The single report written under
 * apm/crash in the files directory must hold the app id, the channel and both IDs set after init.
 */
package com.ixvizo.smarthome.rn2native;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OPAPMRN2NativeModuleTest {

    @Test
    public void crashReportCarriesTheIdsSetAfterInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package adds no view managers; the native module alone lets JSStandIn find
        // OPAPMRN2NativeModule by name.
        ReactInstanceManager manager = new ReactInstanceManager(app, Collections.singletonList(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext c) {
                return Collections.singletonList(new OPAPMRN2NativeModule(c));
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext c) {
                return Collections.emptyList();
            }
        }));
        manager.createReactContextInBackground();
        ReactContext context = manager.getCurrentReactContext();
        // init replaces the default uncaught exception handler, so the previous one is saved here
        // and put back in finally, keeping later tests in this JVM from reaching the crash
        // handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            JSStandIn.call(context, "OPAPMRN2NativeModule", "init", "[\"5001\",\"tk\",\"play_store\"]");
            // Idle after init so any setup it posted to the main looper is done before the IDs are
            // set.
            shadowOf(Looper.getMainLooper()).idle();
            JSStandIn.call(context, "OPAPMRN2NativeModule", "setUserID", "[\"u42\"]");
            JSStandIn.call(context, "OPAPMRN2NativeModule", "setProjectID", "[\"p7\"]");
            // The IDs were set after init yet must appear in the report, so they are read when the
            // crash is handled.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        File[] reports = new File(app.getFilesDir(), "apm/crash").listFiles();
        assertEquals(1, reports.length);
        // The report is parsed as UTF-8 JSON; userId appears at the top level and again under
        // custom next to projectID.
        JSONObject report = new JSONObject(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8"));
        assertEquals("5001", report.getString("aid"));
        assertEquals("play_store", report.getString("channel"));
        assertEquals("u42", report.getString("userId"));
        assertEquals("p7", report.getJSONObject("custom").getString("projectID"));
        assertEquals("u42", report.getJSONObject("custom").getString("userId"));
    }
}
