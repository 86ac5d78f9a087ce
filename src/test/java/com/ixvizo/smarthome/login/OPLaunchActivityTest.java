/*
 * Starts the app through AppRunner with its printed log discarded. It checks that the launch
 * screen's fl_container holds a ReactRootView as its first child. That view must run the
 * LaunchRouter module and carry routerName set to the same name in its app properties.
 */
package com.ixvizo.smarthome.login;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import com.facebook.react.ReactRootView;
import com.ixvizo.smarthome.AppRunner;
import com.ixvizo.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class OPLaunchActivityTest {

    @Test
    public void showsLaunchRouterInContainer() {
        AppRunner runner = new AppRunner(new PrintStream(OutputStream.nullOutputStream()));
        runner.launch();
        FrameLayout container = runner.top().findViewById(R.id.fl_container);
        ReactRootView root = (ReactRootView) container.getChildAt(0);
        assertEquals("LaunchRouter", root.getJSModuleName());
        assertEquals("LaunchRouter", root.getAppProperties().getString("routerName"));
    }
}
