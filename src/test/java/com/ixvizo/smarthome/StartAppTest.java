/*
 * Reads the AppRunner log to check two things. First, a relaunch makes the app emit the AppCycle
 * "background" event and then the "active" event to JS, on consecutive lines. Second, calling an
 * OPRNContainerLifeCycle method that is not a @ReactMethod prints an IllegalArgumentException line
 * instead of failing the test.
 */
package com.ixvizo.smarthome;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void printsWhatJsCallsAndAppEventsCarry() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppRunner runner = new AppRunner(new PrintStream(out));
        runner.launch();
        runner.run("relaunch");
        runner.run("OPRNContainerLifeCycle.getName");
        String printed = out.toString();
        // The app going to the back and to the front again, through OPRNContainerLifeCycle.
        assertTrue(printed.contains("js: RCTDeviceEventEmitter.emit(\"event.native.AppCycle\", {\"eventName\":\"background\"})\n"
                + "js: RCTDeviceEventEmitter.emit(\"event.native.AppCycle\", {\"eventName\":\"active\"})"));
        assertTrue(printed.contains("OPRNContainerLifeCycle.getName => error java.lang.IllegalArgumentException: OPRNContainerLifeCycle.getName is not a @ReactMethod"));
    }
}
