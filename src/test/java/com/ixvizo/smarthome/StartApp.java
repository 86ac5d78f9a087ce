package com.ixvizo.smarthome;

import com.ixvizo.smarthome.qrcode.ShadowImagesMedia;
import com.ixvizo.stubs.mesh.MeshAir;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app from its manifest under Robolectric, prints each screen
 * reached, then runs the commands of the system property "commands", separated by ";" (see AppRunner):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ixvizo.smarthome.StartApp
 *       -Dcommands="OPRN2NativeModule.getBuildType; back"
 */
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("commands", "").trim().isEmpty()) {
            System.setProperty("commands", String.join(";", args));
        }
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowImagesMedia.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() {
            AppRunner runner = new AppRunner(System.out);
            MeshAir.switchOnFromSetting();
            runner.launch();
            // Read here: the test runs in Robolectric's own class loader.
            for (String command : System.getProperty("commands", "").split(";")) {
                if (!command.trim().isEmpty()) {
                    runner.run(command.trim());
                }
            }
        }
    }
}
