package com.ixvizo.sdk;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Test helper: polls until the SDK's background threads reach a state (they sleep 500 ms per step). */
public class Await {
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
