package com.ixvizo.smarthome;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** For the start command: after a JS call, the module's worker threads are given time to finish it. */
public final class HostModules {
    private HostModules() {
    }

    /** Waits for what the module's ExecutorService fields were given so far. */
    public static void drainWorkers(ReactContext context, String moduleName) {
        NativeModule module = context.getCatalystInstance().getNativeModule(moduleName);
        if (module == null) return;
        for (Field field : module.getClass().getDeclaredFields()) {
            if (!ExecutorService.class.isAssignableFrom(field.getType())) continue;
            try {
                field.setAccessible(true);
                ((ExecutorService) field.get(module)).submit(() -> { }).get(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // a worker still busy after 5 s: its results show at a later command
            }
        }
    }
}
